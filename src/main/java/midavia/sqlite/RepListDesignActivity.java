/*
 * Lets the user design a list report over one table's columns and turns the design into an SQL
 * select, which is handed back to the calling activity as result extras. Each table column gets
 * one slot in columnRows: a HashMap holding the column name and the check box and text views built
 * for it. The click handlers edit those views in place, and checking or unchecking a box shifts
 * slot contents so that checked columns gather above unchecked ones. buildReportMap reads the
 * views back into a flat map keyed by 1-based position; runReport turns that map into the query,
 * and writeReportFile turns it into a tagged text file that loadReportFile can later parse back
 * into the slots. The last design for each database and table is saved to settings when a report
 * runs, and it is restored when the screen opens.
 */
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
	 * Keys inside each slot map: the column name under columnNameKey, and the five views of the
	 * slot's table row under the other keys.
	 */
	private final String columnNameKey="COLUMN_NAME", showTvKey="COLUMN_SHOW_TV", chooseCbKey="COLUMN_CHOOSE_CB",
			orderTvKey="COLUMN_ORDER_TV", ascendingTvKey="COLUMN_ASCENDING_TV", summaryTvKey="COLUMN_SUMMARY_TV";
	
	/**
	 * Tag names in the report file and key stems in the report map. In the map, a 1-based slot
	 * position is appended to a stem, so the second slot's name sits under "name2".
	 */
	private final String columnTag="column", nameKey="name", selectedKey="selected", orderKey="order",
			ascendingKey="ascending", summaryKey="summary", rowOrderSelectedKey="rowOrderSelected",
			subTotalsSelectedKey="subTotalsSelected";
	
	/**
	 * Text sizes for createTextView: headerTextSize for all labels made by createLabel, and
	 * labelTextSize for the two captions of the bottom panel.
	 */
	private final short headerTextSize=18, labelTextSize=16;
	private final short paddingTop=15, paddingBottom=17, paddingLeft=10, paddingRight=10;
	
	/* Symbols for UI */
	private final String ascendingSymbol="[+]", descendingSymbol="[-]";
	
	/**
	 * Suffix appended to buildPrefsKey's prefix to remember the last report file loaded or saved
	 * for the table, used as the default name in the save dialog.
	 */
	private final String loadedFileNameKey="loadedFileName";
	
	/**
	 * Load button; it is disabled when no report file is found, and re-enabled after a successful
	 * save.
	 */
	private ImageButton loadButton;
	
	/**
	 * ARGB colours: a yellowish header background, and white and striped backgrounds alternating
	 * by slot index.
	 */
	private final int headerBackgroundColor=0xFFFFFF99, whiteColor=0xFFFFFFFF, stripeColor=0xFFFFEDFF;
	
	/**
	 * Start of every settings key built by buildPrefsKey, so each database and table pair keeps
	 * its own saved design.
	 */
	private final String columnsArrayPrefix="REP_LIST_COLUMNS_ARRAY";
	
	/**
	 * Column definitions read in onCreate from a settings cache under the key passed in the
	 * extras. They give the slot list and column types, and they let loadReportFile detect columns
	 * that no longer exist.
	 */
	private ArrayList<ColumnDef> columnMetadata=null;
	
	/**
	 * Optional where clause from the caller. It is copied unchanged into the SQL and into the
	 * report file.
	 */
	private String whereClause=null;
	
	/**
	 * The slots shown on screen, one HashMap per column. Save and run read this field at click
	 * time, so the new array made by reloadRows is used from then on.
	 */
	private Object[] columnRows=null;
	
	/**
	 * mainLayout holds the column grid and bottomLayout holds the row order and sub totals check
	 * boxes; each is cleared before being rebuilt.
	 */
	private TableLayout mainLayout=null, bottomLayout=null;
	
	/**
	 * Replaced each time buildBottomPanel runs. buildReportMap and saveDesignState read whichever
	 * instances are current.
	 */
	private CheckBox rowOrderCheckBox=null, subTotalsCheckBox=null;
	
	/**
	 * Cached list of report files for the table, filled on first use by getReportList and cleared
	 * after a save so that the next load lists the files again. loadReportFile uses the dialog's
	 * click index into this list.
	 */
	private ArrayList<String> reportFileNames=null;
	
	/**
	 * Base name of the report file last loaded or saved. It seeds the save dialog, and a save
	 * under the same name skips the overwrite question.
	 */
	private String reportFileName=null;
	
	/**
	 * Every label and cell in the grid comes from here, so padding and minimum height are the same
	 * for all of them.
	 */
	private TextView createTextView( String name, float textSize )
	{
		TextView textView=new TextView(this);
			
		textView.setText(name);
		
		textView.setTextSize(textSize);
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		textView.setMinLines(1);
		
		return textView;
	
	}//createTextView
	
	/**
	 * Grid labels and empty cells use the larger header size; the bottom panel captions call
	 * createTextView directly with labelTextSize.
	 */
	private TextView createLabel(String label)
	{		
		return createTextView(label, headerTextSize);
		
	}//createLabel
	
	/**
	 * Returns null when the slot has no view under the key, for example a slot that
	 * buildColumnTable skipped.
	 */
	private String getViewText( HashMap<String, Object> r, String key )
	{
		TextView tv=(TextView) r.get(key);
		
		return tv==null ? null : CommonUtils.toText(tv.getText());
		
	}//getViewText
	
	/**
	 * Returns -1 when the slot has no order view; otherwise it returns what CommonUtils.toInt
	 * makes of the shown text, which is the order number the user set.
	 */
	private int getOrderNumber( HashMap<String, Object> r )
	{
		TextView textView=(TextView) r.get(orderTvKey);
		
		return textView==null ? -1 : CommonUtils.toInt(textView.getText());
		
	}//getOrderNumber
	
	/**
	 * Linear scan that returns the first slot whose stored name equals name, with null slots
	 * skipped; it returns null for a null or empty array as well as for no match.
	 */
	private HashMap<String, Object> findRowByName( String name, Object[] rows )
	{
		int len=rows==null ? 0 : rows.length;
		
		if(len==0) return null;
		
		for(int i=0; i<len; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) rows[i];
			
			if(r!=null)
			{
				String rowName=(String) r.get(columnNameKey);
				
				if(CommonUtils.equalsNullSafe(name, rowName)) return r;
			
			}//if
			
		}//outer for
		
		return null;	//Name specified not found
		
	}//findRowByName
	
	/**
	 * Decides how a slot starts out when the previous design is restored: null leaves it
	 * unchecked, and a map makes it checked with the map's order, ascending and summary values.
	 */
	private HashMap<String, Object> buildSortEntry( HashMap<String, Object> row, short rowIndex )
	{
		CheckBox checkBox=row==null ? null : (CheckBox) row.get(chooseCbKey);
		
		if(checkBox==null)
		{
			// No saved slot with a check box matched this column, so the first ten slots come up
			// checked by default, and slots 0 to 4 carry "[+]" so buildColumnTable numbers them in
			// turn.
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
			// A checked saved slot is returned itself, after its view texts have been copied into
			// plain keys that buildColumnTable reads back.
			row.put(orderKey, getOrderNumber(row));
			
			row.put(ascendingKey, getViewText(row, ascendingTvKey));
			row.put(summaryKey, getViewText(row, summaryTvKey));
			
			return row;
			
		}//else
										
		return null;
		
	}//buildSortEntry
	
	/**
	 * Returns the index of the first slot whose check box state equals checked, or -1; slots
	 * without a check box never match.
	 */
	private int indexOfChecked( Object[] allRows, boolean checked )
	{
		int allSize=allRows==null ? 0 : allRows.length;
		
		for(int i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
		
			if(checkBox!=null && checked==checkBox.isChecked()) return i;
			
		}//for
		
		return -1;
		
	}//indexOfChecked
	
	/**
	 * Same test as indexOfChecked, scanning from the end, so it returns the last matching slot, or
	 * -1.
	 */
	private int lastIndexOfChecked( Object[] allRows, boolean checked )
	{
		for(int i=(allRows==null ? 0 : allRows.length)-1; i>=0; i--)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
			
			if(checkBox!=null && checked==checkBox.isChecked()) return i;
			
		}//for
		
		return -1;
	
	}//lastIndexOfChecked
	
	/**
	 * Highest order number among checked slots, or 0 when none is checked or ordered;
	 * onCheckBoxClick numbers a newly checked column from this.
	 */
	private int getMaxOrder( Object[] allRows )
	{
		int i, allSize=allRows==null ? 0 : allRows.length, order, maxOrder=0;
		
		for(i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) allRows[i];
			
			CheckBox checkBox=(CheckBox) r.get(chooseCbKey);
			
			if(checkBox==null) continue;
			
			if(checkBox.isChecked())
			{
				order=getOrderNumber(r);
			
				if(order>maxOrder) maxOrder=order;
			
			}//if
			
		}//for
		
		return maxOrder;
		
	}//getMaxOrder
	
	/**
	 * Copies source's texts and check state into target's views; source must have a check box.
	 */
	private boolean copyRow( HashMap<String, Object> source, HashMap<String, Object> target )
	{
		// Without a source the target is left as it was.
		if(source==null) return false;
		
		return fillRow(
				(String) source.get(columnNameKey),
				getViewText(source, showTvKey),
				((CheckBox) source.get(chooseCbKey)).isChecked(),
				getViewText(source, orderTvKey),
				getViewText(source, ascendingTvKey),
				getViewText(source, summaryTvKey),
				target);
				
	}//copyRow
	
	/**
	 * Overwrites one slot with the given values, which is how rows move during a shift. The name
	 * in the map is replaced, and any view missing from the slot is skipped.
	 */
	private boolean fillRow( String columnName, String showText, boolean selected, String orderValue, String ascendingValue,
			String summaryValue, HashMap<String, Object> row )
	{
		if(row==null) return false;
		
		row.put(columnNameKey, columnName);
		
		TextView tv=(TextView) row.get(showTvKey);
		if(tv!=null) tv.setText(showText);
		
		CheckBox cb=((CheckBox) row.get(chooseCbKey));
		if(cb!=null) cb.setChecked(selected);
		
		tv=(TextView) row.get(orderTvKey);
		if(tv!=null) tv.setText(orderValue);
		
		tv=(TextView) row.get(ascendingTvKey);
		if(tv!=null) tv.setText(ascendingValue);
		
		tv=(TextView) row.get(summaryTvKey);
		if(tv!=null) tv.setText(summaryValue);
		
		return true;
	
	}//fillRow
	
	/**
	 * Runs after the check box has already toggled, so isChecked gives the new state. The clicked
	 * slot moves within rows by copying its neighbours one step over, and the view tags keep their
	 * positions.
	 */
	private boolean onCheckBoxClick( final View view, final Object[] rows )
	{
		int rowIndex;
		
		// The Short tag set in buildColumnTable gives the slot index; a missing tag or an index
		// out of range ignores the click.
		if(view==null || !(view instanceof CheckBox) || rows==null ||
			(rowIndex=CommonUtils.toInt(view.getTag(), -1))<0 || rowIndex>=rows.length) return false;
		
		final HashMap<String, Object> thisOne=(HashMap<String, Object>) rows[rowIndex];
		
		final CheckBox checkBox=(CheckBox) thisOne.get(chooseCbKey);
		
		if(checkBox==null) return false;
		
		// The name and show text are read before any shifting, because the copy loops below
		// overwrite this slot's views.
		boolean selected=checkBox.isChecked();
				
		String columnName=(String) thisOne.get(columnNameKey);
		
		String showText=getViewText(thisOne, showTvKey);
		
		int i, newOrder, targetIndex;
		
		if(selected)
		{
			//Move the checked row up, just below the other checked rows
			int firstUnchecked=indexOfChecked(rows, false);
			
			// The target is the first unchecked slot when it lies above the clicked one. For
			// example, with slots 0 and 1 checked and slot 4 just clicked, the target is 2, and
			// slots 2 and 3 move down to 3 and 4.
			targetIndex=firstUnchecked<0 || firstUnchecked>=rowIndex ? rowIndex : firstUnchecked;
			
			// The clicked slot is checked already but has no order text yet, so this is the
			// highest order among the others.
			newOrder=getMaxOrder(rows);
			
			// Only the first three checked columns are numbered automatically: with orders 1 and 2
			// in use the new column gets "3" and "[+]", and with 3 in use it gets none.
			String orderValue=(newOrder<3 ? Integer.toString(newOrder+1) : null);
			String ascendingValue=(newOrder<3 ? "[+]" : null);
			
			// Copies from the bottom up, so each slot is read before it is overwritten.
			for(i=rowIndex-1; i>=targetIndex; i--)
				copyRow((HashMap<String, Object>) rows[i], (HashMap<String, Object>) rows[i+1]);
			
			// The moved column starts with no summary, whatever it had before.
			fillRow(columnName, showText, selected, orderValue, ascendingValue, null, (HashMap<String, Object>) rows[targetIndex]);
			
		}//if
		else
		{	//Not selected, move the row down below the last checked row
			int lastChecked=lastIndexOfChecked(rows, true);
			
			// The target is the last checked slot when it lies below; for example, unchecking slot
			// 1 while slots 0 to 3 are checked copies slots 2 and 3 up to 1 and 2, and drops the
			// column into 3.
			targetIndex=lastChecked<0 || lastChecked<=rowIndex ? rowIndex : lastChecked;
			
			// The order the column held, read before the slot is overwritten; the loop at the end
			// uses it to close the gap.
			newOrder=getOrderNumber(thisOne);
			
			// Copies from the top down, so each slot is read before it is overwritten.
			for(i=rowIndex+1; i<=targetIndex; i++)
				copyRow((HashMap<String, Object>) rows[i], (HashMap<String, Object>) rows[i-1]);
			
			fillRow(columnName, showText, selected, null, null, null, (HashMap<String, Object>) rows[targetIndex]);
			
			//Order numbers bigger than the removed order number are decreased by one
			for(i=0; i<=targetIndex; i++)
			{
				TextView orderTv=(TextView) ((HashMap<String, Object>) rows[i]).get(orderTvKey);
				
				int value=CommonUtils.toInt(orderTv.getText());
				
				// For example, removing order 2 from orders 1, 2 and 3 turns 3 into 2. Slots past
				// targetIndex are all unchecked, so they are not scanned.
				if(newOrder<=value && newOrder>0 && value>1) orderTv.setText(Integer.toString(value-1));
				
			}//for
			
		}//else
		
		return true;
		
	}//onCheckBoxClick
	
	/**
	 * Returns null after showing a message when nothing is chosen, or when sub totals are asked
	 * for without any summary column. Otherwise every slot gets nameN and selectedN (N = index +
	 * 1); checked slots add orderN and ascendingN when ordered and summaryN when summarised; and
	 * the map also carries the SQL parts, the full SQL under "sql", and the two flags.
	 */
	private HashMap<String, Object> buildReportMap( String tableName, Object[] rows )
	{
		HashMap<String, Object> result=new HashMap<String, Object>();
		
		int i, maxOrder=0, len=rows==null ? 0 : rows.length, orderValue;
		
		String selectedColumns=null, summaryColumns=null, columnNameBracketed,
				functionName, orderText, orderedConcat=null, position, s;
		
		HashMap<String, String> orderedMap=new HashMap<String, String>();
		
		for(short iteration=0; iteration<len; iteration++)
		{
			HashMap<String, Object> row=(HashMap<String, Object>) rows[iteration];
			
			columnNameBracketed=CommonUtils.bracketSectionOrSelf((String) row.get(columnNameKey));
			
			// 1-based, so the keys run name1, name2 and so on; writeReportFile stops at the first
			// missing nameN.
			position=Integer.toString(iteration+1);
			
			result.put(nameKey+position, columnNameBracketed);
			
			CheckBox checkBox=(CheckBox) row.get(chooseCbKey);
			
			// A slot left without views, having no name, counts as not chosen.
			boolean selected=checkBox!=null && checkBox.isChecked();
			
			result.put(selectedKey+position, selected);
			
			if(selected)
			{
				selectedColumns=CommonUtils.appendIfPresent(selectedColumns, ", ", columnNameBracketed);
			
				// Order texts are kept by number in orderedMap, so the Order By clause follows the
				// numbers the user set rather than the position of the slots.
				if((orderValue=getOrderNumber(row))>=1)
				{
					s=getViewText(row, ascendingTvKey);
				
					boolean ascending=true;
			
					// "[-]" means descending; any other text, including "[+]", sorts ascending.
					if(CommonUtils.equalsNullSafe(s, descendingSymbol))
					{
						s=columnNameBracketed + " desc";
				
						ascending=false;
				
					}//if
					else s=columnNameBracketed;
			
					orderText=Integer.toString(orderValue);
					
					orderedMap.put(orderText, s);
			
					//Check maximum order number
					if(orderValue>maxOrder) maxOrder=orderValue;
			
					result.put(orderKey+position, orderText);
					result.put(ascendingKey+position, ascending);
			
				}//if
				
				s=getViewText(row, summaryTvKey);
				
				if(CommonUtils.isNotEmpty(s))
				{
					functionName=summaryFunction(s);
					
					result.put(summaryKey+position, functionName);
					
					// Entries look like "name=SUM" and are joined with ";". The string reaches the
					// caller only when sub totals are on.
					summaryColumns=CommonUtils.appendIfPresent(summaryColumns, ";", columnNameBracketed+"="+functionName);
					
				}//if
				
			}//if
			
		}//outer for
		
		// With no column chosen there is no select list, so no report can be built.
		if(selectedColumns==null)
		{
			Dialogs.showInfoDialog(this, CommonUtils.getResourceOrDefault("At.least.one.column.must.be.choosen.for.report"));
				
			return null;
		
		}//if
		
		final boolean subTotalsSelected=subTotalsCheckBox!=null && subTotalsCheckBox.isChecked();
		
		// Sub totals need something to total, so at least one checked slot must carry a summary.
		if(subTotalsSelected && summaryColumns==null)
		{
			Dialogs.showInfoDialog(this, CommonUtils.getResourceOrDefault("At.least.one.summary.column.must.be.choosen.for.showing.the.sub.totals"));
				
			return null;
		
		}//if
		
		result.put(subTotalsSelectedKey, subTotalsSelected);
		
		// Walks the numbers 1 to maxOrder and skips any gap. For example, if slot a holds order 2
		// with "[-]" and slot b holds order 1, the clause is "b, a desc" (names as
		// bracketSectionOrSelf returns them).
		for(i=1; i<=maxOrder; i++)
		{
			s=orderedMap.get(Short.toString((short) i));
			
			if(CommonUtils.isNotEmpty(s)) orderedConcat=CommonUtils.appendIfPresent(orderedConcat, ", ", s);
			
		}//for
		
		final boolean rowOrderSelected=rowOrderCheckBox!=null && rowOrderCheckBox.isChecked();
		
		// The constant column is added to the select list only; the returned "Select" part
		// includes it too, so a saved file repeats it.
		if(rowOrderSelected) selectedColumns="0 as RowOrder, " + selectedColumns;
		
		result.put(rowOrderSelectedKey, rowOrderSelected);
		
		//Build SQL string for report
		
		String sql="Select " + selectedColumns + " From " + CommonUtils.wrapInBrackets(tableName);
		
		// These parts go into the report file. "From" holds the bare table name, while the SQL
		// wraps it in brackets.
		result.put("Select", selectedColumns);
		result.put("From", tableName);
		
		if(whereClause!=null)
		{
			sql+=" Where " + whereClause;
			result.put("Where", whereClause);
			
		}//if
		
		if(orderedConcat!=null)
		{
			sql+=" Order By " + orderedConcat;
			result.put("OrderBy", orderedConcat);
			
		}//if
		
		result.put("sql", sql);
		result.put("sqlWhere", whereClause);
		
		// The summary list is passed on only when sub totals are on, so runReport puts a null
		// extra otherwise.
		if(subTotalsSelected) result.put("summaryColumns", summaryColumns);
		
		return result;
		
	}//buildReportMap
	
	/**
	 * Example: prefix + "_db_T_" for database db and table T. The bare key holds the slot array,
	 * and suffixes add the two flags and the last file name.
	 */
	private String buildPrefsKey( String dbName, String tableName )
	{
		return columnsArrayPrefix + "_" + dbName + "_" + tableName + "_";
		
	}//buildPrefsKey
	
	/**
	 * Stores the slot array itself together with the two bottom check box states; a null state is
	 * stored when a check box was never built.
	 */
	private void saveDesignState( String prefix, Object[] rows )
	{
		SqliteUtils.putSetting(prefix, rows);
		
		Boolean checked=rowOrderCheckBox==null ? null : Boolean.valueOf(rowOrderCheckBox.isChecked());
		SqliteUtils.putSetting(prefix+rowOrderSelectedKey, checked);
		
		checked=subTotalsCheckBox==null ? null : Boolean.valueOf(subTotalsCheckBox.isChecked());
		SqliteUtils.putSetting(prefix+subTotalsSelectedKey, checked);
		
	}//saveDesignState
	
	/**
	 * Only a design that passes buildReportMap's checks is saved and run; on failure the screen
	 * stays open.
	 */
	private boolean runReport( String dbName, String tableName, Object[] rows )
	{
		HashMap<String, Object> sqlMap=buildReportMap(tableName, rows);
		
		if(sqlMap==null) return false;
		
		//Save state
		saveDesignState(buildPrefsKey(dbName, tableName), rows);
		
		String sql=(String) sqlMap.get("sql"), sqlWhere=(String) sqlMap.get("sqlWhere");
		
		String summaryColumns=(String) sqlMap.get("summaryColumns");
		
		Intent resultIntent=new Intent();
		
		resultIntent.putExtra("sql", sql);
		resultIntent.putExtra("sqlWhere", sqlWhere);
		resultIntent.putExtra("summaryColumns", summaryColumns);
		
		// The caller receives the query, the where clause and the summary list as extras.
		return finishWithData(resultIntent);
				
	}//runReport
	
	/**
	 * Maps the shown summary label back to the SQL function, ignoring case; an unrecognised label
	 * gives null.
	 */
	private String summaryFunction( String summaryText )
	{
		if(CommonUtils.equalsIgnoreCaseNullSafe(summaryText, CommonUtils.resolveResource("SUM"))) return "SUM";
		
		if(CommonUtils.equalsIgnoreCaseNullSafe(summaryText, CommonUtils.resolveResource("COUNT"))) return "COUNT";
		
		return null;	//Not recognized
		
	}//summaryFunction
	
	/**
	 * Only checked slots react. Numeric columns cycle empty, SUM, COUNT, empty; other columns
	 * cycle empty, COUNT, empty.
	 */
	private boolean onSummaryClick( final View view, final Object[] rows )
	{
		if(view==null || !(view instanceof TextView) || rows==null) return false;
		
		final int rowIndex=CommonUtils.toInt(view.getTag(), -1);
		
		if(rowIndex<0 || rowIndex>=rows.length) return false;
		
		final HashMap<String, Object> thisOne=(HashMap<String, Object>) rows[rowIndex];
		
		CheckBox checkBox=((CheckBox) thisOne.get(chooseCbKey));
		
		if(checkBox==null || !checkBox.isChecked()) return false;
		
		TextView summaryTextView=(TextView) thisOne.get(summaryTvKey);
	
		String summaryValue=CommonUtils.toText(summaryTextView.getText());
		
		String newValue=null;
		
		// The column type is looked up from the metadata by the bracketed name to choose the first
		// function.
		if(CommonUtils.isEmpty(summaryValue))
		{
			String columnName=((String) thisOne.get(columnNameKey));
			
			columnName=CommonUtils.bracketSectionOrSelf(columnName);
			
			ColumnDef column=SqliteUtils.findColumn(columnMetadata, columnName);
			
			newValue=ValueConverter.isNumericCode(column.getType()) ? CommonUtils.resolveResource("SUM") : CommonUtils.resolveResource("COUNT");
			
			// Picking a first summary also turns sub totals on, which buildReportMap then requires
			// to be backed by at least one summary.
			if(subTotalsCheckBox!=null) subTotalsCheckBox.setChecked(true);
			
		}//if
		else if(CommonUtils.equalsNullSafe(summaryValue, CommonUtils.resolveResource("SUM")))
			newValue=CommonUtils.resolveResource("COUNT");
		
		// newValue is still null when the label was COUNT or anything else besides SUM, so the
		// summary is cleared.
		summaryTextView.setText(newValue);
		
		return true;
		
	}//onSummaryClick
	
	/**
	 * Discards the current design: the slots are rebuilt from the metadata without the saved
	 * state, so every box starts unchecked, row order is on and sub totals are off.
	 */
	private boolean reloadRows( String dbName, String tableName )
	{
		columnRows=createRows(tableName, columnMetadata);
	
		boolean result=buildColumnTable(dbName, tableName, columnRows, mainLayout, false);
		
		buildBottomPanel(dbName, tableName, bottomLayout, false);
		
		return result;
	
	}//reloadRows
	
	/**
	 * Fills the slots by position from the file's column blocks. It returns true only when every
	 * block names an existing column and the number of blocks equals the number of slots;
	 * otherwise it asks the user, and on confirmation resets the design through reloadRows.
	 */
	private boolean loadReportFile( final String dbName, final String tableName, final int index )
	{
		try
		{
			// index is the position clicked in the list built from this same cached list.
			String fileNameOnly=reportFileNames==null ? "?" : (String) reportFileNames.get(index);
			
			String text=SqliteUtils.readReportText(dbName, fileNameOnly);
			
			// Thrown so that the catch below shows the message as a toast.
			if(CommonUtils.isEmpty(text)) throw new Exception(CommonUtils.formatTemplate(
					"No.data.for.report.file", CommonUtils.quoteSingle(fileNameOnly)));
			
			// Set before the columns are parsed, so it stays set even when the file does not fit
			// the table.
			reportFileName=CommonUtils.getBaseName(fileNameOnly);
			
			Object[] rows=columnRows;
			
			int rowCount=rows==null ? 0 : rows.length;
			
			int loadedCount=0, missingCount=0;
			
			boolean selected;
			String columnName, orderValue, ascendingValue, summaryValue, columnText;
				
			// Reads the i-th column block and stops at the first one whose name is empty; the
			// Short bound caps the loop.
			for(short i=0; i<Short.MAX_VALUE && !CommonUtils.isEmpty(columnName=CommonUtils.getTaggedContent(
					(columnText=CommonUtils.getNthTagContent(text, columnTag, i+1)), nameKey)); i++)
			{
				//Column no longer present in the table
				if(SqliteUtils.indexOfColumn(columnMetadata, columnName)<0)
				{
					// A column missing from the table still fills its slot, under the name "?".
					missingCount++;
					
					columnName="?";
					
				}//if
					
				// Blocks beyond the number of slots are counted as neither loaded nor missing,
				// which makes loadedCount smaller than rowCount.
				if(i<rowCount)
				{
					selected=CommonUtils.isTrueValue(CommonUtils.getTaggedContent(columnText, selectedKey));
					
					orderValue=CommonUtils.getTaggedContent(columnText, orderKey);
					
					ascendingValue=CommonUtils.getTaggedContent(columnText, ascendingKey);
					
					// A yes value becomes "[+]" and a no value becomes "[-]"; anything else leaves
					// the ascending cell empty.
					ascendingValue=(CommonUtils.isTrueValue(ascendingValue) ? ascendingSymbol :
							CommonUtils.isFalseValue(ascendingValue) ? descendingSymbol : null);
					
					// The stored function name is turned back into the label shown on screen,
					// which summaryFunction later maps back to the function.
					summaryValue=CommonUtils.resolveResource(CommonUtils.getTaggedContent(columnText, summaryKey));
					
					// The full name is shown here, not the 30 character abbreviation that
					// buildColumnTable shows.
					fillRow(columnName, columnName, selected, orderValue, ascendingValue, summaryValue, (HashMap<String, Object>) rows[i]);
					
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
			
			// Remembered so the save dialog offers this name next time.
			SqliteUtils.putSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey, reportFileName);
			
			// An exact fit needs no prompt. For example, a file with 6 blocks for a 5 column table
			// gives loadedCount 5 and a mismatch, because the sixth block is not counted.
			if(missingCount==0 && loadedCount==rowCount) return true;
			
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
	 * Writes the report map as tagged lines: a header with the database, table and SQL parts, one
	 * column block per nameN, and then the two flags. Success means saveReportText returned
	 * non-null.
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
			
			// Column blocks follow, one per slot. An order line is written only for ordered slots,
			// an ascending line only with an order, and a summary line only when summaryN is
			// non-null.
			sb.append(CommonUtils.lineSeparator);
			
			//Write details of columns
			for(short i=1; i<=Short.MAX_VALUE && (s=(String) reportMap.get(nameKey + i))!=null; i++)
			{
				sb.append(CommonUtils.openTag(columnTag) + CommonUtils.lineSeparator);
					
				sb.append(" " + CommonUtils.openTag(nameKey) + s + CommonUtils.closeTag(nameKey) + CommonUtils.lineSeparator);
				
				Boolean b=(Boolean) reportMap.get(selectedKey + i);
					
				sb.append(" " + CommonUtils.openTag(selectedKey) +
					CommonUtils.booleanToYesNo(b) + CommonUtils.closeTag(selectedKey) + CommonUtils.lineSeparator);
				
				// ascendingN is present only together with orderN, so it is written only inside
				// this block.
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
			
			// A non-null result from saveReportText is the sign that the file was written.
			boolean result=(SqliteUtils.saveReportText(dbName, fileName, sb.toString())!=null);
						
			if(result)
			{
				// The file list is cleared so the next load lists the files again, including this
				// one.
				reportFileNames=null;
				
				reportFileName=fileName;
				
				Dialogs.showWarningDialog(this, CommonUtils.formatTemplate(
						
					"ReportFileName.saved", CommonUtils.quoteSingle(fileName)));
				
				if(loadButton!=null) loadButton.setEnabled(true);
				
				SqliteUtils.putSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey, reportFileName);
				
			}//if
			
			return result;
			
		}//try
		catch(Exception e)
		{
			Dialogs.showErrorDialog(this, CommonUtils.describeException(e));
											
		}//catch
		
		return false;
		
	}//writeReportFile
	
	/**
	 * The report map is built and checked before the name is asked for, and that copy is what gets
	 * saved, even if the grid changes while the dialog is open.
	 */
	private boolean showSaveDialog( final String dbName, final String tableName, Object[] rows )
	{
		final HashMap<String, Object> reportMap=buildReportMap(tableName, rows);
		
		if(reportMap==null) return false;
		
		// Default name order: the current file name, then the name remembered in settings, then
		// the table's label with "_" and the "RepList" label, passed through toAsciiLetters.
		String defaultInput=reportFileName;
		
		if(CommonUtils.isEmpty(defaultInput))
		{
			defaultInput=(String) SqliteUtils.getSetting(buildPrefsKey(dbName, tableName)+loadedFileNameKey);
			
			if(CommonUtils.isEmpty(defaultInput))
				defaultInput=CommonUtils.toAsciiLetters(CommonUtils.resolveResource(tableName) + "_" + CommonUtils.getResourceOrDefault("RepList"));
			
		}//if
		
		Dialogs.showTextInputDialog(this, CommonUtils.resolveResource("Save Report"), defaultInput, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String fileName=Dialogs.getInputText();
				
				saveReportWithCheck(dbName, tableName, fileName, reportMap);
								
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
		// An empty or null name gives length 0 here.
		int nameLength=CommonUtils.length(fileName);
		
		if(nameLength==0)
		{
			Dialogs.showInfoDialog(this, CommonUtils.getResourceOrDefault("Report.file.name.is.unknown"));
				
			return false;
				
		}//if
		
		if(nameLength>30)
		{
			Dialogs.showInfoDialog(this, CommonUtils.getResourceOrDefault("Report.file.name.is.too.long"));
				
			return false;
		
		}//if
		
		// The overwrite question is skipped when the name is unchanged, so re-saving the current
		// report writes at once.
		if(CommonUtils.notEquals(reportFileName, fileName) &&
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
	 * The list comes from getReportList. An empty list disables the load button and shows where
	 * report files are looked for; a choice loads that file by its index.
	 */
	private boolean showLoadDialog( final String dbName, final String tableName )
	{
		try
		{
			ArrayList<String> fileNames=getReportList(dbName, tableName);
			
			// Raised as an exception so that the catch below shows it in an info dialog.
			if(CommonUtils.sizeOf(fileNames)==0)
			{
				if(loadButton!=null) loadButton.setEnabled(false);
				
				String reportsDir=SqliteUtils.getReportsDir(dbName);
				
				throw new Exception(
					CommonUtils.formatTemplate("There.is.no.saved.report.file.for.database.table",
						CommonUtils.quoteSingle(dbName), CommonUtils.quoteSingle(tableName), CommonUtils.quoteSingle(reportsDir)));
			
			}//if
			
			// The click index refers to the same cached reportFileNames that loadReportFile reads.
			ListDialog showFilesDialog=new ListDialog(this, CommonUtils.resolveResource("List Type Reports"),
					(ArrayList) fileNames, new DialogInterface.OnClickListener()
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
			Dialogs.showInfoDialog(this, CommonUtils.describeException(e));
									
		}//catch
		
		return false;
		
	}//showLoadDialog
	
	/**
	 * The list is built once per cache lifetime; writeReportFile clears it after a save.
	 */
	private ArrayList<String> getReportList( String dbName, String tableName )
	{
		if(reportFileNames!=null) return reportFileNames;
		
		reportFileNames=SqliteUtils.filterLrsByTable(dbName, tableName);
			
		return reportFileNames;
	
	}//getReportList
	
	/**
	 * Only checked slots react. Clicking an ordered slot clears its order and closes the gap;
	 * clicking an unordered slot gives it max + 1 with "[+]", unless ten orders are already in
	 * use.
	 */
	private boolean onOrderClick( View view, Object[] rows )
	{
		if(view==null || !(view instanceof TextView)) return false;
		
		int rowIndex=CommonUtils.toInt(view.getTag(), -1), currentOrder, allSize;
		
		allSize=rows==null ? 0 : rows.length;
		
		if(rowIndex<0 || rowIndex>=allSize) return false;
		
		HashMap<String, Object> thisRow=(HashMap<String, Object>) rows[rowIndex];
		
		CheckBox checkBox=(CheckBox) thisRow.get(chooseCbKey);
		
		// Unchecked columns cannot be ordered; buildReportMap ignores their order anyway.
		if(checkBox==null || !checkBox.isChecked()) return false;
		
		TextView orderTextView=(TextView) thisRow.get(orderTvKey);
		
		currentOrder=CommonUtils.toInt(orderTextView.getText());
		
		//An ordered row loses its order, an unordered row gets the next order
		boolean clearOrder=currentOrder>=1;

		int i, maxOrder=0, otherRowOrder;
		
		// One pass either shifts down every order above the cleared one, or finds the highest
		// order in use. For example, clearing 2 among 1, 2 and 3 turns 3 into 2.
		for(i=0; i<allSize; i++)
		{
			HashMap<String, Object> r=(HashMap<String, Object>) rows[i];
			
			TextView otherOrderTextView=(TextView) r.get(orderTvKey);
			
			otherRowOrder=getOrderNumber(r);
			
			if(clearOrder && otherRowOrder>currentOrder)
			{
				otherOrderTextView.setText(Integer.toString(otherRowOrder-1));
			
			}//if
			else if(!clearOrder && otherRowOrder>maxOrder) maxOrder=otherRowOrder;
			
		}//for
		
		TextView ascendingTextView=(TextView) thisRow.get(ascendingTvKey);
		
		// The ascending cell is cleared together with the order, because onAscendingClick and
		// buildReportMap only consider ordered slots.
		if(clearOrder)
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
	 * Only ordered slots toggle. "[+]" becomes "[-]", and any other text, including "[-]", becomes
	 * "[+]".
	 */
	private boolean onAscendingClick( View view, Object[] rows )
	{
		if(view==null || !(view instanceof TextView) || rows==null) return false;
		
		int rowIndex=CommonUtils.toInt(view.getTag(), -1);
		
		if(rowIndex<0 || rowIndex>=rows.length) return false;
		
		HashMap<String, Object> thisOne=(HashMap<String, Object>) rows[rowIndex];
		
		int orderValue=getOrderNumber(thisOne);
		
		// Direction means nothing without an order, so clicks on unordered slots are ignored.
		if(orderValue<=0) return false;
		
		TextView textView=(TextView) thisOne.get(ascendingTvKey);
		
		String s=CommonUtils.toText(textView.getText());
		
		s=(CommonUtils.equalsNullSafe(s, "[+]") ? "[-]" : "[+]");
		
		textView.setText(s);
		
		return true;
		
	}//onAscendingClick
	
	/**
	 * One map per table column holding only its whole name; buildColumnTable attaches the views
	 * and shows the name abbreviated to 30 characters.
	 */
	private Object[] createRows( String tableName, ArrayList<ColumnDef> metadata )
	{
		int len=CommonUtils.sizeOf(metadata), i;
		
		Object[] rows=new Object[len];
		
		String columnName;
		
		for(i=0; i<len; i++)
		{
			columnName=metadata.get(i).getName();
			
			HashMap<String, Object> r=new HashMap<String, Object>();
			
			r.put(columnNameKey, columnName);
			rows[i]=r;
			
		}//for
		
		return rows;
		
	}//createRows
	
	/**
	 * Each row map gets five views, all tagged with the row index as a Short. The click listeners
	 * use that tag to find the slot in rows.
	 */
	private boolean buildColumnTable( String dbName, final String tableName, final Object[] rows, TableLayout layout, boolean loadPrevious )
	{
		// Rebuilds the grid from scratch. With loadPrevious it also restores, position by
		// position, the names and choices saved for this table.
		if(rows==null || layout==null) return false;
		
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
		
		// Clearing first lets reloadRows call this again without stacking a second grid.
		layout.removeAllViews();
		
		layout.addView(headColumnRow);
		
		//Click listeners
		final View.OnClickListener chooseClickListener=new View.OnClickListener()
		{
			// Each listener is bound to this call's rows array, so after reloadRows builds new
			// rows, the new listeners edit the new array.
			public void onClick(View view)
			{
				onCheckBoxClick(view, rows);
				
			}//public void onClick
			
       	};//OnClickListener
       	
    	final View.OnClickListener orderClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onOrderClick(view, rows);
				
			}//public void onClick
			
       	};//OnClickListener
	   		
    	final View.OnClickListener ascendingClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onAscendingClick(view, rows);
				
			}//public void onClick
			
       	};//OnClickListener
       	
    	final View.OnClickListener summaryClickListener=new View.OnClickListener()
		{
			public void onClick(View view)
	   		{
           		onSummaryClick(view, rows);
				
			}//public void onClick
			
       	};//OnClickListener
	   		
		//Rows saved previously for this table, if requested
		Object[] savedRows=loadPrevious ? (Object[]) SqliteUtils.getSetting(buildPrefsKey(dbName, tableName)) : null;
		
		// With saved rows, the names of the first min(saved, current) slots come position by
		// position from the saved rows; every slot gets views, those beyond the saved rows
		// unchecked.
		int rowCount=rows.length, savedCount=savedRows==null ? 0 : savedRows.length;
		
		// Names come from the saved slots by position, so the saved column order wins over the
		// metadata order for those slots.
		if(savedCount>0)
		{
			for(i=0; i<Math.min(savedCount, rowCount); i++)
			{
				HashMap<String, Object> savedRow=(HashMap<String, Object>) savedRows[i];
				
				String s=(String) savedRow.get(columnNameKey);
				
				s=CommonUtils.bracketSectionOrSelf(s);
				
				// The normalised name is written back into the saved slot too, so findRowByName
				// below matches it.
				savedRow.put(columnNameKey, s);
				
				HashMap<String, Object> row=(HashMap<String, Object>) rows[i];
				
				row.put(columnNameKey, s);
				
			}//for
			
		}//if
		
		String columnName;
		
		Short tag;
		
		// Next order number for default ascending slots that carry no order of their own.
		short columnOrder=0;
		
		for(i=0; i<rowCount; i++)
		{
			HashMap<String, Object> row=(HashMap<String, Object>) rows[i];
			
			columnName=row==null ? null : (String) row.get(columnNameKey);
			
			// A slot without a name gets no views and no table row.
			if(columnName==null) continue;
			
			// Alternating backgrounds by slot index: even slots are white and odd slots are
			// striped.
			int color=(i%2==0 ? whiteColor : stripeColor);
						
			TableRow tableRow=new TableRow(this);
			
			tableRow.setBackgroundColor(color);
			
			// The same Short tag goes on all four clickable views of the row, and each handler
			// turns it back into the slot index.
			tag=Short.valueOf(i);
							
			// Long names are shortened for display only; the map keeps the full name for the SQL.
			textView=createLabel(CommonUtils.abbreviate(columnName, 30));
			
			textView.setTag(tag);
			
			tableRow.addView(textView);
			
			row.put(showTvKey, textView);
			
			CheckBox checkBox=new CheckBox(this);
			
			checkBox.setChecked(false);
			
			checkBox.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			
			checkBox.setTag(tag);
			
			checkBox.setOnClickListener(chooseClickListener);
			
			tableRow.addView(checkBox);
			
			row.put(chooseCbKey, checkBox);
			
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(tag);
			
			textView.setOnClickListener(orderClickListener);
			
			tableRow.addView(textView);
			
			row.put(orderTvKey, textView);
						
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(tag);
			
			textView.setOnClickListener(ascendingClickListener);
			
			tableRow.addView(textView);
			
			row.put(ascendingTvKey, textView);
						
			textView=createLabel(null);
			
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textView.setTag(tag);
			
			textView.setOnClickListener(summaryClickListener);
			
			tableRow.addView(textView);
			
			row.put(summaryTvKey, textView);
						
			layout.addView(tableRow);
			
			// Without saved state, every row stays unchecked, and so does a row beyond the saved
			// ones.
			if(!loadPrevious || (savedCount>0 && i>=savedCount)) continue;
			
			// The saved slot is looked up by name, so a saved column found at a different position
			// still gives its choices to this slot.
			HashMap<String,Object> entry=buildSortEntry(findRowByName(columnName, savedRows), i);
			
			if(entry!=null)
			{
				checkBox.setChecked(true);
			
				int orderValue=CommonUtils.toInt(entry.get(orderKey));
			
				String ascendingValue=CommonUtils.toText(entry.get(ascendingKey));
			
				// A default entry has no order but does have "[+]", so it is numbered 1, 2 and so
				// on in slot order.
				if(orderValue<=0 && CommonUtils.isNotEmpty(ascendingValue)) orderValue=++columnOrder;
			
				if(orderValue>0)
				{
					textView=(TextView) row.get(orderTvKey);
					textView.setText(Integer.toString(orderValue));
			
					textView=(TextView) row.get(ascendingTvKey);
					textView.setText(ascendingValue);
			
				}//if
			
				String summaryValue=CommonUtils.toText(entry.get(summaryKey));
			
				if(CommonUtils.isNotEmpty(summaryValue))
				{
					textView=(TextView) row.get(summaryTvKey);
				
					textView.setText(summaryValue);
					
				}//if
					
			}//if
			
		}//for
		
		return true;
		
	}//buildColumnTable
	
	/**
	 * Builds the row order and sub totals check boxes, with row order on and sub totals off; with
	 * loadPrevious, any saved states then override these defaults.
	 */
	private boolean buildBottomPanel( final String dbName, final String tableName, TableLayout layout, boolean loadPrevious )
	{
		if(layout==null) return false;

		layout.removeAllViews();
		
		String horizontalSpace=CommonUtils.spaces(2);

		TableRow tableRow=new TableRow(this);
		
		tableRow.setBackgroundColor(headerBackgroundColor);
				
		TextView textView=createTextView(
			
			CommonUtils.resolveResource("Row Order"),
			
			labelTextSize);
		
		textView.setGravity(Gravity.RIGHT);
		
		tableRow.addView(textView);
		
		// New check box instances replace the fields each time this runs.
		rowOrderCheckBox=new CheckBox(this);
		
		rowOrderCheckBox.setChecked(true);
			
		tableRow.addView(rowOrderCheckBox);
				
		tableRow.addView(createLabel(horizontalSpace));
		
		String subTotalsLabel=CommonUtils.getResourceOrDefault("Sub.Totals");
		
		textView=createTextView(subTotalsLabel,
			labelTextSize);
		
		textView.setGravity(Gravity.RIGHT);
		
		tableRow.addView(textView);
		
		subTotalsCheckBox=new CheckBox(this);
			
		subTotalsCheckBox.setChecked(false);
		
		tableRow.addView(subTotalsCheckBox);
		
		tableRow.addView(createLabel(horizontalSpace));
		
		layout.addView(tableRow);

		//Restore prefs
		if(loadPrevious)
		{
			// Each flag is restored only when a value was stored; a null setting keeps the
			// default.
			String keyPrefix=buildPrefsKey(dbName, tableName);
			
			Boolean saved=(Boolean) SqliteUtils.getSetting(keyPrefix+rowOrderSelectedKey);
			
			if(saved!=null) rowOrderCheckBox.setChecked(saved.booleanValue());
			
			saved=(Boolean) SqliteUtils.getSetting(keyPrefix+subTotalsSelectedKey);
			
			if(saved!=null) subTotalsCheckBox.setChecked(saved.booleanValue());
			
		}//if
		
		return true;
	
	}//buildBottomPanel

	/**
	 * Needs extras with the full database name, the table name, the settings key of the column
	 * metadata and an optional where clause. Without extras it shows a toast and finishes.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		try
		{
			super.onCreate(icicle);
			
			Intent intent=getIntent();
			
			final Bundle extras=intent.getExtras();
				
			if(extras==null) { Dialogs.showLongToast(this, "No bundle extras!"); finish(); return; }
		          
			String dbName=extras.getString("dbNameFull");
			
			// After setSql, getEscapedSql() is what the rest of the screen passes wherever a
			// database name is expected.
			setSql(dbName);
			
			final String tableName=extras.getString("tableName");
		          
		    setHeading(tableName);
			
			String tablesCacheKey=extras.getString("keyListTableColumnMetadata");
			
			// The metadata comes from a settings cache filled elsewhere, under a key given by the
			// caller.
			columnMetadata=(ArrayList<ColumnDef>) SqliteUtils.getSetting(tablesCacheKey);
			
			whereClause=extras.getString("sqlWhere");
			
			setContentView(R.layout.replistdesign);
			          
			((TextView) findViewById(R.id.tvTitle)).setText(CommonUtils.resolveResource("List Type Private Report"));
		          	          
		    //Return button initialization
		    ImageButton returnButton=(ImageButton) findViewById(R.id.imgBtnReturn);
		    
		    returnButton.setOnClickListener(new View.OnClickListener()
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
			
			showAdBanner();	//Show ad
			
			// The slots must exist before buildColumnTable attaches views to them below; the
			// button listeners read the field later, at click time.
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
			
			// Both panels are built with loadPrevious true, so the last design run for this table
			// comes back.
			buildColumnTable(getEscapedSql(), tableName, columnRows, mainLayout, true);
			
			buildBottomPanel(getEscapedSql(), tableName, bottomLayout, true);

			showRunAdvice();
			
		}//try
		catch(Exception e) { Dialogs.showLongToast(this, CommonUtils.describeException(e)); }
			
	}//onCreate
	
	/**
	 * Builds the help text from the table name and three advice lines, and shows it in a warning
	 * dialog.
	 */
	private void showHelp(String tableName)
	{
		String msg=
				CommonUtils.formatTemplate("advise.reportlist.table", "<"+tableName+">") + CommonUtils.repeatNewLine(2) +
			CommonUtils.getResourceOrDefault("advise.file.directory.iconed.button.for.load") + CommonUtils.lineSeparator +
			CommonUtils.getResourceOrDefault("advise.diskette.iconed.button.for.saving.report") + CommonUtils.lineSeparator +
			CommonUtils.getResourceOrDefault("advise.notched.iconed.button.for.run.report");
		
		Dialogs.showWarningDialog(this, msg);

	}//showHelp

	//Shows the run advice for the first three times only
	private boolean showRunAdvice()
	{
		// The advice appears only while the app counts as recently installed, and at most three
		// times, counted in the "RepDesign_Run" setting.
		if(!SqliteUtils.isInstalledRecently()) return false;
		
		int runCount=CommonUtils.toInt(SqliteUtils.getSetting("RepDesign_Run"));
		
		if(runCount>=3) return false;

		// The count is raised before the toast is shown.
		SqliteUtils.putSetting("RepDesign_Run", Integer.valueOf(runCount+1));
		
		Dialogs.showToast(this, CommonUtils.getResourceOrDefault("advise.click.run.for.continue"));
		
		return true;

	}//showRunAdvice


	/** Shows the banner ad */
	@Override
	public boolean showAdBanner()
	{
		// The banner goes into the adLayout view of this screen's layout.
		return SqliteUtils.showAdBanner(this, (LinearLayout) findViewById(R.id.adLayout));

	}//showAdBanner

}//RepListDesignActivity
