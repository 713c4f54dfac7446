/*
 * Wraps a SystemData element carrying server settings. The version numbers sit as major and minor
 * attributes on an IntChatServer child. The UID, away and not-available periods, session lifetime
 * and maximum file size are stored as child elements. When a value can't be read, the two period
 * getters return the class constants below and the other field getters return -1.
 */
package velsavo.intchat.shared.xml;

import org.w3c.dom.Element;

public class IntChatSystemData extends ElementWrapper
{
	public static final String SystemData = "SystemData";
	public static final String IntChatServer = "IntChatServer";
	public static final String IntChatServer_major = "major";
	public static final String IntChatServer_minor = "minor";
	public static final String UID = "UID";
	public static final String Away_Time_Period = "AWAY_TIME_PERIOD";
	public static final String NA_Time_Period = "NA_TIME_PERIOD";
	public static final String SessionLifetime = "SessionLifetime";
	public static final String Max_File_Size = "MAX_FILE_SIZE";

	/**
	 * Fallbacks for getAwayTimePeriod and getNATimePeriod when the child can't be read.
	 */
	public static final int AWAY_TIME_PERIOD = 5;
	public static final int NA_TIME_PERIOD = 20;

	/**
	 * The parameter names shadow the class constants, so the values written are the arguments
	 * rather than 5 and 20.
	 */
	public IntChatSystemData(int MAJOR_VERSION, int MINOR_VERSION, int AWAY_TIME_PERIOD, int NA_TIME_PERIOD, int SESSION_TIMEOUT, long MAX_FILE_SIZE)
	{
		super(SystemData);
		setServerVersion(MAJOR_VERSION, MINOR_VERSION);
		setSubelementValue(Away_Time_Period, Integer.toString(AWAY_TIME_PERIOD));
		setSubelementValue(NA_Time_Period, Integer.toString(NA_TIME_PERIOD));
		setSubelementValue(SessionLifetime, Integer.toString(SESSION_TIMEOUT));
		setSubelementValue(Max_File_Size, Long.toString(MAX_FILE_SIZE));
	}

	public IntChatSystemData(Element e) throws IllegalArgumentException
	{
		super(e);
	}

	public void setUID(int value)						{	setSubelementValue(UID, Integer.toString(value)); }

	public int getUID()
	{
		try { return getChildInt(UID); } catch (Exception E)
		{ return -1; }
	}

	public int getAwayTimePeriod()
	{
		try { return getChildInt(Away_Time_Period); } catch (Exception E)
		{ return AWAY_TIME_PERIOD; }
	}

	public int getNATimePeriod()
	{
		try { return getChildInt(NA_Time_Period); } catch (Exception E)
		{ return NA_TIME_PERIOD; }
	}

	public int getSessionLifetime()
	{
		try { return getChildInt(SessionLifetime); } catch (Exception E)
		{ return -1; }
	}

	public long getMaxFileSize()
	{
		try { return getChildLong(Max_File_Size); } catch (Exception E)
		{ return -1; }
	}

	/**
	 * Reuses the first IntChatServer element when one exists, so repeated calls update that
	 * element rather than adding another.
	 */
	public void setServerVersion(int major, int minor)
	{
		Element e = getFirstElementByTagName(IntChatServer);
		if (e == null)
		{
			e = xmlElement.getOwnerDocument().createElement(IntChatServer);
			xmlElement.appendChild(e);
		}
		e.setAttribute(IntChatServer_major, Integer.toString(major));
		e.setAttribute(IntChatServer_minor, Integer.toString(minor));
	}

	/**
	 * Unlike the other getters, this one does not catch parse failures. A missing or non-numeric
	 * major attribute makes parseInt throw NumberFormatException, while a missing IntChatServer
	 * element gives -1.
	 */
	public int getMajorVersion()
	{
		Element e = getFirstElementByTagName(IntChatServer);
		if (e == null)
			return -1;
		return Integer.parseInt(e.getAttribute(IntChatServer_major));
	}

	/**
	 * Follows the same rules as getMajorVersion, for the minor attribute.
	 */
	public int getMinorVersion()
	{
		Element e = getFirstElementByTagName(IntChatServer);
		if (e == null)
			return -1;
		return Integer.parseInt(e.getAttribute(IntChatServer_minor));
	}
}
