package velsavo.intchat.shared.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Wraps a ParameterList element of Parameter children.
 */
public class IntChatParameterList extends ElementWrapper
{
	public static final String ParameterList = "ParameterList";

	public IntChatParameterList()
	{
		super(ParameterList);
	}

	public IntChatParameterList(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	/**
	 * Returns a new list of wrappers over the Parameter children themselves, so values set through
	 * them change this list's element.
	 */
	public List<IntChatParameter> getParameters()
	{
		NodeList list = getElementsByTagName(IntChatParameter.Parameter);
		// A new list on every call; adding to it does not add parameters to this element.
		ArrayList<IntChatParameter> parameters = new ArrayList<IntChatParameter>();
		for (int i=0; i<list.getLength(); i++)
		{
			parameters.add(new IntChatParameter((Element)list.item(i)));
		}
		return parameters;
	}

	/**
	 * Returns the first parameter with this name, or null when none matches; name must not be
	 * null.
	 */
	public IntChatParameter getParameter(String name)
	{
		List<IntChatParameter> list = getParameters();
		for (int i=0; i<list.size(); i++)
		{
			// Builds a fresh wrapper list on every call, so each lookup scans all children.
			if (name.equals(list.get(i).getName()))
				return list.get(i);
		}
		return null;
	}

	public void addParameter(IntChatParameter parameter)
	{
		add(parameter.getElement());
	}
}
