/*
 * Groups tables into one object, built only through the static factory because the constructor is
 * private.
 */
package velsavo.intchat.server.db;

class Database {

	private Table[] tables;

	private Database(Table... tables) {
		this.tables = tables;
	}

	Table[] getTables() {
		return tables;
	}

	public static Database create(Table... tables) {
		return new Database(tables);
	}
}
