package velsavo.intchat.shared;

import java.sql.Timestamp;

/**
 * Protocol names, header keys and state codes live in one place so every user of this class agrees
 * on the exact strings and numbers.
 */
public class IntChatConstants
{
	
	public static final String ENCODING						= "UTF-8";
	public static final int DEFAULT_SERVER_PORT				= 6556;
	public static final String JNLP_APP_PROPS_PROPERTY		= "jnlp.intchatclient.properties";
	
	public static final String SAVE = "SAVE_DOCUMENT";
	
	//can be used for any HTTP header including request and reply headers
	public static final String HEADER_FILELENGTH = "IC_FileLength";	//String Value=Long
	/**
	 * Carries several recipients in one header value, so a single recipient name must not itself
	 * contain a comma.
	 */
	public static final String HEADER_FILERECIPIENTS = "IC_FileRecipients";//String Value=String Comma delimited list of recipients
	public static final String HEADER_UNCOMPRESSED_ENTITY_LENGTH = "IC-Uncompressed-Entity-Length"; //String Value=Long
	
	static
	public String getCurrentTimeString()
	{
		// Timestamp.toString gives local time as yyyy-mm-dd hh:mm:ss.f with at least one
		// fractional digit, and the trailing ": " lets the result prefix a log line directly.
		return (new Timestamp(System.currentTimeMillis())).toString()+": ";
	}
	
	static
	public boolean isJVMNewerThanJ2SE5()
	{
		// java.awt.TrayIcon first appeared in Java 6, so finding it tells a newer runtime from
		// Java 5 without parsing version strings.
		try
		{
			Class.forName("java.awt.TrayIcon");
			return true;
		}
		catch (ClassNotFoundException cnfe)
		{
			return false;
		}
	}
	

	 public class AuthFields
	 {
		 public static final String LOGIN = "LOGIN";
		 public static final String PASSWORD = "PASSWORD";
		 public static final String IC_HOSTADDRESS = "IC_HOSTADDRESS";
		 public static final String IC_HOSTNAME = "IC_HOSTNAME";
		 public static final String IC_DNSNAME = "IC_DNSNAME";
		 public static final String IC_CLIENTVERSION = "IC_CLIENTVERSION";
	 }

	 public class FileOperations
	 {
		 public static final String FILE_NOT_FOUND = "_FILE_NOT_FOUND";
	 }

	 // Client-Server interface commands
	 /**
	  * State of user has changed. Local
	  * server sends notification to all other
	  * server as well as all clients, who have
	  * subscribed for update of this user's
	  * state
	  */
	 public static final int CLIENT_STATE_CHANGED  				= 1;
	 /**
	  * Another client with the same username already
	  * connected to the server. Remote server sends
	  * this event, so the client knows, it cannot
	  * connect to this server while the other
	  * client is connected
	  */
	 public static final int ANOTHER_CONNECTED 				= 2;
	 /**
	  * Used for syncronization of outgoing messages
	  */
	 public static final int MSG_OK 							= 3;
	 /**
	  * Used for syncronization of outgoing messages
	  */
	 public static final int FILE_OK 							= 4;
	 /**
	  * Server must unsubscribe files specified in paramter
	  * for the given client
	  */
	 public static final int CLI_SRV_UNSUBSCRIBE_FILES 		= 5;
	 /**
	  * User object in the database has been modified
	  * on some other host
	  * Parameter is the ID of the user that has been updated
	  */
	 public static final int USER_UPDATED 						= 6;
	 /**
	  * Group object in the database has been modified
	  * on some other host
	  */
	 public static final int GROUP_UPDATED 					= 7;
	 /**
	  * MessageType object in the database has been modified
	  * on some other host
	  */
	 public static final int MESSAGETYPE_UPDATED 				= 8;
	 /**
	  * An object has been deleted
	  * on some other host
	  */
	 public static final int OBJECT_DELETED 					= 9;
	 /**
	  * SystemSettings have been modified
	  * on some other host
	  */
	 public static final int SYSTEMSETTINGS_UPDATED 			= 10;
	 /**
	  * The list of recipients has been updated
	  * on some other host
	  */
	 public static final int RECIPIENTLIST_UPDATED				= 11;

	 public class Modules
	 {
		 public static final String IC_JOURNAL = "IC_JOURNAL";
		 public static final String IC_ADMINISTRATION = "IC_ADMINISTRATION";
		 public static final String IC_USERMANAGEMENT = "IC_USERMANAGEMENT";
		 public static final String IC_SHAREDLISTS = "IC_SHAREDLISTS";
	 }

	 public class MessageTemplates
	 {
		 public static final String IC_FILES = "IC_FILES";
		 public static final String IC_MESSAGES = "IC_MESSAGES";
	 }

	 /**
	  * Declaration order fixes ordinal(), so new values belong where they fit in the NONE to WRITE
	  * order.
	  */
	 public enum PermissionType { IC_NONE, IC_READ, IC_WRITE }

	 public class UserStates
	 {
		 /**
		  * State codes are plain ints, passed as such to IntChatGroup.setUserState, so a value can
		  * only change if every place using it changes too.
		  */
		 public static final int USER_OFFLINE = 0;
		 public static final int USER_ONLINE = 1;
		 public static final int USER_AWAY = 2;
		 public static final int USER_NA = 3;
	 }
}
