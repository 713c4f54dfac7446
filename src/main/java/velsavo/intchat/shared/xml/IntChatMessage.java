/*
 * Wraps a Message XML element whose fields are stored as child elements named by the constants
 * below. Setters write text through setSubelementValue, except addTo, which adds one To child per
 * recipient. Getters parse that text back and swallow any exception, returning a fallback such as
 * -1, false, "" or null. A missing field and a malformed one therefore look the same to callers.
 * isMessageRecipient and getMessageRecipients both build on getTo.
 */
package velsavo.intchat.shared.xml;

import java.sql.Timestamp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatMessage extends ElementWrapper
{
	public static final String Message = "Message";
	public static final String System = "System";
	public static final String Type = "Type";
	public static final String ID = "ID";
	public static final String From = "From";
	public static final String To = "To";
	public static final String Date = "Date";
	public static final String Head = "Head";
	public static final String Body = "Body";

	public IntChatMessage()
	{
		super(Message);
	}

	public IntChatMessage(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	/**
	 * A null or empty head or body is skipped, so no Head or Body child is written for it.
	 */
	public IntChatMessage(boolean isSystem, int type, String head, String body)
	{
		this();
		setSystem(isSystem);
		setType(type);
		if (head != null && head.length() > 0)
			setHeadText(head);
		if (body != null && body.length() > 0)
			setBodyText(body);
	}

	public void setSystem(boolean value)	{	setSubelementValue(System, Boolean.toString(value));	}

	public void setType(int value)		{	setSubelementValue(Type, Integer.toString(value));	}

	public void setID(long value)		{	setSubelementValue(ID, Long.toString(value));	}

	public void setFrom(int value)		{	setSubelementValue(From, Integer.toString(value));	}

	public void addTo(int value)		{	addSubelementValue(To, Integer.toString(value));	}

	/**
	 * Requires a non-null Timestamp, because toString is called on it directly.
	 */
	public void setDate(Timestamp value)	{	setSubelementValue(Date, value.toString());	}

	public void setHeadText(String value)
	{
		if (value == null)
			value = "";
		setSubelementValue(Head, value);
	}

	public void setHeadElement(Element value)	{	addSubelementXML(Head, value);	}

	public void setBodyText(String value)
	{
		if (value == null)
			value = "";
		setSubelementValue(Body, value);
	}

	public void setBodyElement(Element value)	{	addSubelementXML(Body, value);	}

	public boolean getSystem()
	{
		try { return getChildBool(System); } catch (Exception E)
		{ return false; }
	}

	/**
	 * -1 stands for a missing or unreadable type; getID and getFrom use the same fallback.
	 */
	public int getType()
	{
		try { return getChildInt(Type); } catch (Exception E)
		{ return -1; }
	}

	public long getID()
	{
		try { return getChildLong(ID); } catch (Exception E)
		{ return -1; }
	}

	public int getFrom()
	{
		try { return getChildInt(From); } catch (Exception E)
		{ return -1; }
	}

	/**
	 * Parses each To child's text as an int, in tag order. If any one fails, the whole result is
	 * null, not a partial array. For example, To texts "3" and "x" give null.
	 */
	public int[] getTo()
	{
		try
		{
			NodeList to = getElementsByTagName(To);
			int size = to.getLength();
			int[] retval = new int[size];
			for (int i=0; i<size; i++)
			{
				retval[i] = Integer.parseInt(new ElementWrapper((Element)to.item(i)).getElementText());
			}
			return retval;
		}
		catch (Exception E)
		{ E.printStackTrace(); return null; }
	}

	public Timestamp getDate()
	{
		try { return getChildTimestamp(Date); } catch (Exception E)
		{ return null; }
	}

	public String getHeadText()
	{
		try { return getChildText(Head); } catch (Exception E)
		{ return ""; }
	}

	/**
	 * Casts the Head element's first child to Element. If that child is not an element, such as a
	 * text node, the cast fails and null is returned.
	 */
	public Element getHeadElement()
	{
		try { return (Element)getChildElement(Head).getFirstChild(); } catch (Exception E)
		{ E.printStackTrace(); return null; }
	}

	public String getBodyText()
	{
		try { return getChildText(Body); } catch (Exception E)
		{ return ""; }
	}

	public Element getBodyElement()
	{
		try { return (Element)getChildElement(Body).getFirstChild(); } catch (Exception E)
		{ E.printStackTrace(); return null; }
	}

	/**
	 * A system message counts as addressed to every UID. Otherwise the UID must appear among the
	 * To values, and a null getTo result means false.
	 */
	public boolean isMessageRecipient(int UID)
	{
		if (getSystem())
			return true;
		int[] to = getTo();
		if (to != null)
			for (int i=0; i<to.length; i++)
				if (to[i] == UID)
					return true;

		return false;
	}

	/**
	 * Formats the recipients as a bracketed, comma-separated list. For example, To values 4 and 7
	 * give "[4,7]", and no readable recipients give "[]".
	 */
	public String getMessageRecipients()
	{
		StringBuffer sb = new StringBuffer("[");
		int[] to = getTo();
		if (to != null)
			for (int i=0; i<to.length; i++)
			{
				// The length check is true only after the first entry, so no comma is placed
				// before it.
				if (sb.length() > 1)
					sb.append(",");
				sb.append(to[i]);
			}
		return sb.append("]").toString();
	}
}
