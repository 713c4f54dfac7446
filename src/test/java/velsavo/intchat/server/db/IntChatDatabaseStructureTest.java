/*
 * Checks that the database structure code can build the schema in a new, empty PostgreSQL or MySQL
 * database, and can also repair a schema that was changed afterwards. For each dialect the test
 * creates a database with a unique name, runs check and convert on it, and then checks the seeded
 * administrator sign-in. It then drops a foreign key and a column and narrows the password column,
 * and runs convert again. The seeded row counts must stay the same, and the foreign key must be
 * back in force. The database is dropped in a finally block.
 */
package velsavo.intchat.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import velsavo.intchat.server.misc.Tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class IntChatDatabaseStructureTest {

	@Test
	public void convertsEmptyPostgreSQLDatabase() throws Exception {
		convertEmptyDatabase(IntChatDatabaseOperations.DIALECT_POSTGRESQL, "jdbc:postgresql://127.0.0.1:5432/", "postgres", "postgres");
	}

	@Test
	public void convertsEmptyMySQLDatabase() throws Exception {
		convertEmptyDatabase(IntChatDatabaseOperations.DIALECT_MYSQL, "jdbc:mysql://127.0.0.1:3306/", "", "root");
	}

	private void convertEmptyDatabase(int dialect, String url, String adminDB, String user) throws Exception {
		// The nanoTime suffix gives each run its own database name, so runs do not meet an older
		// database.
		String name = "intchat_structure_" + System.nanoTime();
		// The dialect is set globally before any structure call, because check and convert build
		// dialect-specific SQL.
		IntChatDatabaseOperations.setDialect(dialect);
		Connection admin = DriverManager.getConnection(url + adminDB, user, "");
		// The finally block below drops this database even when an assertion fails.
		admin.createStatement().executeUpdate("CREATE DATABASE " + name);
		try {
			Connection conn = DriverManager.getConnection(url + name, user, "");
			try {
				// An empty database must fail the check before convert is run.
				assertFalse(IntChatDatabaseStructure.check(conn));
				IntChatDatabaseStructure.convert(null, conn);
				assertTrue(IntChatDatabaseStructure.check(conn));

				// The seeded administrator can sign in with the password stored through the
				// database's md5 function.
				PreparedStatement ps = conn.prepareStatement("SELECT ic_users.username, ic_users.timezone FROM ic_auth_internal, ic_users WHERE ic_users.id=ic_auth_internal.uid AND userlogin=? AND userpassword=md5(?)");
				ps.setString(1, "admin");
				ps.setString(2, "admin");
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				assertEquals("Administrator", rs.getString(1));
				ps.close();

				// a column and a reference missing in an existing database are added, a narrower column (the MD5-sized password) is
				// widened, and the seed rows are not added twice
				Statement st = conn.createStatement();
				// Takes the first foreign key of ic_users, which is dropped with the syntax each
				// dialect needs.
				rs = conn.getMetaData().getImportedKeys(conn.getCatalog(), null, "ic_users");
				assertTrue(rs.next());
				st.executeUpdate("ALTER TABLE ic_users DROP " + (dialect == IntChatDatabaseOperations.DIALECT_MYSQL ? "FOREIGN KEY " : "CONSTRAINT ") + rs.getString("FK_NAME"));
				st.executeUpdate("ALTER TABLE ic_users DROP COLUMN timezone");
				st.executeUpdate("ALTER TABLE ic_auth_internal " + (dialect == IntChatDatabaseOperations.DIALECT_MYSQL ? "MODIFY COLUMN userpassword VARCHAR(32)" : "ALTER COLUMN userpassword TYPE VARCHAR(32)"));
				assertFalse(IntChatDatabaseStructure.check(conn));
				IntChatDatabaseStructure.convert(null, conn);
				assertTrue(IntChatDatabaseStructure.check(conn));
				// One query reads the restored column and the counts of seeded rows, so duplicated
				// seed rows would show as higher counts.
				rs = st.executeQuery("SELECT timezone, (SELECT COUNT(*) FROM ic_messagetypes), (SELECT COUNT(*) FROM ic_systemsettings) FROM ic_users");
				assertTrue(rs.next());
				// Expects the timezone column back with the value GMT, 2 message types and 7
				// settings, the same counts as after the first convert.
				assertEquals("GMT 2 7", rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
				assertFalse(rs.next());
				// The password hash must fit into the widened column, and exactly one login row
				// exists.
				assertEquals(1, st.executeUpdate("UPDATE ic_auth_internal SET userpassword='" + Tools.hashPassword("admin") + "'"));
				try {
					// Group 1 still holds the seeded user, so the restored foreign key must refuse
					// this delete.
					st.executeUpdate("DELETE FROM ic_groups WHERE id=1");
					fail("the group of a user was deleted");
				} catch (SQLException e) {
				}
				st.close();
			} finally {
				conn.close();
			}
		} finally {
			admin.createStatement().executeUpdate("DROP DATABASE " + name);
			admin.close();
		}
	}
}
