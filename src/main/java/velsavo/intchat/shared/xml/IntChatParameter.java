/*
 * Wraps a Parameter element holding a required Name child and an optional Value child. setName
 * rejects null or blank text, so the constructors that take a name throw IllegalArgumentException
 * for such input. A null value is stored as an empty string instead.
 */
package velsavo.intchat.shared.xml;

import org.w3c.dom.Element;

public class IntChatParameter extends ElementWrapper
{
	public static final String Parameter = "Parameter";
	public static final String Name = "Name";
	public static final String Value = "Value";

	public IntChatParameter()
	{
		super(Parameter);
	}

	public IntChatParameter(String name)
	{
		this();
		setName(name);
	}

	public IntChatParameter(String name, String value)
	{
		this(name);
		setValue(value);
	}

	public IntChatParameter(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	/**
	 * Unlike getValue, exceptions here are not caught and reach the caller.
	 */
	public String getName()
	{
		return getChildText(Name);
	}

	public void setName(String value)
	{
		if (value == null || value.trim().length() == 0)
			throw new IllegalArgumentException("parameter name can't be empty");
		setSubelementValue(Name, value);
	}

	public String getValue()
	{
		try { return getChildText(Value); } catch (Exception E)
		{ return ""; }
	}

	public void setValue(String value)
	{
		if (value == null)
			value = "";
		setSubelementValue(Value, value);
	}
}
