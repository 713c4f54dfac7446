package velsavo.intchat.server.db;

/**
 * One column of the expected structure. Instances are made only through create and key; only the
 * reference is set after construction.
 */
class Column {

	private String name;
	private int type;
	private int size;
	private boolean primaryKey;
	private String defaultValue;
	private String reference;

	/**
	 * @param name Column name in lower case
	 * @param type java.sql.Types constant
	 * @param size Length of a VARCHAR column, 0 for the other types
	 * @param primaryKey Whether the column is a part of the primary key of its table
	 * @param defaultValue SQL literal of the default value or <code>null</code>; a column with a default value
	 * is NOT NULL
	 */
	private Column(String name, int type, int size, boolean primaryKey, String defaultValue) {
		this.name = name;
		this.type = type;
		this.size = size;
		this.primaryKey = primaryKey;
		this.defaultValue = defaultValue;
	}

	String getName() {
		return name;
	}

	int getType() {
		return type;
	}

	int getSize() {
		return size;
	}

	boolean isPrimaryKey() {
		return primaryKey;
	}

	String getDefaultValue() {
		return defaultValue;
	}

	String getReference() {
		return reference;
	}

	/**
	 * @param reference "table(column)" that each value of this column must name, as a foreign key
	 * @return This column
	 */
	Column references(String reference) {
		// Returns this so the call can be chained onto a factory in the STRUCTURE declaration. A
		// column has one reference; a second call replaces it.
		this.reference = reference;
		return this;
	}

	/**
	 * Size 0 is used by getSQLType only for VARCHAR, so it matters only for non-VARCHAR types.
	 */
	public static Column create(String name, int type) {
		return new Column(name, type, 0, false, null);
	}

	public static Column create(String name, int type, int size) {
		return new Column(name, type, size, false, null);
	}

	/**
	 * The only factory with a default value; key columns never get one.
	 */
	public static Column create(String name, int type, int size, String defaultValue) {
		return new Column(name, type, size, false, defaultValue);
	}

	/**
	 * Key columns become NOT NULL in getColumnDefinition and are listed in the PRIMARY KEY clause
	 * of getCreateTable.
	 */
	public static Column key(String name, int type) {
		return new Column(name, type, 0, true, null);
	}

	public static Column key(String name, int type, int size) {
		return new Column(name, type, size, true, null);
	}
}
