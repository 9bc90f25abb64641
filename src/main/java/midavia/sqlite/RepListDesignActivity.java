package midavia.sqlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqltypes.ValueConverter;

/** Activity for designing a list type report
 */
public class RepListDesignActivity extends BaseSqlActivity
{
	/**
	 * Keys inside each row map; the TV and CB entries hold that row's views.
	 */
	private final String columnNameKey="COLUMN_NAME", showTvKey="COLUMN_SHOW_TV", chooseCbKey="COLUMN_CHOOSE_CB",
			orderTvKey="COLUMN_ORDER_TV", ascendingTvKey="COLUMN_ASCENDING_TV", summaryTvKey="COLUMN_SUMMARY_TV";
	
	/**
	 * These names are tag names in saved report files and key prefixes in the report map; the two
	 * flag names are also preference key suffixes. Renaming one stops existing files and
	 * preferences from being read.
	 */
	private final String columnTag="column", nameKey="name", selectedKey="selected", orderKey="order",
			ascendingKey="ascending", summaryKey="summary", rowOrderSelectedKey="rowOrderSelected",
			subTotalsSelectedKey="subTotalsSelected";
	
	private final short headerTextSize=18, labelTextSize=16;
	private final short paddingTop=15, paddingBottom=17, paddingLeft=10, paddingRight=10;
	
	/* Symbols for UI */
	private final String ascendingSymbol="[+]", descendingSymbol="[-]";
	
	private final String loadedFileNameKey="loadedFileName";
	
	private ImageButton loadButton;
	
	private final int headerBackgroundColor=0xFFFFFF99, whiteColor=0xFFFFFFFF, stripeColor=0xFFFFEDFF;
	
	private final String columnsArrayPrefix="REP_LIST_COLUMNS_ARRAY";
	
	private ArrayList<ColumnDef> columnMetadata=null;
	
	private String whereClause=null;
	
	/**
	 * One map per column slot; a slot's index is the tag on that row's views.
	 */
	private Object[] columnRows=null;
	
	private TableLayout mainLayout=null, bottomLayout=null;
	
	private CheckBox rowOrderCheckBox=null, subTotalsCheckBox=null;
	
	private ArrayList<String> reportFileNames=null;
	
	private String reportFileName=null;
	
	private TextView createTextView( String name, float textSize )
	{
		TextView textView=new TextView(this);
			
		textView.setText(name);
		
		textView.setTextSize(textSize);
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		textView.setMinLines(1);
		
		return textView;
	
	}//createTextView
	
	private TextView createLabel(String label)
	{		
		return createTextView(label, headerTextSize);
		
	}//createLabel
	
	/**
	 * null when the row has no view for the key.
	 */
	private String getCvOfTextViewByKey( HashMap<String, Object> r, String key )
	{
		TextView tv=(TextView) r.get(key);
		
		return tv==null ? null : CommonUtils.toText(tv.getText());
		
	}//getCvOfTextViewByKey
	
	/**
	 * -1 when the row has no order view.
	 */
	private int getOrderNumber( HashMap<String, Object> r )
	{
		TextView textView=(TextView) r.get(orderTvKey);
		
		return textView==null ? -1 : CommonUtils.toInt(textView.getText());
		
	}//getOrderNumber
	
	/**
	 * Returns the first row whose name matches, comparing null-safely; null for empty input or no
	 * match.
	 */
	private HashMap<String, Object> findRowByName( String name, Object[] rows1 )
	{
		int len=rows1==null ? 0 : rows1.length;
		
		if(len==0) return null;
		
		for(int i=0; i<len; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) rows1[i];
			
			if(r!=null)
			{
				String name1=(String) r.get(columnNameKey);
				
				if(CommonUtils.equalsNullSafe(name, name1)) return r;
			
			}//if
			
		}//outer for
		
		return null;	//Name specified not found
		
	}//findRowByName
	
	/**
	 * Decides how a column starts when the table is built with saved state. With no saved row, or
	 * no check box in it, the first ten columns come back checked and the first five also get
	 * "[+]", which buildColumnTable turns into orders 1 to 5. A checked saved row is returned with
	 * its order, ascending and summary texts copied into its own map. An unchecked saved row gives
	 * null, so the column stays unchecked.
	 */
	private HashMap<String, Object> buildSortEntry( HashMap<String, Object> row, short rowIndex )
	{
		CheckBox checkBox=row==null ? null : (CheckBox) row.get(chooseCbKey);
		
		if(checkBox==null)
		{
			if(rowIndex<10)
			{
				HashMap<String, Object> result=new HashMap<String,Object>();
				
				result.put(orderKey, null);
				result.put(ascendingKey, rowIndex<5 ? "[+]" : null);
				
				return result;
				
			}//if
			
		}//if
		else if(checkBox.isChecked())
		{
			row.put(orderKey, getOrderNumber(row));
			
			row.put(ascendingKey, getCvOfTextViewByKey(row, ascendingTvKey));
			row.put(summaryKey, getCvOfTextViewByKey(row, summaryTvKey));
			
			return row;
			
		}//else
										
		return null;
		
	}//buildSortEntry
	
	/**
	 * Returns the first row whose check state equals the flag, skipping rows without a check box,
	 * or -1. Called with false to find the first unchecked row.
	 */
	private int indexOfChecked( Object[] allRows, boolean forUnchecked )
	{
		int allSize=allRows==null ? 0 : allRows.length;
		
		for(int i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
		
			if(checkBox!=null && forUnchecked==checkBox.isChecked()) return i;
			
		}//for
		
		return -1;
		
	}//indexOfChecked
	
	/**
	 * Like indexOfChecked, but scans from the end.
	 */
	private int lastIndexOfChecked( Object[] allRows, boolean forChecked )
	{
		for(int i=(allRows==null ? 0 : allRows.length)-1; i>=0; i--)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
			
			if(checkBox!=null && forChecked==checkBox.isChecked()) return i;
			
		}//for
		
		return -1;
	
	}//lastIndexOfChecked
	
	/**
	 * Highest order among the checked rows; 0 when no checked row has one.
	 */
	private int getMaxOrder( Object[] allRows )
	{
		int i, allSize=allRows==null ? 0 : allRows.length, newOrder, currentOrder=0;
		
		for(i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
			
			if(checkBox==null) continue;
			
			if(checkBox.isChecked())
			{
				newOrder=getOrderNumber(r);
			
				if(newOrder>currentOrder) currentOrder=newOrder;
			
			}//if
			
		}//for
		
		return currentOrder;
		
	}//getMaxOrder
	
	/**
	 * Copies xrow's texts and check state into sample's views; xrow must have a check box.
	 */
	private boolean copyRow( HashMap<String, Object> xrow, HashMap<String, Object> sample )
	{
		if(xrow==null) return false;
		
		return fillRow(
				(String) xrow.get(columnNameKey),
				getCvOfTextViewByKey(xrow, showTvKey),
				((CheckBox) xrow.get(chooseCbKey)).isChecked(),
				getCvOfTextViewByKey(xrow, orderTvKey),
				getCvOfTextViewByKey(xrow, ascendingTvKey),
				getCvOfTextViewByKey(xrow, summaryTvKey),
				sample);
				
	}//copyRow
	
	/**
	 * Missing views are skipped. The name is replaced in the map too, because moving a row moves
	 * its column identity to another slot.
	 */
	private boolean fillRow( String columnName, String showText, boolean selected, String orderValue, String ascendingValue,
			String summaryValue, HashMap<String, Object> xrow )
	{
		if(xrow==null) return false;
		
		xrow.put(columnNameKey, columnName);
		
		TextView tv=(TextView) xrow.get(showTvKey);
		if(tv!=null) tv.setText(showText);
		
		CheckBox cb=((CheckBox) xrow.get(chooseCbKey));
		if(cb!=null) cb.setChecked(selected);
		
		tv=(TextView) xrow.get(orderTvKey);
		if(tv!=null) tv.setText(orderValue);
		
		tv=(TextView) xrow.get(ascendingTvKey);
		if(tv!=null) tv.setText(ascendingValue);
		
		tv=(TextView) xrow.get(summaryTvKey);
		if(tv!=null) tv.setText(summaryValue);
		
		return true;
	
	}//fillRow
	
	/**
	 * Keeps the checked rows as one block at the top of the table. The row maps and their views
	 * never move; only texts and check states are copied between neighbouring slots, so each
	 * view's tag stays equal to its slot index.
	 */
	private boolean onCheckBoxClick( final View view, final Object[] rows )
	{
		int rowIndex;
		
		if(view==null || !(view instanceof CheckBox) || rows==null ||
			(rowIndex=CommonUtils.toInt(view.getTag(), -1))<0 || rowIndex>=rows.length) return false;
		
		final HashMap<String, Object> thisOne=(HashMap<String, Object>) rows[rowIndex];
		
		final CheckBox checkBox=(CheckBox) thisOne.get(chooseCbKey);
		
		if(checkBox==null) return false;
		
		boolean selected=checkBox.isChecked();
				
		String columnName=(String) thisOne.get(columnNameKey);
		
		String showText=getCvOfTextViewByKey(thisOne, showTvKey);
		
		int i, newOrder, firstAscending;
		
		if(selected)
		{
			//Move the checked row up, just below the other checked rows
			int firstUnchecked=indexOfChecked(rows, false);
			
			// The target slot is the first unchecked row above the clicked one, or the clicked row
			// itself if there is none. Example: A is checked, B and C are not, and C (index 2) is
			// clicked: firstUnchecked is 1, B is copied into slot 2 and C is written into slot 1.
			firstAscending=firstUnchecked<0 || firstUnchecked>=rowIndex ? rowIndex : firstUnchecked;
			
			newOrder=getMaxOrder(rows);
			
			// A newly checked row gets the next order and "[+]" only while the highest order is
			// below 3. Example: max order 2 gives "3"; max order 3 gives no order.
			String orderValue=(newOrder<3 ? Integer.toString(newOrder+1) : null);
			String ascendingValue=(newOrder<3 ? "[+]" : null);
			
			// Walks upward so each slot is copied before it is overwritten.
			for(i=rowIndex-1; i>=firstAscending; i--)
				copyRow((HashMap<String, Object>) rows[i], (HashMap<String, Object>) rows[i+1]);
			
			fillRow(columnName, showText, selected, orderValue, ascendingValue, null, (HashMap<String, Object>) rows[firstAscending]);
			
		}//if
		else
		{	//Not selected, move the row down below the last checked row
			int lastChecked=lastIndexOfChecked(rows, true);
			
			// The target slot is the last checked row below the clicked one; the rows in between
			// shift up by one.
			firstAscending=lastChecked<0 || lastChecked<=rowIndex ? rowIndex : lastChecked;
			
			// Read before the move, because fillRow below clears this row's order text.
			newOrder=getOrderNumber(thisOne);
			
			for(i=rowIndex+1; i<=firstAscending; i++)
				copyRow((HashMap<String, Object>) rows[i], (HashMap<String, Object>) rows[i-1]);
			
			fillRow(columnName, showText, selected, null, null, null, (HashMap<String, Object>) rows[firstAscending]);
			
			//Order numbers bigger than the removed order number are decreased by one
			for(i=0; i<=firstAscending; i++)
			{
				TextView orderTv=(TextView) ((HashMap<String, Object>) rows[i]).get(orderTvKey);
				
				int value=CommonUtils.toInt(orderTv.getText());
				
				if(newOrder<=value && newOrder>0 && value>1) orderTv.setText(Integer.toString(value-1));
				
			}//for
			
		}//else
		
		return true;
		
	}//onCheckBoxClick
	
	/**
	 * Collects everything for a run or a save. Per-row entries are keyed by the 1-based position,
	 * e.g. "name3", "selected3", "order3", "ascending3" and "summary3". The SQL parts and the
	 * whole "sql" string are added as well. Returns null after a toast when no column is checked,
	 * or when sub totals are on without a summary column.
	 */
	private HashMap<String, Object> buildReportMap( String tableName, Object[] rows1 )
	{
		HashMap<String, Object> result=new HashMap<String, Object>();
		
		int i, maxOrder=0, len=rows1==null ? 0 : rows1.length, orderValue;
		
		String selectedColumns=null, groupByList=null, columnNameBracketed,
				functionName, columnValue, orderedConcat=null, placeHolder, s;
		
		HashMap<String, String> orderedMap=new HashMap<String, String>();
		
		for(short iteration=0; iteration<len; iteration++)
		{
			HashMap<String, Object> row=(HashMap<String, Object>) rows1[iteration];
			
			columnNameBracketed=CommonUtils.bracketSectionOrSelf((String) row.get(columnNameKey));
			
			placeHolder=Integer.toString(iteration+1);
			
			result.put(nameKey+placeHolder, columnNameBracketed);
			
			CheckBox checkBox=(CheckBox) row.get(chooseCbKey);
			
			// A slot left without views, having no name, counts as not chosen.
			boolean selected=checkBox!=null && checkBox.isChecked();
			
			result.put(selectedKey+placeHolder, selected);
			
			if(selected)
			{
				selectedColumns=CommonUtils.appendIfPresent(selectedColumns, ", ", columnNameBracketed);
			
				// Only rows with order 1 or more go into Order By. Any text other than the
				// descending symbol counts as ascending.
				if((orderValue=getOrderNumber(row))>=1)
				{
					s=getCvOfTextViewByKey(row, ascendingTvKey);
				
					boolean ascending=true;
			
					if(CommonUtils.equalsNullSafe((Object) s, (Object) descendingSymbol))
					{
						s=columnNameBracketed + " desc";
				
						ascending=false;
				
					}//if
					else s=columnNameBracketed;
			
					columnValue=Integer.toString(orderValue);
					
					// Keyed by order number, so if two rows carry the same number, the later row
					// wins.
					orderedMap.put(columnValue, s);
			
					//Check maximum order number
					if(orderValue>maxOrder) maxOrder=orderValue;
			
					result.put(orderKey+placeHolder, columnValue);
					result.put(ascendingKey+placeHolder, ascending);
			
				}//if
				
				s=getCvOfTextViewByKey(row, summaryTvKey);
				
				if(CommonUtils.isNotEmpty(s))
				{
					functionName=summaryFunction(s);
					
					result.put(summaryKey+placeHolder, functionName);
					
					// Sub totals are "column=FUNCTION" pairs joined with ';'. Example: two columns
					// a and b give "a=SUM;b=COUNT".
					groupByList=CommonUtils.appendIfPresent(groupByList, ";", columnNameBracketed+"="+functionName);
					
				}//if
				
			}//if
			
		}//outer for
		
		if(selectedColumns==null)
		{
			Dialogs.showToast4(this, CommonUtils.getResourceOrDefault("At.least.one.column.must.be.choosen.for.report"));
				
			return null;
		
		}//if
		
		final boolean groupByChecked=subTotalsCheckBox!=null && subTotalsCheckBox.isChecked();
		
		if(groupByChecked && groupByList==null)
		{
			Dialogs.showToast4(this, CommonUtils.getResourceOrDefault("At.least.one.summary.column.must.be.choosen.for.showing.the.sub.totals"));
				
			return null;
		
		}//if
		
		result.put(subTotalsSelectedKey, groupByChecked);
		
		// Builds Order By in order-number sequence and skips gaps. Example: B has order 1 and A
		// has order 2 with "[-]", giving "B, A desc".
		for(i=1; i<=maxOrder; i++)
		{
			s=(String) orderedMap.get(Short.toString((short) i));
			
			if(CommonUtils.isNotEmpty(s)) orderedConcat=CommonUtils.appendIfPresent(orderedConcat, ", ", s);
			
		}//for
		
		final boolean rowOrderSelected=rowOrderCheckBox!=null && rowOrderCheckBox.isChecked();
		
		// Prepended after the check above, so the constant column never counts as a chosen column.
		if(rowOrderSelected) selectedColumns="0 as RowOrder, " + selectedColumns;
		
		result.put(rowOrderSelectedKey, rowOrderSelected);
		
		//Build SQL string for report
		
		String stringResult="Select " + selectedColumns + " From " + CommonUtils.wrapInBrackets(tableName);
		
		result.put("Select", selectedColumns);
		result.put("From", tableName);
		
		if(whereClause!=null)
		{
			stringResult+=" Where " + whereClause;
			result.put("Where", whereClause);
			
		}//if
		
		if(orderedConcat!=null)
		{
			stringResult+=" Order By " + orderedConcat;
			result.put("OrderBy", orderedConcat);
			
		}//if
		
		result.put("sql", stringResult);
		result.put("sqlWhere", whereClause);
		
		if(groupByChecked) result.put("summaryColumns", groupByList);
		
		return result;
		
	}//buildReportMap
	
	/**
	 * Example: db "d" and table "t" give "REP_LIST_COLUMNS_ARRAY_d_t_". The bare prefix holds the
	 * row array; the rowOrderSelected, subTotalsSelected and loadedFileName suffixes hold the
	 * rest.
	 */
	private String buildPrefsKey( String dbName, String tableName )
	{
		return columnsArrayPrefix + "_" + dbName + "_" + tableName + "_";
		
	}//buildPrefsKey
	
	/**
	 * A missing check box is stored as null, which buildBottomPanel treats as "keep the default".
	 */
	private void saveDesignState( String prefix, Object[] rows1 )
	{
		SqliteUtils.putSetting(prefix, rows1);
		
		Boolean b1=rowOrderCheckBox==null ? null : Boolean.valueOf(rowOrderCheckBox.isChecked());
		SqliteUtils.putSetting(prefix+rowOrderSelectedKey, b1);
		
		b1=subTotalsCheckBox==null ? null : Boolean.valueOf(subTotalsCheckBox.isChecked());
		SqliteUtils.putSetting(prefix+subTotalsSelectedKey, b1);
		
	}//saveDesignState
	
	/**
	 * State is saved only for a valid report, and before the activity finishes. summaryColumns is
	 * null unless sub totals are on.
	 */
	private boolean runReport( String dbName, String tableName, Object[] rows1 )
	{
		HashMap<String, Object> sqlMap=buildReportMap(tableName, rows1);
		
		if(sqlMap==null) return false;
		
		//Save state
		saveDesignState(buildPrefsKey(dbName, tableName), rows1);
		
		String sql=(String) sqlMap.get("sql"), sqlWhere=(String) sqlMap.get("sqlWhere");
		
		String groupByList=(String) sqlMap.get("summaryColumns");
		
		Intent upIntent=new Intent();
		
		upIntent.putExtra("sql", sql);
		upIntent.putExtra("sqlWhere", sqlWhere);
		upIntent.putExtra("summaryColumns", groupByList);
		
		return finishWithData(upIntent);
				
	}//runReport
	
	/**
	 * Maps the localized summary text back to the SQL function name; unrecognized text gives null.
	 */
	private String summaryFunction( String s1 )
	{
		if(CommonUtils.equalsIgnoreCaseNullSafe(s1, CommonUtils.resolveResource("SUM"))) return "SUM";
		
		if(CommonUtils.equalsIgnoreCaseNullSafe(s1, CommonUtils.resolveResource("COUNT"))) return "COUNT";
		
		return null;	//Not recognized
		
	}//summaryFunction
	
	/**
	 * Cycles a checked row's summary: empty goes to SUM for numeric columns and COUNT for others,
	 * SUM goes to COUNT, and anything else goes back to empty. Picking a summary from empty also
	 * turns sub totals on. Unchecked rows are ignored.
	 */
	private boolean onSummaryClick( final View view, final Object[] rows1 )
	{
		if(view==null || !(view instanceof TextView) || rows1==null) return false;
		
		final int rowIndex=CommonUtils.toInt(view.getTag(), -1);
		
		if(rowIndex<0 || rowIndex>=rows1.length) return false;
		
		final HashMap<String, Object> thisOne=(HashMap<String, Object>) rows1[rowIndex];
		
		CheckBox cb=((CheckBox) thisOne.get(chooseCbKey));
		
		if(cb==null || !cb.isChecked()) return false;
		
		TextView summaryTextView=(TextView) thisOne.get(summaryTvKey);
	
		String summaryValue=CommonUtils.toText(summaryTextView.getText());
		
		String newValue=null;
		
		if(CommonUtils.isEmpty(summaryValue))
		{
			String columnName=((String) thisOne.get(columnNameKey));
			
			columnName=CommonUtils.bracketSectionOrSelf(columnName);
			
			ColumnDef c=SqliteUtils.findColumn(columnMetadata, columnName);
			
			newValue=ValueConverter.isNumericCode(c.getType()) ? CommonUtils.resolveResource("SUM") : CommonUtils.resolveResource("COUNT");
			
			if(subTotalsCheckBox!=null) subTotalsCheckBox.setChecked(true);
			
		}//if
		else if(CommonUtils.equalsNullSafe((Object) summaryValue, (Object)CommonUtils.resolveResource("SUM")))
			newValue=CommonUtils.resolveResource("COUNT");
		
		summaryTextView.setText(newValue);
		
		return true;
		
	}//onSummaryClick
	
	/**
	 * Rebuilds fresh rows from the metadata without saved state. Every column starts unchecked and
	 * the bottom check boxes go back to their defaults.
	 */
	private boolean reloadRows( String dbName, String tableName )
	{
		columnRows=createRows(tableName, columnMetadata);
	
		boolean result=buildColumnTable(dbName, tableName, columnRows, mainLayout, false);
		
		buildBottomPanel(dbName, tableName, bottomLayout, false);
		
		return result;
	
	}//reloadRows
	
	/**
	 * Applies the index-th file of the cached list by position, not by name: the n-th column block
	 * fills the n-th row slot. Blocks past the current row count are not applied.
	 */
	private boolean loadReportFile( final String dbName, final String tableName, final int index )
	{
		try
		{
			String fileNameOnly=reportFileNames==null ? "?" : (String) reportFileNames.get(index);
			
			String text=SqliteUtils.readReportText(dbName, fileNameOnly);
			
			if(CommonUtils.isEmpty(text)) throw new Exception(CommonUtils.formatTemplate(
					"No.data.for.report.file", CommonUtils.quoteSingle(fileNameOnly)));
			
			// Set before the columns are parsed, so a later exception still leaves this as the
			// current file name.
			reportFileName=CommonUtils.getBaseName(fileNameOnly);
			
			Object[] rows1=columnRows;
			
			int xrcCount=rows1==null ? 0 : rows1.length;
			
			int loadedCount=0, missingCount=0;
			
			boolean selected;
			String columnName, orderValue, ascendingValue, summaryValue, columnText;
				
			// Stops at the first column block without a name, or after Short.MAX_VALUE blocks.
			for(short i=0; i<Short.MAX_VALUE && !CommonUtils.isEmpty(columnName=CommonUtils.getTaggedContent(
					(columnText=CommonUtils.getNthTagContent(text, columnTag, i+1)), nameKey)); i++)
			{
				//Column no longer present in the table
				if(SqliteUtils.indexOfColumn(columnMetadata, columnName)<0)
				{
					// A column missing from the table is still applied, shown as "?".
					missingCount++;
					
					columnName="?";
					
				}//if
					
				if(i<xrcCount)
				{
					selected=CommonUtils.isTrueValue(CommonUtils.getTaggedContent(columnText, selectedKey));
					
					orderValue=CommonUtils.getTaggedContent(columnText, orderKey);
					
					ascendingValue=CommonUtils.getTaggedContent(columnText, ascendingKey);
					
					// Stored true and false values become the UI symbols; anything else gives no
					// marker.
					ascendingValue=(CommonUtils.isTrueValue(ascendingValue) ? ascendingSymbol :
							CommonUtils.isFalseValue(ascendingValue) ? descendingSymbol : null);
					
					// The file holds the function name; the row shows its localized text.
					summaryValue=CommonUtils.resolveResource(CommonUtils.getTaggedContent(columnText, summaryKey));
					
					fillRow(columnName, columnName, selected, orderValue, ascendingValue, summaryValue, (HashMap<String, Object>) rows1[i]);
					
					loadedCount++;
					
				}//if
				
			}//outer for
			
			boolean rowOrderSelected, subTotalsSelected;
			
			if(rowOrderCheckBox!=null)
			{
				rowOrderSelected=CommonUtils.isTrueValue(CommonUtils.getTaggedContent(text, rowOrderSelectedKey));
			
				rowOrderCheckBox.setChecked(rowOrderSelected);
			
			}//if
			
			if(subTotalsCheckBox!=null)
			{
				subTotalsSelected=CommonUtils.isTrueValue(CommonUtils.getTaggedContent(text, subTotalsSelectedKey));
			
				subTotalsCheckBox.setChecked(subTotalsSelected);
			
			}//if
			
			// Becomes the default name for the next save dialog, even when the columns don't
			// match.
			SqliteUtils.putSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey, reportFileName);
			
			// A missing column or a count mismatch asks the user to adapt the report. Confirming
			// rebuilds empty rows and drops what was just loaded.
			if(missingCount==0 && loadedCount==xrcCount) return true;
			
			//Report file does not match the current table columns
			Dialogs.showInputDialog(this,
		
				CommonUtils.getResourceOrDefault("Please.adapt.your.private.report.to.new.version"),
		        
				new DialogInterface.OnClickListener()
				{ 
					public void onClick(DialogInterface dialog, int which)
					{
						reloadRows(dbName, tableName);
						
					}//
		        
				}//OnClickListener
	
			);
				
			return false;
		
		}//try
		catch(Exception e)
		{
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
								
		}//catch
		
		return false;
		
	}//loadReportFile
	
	/**
	 * The file is a REPORT element holding dbName, tableName, Select, From and the optional Where
	 * and OrderBy, then a blank line, one column element per row, a blank line and the two check
	 * box flags. loadReportFile reads the column elements and the flags back by these same tag
	 * names.
	 */
	private boolean writeReportFile( String dbName, String tableName, String fileName, HashMap<String, Object> reportMap )
	{
		if(reportMap==null) return false;
		
		try
		{
			
			StringBuilder sb=new StringBuilder();
			
			//Write header
			sb.append(CommonUtils.openTag("REPORT") + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag("dbName") + dbName + CommonUtils.closeTag("dbName") + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag("tableName") + tableName + CommonUtils.closeTag("tableName") + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag("Select") + reportMap.get("Select") + CommonUtils.closeTag("Select") + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag("From") + reportMap.get("From") + CommonUtils.closeTag("From") + CommonUtils.lineSeparator);
			
			String s=CommonUtils.toText(reportMap.get("Where"));
			
			if(CommonUtils.isNotEmpty(s))
				sb.append(CommonUtils.openTag("Where") + s + CommonUtils.closeTag("Where") + CommonUtils.lineSeparator);
			
			s=CommonUtils.toText(reportMap.get("OrderBy"));
			
			if(CommonUtils.isNotEmpty(s))
				sb.append(CommonUtils.openTag("OrderBy") + s + CommonUtils.closeTag("OrderBy") + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.lineSeparator);
			
			//Write details of columns
			for(short i=1; i<=Short.MAX_VALUE && (s=(String) reportMap.get(nameKey + i))!=null; i++)
			{
				sb.append(CommonUtils.openTag(columnTag) + CommonUtils.lineSeparator);
					
				sb.append(" " + CommonUtils.openTag(nameKey) + s + CommonUtils.closeTag(nameKey) + CommonUtils.lineSeparator);
				
				Boolean b=(Boolean) reportMap.get(selectedKey + i);
					
				sb.append(" " + CommonUtils.openTag(selectedKey) +
					CommonUtils.booleanToYesNo(b) + CommonUtils.closeTag(selectedKey) + CommonUtils.lineSeparator);
				
				// Ascending is written only together with an order.
				if((s=(String) reportMap.get(orderKey + i))!=null)
				{
					sb.append(" " + CommonUtils.openTag(orderKey) +
						s + CommonUtils.closeTag(orderKey) + CommonUtils.lineSeparator);
					
					if((b=(Boolean) reportMap.get(ascendingKey + i))!=null)
						sb.append(" " + CommonUtils.openTag(ascendingKey) +
							CommonUtils.booleanToYesNo(b) + CommonUtils.closeTag(ascendingKey) + CommonUtils.lineSeparator);
				
				}//if
				
				if((s=(String) reportMap.get(summaryKey + i))!=null)
				{
					sb.append(" " + CommonUtils.openTag(summaryKey) +
						s + CommonUtils.closeTag(summaryKey) + CommonUtils.lineSeparator);
				
				}//if
				
				sb.append(CommonUtils.closeTag(columnTag) + CommonUtils.lineSeparator);
				
			}//for
				
			sb.append(CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag(rowOrderSelectedKey) +
					CommonUtils.booleanToYesNo((Boolean) reportMap.get(rowOrderSelectedKey)) + CommonUtils.closeTag(rowOrderSelectedKey)
					+ CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.openTag(subTotalsSelectedKey) +
					CommonUtils.booleanToYesNo((Boolean) reportMap.get(subTotalsSelectedKey)) + CommonUtils.closeTag(subTotalsSelectedKey) + CommonUtils.lineSeparator);
			
			sb.append(CommonUtils.closeTag("REPORT"));
			
			boolean result=(SqliteUtils.saveReportText(dbName, fileName, sb.toString())!=null);
						
			if(result)
			{
				// Clears the cached list so the next load dialog reads the files again and
				// includes this one.
				reportFileNames=null;
				
				reportFileName=fileName;
				
				Dialogs.showToast3(this, CommonUtils.formatTemplate(
						
					"ReportFileName.saved", CommonUtils.quoteSingle(fileName)));
				
				if(loadButton!=null) loadButton.setEnabled(true);
				
				SqliteUtils.putSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey, reportFileName);
				
			}//if
			
			return result;
			
		}//try
		catch(Exception e)
		{
			Dialogs.showToast2(this, CommonUtils.describeException(e));
											
		}//catch
		
		return false;
		
	}//writeReportFile
	
	/**
	 * The report map is built once, when the dialog opens, and that snapshot is what gets written.
	 * The default name is the current file, then the name last remembered for this table, then the
	 * table name plus "RepList" reduced to ASCII letters.
	 */
	private boolean showSaveDialog( final String dbName, final String tableName, Object[] rows1 )
	{
		final HashMap<String, Object> reportMap=buildReportMap(tableName, rows1);
		
		if(reportMap==null) return false;
		
		String defaultInput=reportFileName;
		
		if(CommonUtils.isEmpty(defaultInput))
		{
			defaultInput=(String) SqliteUtils.getSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey);
			
			if(CommonUtils.isEmpty(defaultInput))
				defaultInput=CommonUtils.toAsciiLetters(CommonUtils.resolveResource(tableName) + "_" + CommonUtils.getResourceOrDefault("RepList"));
			
		}//if
		
		Dialogs.showInputDialog2(this, CommonUtils.resolveResource("Save Report"), defaultInput, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String s=Dialogs.getInputText();
				
				saveReportWithCheck(dbName, tableName, s, reportMap);
								
			}//
		
		});
		
		return true;
		
	}//showSaveDialog
	
	/**
	 * The name must be 1 to 30 characters as counted by length. Overwriting an existing file asks
	 * first, except when the name equals the current report file's name. Returns true as soon as
	 * the question is shown, before anything is written.
	 */
	private boolean saveReportWithCheck( final String dbName, final String tableName, final String fileName, final HashMap<String, Object> reportMap )
	{
		int nameLength=CommonUtils.length(fileName);
		
		if(nameLength==0)
		{
			Dialogs.showToast4(this, CommonUtils.getResourceOrDefault("Report.file.name.is.unknown"));
				
			return false;
				
		}//if
		
		if(nameLength>30)
		{
			Dialogs.showToast4(this, CommonUtils.getResourceOrDefault("Report.file.name.is.too.long"));
				
			return false;
		
		}//if
		
		if(CommonUtils.notEquals((Object) reportFileName, (Object) fileName) &&
				FileUtil.getInstance().fileExists(SqliteUtils.getReportPath(dbName, fileName)))
		{
			Dialogs.showMessageDialog(
				
				RepListDesignActivity.this,	//the context
			
				SqliteUtils.getWarningLabel(),	//title
			
				CommonUtils.formatTemplate("ReportFileName.already.exist", CommonUtils.quoteSingle(fileName)) +
						CommonUtils.lineSeparator + CommonUtils.getResourceOrDefault("Write.over.the.file"),	//text
				
				SqliteUtils.getYesLabel(),	//button 1 label
				
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dlg, int which)	//For writing over
					{
						writeReportFile(dbName, tableName, fileName, reportMap);
						
					}//
						
				},	//OnClickListener 1
			
				SqliteUtils.getNoLabel(),	//button 2 label
			
				null	//button 2 listener
			
				);
			
			return true;
			
		}//if
		
		return writeReportFile(dbName, tableName, fileName, reportMap);
		
	}//saveReportWithCheck
	
	/**
	 * An empty list disables the load button and reports the reports directory through the catch
	 * block's toast.
	 */
	private boolean showLoadDialog( final String dbName, final String tableName )
	{
		try
		{
			ArrayList<String> reportFileNames2=getReportList(dbName, tableName);
			
			if(CommonUtils.sizeOf(reportFileNames2)==0)
			{
				if(loadButton!=null) loadButton.setEnabled(false);
				
				String reportsDir=SqliteUtils.getReportsDir(dbName);
				
				throw new Exception(
					CommonUtils.formatTemplate("There.is.no.saved.report.file.for.database.table",
						CommonUtils.quoteSingle(dbName), CommonUtils.quoteSingle(tableName), CommonUtils.quoteSingle(reportsDir)));
			
			}//if
			
			ListDialog showFilesDialog=new ListDialog(this, CommonUtils.resolveResource("List Type Reports"),
					(ArrayList) reportFileNames2, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					loadReportFile(dbName, tableName, which);
					
				}//
		        
			});
			
			showFilesDialog.show();
			
			return true;
		
		}//try
		catch(Exception e)
		{
			Dialogs.showToast4(this, CommonUtils.describeException(e));
									
		}//catch
		
		return false;
		
	}//showLoadDialog
	
	/**
	 * Cached until a successful save clears it.
	 */
	private ArrayList<String> getReportList( String dbName, String tableName )
	{
		if(reportFileNames!=null) return reportFileNames;
		
		reportFileNames=SqliteUtils.filterLrsByTable(dbName, tableName);
			
		return reportFileNames;
	
	}//getReportList
	
	/**
	 * Toggles the order of a checked row. Clearing an order moves higher orders down by one;
	 * orders 1, 2 and 3 with 2 cleared give 1 and 2. Adding an order gives max+1 with "[+]", but
	 * only while the maximum is below 10; otherwise nothing changes.
	 */
	private boolean onOrderClick( View view, Object[] rows1 )
	{
		if(view==null || !(view instanceof TextView)) return false;
		
		int rowIndex=CommonUtils.toInt(view.getTag(), -1), newOrder, allSize;
		
		allSize=rows1==null ? 0 : rows1.length;
		
		if(rowIndex<0 || rowIndex>=allSize) return false;
		
		HashMap<String, Object> thisRow=(HashMap<String, Object>) rows1[rowIndex];
		
		CheckBox checkBox=(CheckBox) thisRow.get(chooseCbKey);
		
		if(checkBox==null || !checkBox.isChecked()) return false;
		
		TextView orderTextView=(TextView) thisRow.get(orderTvKey);
		
		newOrder=CommonUtils.toInt(orderTextView.getText());
		
		//An ordered row loses its order, an unordered row gets the next order
		boolean clearAll=newOrder>=1;

		int i, maxOrder=0, otherRowOrder;
		
		for(i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) rows1[i];
			
			TextView otherOrderTextView=(TextView) r.get(orderTvKey);
			
			otherRowOrder=getOrderNumber(r);
			
			if(clearAll && otherRowOrder>newOrder)
			{
				otherOrderTextView.setText(Integer.toString(otherRowOrder-1));
			
			}//if
			else if(!clearAll && otherRowOrder>maxOrder) maxOrder=otherRowOrder;
			
		}//for
		
		TextView ascendingTextView=(TextView) thisRow.get(ascendingTvKey);
		
		if(clearAll)
		{
			orderTextView.setText(null);
			ascendingTextView.setText(null);
		
		}//if
		else if(maxOrder<10)
		{
			orderTextView.setText(Integer.toString(maxOrder+1));
			ascendingTextView.setText("[+]");
					
		}//else
		
		return true;
		
	}//onOrderClick
	
	/**
	 * Only rows with an order can switch direction.
	 */
	private boolean onAscendingClick( View view, Object[] rows1 )
	{
		if(view==null || !(view instanceof TextView) || rows1==null) return false;
		
		int rowIndex=CommonUtils.toInt(view.getTag(), -1);
		
		if(rowIndex<0 || rowIndex>=rows1.length) return false;
		
		HashMap<String, Object> thisOne=(HashMap<String, Object>) rows1[rowIndex];
		
		int orderValue=getOrderNumber(thisOne);
		
		if(orderValue<=0) return false;
		
		TextView textView=(TextView) thisOne.get(ascendingTvKey);
		
		String s=CommonUtils.toText(textView.getText());
		
		// Any text other than "[+]" becomes "[+]". These literals must match ascendingSymbol and
		// descendingSymbol, which buildReportMap and loadReportFile compare against.
		s=(CommonUtils.equalsNullSafe((Object)s, (Object)"[+]") ? "[-]" : "[+]");
		
		textView.setText(s);
		
		return true;
		
	}//onAscendingClick
	
	/**
	 * One map per table column holding only its whole name; buildColumnTable attaches the views
	 * and shows the name abbreviated to 30 characters.
	 */
	private Object[] createRows( String tableName, ArrayList<ColumnDef> columnMetadata1 )
	{
		int len=CommonUtils.sizeOf(columnMetadata1), i;
		
		Object[] rows1=new Object[len];
		
		String columnName;
		
		for(i=0; i<len; i++)
		{
			columnName=((ColumnDef) columnMetadata1.get(i)).getName();
			
			HashMap<String, Object> r=new HashMap<String, Object>();
			
			r.put(columnNameKey, columnName);
			rows1[i]=r;
			
		}//for
		
		return rows1;
		
	}//createRows
	
	/**
	 * Each row map gets five views, all tagged with the row index as a Short. The click listeners
	 * use that tag to find the slot in rows1.
	 */
	private boolean buildColumnTable( String dbName, final String tableName, final Object[] rows1, TableLayout layout, boolean loadPrevious )
	{
		if(rows1==null || layout==null) return false;
		
		short i;
		
		TextView textView;
		
		// Headers of report list settings in english
		String labels[]=new String[] {
			"List.Column",
			"Choose",
			"ColOrder",
			"Asc.Desc",
			"Summary"
			};
		
		TableRow headColumnRow=new TableRow(this);
		
		headColumnRow.setBackgroundColor(headerBackgroundColor);
		
		for(i=0; i<labels.length; i++)
		{
			textView=createLabel(CommonUtils.resolveResource(labels[i]));
						
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			
			headColumnRow.addView(textView);
				
		}//for
		
		layout.removeAllViews();
		
		layout.addView(headColumnRow);
		
		//Click listeners
		final View.OnClickListener chooseClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onCheckBoxClick(view, rows1);
				
			}//public void onClick
			
       	};//OnClickListener
       	
    	final View.OnClickListener orderClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onOrderClick(view, rows1);
				
			}//public void onClick
			
       	};//OnClickListener
	   		
    	final View.OnClickListener ascendingClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onAscendingClick(view, rows1);
				
			}//public void onClick
			
       	};//OnClickListener
       	
    	final View.OnClickListener summaryClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onSummaryClick(view, rows1);
				
			}//public void onClick
			
       	};//OnClickListener
	   		
		//Rows saved previously for this table, if requested
		Object[] rows2=loadPrevious ? (Object[]) SqliteUtils.getSetting(buildPrefsKey(dbName, tableName)) : null;
		
		// With saved rows, the names of the first min(saved, current) slots come position by
		// position from the saved rows; every slot gets views, those beyond the saved rows
		// unchecked.
		int rowCount=rows1.length, row2Len=rows2==null ? 0 : rows2.length;
		
		if(row2Len>0)
		{
			for(i=0; i<Math.min(row2Len, rowCount); i++)
			{
				HashMap<String, Object> r2=(HashMap<String, Object>) rows2[i];
				
				String s=(String) r2.get(columnNameKey);
				
				s=CommonUtils.bracketSectionOrSelf(s);
				
				r2.put(columnNameKey, s);
				
				HashMap<String, Object> r1=(HashMap<String, Object>) rows1[i];
				
				r1.put(columnNameKey, s);
				
			}//for
			
		}//if
		
		String columnName;
		
		Short iObject;
		
		short columnOrder=0;
		
		for(i=0; i<rowCount; i++)
		{
			HashMap<String, Object> r1=(HashMap<String, Object>) rows1[i];
			
			columnName=r1==null ? null : (String) r1.get(columnNameKey);
			
			// A slot without a name gets no views, but its index still counts for tags and
			// stripes.
			if(columnName==null) continue;
			
			int color=(i%2==0 ? whiteColor : stripeColor);
						
			TableRow rowR=new TableRow(this);
			
			rowR.setBackgroundColor(color);
			
			iObject=Short.valueOf(i);
							
			textView=createLabel(CommonUtils.abbreviate(columnName, 30));
			
			textView.setTag(iObject);
			
			rowR.addView(textView);
			
			r1.put(showTvKey, textView);
			
			CheckBox checkBox=new CheckBox(this);
			
			checkBox.setChecked(false);
			
			checkBox.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			
			checkBox.setTag(iObject);
			
			checkBox.setOnClickListener(chooseClickListener);
			
			rowR.addView(checkBox);
			
			r1.put(chooseCbKey, checkBox);
			
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(iObject);
			
			textView.setOnClickListener(orderClickListener);
			
			rowR.addView(textView);
			
			r1.put(orderTvKey, textView);
						
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(iObject);
			
			textView.setOnClickListener(ascendingClickListener);
			
			rowR.addView(textView);
			
			r1.put(ascendingTvKey, textView);
						
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(iObject);
			
			textView.setOnClickListener(summaryClickListener);
			
			rowR.addView(textView);
			
			r1.put(summaryTvKey, textView);
						
			layout.addView(rowR);
			
			// Without saved state, every row stays unchecked, and so does a row beyond the saved
			// ones.
			if(!loadPrevious || (row2Len>0 && i>=row2Len)) continue;
			
			HashMap<String,Object> r2=buildSortEntry(findRowByName(columnName, rows2), i);
			
			if(r2!=null)
			{
				checkBox.setChecked(true);
			
				int orderValue=CommonUtils.toInt(r2.get(orderKey));
			
				String ascendingValue=CommonUtils.toText(r2.get(ascendingKey));
			
				// Defaulted rows carry only an ascending marker, so they get consecutive orders in
				// table order.
				if(orderValue<=0 && CommonUtils.isNotEmpty(ascendingValue)) orderValue=(int) (++columnOrder);
			
				if(orderValue>0)
				{
					textView=(TextView) r1.get(orderTvKey);
					textView.setText(Integer.toString(orderValue));
			
					textView=(TextView) r1.get(ascendingTvKey);
					textView.setText(ascendingValue);
			
				}//if
			
				String summaryValue=CommonUtils.toText(r2.get(summaryKey));
			
				if(CommonUtils.isNotEmpty(summaryValue))
				{
					textView=(TextView) r1.get(summaryTvKey);
				
					textView.setText(summaryValue);
					
				}//if
					
			}//if
			
		}//for
		
		return true;
		
	}//buildColumnTable
	
	/**
	 * Row order starts on and sub totals off; saved values override these only when present.
	 */
	private boolean buildBottomPanel( final String dbName, final String tableName, TableLayout lt2, boolean loadPrevious )
	{
		if(lt2==null) return false;

		lt2.removeAllViews();
		
		String horizontalSpace=CommonUtils.spaces(2);

		TableRow trow=new TableRow(this);
		
		trow.setBackgroundColor(headerBackgroundColor);
				
		TextView textView=createTextView(
			
			CommonUtils.resolveResource("Row Order"),
			
			labelTextSize);
		
		textView.setGravity(Gravity.RIGHT);
		
		trow.addView(textView);
		
		rowOrderCheckBox=new CheckBox(this);
		
		rowOrderCheckBox.setChecked(true);
			
		trow.addView(rowOrderCheckBox);
				
		trow.addView(createLabel(horizontalSpace));
		
		String groupByLabel=CommonUtils.getResourceOrDefault("Sub.Totals");
		
		textView=createTextView(groupByLabel,
			labelTextSize);
		
		textView.setGravity(Gravity.RIGHT);
		
		trow.addView(textView);
		
		subTotalsCheckBox=new CheckBox(this);
			
		subTotalsCheckBox.setChecked(false);
		
		trow.addView(subTotalsCheckBox);
		
		trow.addView(createLabel(horizontalSpace));
		
		lt2.addView(trow);

		//Restore prefs
		if(loadPrevious)
		{
			String keyPrefix=buildPrefsKey(dbName, tableName);
			
			Boolean b1=(Boolean) SqliteUtils.getSetting(keyPrefix+rowOrderSelectedKey);
			
			if(b1!=null) rowOrderCheckBox.setChecked(b1.booleanValue());
			
			b1=(Boolean) SqliteUtils.getSetting(keyPrefix+subTotalsSelectedKey);
			
			if(b1!=null) subTotalsCheckBox.setChecked(b1.booleanValue());
			
		}//if
		
		return true;
	
	}//buildBottomPanel

	@Override
	public void onCreate(Bundle icicle)
	{
		try
		{
			super.onCreate(icicle);
			
			Intent upIntent=getIntent();
			
			final Bundle b=upIntent.getExtras();
				
			// Without extras there is no table to design, so the activity closes.
			if(b==null) { Dialogs.showLongToast(this, "No bundle extras!"); finish(); return; }
		          
			String dbName=b.getString("dbNameFull");
			
			setSql(dbName);
			
			final String tableName=b.getString("tableName");
		          
		    setHeading(tableName);
			
			String tablesCacheKey=b.getString("keyListTableColumnMetadata");
			
			columnMetadata=(ArrayList<ColumnDef>) SqliteUtils.getSetting(tablesCacheKey);
			
			whereClause=b.getString("sqlWhere");
			
			setContentView(R.layout.replistdesign);
			          
			((TextView) findViewById(R.id.tvTitle)).setText(CommonUtils.resolveResource("List Type Private Report"));
		          	          
		    //Return button initialization
		    ImageButton b1=(ImageButton) findViewById(R.id.imgBtnReturn);
		    
		    b1.setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View view)
		    	{
		    		finishCanceled();
		    		
		    	}//
		    	
		    });//listener
		    
		    ImageButton imgBtnHelp=((ImageButton) findViewById(R.id.imgBtnHelp));
		    
		    imgBtnHelp.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					showHelp(tableName);
									
				}//onClick
			
            });//OnClickListener
			
			mainLayout=(TableLayout) findViewById(R.id.tableLayoutMain);
				
			bottomLayout=(TableLayout) findViewById(R.id.tableLayoutBottom);
			
			// Called for its side effect of showing the banner.
			hasUnsavedChanges();	//Show ad
			
			// Must exist before buildColumnTable below attaches views to these maps.
			columnRows=createRows(tableName, columnMetadata);
			
			loadButton=(ImageButton) findViewById(R.id.imgBtnLoad);
		    
		    loadButton.setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View view)
		    	{
		    		showLoadDialog(getEscapedSql(), tableName);
		    		
		    	}//
		    	
		    });//listener
		    
		    ((ImageButton) findViewById(R.id.imgBtnSave)).setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View view)
		    	{
		    		showSaveDialog(getEscapedSql(), tableName, columnRows);
		    		
		    	}//
		    	
		    });//listener
			
			((ImageButton) findViewById(R.id.imgBtnRun)).setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View view)
		    	{
		    		runReport(getEscapedSql(), tableName, columnRows);
		    		
		    	}//
		    	
		    });//listener
			
			// Built with saved state for this table; reloadRows later rebuilds without it.
			buildColumnTable(getEscapedSql(), tableName, columnRows, mainLayout, true);
			
			buildBottomPanel(getEscapedSql(), tableName, bottomLayout, true);

			initStorage();
			
		}//try
		catch(Exception e) { Dialogs.showLongToast(this, CommonUtils.describeException(e)); }
			
	}//onCreate
	
	private void showHelp(String tableName)
	{
		String msg=
				CommonUtils.formatTemplate("advise.reportlist.table", "<"+tableName+">") + CommonUtils.repeatNewLine(2) +
			CommonUtils.getResourceOrDefault("advise.file.directory.iconed.button.for.load") + CommonUtils.lineSeparator +
			CommonUtils.getResourceOrDefault("advise.diskette.iconed.button.for.saving.report") + CommonUtils.lineSeparator +
			CommonUtils.getResourceOrDefault("advise.notched.iconed.button.for.run.report");
		
		Dialogs.showToast3(this, msg);

	}//showHelp

	//Shows the run advice for the first three times only
	private boolean initStorage()
	{
		// Only a recent install counts. The counter is raised before the advice is shown, so the
		// advice appears at most three times.
		if(!SqliteUtils.isInstalledRecently()) return false;
		
		int runCount=CommonUtils.toInt(SqliteUtils.getSetting("RepDesign_Run"));
		
		if(runCount>=3) return false;

		SqliteUtils.putSetting("RepDesign_Run", Integer.valueOf(runCount+1));
		
		Dialogs.showToast(this, CommonUtils.getResourceOrDefault("advise.click.run.for.continue"));
		
		return true;

	}//initStorage


	/** Shows the banner ad */
	@Override
	public boolean hasUnsavedChanges()
	{
		return SqliteUtils.showAdBanner(this, (LinearLayout) findViewById(R.id.adLayout));

	}//hasUnsavedChanges

}//RepListDesignActivity
