/*
 * Pairs a table name with its columns; instances come only from the static factory because the
 * constructor is private.
 */
package velsavo.intchat.server.db;

class Table {

	private String name;
	private Column[] columns;

	private Table(String name, Column... columns) {
		this.name = name;
		this.columns = columns;
	}

	String getName() {
		return name;
	}

	Column[] getColumns() {
		return columns;
	}

	public static Table create(String name, Column... columns) {
		return new Table(name, columns);
	}
}
