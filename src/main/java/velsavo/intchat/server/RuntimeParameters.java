/*
 * Keeps the server's runtime parameters in one map keyed by ParameterNames. The map is filled with
 * built-in defaults when the class loads, and load overwrites them from the rows of
 * ic_systemsettings. Values are stored as strings and parsed on every read by getIntValue or
 * getFloatValue, and every access to the map locks on the map itself.
 * IntChatDatabaseStructure.convert reads the current values to write a row for each name that has
 * none.
 */
package velsavo.intchat.server;

import velsavo.intchat.server.db.IntChatDatabaseOperations;
import velsavo.intchat.server.session.IntChatSessionManager;
import velsavo.intchat.shared.xml.IntChatSystemData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.EnumMap;
import java.util.Map;

/**
 * Server runtime parameters kept in table ic_systemsettings (paramname = ParameterNames name, paramval)
 */
public class RuntimeParameters {

	/**
	 * Each constant's name is the paramname stored in ic_systemsettings, so a row stored under a
	 * name with no constant makes load fail.
	 */
	public enum ParameterNames {
		AWAY_TIME_PERIOD,			// minutes
		NA_TIME_PERIOD,				// minutes
		SESSION_READ_TIMEOUT,		// seconds
		SESSION_LIFE_TIMEOUT,		// seconds
		WAIT_FACTOR,
		CONNECTION_MAX_IDLE_TIME,	// minutes
		MAX_FILE_SIZE				// bytes
	}

	private static final Map<ParameterNames, String> values = new EnumMap<ParameterNames, String>(ParameterNames.class);

	static {
		values.put(ParameterNames.AWAY_TIME_PERIOD, String.valueOf(IntChatSystemData.AWAY_TIME_PERIOD));
		values.put(ParameterNames.NA_TIME_PERIOD, String.valueOf(IntChatSystemData.NA_TIME_PERIOD));
		values.put(ParameterNames.SESSION_READ_TIMEOUT, String.valueOf(IntChatSessionManager.DEFAULT_SESSION_READ_TIMEOUT));
		values.put(ParameterNames.SESSION_LIFE_TIMEOUT, String.valueOf(IntChatSessionManager.DEFAULT_SESSION_LIFE_TIMEOUT));
		values.put(ParameterNames.WAIT_FACTOR, String.valueOf(IntChatSessionManager.DEFAULT_WAIT_FACTOR));
		values.put(ParameterNames.CONNECTION_MAX_IDLE_TIME, "30");
		// 10485760 bytes is 10 × 1024 × 1024, that is 10 MiB.
		values.put(ParameterNames.MAX_FILE_SIZE, "10485760");
	}

	/**
	 * Loads the parameters from the database; a parameter without a row keeps its current value
	 *
	 * @param conn Database connection
	 * @throws Exception
	 */
	public static void load(Connection conn) throws Exception {
		ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT paramname, paramval FROM ic_systemsettings");
		try {
			while (rs.next()) {
				synchronized (values) {
					// Each row is put under its own lock, so a reader running during load can see
					// some new values and some defaults. A name that does not match a constant
					// after trimming makes valueOf throw, and the rows after it are not read.
					values.put(ParameterNames.valueOf(rs.getString(1).trim()), rs.getString(2).trim());
				}
			}
		} finally {
			// Closing the statement also closes the result set obtained from it.
			rs.getStatement().close();
		}
	}

	public static String getStringValue(ParameterNames name) {
		synchronized (values) {
			return values.get(name);
		}
	}

	public static int getIntValue(ParameterNames name) {
		return Integer.parseInt(getStringValue(name));
	}

	public static float getFloatValue(ParameterNames name) {
		return Float.parseFloat(getStringValue(name));
	}
}
