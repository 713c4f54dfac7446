package velsavo.intchat.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings read from a java.util.Properties XML file (conf/Server.xml)
 */
public class IntChatServerSettings {

	private Properties props = new Properties();

	/**
	 * @param path Absolute path of the settings file
	 * @throws IOException When the file can not be read or parsed
	 */
	public IntChatServerSettings(String path) throws IOException {
		// The stream is closed in finally, even when loadFromXML fails on a malformed file.
		InputStream in = new FileInputStream(path);
		try {
			props.loadFromXML(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @param key Setting name
	 * @return The value
	 * @throws IllegalArgumentException When the setting is absent
	 */
	public String getStringValue(String key) {
		// getProperty gives null for an absent key. That is turned into an exception naming the
		// key, so a missing setting is not passed on as null.
		String value = props.getProperty(key);
		if (value == null)
			throw new IllegalArgumentException(key + " is not set in server settings");
		return value;
	}

	/**
	 * @param key Setting name
	 * @return The value
	 * @throws IllegalArgumentException When the setting is absent or is not a number
	 */
	public int getIntValue(String key) {
		// Whitespace around the number in the XML is allowed. NumberFormatException is an
		// IllegalArgumentException, as documented.
		return Integer.parseInt(getStringValue(key).trim());
	}

	/**
	 * @param key Setting name
	 * @return The value
	 * @throws IllegalArgumentException When the setting is absent
	 */
	public boolean getBooleanValue(String key) {
		// Any present value other than "true" (in any case) reads as false. It never throws for a
		// present key.
		return Boolean.parseBoolean(getStringValue(key).trim());
	}
}
