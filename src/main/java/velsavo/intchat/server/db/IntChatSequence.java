package velsavo.intchat.server.db;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Sequence API
 */
public class IntChatSequence {

	/**
	 * @param dbcs Connection pool
	 * @param table Table whose maximum id is the starting value of the sequence
	 */
	public IntChatSequence(IntChatDatabaseConnectionPool dbcs, String table) {
		Connection conn = null;

		try {
			conn = dbcs.getBlockingConnection();
			// MAX(id) is read once, and afterwards ids come only from memory. An empty table gives
			// NULL, read as 0, so the first value is 1.
			ResultSet rs = IntChatDatabaseOperations.executeQuery(conn, "SELECT MAX(id) FROM " + table);
			if (rs.next()) {
				_current_value = rs.getLong(1);
			}
			rs.getStatement().close();
			rs = null;
		} catch (Exception e) {
			// Starting from zero would hand out ids that already exist
			throw new IllegalStateException("cannot read the largest id of " + table, e);
		} finally {
			try {
				if (conn != null)
					dbcs.releaseConnection(conn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return Next value
	 */
	public synchronized long nextval() {
		// synchronized keeps concurrent callers from getting the same value.
		return ++_current_value;
	}

	/**
	 * Current value
	 */
	private long _current_value = 0;
}
