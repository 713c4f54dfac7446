/*
 * Wraps a User element whose ID, name, validity, group ID, state and contact fields are child
 * elements. Getters parse these back with fallbacks such as -1, "", false or the offline state.
 * copy merges another user's child elements into this one. When the group ID changes, it moves
 * this element under the matching group, found from the tree root. The access flag for the
 * selected message type lives only in a Java field and is never written to the XML.
 */
package velsavo.intchat.shared.xml;

import velsavo.intchat.shared.IntChatConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IntChatUser extends ElementWrapper
{
	public static final String User = "User";
	public static final String ID = "ID";
	public static final String UserName = "UserName";
	public static final String Valid = "Valid";
	public static final String GID = "GID";
	public static final String State = "State";
	public static final String Email = "Email";
	public static final String PhoneLocal = "PhoneLocal";
	public static final String PhoneExt = "PhoneExt";
	public static final String PhoneMob = "PhoneMob";
	public static final String Birthday = "Birthday";
	public static final String Position = "Position";
	public static final String Picture = "Picture";
	public static final String IPInt = "IPInt";
	public static final String IPExt = "IPExt";
	public static final String ComputerName = "ComputerName";
	public static final String DNSName = "DNSName";
	public static final String Port = "Port";

	/**
	 * Held only in this wrapper, so it starts false for every new wrapper, including one made over
	 * an existing element.
	 */
	private boolean hasAccessToSelectedMessageType = false;

	public IntChatUser(int id, String name, boolean valid, int gid, int state)
	{
		super(User);
		setSubelementValue(ID, Integer.toString(id));
		setSubelementValue(UserName, name);
		setSubelementValue(Valid, Boolean.toString(valid));
		setSubelementValue(GID, Integer.toString(gid));
		setSubelementValue(State, Integer.toString(state));
	}

	public IntChatUser(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public int getID()
	{
		try { return getChildInt(ID); } catch (Exception E)
		{ return -1; }
	}

	public String getUserName()
	{
		try { return getChildText(UserName); } catch (Exception E)
		{ return ""; }
	}

	public void setUserName(String value)	{	setSubelementValue(UserName, value);	}

	public boolean getValid()
	{
		try { return getChildBool(Valid); } catch (Exception E)
		{ return false; }
	}

	public void setValid(boolean value)	{	setSubelementValue(Valid, Boolean.toString(value));	}

	public int getGID()
	{
		try { return getChildInt(GID); } catch (Exception E)
		{ return -1; }
	}

	public void setGID(int value)		{	setSubelementValue(GID, Integer.toString(value));	}

	/**
	 * A missing or unparsable state reads as USER_OFFLINE.
	 */
	public int getState()
	{
		try { return getChildInt(State); } catch (Exception E)
		{ return IntChatConstants.UserStates.USER_OFFLINE; }
	}

	public void setState(int value)		{	setSubelementValue(State, Integer.toString(value));	}

	public boolean getAccessToSelectedMessageType()
	{
		return hasAccessToSelectedMessageType;
	}

	public void setAccessToSelectedMessageType(boolean value)
	{
		hasAccessToSelectedMessageType = value;
	}

	@Override
	public String toString()
	{
		return getUserName();
	}

	/**
	 * Copies each child element of user except State by name, so this user keeps its own state;
	 * attributes and text nodes are ignored. gid_old is read before the copy so that a GID change
	 * can be detected afterwards. On a change, this element is appended under the new group, which
	 * moves it, since a DOM node has only one parent. If the new GID is -1 or below, or no group
	 * has that GID, the element stays where it was.
	 */
	public void copy(IntChatUser user)
	{
		int gid_old = getGID();

		Element userElement = user.getElement();
		Node e = userElement.getFirstChild();
		while (e != null)
		{
			if (e.getNodeType() == Node.ELEMENT_NODE)
			{
				if (!State.equals(e.getNodeName())) // do not copy state
					setSubelementValue(e.getNodeName(), new ElementWrapper((Element)e).getElementText());
			}
			e = e.getNextSibling();
		}

		if (getGID() != gid_old)
		{
			Element root = IntChatGroup.getRoot(xmlElement);
			if (root != null)
			{
				IntChatGroupList groupList = new IntChatGroupList(root);
				if (getGID() > -1)
				{
					IntChatGroup group_new = groupList.getGroup(getGID());
					if (group_new != null)
					{
						group_new.getElement().appendChild(xmlElement);
					}
				}
			}
		}
	}
}
