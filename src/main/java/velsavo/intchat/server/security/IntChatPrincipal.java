package velsavo.intchat.server.security;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An authenticated IntChat user: user ID, name, and the locale and time zone the server's pages
 * are made in for this user.
 */
public class IntChatPrincipal implements Principal {
	
	/**
	 * All fields are final and set only by the constructor.
	 */
	private final int uid;
	private final String name;
	private final Locale locale;
	private final TimeZone timeZone;
	
	public IntChatPrincipal(final int uid, final String name, final Locale locale, final TimeZone timeZone) {
		this.uid = uid;
		this.name = name;
		this.locale = locale;
		this.timeZone = timeZone;
	}
	
	public int getUID() {
		return uid;
	}
	
	public String getName() {
		return name;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}
	
	@Override
	public String toString() {
		// Prints as the user's name.
		return name;
	}

}
