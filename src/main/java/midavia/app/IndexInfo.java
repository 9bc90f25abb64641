/*
 * Holds one index's name, uniqueness flag and comma-separated column expressions, with
 * getColumnNames splitting that text by commas.
 */
package midavia.app;

import midavia.sqlitecommon.CommonUtils;

/**
 * 
 * This class includes index information. 
 */
public class IndexInfo {
	private String indexName, indexColumns;
	private Object[] values;
	private Boolean unique;
	private Boolean optionalFlag;
	
	/**
	 * 
	 * @param indexName index name
	 * @param unique whether the index is unique
	 * @param indexColumns comma-separated expression list for the index
	 */
	public IndexInfo(String indexName, Boolean unique, String indexColumns){
		this(indexName, null, unique, null);		
		// The delegated constructor always clears indexColumns, so it must be set after the
		// this(...) call.
		this.indexColumns = indexColumns;
	}
	
	private IndexInfo(String indexName, String indexColumns, Boolean unique, Boolean optionalFlag){
		this.indexName = indexName;		
		this.unique = unique;
		this.optionalFlag = optionalFlag;
		this.indexColumns = null;
		values = null;
	}
	
	public String getIndexName(){
		return indexName;
	}

	public void setIndexColumns(String indexColumns) {
		this.indexColumns = indexColumns;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public Boolean getUnique() {
		return unique;
	}

	public String getIndexColumns() {
		return indexColumns;
	}
	
	public boolean isUnique(){
		// A null unique counts as false here, while getUnique returns the null itself.
		return unique != null && unique;
	}
	
	public Object[] getValues(){
		return values;
	}
	
	public String[] getColumnNames(){
		return CommonUtils.splitTrimmed(getIndexColumns(), ",");
	}

	@Override
	public String toString(){
		String s = "IndexName"+ ":" + indexName + ", " + "Unique"+ ":" + unique;
		// Leaves out the columns part when indexColumns is null.
		if(indexColumns != null)
			s += ("," + " IndexColumns:"+ indexColumns);
		return s;
	}
	
}
