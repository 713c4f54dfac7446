package velsavo.intchat.server.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IntChatDatabaseOperations {

	public static final int DIALECT_POSTGRESQL = 0;
	public static final int DIALECT_MYSQL = 1;

	/**
	 * Default rows per round trip for the overloads without fetchSize.
	 */
	private static int FETCH_SIZE = 32;

	/**
	 * Executes query with given resultset type and concurrency
	 *
	 * @param conn Database connection
	 * @param sql Query
	 * @param resultSetType
	 * @param resultSetConcurrecy
	 * @param fetchSize How much rows to fetch at once
	 * @return The result set
	 * @throws SQLException
	 */
	public static ResultSet executeQuery(Connection conn, String sql, int resultSetType, int resultSetConcurrecy, int fetchSize) throws SQLException {
		// Returns null when conn is null, so callers must check before reading.
		ResultSet rs = null;

		if (conn != null) {
			Statement st = conn.createStatement(resultSetType, resultSetConcurrecy);
			// On success the statement stays open; callers close it through
			// rs.getStatement().close().
			try {
				st.setFetchSize(fetchSize);
				rs = st.executeQuery(sql);
			}
			catch (SQLException e) {
				st.close(); // the caller closes it through the result set only
				throw e;
			}
		}

		return rs;
	}

	/**
	 * Executes query with given resultset type and concurrency with default fetchsize(32)
	 *
	 * @param conn Database connection
	 * @param sql Query
	 * @param resultSetType
	 * @param resultSetConcurrecy
	 * @return The result set
	 * @throws SQLException
	 */
	public static ResultSet executeQuery(Connection conn, String sql, int resultSetType, int resultSetConcurrecy) throws SQLException {
		return executeQuery(conn, sql, resultSetType, resultSetConcurrecy, FETCH_SIZE);
	}

	/**
	 * Executes query with resultset type forward only and concurrency read only
	 *
	 * @param conn Database connection
	 * @param sql Query
	 * @return The result set
	 * @throws InterruptedException
	 * @throws SQLException
	 */
	public static ResultSet executeQuery(Connection conn, String sql) throws InterruptedException, SQLException {
		return executeQuery(conn, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * @param conn
	 * @param sql
	 * @return The count of changed rows
	 * @throws InterruptedException
	 * @throws SQLException
	 */
	public static int executeUpdate(Connection conn, String sql) throws InterruptedException, SQLException {
		int retval = 0;
		// A null conn returns 0, the same as no changed rows.
		if (conn != null) {
			Statement st = conn.createStatement();
			try {
				retval = st.executeUpdate(sql);
			}
			finally {
				st.close();
			}
		}

		return retval;
	}

	/**
	 * Defaults to 0, DIALECT_POSTGRESQL, until setDialect is called. LdapSource reads it to choose
	 * its SQL escaping.
	 */
	private static int _dialect;

	public static void setDialect(int dialect) {
		_dialect = dialect;
	}

	public static int getDialect() {
		return _dialect;
	}
}
