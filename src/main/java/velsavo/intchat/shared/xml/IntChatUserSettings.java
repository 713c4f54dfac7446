/*
 * Wraps a UserSettings element that stores one ModuleAccess child per module, with the module name
 * in its id attribute and a boolean in its value attribute. setModuleAccess creates the child on
 * first use and overwrites its value afterwards. getModuleAccess reads the value back.
 */
package velsavo.intchat.shared.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntChatUserSettings extends ElementWrapper
{
	public static final String UserSettings = "UserSettings";
	public static final String ModuleAccess = "ModuleAccess";
	public static final String ModuleAccess_id = "id";
	public static final String ModuleAccess_value = "value";

	public IntChatUserSettings()
	{
		super(UserSettings);
	}

	public IntChatUserSettings(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public void setModuleAccess(String module, boolean value)
	{
		Element e = getModuleElement(module);
		if (e == null)
		{
			e = xmlElement.getOwnerDocument().createElement(ModuleAccess);
			e.setAttribute(ModuleAccess_id, module);
			xmlElement.appendChild(e);
		}
		e.setAttribute(ModuleAccess_value, Boolean.toString(value));
	}

	/**
	 * A module with no entry reads as false. Boolean.valueOf also gives false for any text other
	 * than "true", ignoring case.
	 */
	public boolean getModuleAccess(String module)
	{
		Element e = getModuleElement(module);
		if (e == null)
			return false;
		return Boolean.valueOf(e.getAttribute(ModuleAccess_value));
	}

	/**
	 * Module names must match exactly, including case. A null module throws NullPointerException
	 * on the first comparison.
	 */
	private Element getModuleElement(String module)
	{
		NodeList list = getElementsByTagName(ModuleAccess);
		if (list != null)
		{
			for (int i=0; i<list.getLength(); i++)
			{
				Element e = (Element)list.item(i);
				if (module.equals(e.getAttribute(ModuleAccess_id)))
					return e;
			}
		}
		return null;
	}
}
