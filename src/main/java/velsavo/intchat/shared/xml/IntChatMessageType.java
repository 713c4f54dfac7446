/*
 * Wraps a MessageType element that holds an ID, name, template and default permission as child
 * elements. It also holds Permission children that carry per-user overrides as uid and value
 * attributes. setPermission creates or updates the override for one uid. getPermission reads it
 * back and falls back to the default when the user has none. Permissions are stored as enum
 * constant names so that valueOf can restore them.
 */
package velsavo.intchat.shared.xml;

import velsavo.intchat.shared.IntChatConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatMessageType extends ElementWrapper
{
	public static final String MessageType = "MessageType";
	public static final String ID = "ID";
	public static final String TypeName = "TypeName";
	public static final String Template = "Template";
	public static final String UserPermission = "UserPermission";
	public static final String DefaultPermission = "DefaultPermission";
	public static final String Permission = "Permission";
	public static final String Permission_id = "uid";
	public static final String Permission_value = "value";

	/**
	 * defaultPermission must be non-null, because toString is called on it.
	 */
	public IntChatMessageType(int id, String name, String template, IntChatConstants.PermissionType defaultPermission)
	{
		super(MessageType);

		setSubelementValue(ID, Integer.toString(id));
		setSubelementValue(TypeName, name);
		setSubelementValue(Template, template);
		setSubelementValue(DefaultPermission, defaultPermission.toString());
	}

	public IntChatMessageType(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public int getID()
	{
		try { return getChildInt(ID); } catch (Exception E)
		{ return -1; }
	}

	public String getTypeName()
	{
		try { return getChildText(TypeName); } catch (Exception E)
		{ return ""; }
	}

	public String getTemplate()
	{
		try { return getChildText(Template); } catch (Exception E)
		{ return ""; }
	}

	/**
	 * Returns IC_NONE when the stored text is missing or is not a PermissionType constant name.
	 */
	public IntChatConstants.PermissionType getDefaultPermission()
	{
		try { return IntChatConstants.PermissionType.valueOf(getChildText(DefaultPermission)); } catch (Exception E)
		{ return IntChatConstants.PermissionType.IC_NONE; }
	}

	/**
	 * Reuses an existing element for this uid, so each uid keeps at most one override. A new
	 * element is created from this element's owner document so that it can be appended here.
	 */
	public void setPermission(int uid, IntChatConstants.PermissionType value)
	{
		Element e = getPermissionElement(uid);
		if (e == null)
		{
			e = xmlElement.getOwnerDocument().createElement(Permission);
			e.setAttribute(Permission_id, Integer.toString(uid));
			xmlElement.appendChild(e);
		}
		e.setAttribute(Permission_value, value.toString());
	}

	/**
	 * Unlike getDefaultPermission, this valueOf call is not guarded. An override with an empty or
	 * unknown value attribute throws IllegalArgumentException.
	 */
	public IntChatConstants.PermissionType getPermission(int uid)
	{
		Element e = getPermissionElement(uid);
		if (e == null)
			return getDefaultPermission();
		return IntChatConstants.PermissionType.valueOf(e.getAttribute(Permission_value));
	}

	/**
	 * Compares uid as decimal text, so an attribute "07" does not match uid 7.
	 */
	private Element getPermissionElement(int uid)
	{
		NodeList list = getElementsByTagName(Permission);
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				Element e = (Element)list.item(i);
				if (Integer.toString(uid).equals(e.getAttribute(Permission_id)))
					return e;
			}
		}
		return null;
	}

	/**
	 * Shows the type by its name, or by "" if the name can't be read.
	 */
	@Override
	public String toString()
	{
		return getTypeName();
	}
}
