/*
 * Describes the schema the server expects as tables of columns and compares it with the live
 * database through JDBC metadata. check only prints each difference and returns false if it finds
 * any. convert removes the differences with DDL, then inserts the starting rows: a group, the
 * administrator with a login, module access, two message types and one ic_systemsettings row per
 * runtime parameter. Both methods walk the tables in the order declared. The SQL type names and
 * the column-change syntax follow the dialect reported by IntChatDatabaseOperations, MySQL or not.
 */
package velsavo.intchat.server.db;

import velsavo.intchat.server.IntChatServerSettings;
import velsavo.intchat.server.RuntimeParameters;
import velsavo.intchat.server.misc.Tools;
import velsavo.intchat.shared.IntChatConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The database structure this server version expects, with its check and conversion
 */
public class IntChatDatabaseStructure {

	/**
	 * Tables are declared so that a referenced table comes before the column that refers to it, as
	 * ic_groups comes before ic_users.gid, because convert creates tables and adds foreign keys in
	 * this order. Only column presence, VARCHAR sizes and references are compared, so changing
	 * another column's type here is not applied to an existing database.
	 */
	private static final Database STRUCTURE = Database.create(
		Table.create("ic_groups",
			Column.key("id", Types.INTEGER),
			Column.create("groupname", Types.VARCHAR, 255),
			Column.create("pid", Types.INTEGER, 0, "-1")),
		Table.create("ic_users",
			Column.key("id", Types.INTEGER),
			Column.create("username", Types.VARCHAR, 255),
			Column.create("isvalid", Types.BOOLEAN, 0, "TRUE"),
			Column.create("gid", Types.INTEGER, 0, "-1").references("ic_groups(id)"),	// DeleteObject relies on it
			Column.create("userposition", Types.VARCHAR, 255),
			Column.create("email", Types.VARCHAR, 255),
			Column.create("phonelocal", Types.VARCHAR, 64),
			Column.create("phoneext", Types.VARCHAR, 64),
			Column.create("phonemob", Types.VARCHAR, 64),
			Column.create("fax", Types.VARCHAR, 64),
			Column.create("birthday", Types.DATE),
			Column.create("picture", Types.LONGVARCHAR),	// Base64 image
			Column.create("ipint", Types.VARCHAR, 64),
			Column.create("ipext", Types.VARCHAR, 64),
			Column.create("hostname", Types.VARCHAR, 255),
			Column.create("dnsname", Types.VARCHAR, 255),
			Column.create("clientversion", Types.VARCHAR, 64),
			Column.create("timezone", Types.VARCHAR, 64, "'GMT'")),	// TimeZone id
		Table.create("ic_messagetypes",
			Column.key("id", Types.INTEGER),
			Column.create("typename", Types.VARCHAR, 255),
			Column.create("templatename", Types.VARCHAR, 64),
			Column.create("defaultpermission", Types.VARCHAR, 16, "'" + IntChatConstants.PermissionType.IC_WRITE.name() + "'")),
		Table.create("ic_messages",
			Column.key("id", Types.BIGINT),
			Column.create("tid", Types.INTEGER),
			Column.create("sid", Types.INTEGER),
			Column.create("mdate", Types.BIGINT),	// milliseconds
			Column.create("mhead", Types.LONGVARCHAR),
			Column.create("mbody", Types.LONGVARCHAR)),
		Table.create("ic_recipients",
			Column.key("mid", Types.BIGINT),
			Column.key("rid", Types.INTEGER),
			Column.create("processed", Types.BOOLEAN, 0, "FALSE"),
			Column.create("pdate", Types.BIGINT),	// milliseconds
			Column.create("pcomment", Types.LONGVARCHAR)),
		Table.create("ic_recipientlists",
			Column.key("id", Types.INTEGER),
			Column.create("listname", Types.VARCHAR, 255),
			Column.create("uid", Types.INTEGER),
			Column.create("isshared", Types.BOOLEAN, 0, "FALSE")),
		Table.create("ic_recipientlistmembers",
			Column.key("lid", Types.INTEGER),
			Column.key("uid", Types.INTEGER)),
		Table.create("ic_journal",
			Column.create("uid", Types.INTEGER),
			Column.create("_in", Types.BIGINT),		// milliseconds
			Column.create("_out", Types.BIGINT)),	// milliseconds
		Table.create("ic_journalselection",
			Column.key("uid", Types.INTEGER),
			Column.key("sid", Types.INTEGER)),
		Table.create("ic_auth_internal",
			Column.key("uid", Types.INTEGER),
			Column.create("userlogin", Types.VARCHAR, 255),
			Column.create("userpassword", Types.VARCHAR, 255)),	// Tools.hashPassword, or md5 hex of older versions and of the seed
		Table.create("ic_ldap",
			Column.key("id", Types.INTEGER),
			Column.create("ldapdomain", Types.VARCHAR, 255),
			Column.create("ldapurl", Types.VARCHAR, 255),
			Column.create("ldapprincipalformat", Types.VARCHAR, 255),
			Column.create("ldapcnattribute", Types.VARCHAR, 64),
			Column.create("ldaploginattribute", Types.VARCHAR, 64),
			Column.create("ldapmappingattribute", Types.VARCHAR, 64),
			Column.create("ldapisbinaryattribute", Types.BOOLEAN, 0, "FALSE"),
			Column.create("ldapsearchbase", Types.VARCHAR, 255),
			Column.create("ldapfilter", Types.VARCHAR, 1024)),
		Table.create("ic_auth_external",
			Column.key("uid", Types.INTEGER),
			Column.create("lid", Types.INTEGER),
			Column.create("ldapmapping", Types.VARCHAR, 255)),
		Table.create("ic_parameters",
			Column.key("uid", Types.INTEGER),
			Column.key("paramname", Types.VARCHAR, 255),
			Column.create("paramval", Types.LONGVARCHAR)),
		Table.create("ic_moduleaccess",
			Column.key("uid", Types.INTEGER),
			Column.key("module", Types.VARCHAR, 32)),	// IntChatConstants.Modules
		Table.create("ic_systemsettings",
			Column.key("paramname", Types.VARCHAR, 64),	// RuntimeParameters.ParameterNames
			Column.create("paramval", Types.VARCHAR, 255)),
		Table.create("ic_permissions",
			Column.key("tid", Types.INTEGER),
			Column.key("uid", Types.INTEGER),
			Column.create("permission", Types.VARCHAR, 16))	// IntChatConstants.PermissionType
	);

	/**
	 * @param conn Database connection
	 * @return Whether every table, column and reference of the structure exists, no VARCHAR column narrower
	 * @throws SQLException
	 */
	public static boolean check(Connection conn) throws SQLException {
		// The flag gathers the result instead of returning at the first difference, so one run
		// prints every difference.
		boolean ok = true;
		Table[] tables = STRUCTURE.getTables();
		for (int i = 0; i < tables.length; i++) {
			Table table = tables[i];
			Map<String, Integer> existing = getExistingColumns(conn, table.getName());
			// An empty column map stands for a missing table; its columns are skipped, since each
			// would be reported missing as well.
			if (existing.isEmpty()) {
				System.out.println(IntChatConstants.getCurrentTimeString() + "table " + table.getName() + " is missing");
				ok = false;
				continue;
			}
			// Only the column name of a foreign key is compared, not the table and column it
			// points to.
			Set<String> references = getExistingReferences(conn, table.getName());
			Column[] columns = table.getColumns();
			for (int j = 0; j < columns.length; j++) {
				Column column = columns[j];
				// Each column reports at most one problem, checked in the order missing, narrower,
				// reference missing. An existing width of 64 against an expected 255 counts as
				// narrower, while a wider existing column passes.
				if (!existing.containsKey(column.getName())) {
					System.out.println(IntChatConstants.getCurrentTimeString() + "column " + table.getName() + "." + column.getName() + " is missing");
					ok = false;
				} else if (column.getType() == Types.VARCHAR && existing.get(column.getName()) < column.getSize()) {
					System.out.println(IntChatConstants.getCurrentTimeString() + "column " + table.getName() + "." + column.getName() + " is narrower than " + column.getSize());
					ok = false;
				} else if (column.getReference() != null && !references.contains(column.getName())) {
					System.out.println(IntChatConstants.getCurrentTimeString() + "reference " + table.getName() + "." + column.getName() + " is missing");
					ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * Creates missing tables, adds missing columns and references, widens narrower VARCHAR columns and inserts the rows a first start needs
	 *
	 * @param icss Server settings
	 * @param conn Database connection
	 * @throws Exception
	 */
	public static void convert(IntChatServerSettings icss, Connection conn) throws Exception {
		Table[] tables = STRUCTURE.getTables();
		for (int i = 0; i < tables.length; i++) {
			Table table = tables[i];
			Map<String, Integer> existing = getExistingColumns(conn, table.getName());
			if (existing.isEmpty()) {
				System.out.println("creating table " + table.getName());
				IntChatDatabaseOperations.executeUpdate(conn, getCreateTable(table));
				// The columns are read again after the table is created, so the loop below finds
				// them all present and only adds references, which getCreateTable leaves out.
				existing = getExistingColumns(conn, table.getName());
			}
			Set<String> references = getExistingReferences(conn, table.getName());
			Column[] columns = table.getColumns();
			for (int j = 0; j < columns.length; j++) {
				Column column = columns[j];
				// A column added this way is NOT NULL only when it has a default or is a key
				// column, and it is not made part of a primary key.
				if (!existing.containsKey(column.getName())) {
					System.out.println("adding column " + table.getName() + "." + column.getName());
					IntChatDatabaseOperations.executeUpdate(conn, "ALTER TABLE " + table.getName() + " ADD COLUMN " + getColumnDefinition(column));
				} else if (column.getType() == Types.VARCHAR && existing.get(column.getName()) < column.getSize()) {
					System.out.println("widening column " + table.getName() + "." + column.getName() + " to " + column.getSize());
					// On MySQL, MODIFY COLUMN restates the whole definition with its default,
					// while other dialects change only the type and keep the column's default and
					// nullability. For example, a paramval of ic_systemsettings at 64 becomes
					// VARCHAR(255).
					IntChatDatabaseOperations.executeUpdate(conn, "ALTER TABLE " + table.getName() + (IntChatDatabaseOperations.getDialect() == IntChatDatabaseOperations.DIALECT_MYSQL
							? " MODIFY COLUMN " + getColumnDefinition(column) : " ALTER COLUMN " + column.getName() + " TYPE " + getSQLType(column)));
				}
				// This is a separate test, not an else branch, so a column added in this pass gets
				// its foreign key in the same pass.
				if (column.getReference() != null && !references.contains(column.getName())) {
					System.out.println("adding reference " + table.getName() + "." + column.getName() + " to " + column.getReference());
					IntChatDatabaseOperations.executeUpdate(conn, "ALTER TABLE " + table.getName() + " ADD FOREIGN KEY (" + column.getName() + ") REFERENCES " + column.getReference());
				}
			}
		}

		// Each group of starting rows is inserted only while its table is empty, so running
		// convert again inserts nothing twice. Group 1 matches the gid given to the administrator
		// below.
		if (isEmpty(conn, "SELECT id FROM ic_groups")) {
			System.out.println("adding group Users");
			update(conn, "INSERT INTO ic_groups (id, groupname, pid) VALUES (?, ?, ?)", 1, "Users", -1);
		}
		if (isEmpty(conn, "SELECT id FROM ic_users")) {
			System.out.println("adding user Administrator with login admin and password admin");
			update(conn, "INSERT INTO ic_users (id, username, isvalid, gid, timezone) VALUES (?, ?, ?, ?, ?)", 1, "Administrator", true, 1, "GMT");
			// The database's md5 function stores the hex digest, which Tools.checkPassword
			// compares because the value has no '$'-separated parts.
			update(conn, "INSERT INTO ic_auth_internal (uid, userlogin, userpassword) VALUES (?, ?, md5(?))", 1, "admin", "admin");
		}
		// User 1 gets one row per entry of Tools.MODULES, and only while no user has any module
		// access.
		if (isEmpty(conn, "SELECT uid FROM ic_moduleaccess")) {
			System.out.println("giving user 1 access to all modules");
			for (int i = 0; i < Tools.MODULES.length; i++)
				update(conn, "INSERT INTO ic_moduleaccess (uid, module) VALUES (?, ?)", 1, Tools.MODULES[i]);
		}
		addMessageType(conn, "Messages", IntChatConstants.MessageTemplates.IC_MESSAGES);
		addMessageType(conn, "Files", IntChatConstants.MessageTemplates.IC_FILES);
		// Rows are written for missing names only, using RuntimeParameters' current values, which
		// are the built-in defaults unless load has run before.
		RuntimeParameters.ParameterNames[] names = RuntimeParameters.ParameterNames.values();
		for (int i = 0; i < names.length; i++) {
			RuntimeParameters.ParameterNames name = names[i];
			if (isEmpty(conn, "SELECT paramname FROM ic_systemsettings WHERE paramname=?", name.name())) {
				System.out.println("adding system setting " + name + "=" + RuntimeParameters.getStringValue(name));
				update(conn, "INSERT INTO ic_systemsettings (paramname, paramval) VALUES (?, ?)", name.name(), RuntimeParameters.getStringValue(name));
			}
		}
		System.out.println("database conversion is done");
	}

	/**
	 * A message type counts as present by its template name alone. The new id is computed inside
	 * the INSERT as the highest id plus one, with COALESCE giving 1 on an empty table, so existing
	 * ids 1 and 3 lead to 4.
	 */
	private static void addMessageType(Connection conn, String typeName, String templateName) throws SQLException {
		if (isEmpty(conn, "SELECT id FROM ic_messagetypes WHERE templatename=?", templateName)) {
			System.out.println("adding message type " + typeName);
			update(conn, "INSERT INTO ic_messagetypes (id, typename, templatename, defaultpermission) SELECT COALESCE(MAX(id), 0) + 1, ?, ?, ? FROM ic_messagetypes",
					typeName, templateName, IntChatConstants.PermissionType.IC_WRITE.name());
		}
	}

	/**
	 * @return Lower-case column names of the table with their sizes; empty when the table does not exist
	 */
	private static Map<String, Integer> getExistingColumns(Connection conn, String tableName) throws SQLException {
		Map<String, Integer> columns = new HashMap<String, Integer>();
		// The table name is a metadata pattern in which '_' matches any one character, so
		// 'ic_users' also matches a name such as 'icxusers'.
		ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, "%");
		try {
			while (rs.next()) {
				// This test keeps only rows of the table itself, whatever case the database stores
				// its name in. COLUMN_SIZE is recorded as the width that check and convert compare
				// with a VARCHAR column's size.
				if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
					columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("COLUMN_SIZE"));
			}
		} finally {
			rs.close();
		}
		return columns;
	}

	/**
	 * @return Lower-case names of the columns of the table that have a foreign key
	 */
	private static Set<String> getExistingReferences(Connection conn, String tableName) throws SQLException {
		Set<String> columns = new HashSet<String>();
		// getImportedKeys takes the exact table name rather than a pattern. Names are lower-cased
		// to match the declared column names.
		ResultSet rs = conn.getMetaData().getImportedKeys(conn.getCatalog(), null, tableName);
		try {
			while (rs.next())
				columns.add(rs.getString("FKCOLUMN_NAME").toLowerCase());
		} finally {
			rs.close();
		}
		return columns;
	}

	/**
	 * A type with no case here throws IllegalArgumentException, so a new column type in STRUCTURE
	 * needs a case. MySQL gets TINYINT(1) for BOOLEAN and MEDIUMTEXT for LONGVARCHAR.
	 */
	private static String getSQLType(Column column) {
		boolean mysql = IntChatDatabaseOperations.getDialect() == IntChatDatabaseOperations.DIALECT_MYSQL;
		switch (column.getType()) {
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.BOOLEAN:
			return mysql ? "TINYINT(1)" : "BOOLEAN";
		case Types.VARCHAR:
			return "VARCHAR(" + column.getSize() + ")";
		case Types.LONGVARCHAR:
			return mysql ? "MEDIUMTEXT" : "TEXT";
		case Types.DATE:
			return "DATE";
		default:
			throw new IllegalArgumentException("unsupported type " + column.getType() + " of column " + column.getName());
		}
	}

	/**
	 * For example, isvalid of ic_users gives 'isvalid BOOLEAN DEFAULT TRUE NOT NULL' outside
	 * MySQL. A key column without a default gets NOT NULL, and any other column stays nullable.
	 */
	private static String getColumnDefinition(Column column) {
		String definition = column.getName() + " " + getSQLType(column);
		if (column.getDefaultValue() != null)
			definition += " DEFAULT " + column.getDefaultValue() + " NOT NULL";
		else if (column.isPrimaryKey())
			definition += " NOT NULL";
		return definition;
	}

	/**
	 * Key columns are gathered in declaration order into one PRIMARY KEY clause, so ic_recipients
	 * gets PRIMARY KEY (mid, rid). No foreign keys are written here; convert adds them after the
	 * table is created.
	 */
	private static String getCreateTable(Table table) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table.getName() + " (");
		StringBuilder key = new StringBuilder();
		Column[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];
			// The builder ends with '(' only before the first column, so every later definition is
			// preceded by a comma.
			if (sql.charAt(sql.length() - 1) != '(')
				sql.append(", ");
			sql.append(getColumnDefinition(column));
			if (column.isPrimaryKey())
				key.append(key.length() > 0 ? ", " : "").append(column.getName());
		}
		if (key.length() > 0)
			sql.append(", PRIMARY KEY (").append(key).append(")");
		sql.append(")");
		// InnoDB is the MySQL engine that enforces the foreign keys that convert adds.
		if (IntChatDatabaseOperations.getDialect() == IntChatDatabaseOperations.DIALECT_MYSQL)
			sql.append(" ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
		return sql.toString();
	}

	private static boolean isEmpty(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = prepare(conn, sql, values);
		try {
			// The table counts as empty when the query returns no row; closing the statement also
			// closes its result set.
			return !ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}

	private static void update(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = prepare(conn, sql, values);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// Values bind to parameters 1, 2, and so on, in order through setObject, so the driver
		// picks the SQL type from each Java type, such as Integer, Boolean or String.
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}
}
