package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a Group Item element i.e. {@value #Group} 
 * 
 */
public class IntChatGroup extends IntChatGroupList
{
	
	/** 
	 * The name of the root element
	 */
	public static final String Group					= "Group";
	
	/** 
	 * The name of the ID subelement
	 */
	public static final String ID						= "ID";

	/** 
	 * The name of the GroupName subelement
	 */
	public static final String GroupName			= "GroupName";

	/** 
	 * The name of the parent ID subelement
	 */
	public static final String PID						= "PID";

	
	
	
	/**
	 * Constructor
	 * 
	 * @param id ID of the group
	 * @param name Name of the group
	 * @param pid ID of the parent group
	 */
	public IntChatGroup(int id, String name, int pid)
	{
		// A group is itself a group list: nested groups and users are child elements of the Group
		// element. The temporary wrapper also gives the element a uuid.
		super(new ElementWrapper(Group).getElement());
		setSubelementValue(ID, Integer.toString(id));
		setSubelementValue(GroupName, name);
		setSubelementValue(PID, Integer.toString(pid));
	}
	
	public IntChatGroup(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	/**
	 * Returns the group id
	 * 
	 * @return The group id
	 */
	public int getID() 
	{
		try
		{
			return getChildInt(ID);
		}
		catch (Exception E) {}
		// -1 means the ID is missing or not numeric. For PID, copy treats any value below 0 as top
		// level.
		return -1;
	}

	/**
	 * Returns the group name
	 * 
	 * @return The group name
	 */
	public String getGroupName() 
	{
		try
		{
			return getChildText(GroupName);
		}
		catch (Exception E) {}
		return "";
	}
	
	/**
	 * Sets the group name
	 * 
	 */
	public void setGroupName(String value) 
	{
		setSubelementValue(GroupName, value);
	}

	/**
	 * Returns the parent group id
	 * 
	 * @return The parent group id
	 */
	public int getPID() 
	{
		try
		{
			return getChildInt(PID);
		}
		catch (Exception E){}
		return -1;
	}
	/**
	 * Sets the Parent group's id
	 * 
	 */
	public void setPID(int value) 
	{
		setSubelementValue(PID, Integer.toString(value));
	}
	
	@Override
	public String toString() 
	{
		return getGroupName();
	}

	public List<IntChatUser> getUsers()
	{
		// Direct children only; users inside subgroups are not listed.
		NodeList list = getElementsByTagName("User");
		ArrayList<IntChatUser> users = new ArrayList<IntChatUser>();
		if(list != null)
			for(int i=0; i<list.getLength(); i++)
				users.add(new IntChatUser((Element)list.item(i)));
		return users;
	}

	public boolean setUserState(int UID, int state)
	{
		IntChatUser user = getUser(UID);
		if(user != null)
		{
			user.setState(state);
			return true;
		}
		return false;
	}

	public void addUser(IntChatUser user)
	{
		add(user.getElement());
	}

	@Override
	public IntChatUser getUser(int UID)
	{
		// Searches this group's own users first, then each subgroup depth first; the first match
		// wins.
		List<IntChatUser> users = getUsers();
		if(users!=null)
			for(int i=0; i<users.size(); i++)
				if(users.get(i).getID() == UID)
					return users.get(i);
		List<IntChatGroup> groups = getGroups();
		if(groups!=null)
			for(int i=0; i<groups.size(); i++)
			{
				IntChatUser retval = groups.get(i).getUser(UID); 
				if(retval != null)
					return retval;
			}
		return null;
	}

	@Override
	public IntChatGroup getGroup(int gid)
	{
		// Checks this group itself before searching its subgroups.
		if(getID()==gid)
			return this;
		return super.getGroup(gid);
	}

	/**
	 * Copies an other group into this group.
	 */
	public void copy(IntChatGroup group)
	{
		int pid_old = getPID();
		Element groupElement = group.getElement();
		// Every element child is copied by name, ID included, so afterwards this group carries the
		// other group's ID.
		for (Node e = groupElement.getFirstChild(); e != null; e = e.getNextSibling())
			if (e.getNodeType() == Node.ELEMENT_NODE)
				setSubelementValue(e.getNodeName(), (new ElementWrapper((Element) e))
								  .getElementText());
		// The group is moved only when its PID changed; appendChild first takes the element away
		// from its old parent.
		if(getPID() != pid_old)
		{	// The PID has changed and now we need to change the position
			// of this group in the XML tree
			Element root = getRoot(xmlElement);
			if(root != null)
			{
				IntChatGroupList groupList = new IntChatGroupList (root);
				// since getGroup() will search on children too we have to make sure that 
				// groups will be inserted in the correct order
				if(getPID() > -1)
				{
					IntChatGroup group_new = groupList.getGroup(getPID());
					// If the new parent group is not found, the group stays where it was even
					// though its PID has changed.
					if(group_new != null) // Move this group below its new parent group
						group_new.getElement().appendChild(xmlElement);
				}
				else // append to root
				{
					root.appendChild(xmlElement);
				}
			}
		}
	}

	/**
	 * Returns the group list root element
	 */
	public static Element getRoot(Element e)
	{
		// Climbs ancestors up to the nearest GroupList element; returns null when a parent is null
		// before one is found.
		Element parent = (Element)e.getParentNode();
		if(parent != null)
		{
			if("GroupList".equals(parent.getTagName()))
				return parent;
			else
				return getRoot(parent);
		}
		else
			return null;
	}
}
