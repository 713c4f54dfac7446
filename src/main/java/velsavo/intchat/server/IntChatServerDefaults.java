package velsavo.intchat.server;

import velsavo.intchat.shared.IntChatConstants;

import java.io.File;

/**
 * Server settings with their defaults; IntChatServer assigns them from the server settings file
 */
public class IntChatServerDefaults {

	/**
	 * Public, static and not final so IntChatServer can overwrite each one from the settings file.
	 * The values written here hold until that happens.
	 */
	public static String DB_JDBC_DRIVER = "org.postgresql.Driver";
	public static int DB_WORKERS_COUNT = 10;
	public static String DB_HOST = "localhost";
	public static int DB_PORT = 5432;
	public static String DB_NAME = "intchat";
	public static String DB_USER = "";
	public static String DB_PASSWORD = "";
	/**
	 * Database driver properties file (java.util.Properties XML), relative to the server directory
	 */
	public static String DB_PROPERTIES = "conf" + File.separator + "DBProperties.xml";

	/**
	 * Port and SSL are kept separate, so switching SSL on does not change the port.
	 */
	public static int SERVER_PORT = IntChatConstants.DEFAULT_SERVER_PORT;
	public static boolean SERVER_USE_SSL = false;
	public static boolean ACCESS_LOG = false;
	public static int ACCESS_LOG_RETAIN_DAYS = 31;
	public static int SERVER_THREAD_POOL_SIZE = 250;
	/**
	 * Seconds; 0 or less disables the explicit garbage collector
	 */
	public static int GARBAGE_COLLECT_INTERVAL = 0;
}
