package velsavo.intchat.client.templates.IC_FILES;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/** Model of JTable element in IC_FILES_History class */
public class IC_FILES_TableModel extends AbstractTableModel {

    /** An array of names of the columns */
    private String[] columnNames;
    /** An array, containing information rows */
    private ArrayList<ArrayList<Object>> rows;

    /**
     * Creates new IC_FILES_TableModel instance
     * 
     * @param columnNames An array of names of the columns
     */
    public IC_FILES_TableModel(String[] columnNames) {
        this.columnNames = columnNames;
        rows = new ArrayList<ArrayList<Object>>();
    }

    /**
     * Returns number of columns 
     * 
     * @return Number of columns 
     */
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns number of rows
     * 
     * @return Number of rows
     */
    @Override
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Returns name of a column
     * 
     * @param col Number of column
     * 
     * @return The name
     */
    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    
    /**
     * Gets the class of a specified column
     * 
     * @param aColumn The column number
     * 
     * @return The class
     */
    @Override
    public Class getColumnClass(int aColumn)
    {
		// Determine class family of values by searching through the column

		Object obj = null;
		// Scans rows until it finds the first non-null value in the column. An empty table, or an
		// all-null column, reports Object.
		for (int i = 0; i < getRowCount(); ++i)
		{
			obj = getValueAt(i, aColumn);

			if (obj != null)
			{
				break;
			}
		}

		if (obj == null)
		{
			return new Object().getClass();
		}
		else
		{
			return obj.getClass();
		}
    }
    
	/**
	 * Get the cell content from a specified position. If the column number is 
	 * larger than the data column count, <code>null</code> is returned.
	 * 
	 * @param aRow The row number
	 * @param aColumn The column number
	 * 
	 * @return The cell content
	 */
	@Override
    public Object getValueAt(int aRow, int aColumn)
    {
		// Columns at or past the visible count return null, so the hidden ID column is never
		// exposed to the table.
		if ((aRow < getRowCount()) && (aColumn < getColumnCount()))
		{
			ArrayList row = rows.get(aRow);
			return row.get(aColumn);
		}
		else
		{
			return null;
		}
    }
	
    /** 
     * Adds a new row 
     * 
     * @param rowData Information about a row
     */
    public void addRow(Object[] rowData) throws IllegalArgumentException{
		// Each row must hold exactly one more value than there are columns, with the ID last. With
		// 4 columns, 5 values are required.
		if (rowData.length != getColumnCount()+1){
			throw new IllegalArgumentException("Wrong rowData array length");
		}
        ArrayList<Object> newRow = new ArrayList<Object>();
        // The row stores the array's element references in a new list, so the caller can reuse the
        // array itself.
        for (int i = 0; i < rowData.length; i++){
            newRow.add(rowData[i]);
        }
        rows.add(newRow);
        int index = rows.size() - 1;
        fireTableRowsInserted(index, index);
    }

    /** Removes a specified row 
     * 
     * @param aRow The row number
     */
    public void removeRow(int aRow){
        // An invalid index throws from the list before any event fires.
        rows.remove(aRow);
        fireTableRowsDeleted(aRow,aRow);
    }
    
    /**
     * Removes all of the (data) rows
     */
    public void removeAll()
    {
        rows.clear();
        fireTableDataChanged();
    }
    
    /**
     * Gets the ID of a specified row. If the row number is out of range, -1 is returned.
     * 
     * @param aRow The row 
     * 
     * @return The ID
     */
    public long getID(int aRow)
    {
        if (aRow >= 0 && aRow < getRowCount())
        {
            ArrayList row = rows.get(aRow);
            // The ID sits at index getColumnCount(), just past the visible columns. It must be a
            // Long, or this cast fails.
            return ((Long) row.get(getColumnCount())).longValue();
        }
        else
        {
            return -1;
        }
    }
}
