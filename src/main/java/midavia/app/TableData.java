/*
 * Bundles a table name with column definitions and rows of value arrays; each constructor fills
 * only one of these and leaves the others null.
 */
package midavia.app;

import java.util.ArrayList;

/**
 * Holds table meta-data, such as tableName, columns, and rows.
 */
public class TableData {
	private String tableName;
	private ArrayList<ColumnDef> columns;
	private ArrayList<Object[]> rows;

	public TableData(String tableName){
		this(null, null);
		this.tableName = tableName;
	}

	public TableData(ArrayList<ColumnDef> columns, ArrayList<Object[]> rows){
		this.columns = columns;	
		this.rows = rows;
		tableName = null;
	}
	
	public ArrayList<ColumnDef> getColumns(){
		return columns;
	}

	public ArrayList<Object[]> getRows(){
		return rows;
	}	
}
