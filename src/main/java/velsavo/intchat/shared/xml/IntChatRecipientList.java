/*
 * Wraps a RecipientList element holding an ID, list name, owning UID and shared flag, plus one
 * Member child per member ID. The constructor writes the single-valued fields and addMember
 * appends members. Getters parse the text back and return -1, false or "" when a field can't be
 * read.
 */
package velsavo.intchat.shared.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatRecipientList extends ElementWrapper
{
	public static final String RecipientList = "RecipientList";
	public static final String ID = "ID";
	public static final String ListName = "ListName";
	public static final String UID = "UID";
	public static final String IsShared = "IsShared";
	public static final String Member = "Member";

	public IntChatRecipientList(int id, String listname, int uid, boolean isshared)
	{
		super(RecipientList);
		setSubelementValue(IntChatRecipientList.ID, Integer.toString(id));
		setSubelementValue(ListName, listname);
		setSubelementValue(UID, Integer.toString(uid));
		setSubelementValue(IsShared, Boolean.toString(isshared));
	}

	public IntChatRecipientList(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	/**
	 * Appends a new Member child on every call, so adding the same ID twice makes it appear twice
	 * in getMembers.
	 */
	public void addMember(int value)	{	addSubelementValue(Member, Integer.toString(value));	}

	@Override
	public String toString()
	{
		try { return getChildText(ListName); } catch (Exception E)
		{ return ""; }
	}

	public int getID()
	{
		try { return getChildInt(ID); } catch (Exception E)
		{ return -1; }
	}

	/**
	 * Parses each Member text as an int, in tag order. If any one fails, the whole result is null,
	 * not a partial array. For example, members "2" and "x" give null.
	 */
	public int[] getMembers()
	{
		try
		{
			NodeList members = getElementsByTagName(Member);
			int size = members.getLength();
			int[] retval = new int[size];
			for (int i=0; i<size; i++)
			{
				retval[i] = Integer.parseInt(new ElementWrapper((Element)members.item(i)).getElementText());
			}
			return retval;
		}
		catch (Exception E)
		{ E.printStackTrace(); return null; }
	}

	public boolean isShared()
	{
		try { return getChildBool(IsShared); } catch (Exception E)
		{ return false; }
	}

	public int getUID()
	{
		try { return getChildInt(UID); } catch (Exception E)
		{ return -1; }

	}
}
