/*
 * Lets the user compose a SQLite SELECT query in five clause fields (SELECT, FROM, WHERE, GROUP
 * BY, ORDER BY) plus a row-limit field, save and reload it as a text file per database, and run
 * it. Choices from the FROM checkbox dialog go through setSelectedTables, which fills
 * selectedTables and aliases, rewrites the FROM field and drops the cached column lists. Those
 * lists are rebuilt lazily from the checked tables. Dialog picks are spliced into a field at the
 * cursor by insertIntoField. Query results reach QueryResultActivity through SqliteUtils static
 * holders, which onActivityResult clears again.
 */
package midavia.sqlite;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.app.CheckDialog;
import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.app.TableData;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqltypes.ValueConverter;

public class QueryTablesActivity extends BaseSqlActivity 
{
	/**
	 * Enabled after a successful save and disabled when the database has no saved query files.
	 */
	private ImageButton loadButton;	
	private ArrayList<Object> orderSymbols;
	
	/**
	 * Parallel to selectedTables, so selectedTables[t] is the check state of tableNames.get(t);
	 * both are rebuilt together by getTableNames.
	 */
	private ArrayList<Object> tableNames=null;
	private boolean[] selectedTables=null;
	private DialogInterface.OnClickListener fromTablesListener=null;
	
	/**
	 * Indexed like tableNames. It stays null while at most one table is checked, so column names
	 * are then offered unqualified.
	 */
	private String[] aliases=null;
	/**
	 * Parallel to selectedColumns; both are cleared whenever the FROM table choice changes.
	 */
	private ArrayList<Object> selectColumnItems=null;
	private boolean[] selectedColumns=null;
	private ArrayList<Object> selectSymbols=null;
	/**
	 * Serves both the WHERE and ORDER BY pick lists; it has no "*" entries, unlike
	 * selectColumnItems.
	 */
	private ArrayList<Object> whereColumnItems=null;
	private ArrayList<Object> whereSymbols=null;
	/**
	 * Cached listing of saved query files; saveQuery sets it to null so the next load re-reads the
	 * directory.
	 */
	private ArrayList<Object> savedQueryFiles=null;
	
	/**
	 * Each listener is created on first use and then reused for every later dialog.
	 */
	private OnClickListener selectColumnsListener=null;
	private OnClickListener selectSymbolsListener=null;
	private OnClickListener addTableColumnListener=null;
	private OnClickListener whereColumnsListener=null;
	private OnClickListener whereSymbolsListener=null;
	private OnClickListener orderColumnsListener=null;
	private OnClickListener orderSymbolsListener=null;
	private OnClickListener saveQueryListener=null;
	private OnClickListener queryFilesListener=null;
	
	private EditText maxRowEdit=null;
	private EditText fromEdit=null;
	private EditText selectEdit=null;
	private EditText whereEdit=null;	
	private EditText orderByEdit=null;
	private EditText groupByEdit=null;
	/**
	 * Base name of the last saved or loaded file. It is the default save name, it skips the
	 * overwrite prompt when the name is unchanged, and it is passed to the result screen.
	 */
	private String queryFileName=null;

	/**
	 * Used when SELECT already holds text: the tapped column is spliced in at the cursor instead
	 * of replacing the field.
	 */
	private OnClickListener getAddTableColumnListener() 
	{
		if (addTableColumnListener!=null)			
			return addTableColumnListener;
		addTableColumnListener=new OnClickListener() {
			public void onClick(DialogInterface dialog,int which)
			{
				insertSelectColumnAt(which);
			}
		};
		return addTableColumnListener;
	}
	/**
	 * Sets the inherited items field to the symbol list before showing it; always returns true.
	 */
	private boolean showSelectSymbolsDialog() 
	{
		String title=CommonUtils.getResourceOrDefault("Add.Symbol");
		items=getSelectSymbols();
		OnClickListener listener=getSelectSymbolsListener();

		new ListDialog(this,title,items,listener).show();
		return true;
	}
	private ArrayList<Object> getSelectSymbols() 
	{
		if (selectSymbols!=null)
			return selectSymbols;
		// List order matters, because the dialog's index is looked up in this same list by
		// insertSelectSymbolAt.
		selectSymbols=CommonUtils.toList(new String[] {"*","+","-","/","'","(",")",",","."});
		return selectSymbols;
	}
	private OnClickListener getSelectSymbolsListener() 
	{
		if (selectSymbolsListener!=null)
			return selectSymbolsListener;
		selectSymbolsListener=new OnClickListener() {
			public void onClick(DialogInterface dialog,int which)
			{
				insertSelectSymbolAt(which);
			}
		};
		return selectSymbolsListener;
	}
	/**
	 * Returns false with a warning when no columns are available, either because the database has
	 * no tables or because none is checked.
	 */
	private boolean showWhereColumnsDialog() 
	{
		items=getWhereColumnItems();
		if (CommonUtils.sizeOf(items)==0)
		{
			Dialogs.showWarningDialog(this, CommonUtils.getResourceOrDefault("Firstly,select.FROM.tables"));
			return false;
		}
		String title=CommonUtils.getResourceOrDefault("Add.Where.Column");
		OnClickListener listener=getWhereColumnsListener();
		new ListDialog(this,title,items,listener).show();
		return true;
	}
	/**
	 * Builds a flat list of the columns of every checked table, in table order, prefixing "alias."
	 * when aliases exist. For example, with Orders and Items checked as ord and ite, this gives
	 * "ord.id", "ord.name", "ite.id". It returns null when there are no tables and an empty list
	 * when none is checked. The result stays cached until setSelectedTables or loadQueryFileAt
	 * clears it.
	 */
	private ArrayList<Object> getWhereColumnItems() 
	{
		if (whereColumnItems!=null)
			return whereColumnItems;
		ArrayList<Object> tblNames=getTableNames();
		int count=CommonUtils.sizeOf(tblNames);
		if (count==0)
			return null;
		whereColumnItems=new ArrayList<Object>();	
			
		for (short t=0;t<count;t++)
		{
			if (selectedTables==null)
				continue;
			if (!selectedTables[t])
				continue;
			Object obj=tblNames.get(t);
			String tableName=CommonUtils.toStringValue(obj);
			String alias=aliases==null? null : aliases[t];
			
			ArrayList<ColumnDef> currentColumns=SqliteUtils.getColumnsFor(this,tableName);
			int columnCount=currentColumns==null? 0 : currentColumns.size();
			for (short i=0;i<columnCount;i++)
			{
				ColumnDef def=currentColumns.get(i);
				String fieldName=def.getName();
				if (alias != null )
					fieldName=alias+"."+fieldName;
				whereColumnItems.add(fieldName);				
			}
		}
		return whereColumnItems;	
	}
	private OnClickListener getWhereColumnsListener() 
	{
		if (whereColumnsListener!=null)
			return whereColumnsListener;
		whereColumnsListener=new OnClickListener() {
			public void onClick(DialogInterface dialog,int which)
			{
				insertWhereColumnAt(which);
			}
		};
		return whereColumnsListener;
	}
	private boolean showWhereSymbolsDialog()
	{
		items=getWhereSymbols();
		String title=CommonUtils.getResourceOrDefault("Add.Symbol");
		OnClickListener listener=getWhereSymbolsListener();
		new ListDialog(this,title,items,listener).show();
		return true;
	}
	private ArrayList<Object> getWhereSymbols()
	{
		if (whereSymbols!=null)
			return whereSymbols;
		// Multi-word entries such as "NOT LIKE" are inserted as one item; insertWhereSymbolAt
		// gives keywords a space separator.
		whereSymbols=CommonUtils.toList(new String[] {"=",
				"<","<=",">",">=","<>","'",
				"AND","OR","(",")",".",
				"*","+","-","/",
				"LIKE","%","NOT LIKE",
				"NULL"});
		return whereSymbols;
	}

	private OnClickListener getWhereSymbolsListener()
	{
		if (whereSymbolsListener!=null)
			return whereSymbolsListener;
		whereSymbolsListener=new OnClickListener() {
			public void onClick(DialogInterface dialog,int which)
			{
				insertWhereSymbolAt(which);
			}
		};
		return whereSymbolsListener;
	}
	
	/**
	 * ORDER BY reuses the WHERE column list, so the same warning appears when no tables are
	 * checked.
	 */
	private boolean showOrderColumnsDialog() 
	{
		items=getWhereColumnItems();
		if (CommonUtils.sizeOf(items)==0)
		{
			Dialogs.showWarningDialog(this, CommonUtils.getResourceOrDefault("Firstly,select.FROM.tables"));
			return false;
		}
		String title=CommonUtils.getResourceOrDefault("Add.Order.Column");
		OnClickListener listener=getOrderColumnsListener();
		new ListDialog(this,title,items,listener).show();
		return true;
	}
	private OnClickListener getOrderColumnsListener() 
	{
		if (orderColumnsListener!=null)
			return orderColumnsListener;
		orderColumnsListener=new OnClickListener()
		{
			public void onClick(DialogInterface dialog,int which)
			{				
				insertOrderColumnAt(which);
			}
		};
		return orderColumnsListener;
	}
	private boolean showOrderSymbolsDialog() 
	{
		String title=CommonUtils.getResourceOrDefault("Add.Symbol");
		items=getOrderSymbols();
		OnClickListener listener=getOrderSymbolsListener();
		new ListDialog(this,title,items,listener).show();
		return true;
	}
	private ArrayList<Object> getOrderSymbols()
	{
		if (orderSymbols!=null)
			return orderSymbols;
		orderSymbols=new ArrayList<Object>();
		orderSymbols.add("ASC");
		orderSymbols.add("DESC");
		orderSymbols.add(",");
		return orderSymbols;
	}

	private OnClickListener getOrderSymbolsListener()
	{
		if (orderSymbolsListener!=null)
			return orderSymbolsListener;
		orderSymbolsListener=new OnClickListener() {
			public void onClick(DialogInterface dialog,int which)
			{
				insertOrderSymbolAt(which);
			}
		};
		return orderSymbolsListener;
	}

	/**
	 * Stores the new check states and counts the checked tables. When the array length differs
	 * from the name count, it returns 0 and leaves the FROM field as it is. Otherwise it writes
	 * each checked table wrapped by wrapInBrackets, comma-separated, followed by its alias when
	 * two or more are checked. For example, Orders and OrderItems give "[Orders] ord, [OrderItems]
	 * ord2". It returns the number of tables written.
	 */
	private int setSelectedTables(ArrayList<Object> theNames,boolean[] checked) 
	{
		selectedTables=checked;
		int checkedCount=0;
		int count=selectedTables==null? 0 : selectedTables.length;
		if (CommonUtils.sizeOf(theNames)!=count)
			return 0;
		for (int i=0;i<count;i++)
		{
			if (selectedTables[i])
				checkedCount++;				
		}
		
		// With zero or one checked table the array is null, so buildAlias returns null and no
		// alias is written.
		aliases=checkedCount<=1 ? null :  new String[count];
		StringBuilder s=new StringBuilder();
		// Counts the tables written so far; a comma goes before every table after the first.
		short number=0;
		for (short q=0;q<count;q++)
		{
			if (!selectedTables[q])
				continue;
			Object tNameObj=theNames.get(q);
			String tableName=CommonUtils.toStringValue(tNameObj);			
			if (number>0)
				s.append(", ");
			s.append(CommonUtils.wrapInBrackets(tableName));
			String alias=buildAlias(aliases,q,tableName);			
			if (alias!=null)
				s.append(" "+alias);
			number++;
		}
		if (fromEdit!=null)
			fromEdit.setText(s.toString());
		// The column lists depended on the old selection, so they are dropped and rebuilt on next
		// use; a null selectedColumns also forces that rebuild.
		selectColumnItems=null;
		selectedColumns=null;
		whereColumnItems=null;
		return number;
	}
	/**
	 * The alias is the lower-cased first three characters of the name, plus a number when earlier
	 * aliases in the array share that prefix. Because startsWith also matches numbered aliases, a
	 * third "Ord..." table counts "ord" and "ord2" and gets "ord3". It returns null, storing
	 * nothing, when index lies outside the array or the array is null.
	 */
	private String buildAlias(String[] newAliases,int index,String tableName) 
	{
		int length=newAliases==null ? 0 : newAliases.length;
		if (index>=length)
			return null;
		String alias=CommonUtils.toLowerEnglish(tableName);
		alias=CommonUtils.substringRange(alias,0,3);
		short matchCount=0;
		for (short i=0;i<length;i++)
		{
			String existingAlias=newAliases[i];
			if (existingAlias==null)
				continue;
			if (!existingAlias.startsWith(alias))
				continue;
			matchCount++;
		}
		// The first table with a given prefix keeps the bare prefix; the second gets suffix 2,
		// since matchCount is one match plus one.
		if (matchCount>0)
		{
			matchCount++;
			alias=alias+Integer.toString(matchCount);
		}
		newAliases[index]=alias;
		return alias;
	}

	/**
	 * Runs the query capped at maxvalue rows and toasts the row count. Results open at once when
	 * ads are disabled or the count is small; otherwise the upgrade dialog is shown. It returns
	 * true when the result screen opened, and in the dialog case it returns recent. An
	 * OutOfMemoryError shows a long toast; any other exception is logged with the query text, and
	 * the method returns false.
	 */
	private boolean runQuery(String query,int maxvalue) 
	{
		try
		{
			TableData tableData=SqliteUtils.selectTable(query, maxvalue);
			// Final so the "later" button listener can open these same results after the dialog.
			final ArrayList<ColumnDef> cols=tableData.getColumns();
			final ArrayList<Object[]> rows=tableData.getRows();
			int count=CommonUtils.sizeOf(rows);
			String message=CommonUtils.getResourceOrDefault("Query.executed,result.row.number")+":"+count;
			Dialogs.showToast(this, message);
			
			if (!SqliteUtils.adsEnabled)
				return openResultScreen(cols,rows);
			
			count=CommonUtils.sizeOf(rows);
			// At or below the count from getMediumSize, results open at once with no dialog.
			if (count<=SqliteUtils.getMediumSize(this))
				return openResultScreen(cols,rows);
			
			// Too many rows for the free limit: show the upgrade dialog
			boolean recent=count<=SqliteUtils.getDensityDpiShort(this);
			boolean installedRecently=SqliteUtils.isInstalledRecently();
			String buttonName=null;
			OnClickListener listener=null;
			if (recent || installedRecently)
			{
				// One key per network state and database. Once the key is stored, later runs under
				// the same key open results directly without the dialog.
				String adKey="Net"+SqliteUtils.hasNetworkCached(this)+"_"+getSql()+"_supportForAppExportDaily";
				if (SqliteUtils.getSetting(adKey)!=null)
					return this.openResultScreen(cols,rows);
				
				SqliteUtils.putSetting(adKey,(Object)"+");
				
				// Only in this branch does the dialog button open the results; in the else branch
				// there is no listener, so the results are not shown.
				buttonName=SqliteUtils.getLaterLabel();
				listener=new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which)
					{
						openResultScreen(cols,rows);
					}
				};
			}
			else
				buttonName=SqliteUtils.getCancelLabel();			
			showUpgradeDialog(buttonName,listener);
			return recent;
		}
		catch(OutOfMemoryError e)
		{			
			String message="QueryTable-OutOfMemoryError:"+CommonUtils.nullToEmpty(e.getMessage())+CommonUtils.lineSeparator+"May be, query list too big!";
			Dialogs.showLongToast(this,message);
			return false;
		}
		catch(Exception e)
		{
			SqliteUtils.logError(this, e, query);			
		}
		return false;
	}

	/**
	 * Splices item into the field. A selection is replaced, for example "a, b" with "b" selected
	 * and item "c" gives "a, c". A cursor strictly inside the text inserts item with no separator.
	 * A cursor at 0 or at the end, or no cursor, appends separator plus item, so "a" becomes "a,
	 * c" with ", ". An empty field receives the item alone. It returns false only when editText is
	 * null.
	 */
	private boolean insertIntoField(String item,EditText editText,String separator) 
	{
		String text=editText==null? null : 
			CommonUtils.toText(editText.getText());			
		int length=CommonUtils.length(text);
		if (length>0)
		{				
			int start=editText.getSelectionStart();
			int end=editText.getSelectionEnd();
			if (end>start)
			{
				String before=CommonUtils.substringRange(text,0,start);
				String after=CommonUtils.substringFrom(text,end);
				text=before+item+after;
			}
			else if (start>0 && start<length  && end==start)
			{
				String before=CommonUtils.substringRange(text,0,start);
				String after=CommonUtils.substringFrom(text,start);
				text=before+item+after;
			}
			else
			{
				text=text+CommonUtils.nullToEmpty(separator)+item;
			}
		}
		else			
			text=item;
		boolean success=editText!=null;
		if (success)
			editText.setText(text);
		return success;
	}

	/**
	 * Accepts names of 1 to 30 characters and warns otherwise, returning false. A new name that
	 * matches an existing file opens a Yes/No dialog whose Yes calls saveQuery; in that case true
	 * only means the dialog was shown. Saving under the current queryFileName overwrites without
	 * asking.
	 */
	private boolean saveQueryFile(final String escapedSql,final String queryFileName) 
	{
		int length=CommonUtils.length(queryFileName);
		if (length==0)
			Dialogs.showWarningDialog(this, CommonUtils.getResourceOrDefault("Query.file.name.is.unknown"));
		else if (length>30)
			Dialogs.showWarningDialog(this, CommonUtils.getResourceOrDefault("Query.file.name.is.too.long"));
		else
		{
			if (CommonUtils.notEquals(this.queryFileName,queryFileName))
			{
				String filePath=SqliteUtils.getSqlFilePath(escapedSql,queryFileName);
				if (FileUtil.getInstance().fileExists(filePath))
				{
					String title=SqliteUtils.getWarningLabel();
					String message=CommonUtils.formatTemplate("QueryFileName.already.exist",CommonUtils.quoteSingle(queryFileName))+
							CommonUtils.lineSeparator+CommonUtils.getResourceOrDefault("Write.over.the.file");
					String buttonYes=SqliteUtils.getYesLabel();
					OnClickListener overwriteListener=new OnClickListener() {
							public void onClick(DialogInterface dialog,int which)
							{
								saveQuery(escapedSql,queryFileName);
							}
					};
					String buttonNo=SqliteUtils.getNoLabel();
					Dialogs.showMessageDialog(this, title, message, buttonYes, overwriteListener,buttonNo,null);					
					return true;
				}
			}
			return saveQuery(escapedSql, queryFileName);
		}
		return false;
	}

	/**
	 * Columns and rows travel through SqliteUtils static setters rather than intent extras. They
	 * must be set before the activity starts, and onActivityResult resets them for request 1003.
	 * Always returns true.
	 */
	private boolean openResultScreen(ArrayList<ColumnDef> cols,ArrayList<Object[]> rows) 
	{
		Intent intent=new Intent(this,QueryResultActivity.class);
		intent.putExtra("requestId",1003);
		intent.putExtra("dbNameFull", getSql());			
		if (queryFileName!=null)
			intent.putExtra("queryFileName",queryFileName);
		
		SqliteUtils.setTableColumns(cols);
		SqliteUtils.setQueryRows(rows);

		startActivityForResult(intent, 1003);

		return true;
	}

	/**
	 * Replaces the SELECT text with the checked names joined by ", ", for example "*" and "name"
	 * give "*, name". It returns the number of checked names, or 0 when the array length differs
	 * from the name count.
	 */
	private int setSelectedColumns(ArrayList<Object> theNames,boolean[] selectedColumns) 
	{
		int number=0;
		this.selectedColumns=selectedColumns;
		int count=selectedColumns==null ? 0 : selectedColumns.length;
		if (CommonUtils.sizeOf(theNames)!=count)
			return 0;
		
		StringBuilder s=new StringBuilder();
		
		for (int i=0;i<count;i++)
		{
			if (!selectedColumns[i])
				continue;
			
			if (number>0)
				s.append(", ");
			
			s.append(CommonUtils.toText(theNames.get(i)));
			
			number++;
		}
		
		if (selectEdit!=null)
			selectEdit.setText(s.toString());
		return number;
	}

	/**
	 * Reads the file named at index which of items, the list just shown by showQueryFiles, and
	 * fills each field with getTaggedContent for its clause tag. Each field is filled only when
	 * the one before it exists, and only after all five are set does it record the file name, drop
	 * the cached lists and re-check the tables found in the FROM text. An empty file throws; the
	 * message is shown as a long toast and false is returned.
	 */
	private boolean loadQueryFileAt(int which) 
	{
		int count=CommonUtils.sizeOf(items);
		if (count<=0 || which>=count)
			return false;
		String fileName=CommonUtils.toStringValue(items.get(which));
		
		try
		{
			String escapedSql=this.getEscapedSql();
			String sqlText=SqliteUtils.readTextFile(escapedSql,fileName);
			if (CommonUtils.isEmpty(sqlText))
				throw new Exception(CommonUtils.formatTemplate("No.data.for.query.file",CommonUtils.quoteSingle(fileName)));
			if (selectEdit==null)
			{}
			else
			{
				String selectText=CommonUtils.getTaggedContent(sqlText,"SELECT");
				selectEdit.setText(selectText);
				if (fromEdit==null)
				{}
				else
				{
					String fromText=CommonUtils.getTaggedContent(sqlText,"FROM");
					fromEdit.setText(fromText);
					if (whereEdit==null)
					{}
					else
					{
						String whereText=CommonUtils.getTaggedContent(sqlText,"WHERE");
						whereEdit.setText(whereText);
						if (groupByEdit==null)
						{}
						else
						{
							String groupByText=CommonUtils.getTaggedContent(sqlText,"GROUP BY");
							groupByEdit.setText(groupByText);
							if (orderByEdit==null)
							{}
							else
							{
								String orderByText=CommonUtils.getTaggedContent(sqlText,"ORDER BY");
								orderByEdit.setText(orderByText);
								queryFileName=CommonUtils.getBaseName(fileName);
								// Cleared so the pick lists are rebuilt from the loaded FROM
								// tables rather than the previous selection.
								tableNames=null;
								selectColumnItems=null;
								whereColumnItems=null;
								selectTablesFromText(fromText);
								return true;
							}
						}
					}
				}
			}									
		}
		catch(Exception e) 
		{
			String message=CommonUtils.describeException(e);
			Dialogs.showLongToast(QueryTablesActivity.this, message);
		}
		return false;
	}
	/**
	 * Needs all five clause fields. It builds the SQL with buildSelectSql and writes it; a null
	 * name from saveSqlText means the write gave no file, and false is returned. On success it
	 * drops the saved-file cache, remembers the name, confirms with a dialog and enables the load
	 * button. Exceptions are shown in an error dialog.
	 */
	private boolean saveQuery(String escapedSql,String queryFileName) 
	{
		try
		{
			if (selectEdit==null || fromEdit==null || whereEdit==null || groupByEdit==null || orderByEdit==null)
				return false;
			String selectClause=CommonUtils.toText(selectEdit.getText());
			String fromClause=CommonUtils.toText(fromEdit.getText());
			String whereClause=CommonUtils.toText(whereEdit.getText());
			String groupByClause=CommonUtils.toText(groupByEdit.getText());
			String orderByClause=CommonUtils.toText(orderByEdit.getText());
			
			String sqlText=SqliteUtils.buildSelectSql(selectClause,fromClause,
					whereClause,groupByClause,orderByClause);
			String name=SqliteUtils.saveSqlText(escapedSql,queryFileName,sqlText);
			if (name==null)
				return false;
			savedQueryFiles=null;	
			this.queryFileName=queryFileName;			
			String message=CommonUtils.formatTemplate("QueryFileName.saved",CommonUtils.quoteSingle(queryFileName));
			Dialogs.showInfoDialog(this,message);				
			if (loadButton!=null)
				loadButton.setEnabled(true);
			return true;
		}
		catch(Exception e)
		{
			String message=CommonUtils.describeException(e);
			Dialogs.showErrorDialog(this,message);
		}
		return false;
	}
	/**
	 * Passes a null separator, so symbols are appended directly, for example "a" then "*" gives
	 * "a*".
	 */
	private boolean insertSelectSymbolAt(int which) 
	{
		int count=CommonUtils.sizeOf(selectSymbols);
		if (count<=0 || which>=count)
			return false;
		String symbol=CommonUtils.toText(selectSymbols.get(which));				
		return insertIntoField(symbol,selectEdit,null);
	}
	/**
	 * Appends with a space, for example "x=1 AND" then "y" gives "x=1 AND y".
	 */
	private boolean insertWhereColumnAt(int which) 
	{
		int count=CommonUtils.sizeOf(whereColumnItems);
		if (count<=0 || which>=count)
			return false;
		String columnName=CommonUtils.toText(whereColumnItems.get(which));				
		return insertIntoField(columnName,whereEdit," ");
	}
	/**
	 * Appends with ", ", for example "id" then "name" gives "id, name".
	 */
	private boolean insertSelectColumnAt(int which) 
	{
		int count=CommonUtils.sizeOf(selectColumnItems);
		if (count<=0 || which>=count)
			return false;
		String item=CommonUtils.toText(selectColumnItems.get(which));
		return insertIntoField(item,selectEdit,", ");
	}

	/**
	 * When no saved file exists it disables the load button and throws an exception whose message
	 * names the database (or "db?" when it is null) and the SQL directory. The catch shows it as a
	 * warning and the method returns false.
	 */
	private boolean showQueryFiles(String escapedSql) 
	{
		try
		{
			items=getSavedQueryFiles(escapedSql);
			if (CommonUtils.sizeOf(items)==0)
			{
				if (loadButton!=null)
				loadButton.setEnabled(false);
				
				String dbName=CommonUtils.quoteSingle((String)CommonUtils.firstNonNull(escapedSql,"db?"));								
				String sqlFilePath=CommonUtils.quoteSingle(SqliteUtils.getSqlDir(escapedSql));								
				throw new Exception(CommonUtils.formatTemplate("There.is.no.saved.query.file.for.database",dbName,sqlFilePath));					
			}
			else
			{
				String title=CommonUtils.getResourceOrDefault("Query.Files");
				OnClickListener listener=getQueryFilesListener();
				new ListDialog(this,title,items,listener).show();
				return true;
			}
		}
		catch(Exception e) 
		{
			String message=CommonUtils.describeException(e);
			Dialogs.showWarningDialog(this, message);
		}
		return false;
	}
	private ArrayList<Object> getSavedQueryFiles(String escapedSql) 
	{
		if (this.savedQueryFiles!=null)
			return this.savedQueryFiles;
		// An empty listing is stored as null, so each later call lists the directory again until a
		// file appears.
		@SuppressWarnings("unchecked") ArrayList<Object> files=(ArrayList<Object>)(ArrayList<?>)SqliteUtils.listSqlFiles(escapedSql);
		this.savedQueryFiles=CommonUtils.sizeOf(files)==0 ? null : files;
		return this.savedQueryFiles;
	}
	/**
	 * Symbols that ValueConverter recognises as AND, OR, LIKE, NOT LIKE or NULL get a space
	 * separator; others attach directly. For example "x" then "=" gives "x=", then "AND" gives "x=
	 * AND".
	 */
	private boolean insertWhereSymbolAt(int which) 
	{
		int count=CommonUtils.sizeOf(whereSymbols);
		if (count<=0 || which>=count)
			return false;
		String symbol=CommonUtils.toText(whereSymbols.get(which));
		String separator=ValueConverter.isAnd(symbol) || ValueConverter.isOr(symbol) ||
			ValueConverter.isLike(symbol) || ValueConverter.isNotLike(symbol) || ValueConverter.isNull(symbol) ? " " : null;
		return insertIntoField(symbol,whereEdit,separator);
	}
	/**
	 * Uses the WHERE column list, and appends with ", " as a sort list needs.
	 */
	private boolean insertOrderColumnAt(int which) 
	{
		int count=CommonUtils.sizeOf(whereColumnItems);
		if (count<=0 || which>=count)
			return false;
		String item=CommonUtils.toText(whereColumnItems.get(which));
		return insertIntoField(item,orderByEdit,", ");
	}
	/**
	 * Splits the FROM text on commas and treats each part as a name, then a space, then an alias.
	 * It reloads the table list, which clears every check, then checks each name found
	 * case-insensitively after stripBrackets and stores its alias. For example "[Orders] ord,
	 * [Items] ite" checks Orders as ord and Items as ite. Names not in the database are skipped,
	 * and true is returned whenever the database has tables.
	 */
	private boolean selectTablesFromText(String fromText) 
	{
		String[] parts=CommonUtils.splitTrimmed(fromText,",");
		int count=parts==null ? 0 : parts.length;
		if (count<=0)
			return false;
		String[] newAliases=new String[count];
		for (int i=0;i<count;i++)
		{
			String part=parts[i];
			String namePart=CommonUtils.substringBefore(part," ");
			String alias=null;
			// When substringBefore gives an empty result, the whole part stays as the name and no
			// alias is recorded.
			if (CommonUtils.isNotEmpty(namePart))
			{
				alias=CommonUtils.substringAfter(part," ");
				part=namePart;
				parts[i]=part;
			}
			newAliases[i]=alias;
		}
				
		// Forces getTableNames to list again and allocate a fresh, all-false selectedTables before
		// the loaded names are checked.
		this.tableNames=null;
		ArrayList<Object> allTableNames=getTableNames();
		int tableCount=CommonUtils.sizeOf(allTableNames);
		// Allocated even for one table, so a loaded single-table alias still qualifies the column
		// names.
		this.aliases=tableCount>0 ? new String[tableCount] : null;
		
		if (tableCount<=0)
			return false;
		for (short i=0;i<count;i++)
		{
			String part=CommonUtils.stripBrackets(parts[i]);
			int index=CommonUtils.indexOfIgnoreCase2(allTableNames,part);
			if (index<0)
				continue;
			if (this.selectedTables!=null)
				selectedTables[index]=true;
			if (aliases!=null)
				aliases[index]=newAliases[i];
		}
		return true;
	}

	/**
	 * Appends with a space, for example "name" then "DESC" gives "name DESC".
	 */
	private boolean insertOrderSymbolAt(int which) 
	{
		int count=CommonUtils.sizeOf(orderSymbols);
		if (count<=0 || which>=count)
			return false;
		String item=CommonUtils.toText(orderSymbols.get(which));
		return insertIntoField(item,orderByEdit," ");
	}
	/**
	 * Validates max rows and FROM/SELECT, then builds the query with each clause on its own line.
	 * Empty WHERE, GROUP BY and ORDER BY are left out, e.g. "SELECT a.*\nFROM [T] a\nWHERE x=1".
	 * Returns whatever postDelayed returns; the query outcome is not known here.
	 */
	private boolean buildAndRunQuery() 
	{
		try
		{
			checkMaxRows();
			checkFromAndSelect();
			
			if (selectEdit==null 
				|| fromEdit==null 
				|| whereEdit==null 
				|| groupByEdit==null
				|| orderByEdit==null
				|| maxRowEdit==null)
				return false;
			StringBuilder sb=new StringBuilder();
			sb.append("SELECT "+CommonUtils.toText(selectEdit.getText()));
			sb.append(CommonUtils.lineSeparator);
			sb.append("FROM "+CommonUtils.toText(fromEdit.getText()));
				
			String whereText=CommonUtils.toText(whereEdit.getText());
			if (CommonUtils.isNotEmpty(whereText))
			{
				sb.append(CommonUtils.lineSeparator);
				sb.append("WHERE "+whereText);
			}
				
			String groupByText=CommonUtils.toText(groupByEdit.getText());
			if (CommonUtils.isNotEmpty(groupByText))
			{
				sb.append(CommonUtils.lineSeparator);
				sb.append("GROUP BY "+groupByText);
			}
		
			String orderByText=CommonUtils.toText(orderByEdit.getText());
			if (CommonUtils.isNotEmpty(orderByText))
			{				
				sb.append(CommonUtils.lineSeparator);
				sb.append("ORDER BY "+orderByText);				
			}
	
			final String query=sb.toString();
			final int maxvalue=CommonUtils.toInt(maxRowEdit.getText());
				
			Dialogs.showToast(this,CommonUtils.getResourceOrDefault("Your.query.is.being.executed.Please.wait"));
				
			return SqliteUtils.postDelayed(new Runnable() {
				public void run()
				{
					runQuery(query,maxvalue);
				}					
			},1000L);
		}
		catch(Exception e) 
		{
			String message=CommonUtils.describeException(e);
			Dialogs.showLongToast(this, message);
		}
		return false;
	}

	private OnClickListener getQueryFilesListener() 
	{
		if (queryFilesListener!=null)
			return queryFilesListener;
		queryFilesListener=new OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which)
			{
				loadQueryFileAt(which);
			}
		};
		return queryFilesListener;
	}

	/**
	 * Row limit must be 1 to 100000. Otherwise the field gets focus and an exception carries the
	 * message for the caller to show. The default of 10000 set in onCreate passes.
	 */
	private void checkMaxRows() throws Exception 
	{
		if (maxRowEdit!=null)
		{
			String str=CommonUtils.toText(maxRowEdit.getText());
			long maxRow=CommonUtils.toLong(str);
			if (maxRow<=0)
			{
				maxRowEdit.requestFocus();
				throw new Exception(CommonUtils.getResourceOrDefault("MaxRow.number.must.be.entered"));
			}
			else if (maxRow>100000L)
			{
				maxRowEdit.requestFocus();
				throw new Exception(CommonUtils.formatTemplate("MaxRow.number.is.too.big.MaxRow.number.can.be",Integer.toString(100000)));
				
			}
		}
	}

	/**
	 * Checks FROM first and then SELECT, so only the first empty field is reported and focused.
	 * Nothing is checked when fromEdit is null.
	 */
	private void checkFromAndSelect() throws Exception 
	{
		if (fromEdit!=null)
		{
			String text=CommonUtils.toText(fromEdit.getText());
			if (CommonUtils.isEmpty(text))
			{
				fromEdit.requestFocus();
				throw new Exception(CommonUtils.formatTemplate("X.field.must.be.entered",SqliteUtils.openTag("FROM")));
			}
			else if (selectEdit!=null)
			{
				text=CommonUtils.toText(selectEdit.getText());
				if (CommonUtils.isEmpty(text))
				{
					selectEdit.requestFocus();
					throw new Exception(CommonUtils.formatTemplate("X.field.must.be.entered",SqliteUtils.openTag("SELECT")));
				}					
			}
		}
	}

	/**
	 * Validates FROM and SELECT before asking for a name. The prompt is prefilled with the last
	 * file name, or the "MyQueryDefault" resource when there is none.
	 */
	private boolean showSaveDialog() 
	{
		try
		{
			checkFromAndSelect();
			String defaultName=queryFileName;
			defaultName=CommonUtils.isEmpty(defaultName) ? CommonUtils.getResourceOrDefault("MyQueryDefault") : defaultName;
			String title=CommonUtils.getResourceOrDefault("Save.Select.Query");				
			OnClickListener listener=getSaveQueryListener();
			Dialogs.showTextInputDialog(this,title,defaultName,listener);		
			return true;
		
		}
		catch(Exception e)
		{
			String message=CommonUtils.describeException(e);
			Dialogs.showErrorDialog(this,message);
		}
		return false;

	}

	/**
	 * Dialogs.getInputText supplies the name typed into the text input dialog when the button is
	 * pressed.
	 */
	private OnClickListener getSaveQueryListener() 
	{
		if (saveQueryListener!=null)
			return saveQueryListener;

		saveQueryListener=new OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which)
			{
				String fileName=Dialogs.getInputText();
				String escapedSql=getEscapedSql();
				saveQueryFile(escapedSql,fileName);
			}
		};
		return saveQueryListener;
	}

	/**
	 * Warns and returns false when the database has no tables. Otherwise it shows a checkbox
	 * dialog prefilled with the current states, so earlier choices stay checked.
	 */
	private boolean showFromTablesDialog() 
	{
		ArrayList<Object> tbls=getTableNames();
		int count=CommonUtils.sizeOf(tbls);
		if (count==0)
		{
			Dialogs.showWarningDialog(this, CommonUtils.formatTemplate("Database.has.no.table.First.build.a.new.table",getEscapedSql()));
			return false;
		}
		else
		{
			String title=CommonUtils.getResourceOrDefault("Select.From.Tables");
			boolean[] selectedNames=getSelectedTables();
			OnClickListener listener=getFromTablesListener();
			
			new CheckDialog(this,title, tbls, selectedNames, listener).show();
			
			return true;
		}
	}

	/**
	 * The cache holds only while both the names and the check states exist. Otherwise it lists
	 * again and resets every check to false, so clearing either field discards the selection. It
	 * returns null when the database has no tables.
	 */
	private ArrayList<Object> getTableNames() 
	{
		if (tableNames!=null && selectedTables!=null)
			return tableNames;
		
		tableNames=SqliteUtils.listCurrentTableNames(this);
		int count=CommonUtils.sizeOf(tableNames);
		if (count==0)
			return null;
		else
		{
			selectedTables=new boolean[count];
			for (int i=0;i<count;i++)
				selectedTables[i]=false;
			return tableNames;
		}
	}

	/**
	 * Calling getTableNames first guarantees the array has the same length as the name list.
	 */
	private boolean[] getSelectedTables() 
	{
		getTableNames();
		return selectedTables;
	}

	/**
	 * Applies the dialog's check states to tableNames through setSelectedTables.
	 */
	private OnClickListener getFromTablesListener() 
	{
		if (fromTablesListener!=null)
			return fromTablesListener;
		
		fromTablesListener=new OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which)
			{
				CheckDialog checkDialog=(CheckDialog)dialog;
				boolean[] checked=checkDialog.getCheckedStates();
				setSelectedTables(tableNames,checked);
			}
		};
		
		return fromTablesListener;
	}

	/**
	 * With an empty SELECT field, the checkbox dialog writes the whole column list. Otherwise a
	 * single-pick list inserts one column at the cursor, so existing text is kept.
	 */
	private boolean showSelectColumnsDialog() 
	{
		ArrayList<Object> columns=getSelectColumnItems();
		if (CommonUtils.sizeOf(columns)==0)
		{
			Dialogs.showWarningDialog(this, CommonUtils.getResourceOrDefault("Firstly,select.FROM.tables"));
			return false;
		}		
		if (selectEdit==null)
			return false;
		if (CommonUtils.isEmpty(CommonUtils.toText(selectEdit.getText())))
		{
			boolean[] selectedNames=getSelectedColumns();
			String title=CommonUtils.getResourceOrDefault("Select.Table.Columns");
			OnClickListener listener=getSelectColumnsListener();
			new CheckDialog(this,title,columns,selectedNames,listener).show();
		}
		else
		{
			String title=CommonUtils.getResourceOrDefault("Add.Table.Column");
			OnClickListener listener=getAddTableColumnListener();
			items=columns;
			new ListDialog(this,title,items,listener).show();
		}
		return true;
	}
		
	/**
	 * Like getWhereColumnItems, except that each checked table with columns first contributes "*"
	 * or "alias.*". For example, ord(id) and ite(id) give "ord.*", "ord.id", "ite.*", "ite.id". It
	 * also allocates an all-false selectedColumns of the same length.
	 */
	private ArrayList<Object> getSelectColumnItems() 
	{
		if (selectColumnItems!=null && selectedColumns!=null)
			return selectColumnItems;
		
		ArrayList<Object> tblNames=getTableNames();
		int count=CommonUtils.sizeOf(tblNames);
		if (count==0)
			return null;
		selectColumnItems=new ArrayList<Object>();
		
		for (int t=0;t<count;t++)
		{
			if (selectedTables==null)
				continue;
			if (!selectedTables[t])
				continue;
			Object obj=tblNames.get(t);
			String tableName=CommonUtils.toStringValue(obj);
			String alias=aliases==null? null : aliases[t];
			
			ArrayList<ColumnDef> currentColumns=SqliteUtils.getColumnsFor(this,tableName);
			int columnCount=currentColumns==null ? 0 : currentColumns.size();
			if (columnCount>0)
			{
				String fieldName="*";
				if (alias != null )
					fieldName=alias+".*";
				
				// the "*" entry goes ahead of the table's own columns
				selectColumnItems.add(fieldName);
			}
			
			for (short i=0;i<columnCount;i++)
			{
				ColumnDef def=currentColumns.get(i);
				String fieldName=def.getName();
				if (alias != null )
					fieldName=alias+"."+fieldName;
				selectColumnItems.add(fieldName);				
			}
		}
		count=selectColumnItems.size();
		selectedColumns=new boolean[count];
		for (int i=0;i<count;i++)
			selectedColumns[i]=false;
		return selectColumnItems;	
	}

	/**
	 * Ensures the check array matches the current column list before the dialog uses it.
	 */
	private boolean[] getSelectedColumns() 
	{
		getSelectColumnItems();
		return selectedColumns;
	}

	/**
	 * Writes the checked columns into SELECT through setSelectedColumns.
	 */
	private OnClickListener getSelectColumnsListener() 
	{
		if (selectColumnsListener!=null)
			return selectColumnsListener;
		
		selectColumnsListener=new OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int which)
			{
				CheckDialog checkDialog=(CheckDialog)dialog;
				boolean[] checked=checkDialog.getCheckedStates();
				setSelectedColumns(selectColumnItems,checked);								
			}
		};
		
		return selectColumnsListener;
	}

	@Override
	public boolean showAdBanner() 
	{
		return SqliteUtils.showAdBanner(this,(LinearLayout)findViewById(R.id.adLayout));
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// The result screen has returned, so the static column and row holders are released. Other
		// request codes go to the base class.
		if (requestCode==1003)
		{
			SqliteUtils.setTableColumns(null);
			SqliteUtils.setQueryRows(null);
			return;					
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

    /**
     * Needs the "dbNameFull" extra; without any extras it toasts and finishes. The database name
     * is set before the title is built, because getEscapedSql reads it. Each button is then wired
     * to its dialog or action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
       	Intent intent=getIntent();	
    	Bundle extras=intent.getExtras();	
    	if (extras==null)
    	{
    		Dialogs.showLongToast(this,"No bundle extras!");
    		finish();
    		return;
    	}
    	String sql=extras.getString("dbNameFull");
    	this.setSql(sql);
    	this.setContentView(R.layout.querytables);
    	
    	String title=CommonUtils.formatTemplate("Query.DbX.Tables",getEscapedSql());
    	TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText(title);    	
    	
		ImageButton imgBtnReturn = (ImageButton) findViewById(R.id.imgBtnReturn);
		imgBtnReturn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finishCanceled();
			}
		});

		loadButton = (ImageButton) findViewById(R.id.imgBtnLoad);
		loadButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showQueryFiles(getEscapedSql());
			}
		});
		ImageButton imgBtnRun = (ImageButton) findViewById(R.id.imgBtnRun);
		imgBtnRun.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				buildAndRunQuery();
			}
		});
		
		TextView tvMaxRow=(TextView)findViewById(R.id.tvMaxRow);
		tvMaxRow.setText(CommonUtils.getResourceOrDefault("MaxRow"));
		
		maxRowEdit=(EditText)findViewById(R.id.editMaxRow);
		maxRowEdit.setText(Integer.toString(10000));
		setupEditText(maxRowEdit);

		ImageButton saveButton=(ImageButton)findViewById(R.id.imgBtnSave);
		saveButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showSaveDialog();
			}
		});
		
		Button btnFromTables=(Button) findViewById(R.id.btnFromTables);
		btnFromTables.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showFromTablesDialog();
			}
		});
		fromEdit=(EditText)findViewById(R.id.editFrom);
		setupEditText(fromEdit);

		Button btnSelectColumns=(Button) findViewById(R.id.btnSelectColumns);
		btnSelectColumns.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showSelectColumnsDialog();
			}
		});
		Button btnSelectSymbols=(Button) findViewById(R.id.btnSelectSymbols);
		btnSelectSymbols.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showSelectSymbolsDialog();
			}
		});
		selectEdit=(EditText)findViewById(R.id.editSelect);
		setupEditText(selectEdit);

		Button btnWhereColumns=(Button) findViewById(R.id.btnWhereColumns);
		btnWhereColumns.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showWhereColumnsDialog();
			}
		});
		Button btnWhereSymbols=(Button) findViewById(R.id.btnWhereSymbols);
		btnWhereSymbols.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showWhereSymbolsDialog();
			}
		});
		whereEdit=(EditText)findViewById(R.id.editWhere);
		setupEditText(whereEdit);

		Button btnOrderColumns=(Button) findViewById(R.id.btnOrderColumns);
		btnOrderColumns.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showOrderColumnsDialog();
			}
		});
		Button btnOrderSymbols=(Button) findViewById(R.id.btnOrderSymbols);
		btnOrderSymbols.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showOrderSymbolsDialog();
			}
		});
		
		orderByEdit=(EditText)findViewById(R.id.editOrderBy);
		setupEditText(orderByEdit);
		
		groupByEdit=(EditText)findViewById(R.id.editGroupBy);
		setupEditText(groupByEdit);		
		
		showAdBanner();    	  	
    }

}
