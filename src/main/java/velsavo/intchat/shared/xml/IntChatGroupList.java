/*
 * Wraps a GroupList XML element and answers lookups across the groups it holds. getGroup and
 * getUser ask each IntChatGroup from getGroups in document order and return the first non-null
 * answer, so when two groups could answer, the earlier one wins. getUserNameByUID is built on
 * getUser.
 */
package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatGroupList extends ElementWrapper
{
	public static final String GroupList = "GroupList";

	/**
	 * Sentinel group id. IntChatUser.copy only moves a user into a group when the new GID is
	 * greater than -1.
	 */
	public static final int _TOP_LEVEL_GROUP_ID_ = -1;

	public IntChatGroupList()
	{
		super(GroupList);
	}

	public IntChatGroupList(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public void addGroup(IntChatGroup group)
	{
		add(group.getElement());
	}

	public List<IntChatGroup> getGroups()
	{
		// Matches direct Group children only; nested groups are found through their parents.
		NodeList list = getElementsByTagName("Group");
		ArrayList<IntChatGroup> groups = new ArrayList<IntChatGroup>();
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				groups.add(new IntChatGroup((Element)list.item(i)));
			}
		}
		return groups;
	}

	/**
	 * Returns null when no group yields a match, including when the list holds no groups.
	 */
	public IntChatGroup getGroup(int gid)
	{
		List<IntChatGroup> l = getGroups();
		for (int i=0; i<l.size(); i++)
		{
			IntChatGroup retval = l.get(i).getGroup(gid);
			if (retval != null)
				return retval;
		}

		return null;
	}

	public IntChatUser getUser(int uid)
	{
		List<IntChatGroup> l = getGroups();
		for (int i=0; i<l.size(); i++)
		{
			IntChatUser retval = l.get(i).getUser(uid);
			if (retval != null)
				return retval;
		}

		return null;
	}

	/**
	 * Returns null, not an empty string, when no user has this UID.
	 */
	public String getUserNameByUID(int UID)
	{
		IntChatUser user = getUser(UID);
		if (user != null)
			return user.getUserName();
		return null;
	}
}
