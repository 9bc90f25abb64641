package midavia.sqlite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.app.ColumnDef;
import midavia.app.DataImporter;
import midavia.app.DatabaseBrowser;
import midavia.app.Dialogs;
import midavia.app.DirectoryBrowser;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;

/** Displays a list of databases and tables that belong to the database. 
 * Allows for database and table management.
 */
public class TableAdminActivity extends BaseSqlActivity {
	//label padding and row colors
	private final short paddingLeft = 8;
	private final short paddingTop = 8;
	private final short paddingBottom = 8;
	private final short paddingRight = 5;
	private final int rowHighlightColor = 0xffffffa9;
	private final int whiteColor = 0xffffffff;
	private final int stripeColor = 0xffbcffff;
	private final int blackColor = 0xff000000;
	private final int pinkColor = 0xffff00ff;
	private final int tableNameColor = 0xff000055; 
	//per-database state: connected flag, cached table list and whether tables are shown
	private HashMap<String, Object> dbStateMap;
	private DatabaseBrowser fileChooser;
	private DirectoryBrowser directoryChooser;

	//cached menu items and listeners
	private ArrayList<Object> optionItems = null;
	private DialogInterface.OnClickListener optionsListener = null;
	private DialogInterface.OnClickListener directoryListener = null;
	private ArrayList<Object> dbMenuItems = null;
	private ArrayList<Object> tableMenuItems = null;
	private ArrayList<Object> fullTableMenuItems = null;
	//layout view list for databases and its tables
	private LinearLayout tableListLayout = null;

	/**
	 * The state map is created in the constructor, so it already exists when onCreate first fills
	 * the list.
	 */
	public TableAdminActivity() {
		resetDbStateMap();
	}

	private DialogInterface.OnClickListener getDirectoryListener() {
		//returns cached directoryListener, creating it on first use
		if (directoryListener != null) return directoryListener;
		directoryListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			// The name is read when OK is clicked and carried into the directory chooser's
			// completion.
			final String dbName = Dialogs.getInputText();
			openDirectoryChooser(dbName);
		} };
		return directoryListener;
	}

	//creates and returns Intent to TableStructureActivity
	private Intent newStructureIntent() {
		return new Intent(this, TableStructureActivity.class);
	}

	private ArrayList<Object> getDbMenuItems() {
		//returns cached dbMenuItems if not null otherwise adds labels, stores & returns
		if (dbMenuItems != null) return dbMenuItems;
		dbMenuItems = new ArrayList<Object>();
		dbMenuItems.add(queryTablesLabel());
		dbMenuItems.add(removeFromListLabel());
		dbMenuItems.add(newTableLabel());
		dbMenuItems.add(databaseOperationLabel());
		dbMenuItems.addAll(getOptionItems());
		return dbMenuItems;
	}

	private String editRecordsLabel() {
		return CommonUtils.resolveResource("Edit Records");
	}

	private String addRecordLabel() {
		return CommonUtils.resolveResource("Add Record");
	}

	private String tableColumnsLabel() {
		return CommonUtils.resolveResource("Table Columns and Indexes");
	}

	private String importDataLabel() {
		return CommonUtils.resolveResource("Import Data");
	}

	private String dropTableLabel() {
		return CommonUtils.resolveResource("Drop Table");
	}

	private void showHelp() {
		//alert user about activity functionality 
		Dialogs.showInfoDialog(this, CommonUtils.getResourceOrDefault("advise.table.admin"));
	}

	/** Rebuilds the list of databases and the tables of expanded databases.
	 * @return number of databases in the recent list, 0 if the arguments are null
	 */
	private int populateDatabaseList(HashMap<String,Object> dbStateMap, LinearLayout tableListLayout) {
		if (dbStateMap == null || tableListLayout == null) return 0;
		View tableSeparator = null;
		short dbCount = 0, 
		tblCount = 0;
		tableListLayout.removeAllViews(); //leaves LinearLayout empty for each query 
		View.OnClickListener dbClickLsnr = null,  //database listener 
		tblClickLsnr = null;                 //table listener
		//recently opened databases
		ArrayList<String> dbNames = SqliteUtils.getRecentDbs();
		int numDbs = CommonUtils.sizeOf(dbNames);
		//name of currently open database
		String currentDbName = SqliteUtils.getCurrentDbName();
		LinearLayout dbLayout, tblLayout;
		TextView textView;
		ImageButton imageButton;
		LinearLayout.LayoutParams dbParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams tblParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);

		double fileSize;
		int stripeSwitch = 0,
		tableRowColor = whiteColor; 	
		// The limit is 65% of the ratio computed for 16.0f text, e.g. a ratio of 60 gives 39.
		short maxFileNameWidth = (short)(0.65f * SqliteUtils.computeSizeRatio(this, 16.0f));
		int fileNameWidth;

		FileUtil fileUtil = FileUtil.getInstance();

		//main "for loop" which iterates of dbNames and then tables of each db 
		for(dbCount = 0; dbCount < numDbs; dbCount++) {
			String dbName = dbNames.get(dbCount);
			fileSize = fileUtil.getFileSizeKb(dbName);
			// A negative size marks a file that is missing or unreadable; the entry stays in the
			// recent list but gets no row and no separator.
			if (fileSize < 0) continue; //ignore db file NOT exists or cannot be read
			String dbNameStr = escape(dbName);
			// One listener is shared by every database row, icon and label; the tag of the clicked
			// view tells them apart.
			if (dbClickLsnr == null) dbClickLsnr = new View.OnClickListener() { @Override public void onClick(View v) {
				onDatabaseClicked(v, dbStateMap, tableListLayout); 
			} };

			// A 3-pixel gray rule separates databases; table rows get a 2-pixel light gray one.
			View dbSeparator = new View(this);
			ViewGroup.LayoutParams separatorParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 3);
			dbSeparator.setLayoutParams(separatorParams);
			dbSeparator.setBackgroundColor(Color.GRAY);
			tableListLayout.addView(dbSeparator);

			//database data store for later use
			HashMap<String,Object> dbMap = new HashMap<String,Object>();
			dbMap.put("dbNameFull", dbName);
			dbMap.put("dbName", dbNameStr);

			//linear layout represents an individual database's own metadata presentation
			dbLayout = new LinearLayout(this);
			dbLayout.setOrientation(LinearLayout.HORIZONTAL);
			dbLayout.setLayoutParams(dbParams);
			dbLayout.setBackgroundColor(rowHighlightColor);
			dbLayout.setTag(dbMap);
			//layout on click will trigger attach database to connection
			dbLayout.setOnClickListener(dbClickLsnr);

			boolean dbConnected = isDbConnected(dbStateMap, dbName);//whether db 'connection object' exists in dbStateMap
			boolean currDb = CommonUtils.equalsNullSafe(dbName, currentDbName); //whether database is the current one
			//true if dbConnected | currDb && isShowDbTables(dbStateMap, dbName)
			boolean showTables = ((dbConnected || currDb) ? isShowDbTables(dbStateMap, dbName) : false);

			//creat image button for each database 
			imageButton = new ImageButton(this);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			imageButton.setImageResource(R.drawable.db48);
			imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageButton.setTag(dbMap);
			imageButton.setOnClickListener(dbClickLsnr);
			imageButton.setPadding(12, 12, 6, 6);
			dbLayout.addView(imageButton);
			ImageButton dbImage = imageButton;

			int color = (currDb ? pinkColor : blackColor); //current database is shown in pink, others in black
			//creats one text field for each database
			textView = createLabel(dbNameStr, 23.0f, color);
			textView.setTag(dbMap);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			dbLayout.addView(textView);

			//create text presentation of db size, and added to the database layout
			String fileNameSize = (dbName + ", " + CommonUtils.trimTrailingZero(Double.toString(fileSize)) + "KB");
			fileNameWidth = CommonUtils.length(fileNameSize); 
			// Keeps the tail and prefixes "..", so the end with the size stays visible; with a
			// width of 50 and a maximum of 40 the cut starts at 50 - 40 + 2 = 12.
			if (fileNameWidth > maxFileNameWidth) fileNameSize = (".."+CommonUtils.substringFrom(fileNameSize, fileNameWidth-maxFileNameWidth+2));
			textView = createLabel(fileNameSize, 16.0f, color);
			textView.setTag(dbMap);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);  
			textView.setLayoutParams(dbParams);
			dbLayout.addView(textView);

			//add database block to tableListLayout 
			tableListLayout.addView(dbLayout);

			//tables are listed if the database is expanded
			if (showTables) {
				//tables query result is set to db attribute dbStateMap
				ArrayList<Object> tblNames;
				// Only the current database is queried again on each rebuild and its cache
				// refreshed; other expanded databases show the list that was cached the last time
				// they were current here.
				if (currDb) {
					//gets table list in current db & attaches to current db & stores data 
					tblNames = SqliteUtils.listCurrentTableNames(this);
					setDbTableList(dbStateMap, dbName, tblNames);
				}
				else //load table names from the dbState attribute
					tblNames = getDbTableList(dbStateMap, dbName);
				int numTables = CommonUtils.sizeOf(tblNames);
				//alternate table row colors between expanded databases
				tableRowColor = ((stripeSwitch % 2 == 0) ? whiteColor : stripeColor);
				stripeSwitch++;
				//iterates over the tables of the database
				String tblName;
				for (tblCount = 0; tblCount < numTables; tblCount++) {
					tblName = CommonUtils.toStringValue(tblNames.get(tblCount));

					HashMap<String,Object> tblMap = new HashMap<String,Object>();
					// The table row carries the database keys too, so table handlers read
					// "dbNameFull" from the same tag layout as database rows.
					tblMap.putAll(dbMap);
					tblMap.put("tableName", tblName);

					//table click listener to show tables query 
					if (tblClickLsnr == null) {
						tblClickLsnr = new View.OnClickListener() { @Override public void onClick(View v) {
							onTableClicked(v, dbStateMap, tableListLayout);
						} };
					}

					tableSeparator = new View(this);
					tableSeparator.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 2));
					tableSeparator.setBackgroundColor(Color.LTGRAY);
					tableListLayout.addView(tableSeparator);

					//row layout for each table element
					tblLayout = new LinearLayout(this);
					tblLayout.setOrientation(LinearLayout.HORIZONTAL);
					tblLayout.setLayoutParams(dbParams);
					tblLayout.setBackgroundColor(tableRowColor);
					tblLayout.setTag(tblMap);
					tblLayout.setOnClickListener(tblClickLsnr);

					//add table image for each table row 
					imageButton = new ImageButton(this);
					imageButton.setImageResource(R.drawable.table48);
					imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageButton.setBackgroundColor(Color.TRANSPARENT);
					// Table icons are indented relative to the database icon's padding: with 12,
					// 12, 6, 6 on the database icon this gives 37, 17, 8, 11.
					imageButton.setPadding(25+dbImage.getPaddingLeft(),5+dbImage.getPaddingTop(), 
							2+dbImage.getPaddingRight(), 5+dbImage.getPaddingBottom());
					imageButton.setTag(tblMap);
					imageButton.setOnClickListener(tblClickLsnr);
					tblLayout.addView(imageButton);

					textView = createLabel(tblName, 20.0f, tableNameColor);
					textView.setTag(tblMap);
					textView.setLayoutParams(tblParams);
					textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);  
					tblLayout.addView(textView);

					//add table to table list layout
					tableListLayout.addView(tblLayout);
				}//end for
			}//end if(showTables)
		}//end for

		// Counts every entry of the recent list, including ones skipped because the file is
		// missing or unreadable, so a nonzero result does not mean any row was shown.
		return numDbs;
	}//end populateDatabaseList

	private TextView createLabel(String label, float textSize, int color) {
		return createColoredLabel(label, textSize, null, color);
	}

	private TextView createColoredLabel(String label, float textSize, Integer background, int color) {
		return createPaddedLabel(label, textSize, background, color, paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private TextView createPaddedLabel(String label, float textSize, Integer background, int color, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		TextView textView = new TextView(this);
		textView.setText(label);
		if (background != null) textView.setBackgroundColor(background);
		textView.setTextSize(textSize);
		textView.setTextColor(color);
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		textView.setMinLines(1);
		return textView;
	}

	private ArrayList<Object> getTableMenuItems(boolean userTable) {
		//returns cached list based on userTable parameter, creates and stores if null 
		ArrayList<Object> menuItems = userTable ? fullTableMenuItems : tableMenuItems;
		if (menuItems != null) return menuItems;
		menuItems = new ArrayList<Object>();
		menuItems.add(editRecordsLabel());
		if (userTable) menuItems.add(addRecordLabel());
		menuItems.add(tableColumnsLabel());
		if (userTable) { 
			menuItems.add(importDataLabel());
			menuItems.add(dropTableLabel());
		}
		menuItems.add(newTableLabel());
		if (userTable) fullTableMenuItems = menuItems;
		else tableMenuItems = menuItems;
		return menuItems;
	}

	private boolean openEditTable(int requestId, String dbNameFull, String tableName) {
		Intent intent = SqliteUtils.buildRequestIntent(this, EditTableActivity.class, requestId, dbNameFull, tableName);
		startActivityForResult(intent, requestId);
		return true;
	}

	//click listener for a database or database icon
	private boolean onDatabaseClicked(View view, HashMap<String, Object> dbStateMap, LinearLayout tableListLayout) {
		boolean changed = false;
		@SuppressWarnings("unchecked")
		HashMap<String, Object> dbTable = (view == null ? null : (HashMap<String, Object>)view.getTag());
		if (dbTable != null) {
			String dbNameFull = CommonUtils.toText(dbTable.get("dbNameFull"));            
			// An empty path stops here, before any attach.
			if (CommonUtils.isEmpty(dbNameFull)) return false;
			if (!CommonUtils.equalsNullSafe(dbNameFull, SqliteUtils.getCurrentDbName())) {
				//attach database to connection if not current db 
				changed = attachDatabaseAndRefresh(dbNameFull, dbStateMap, tableListLayout);
				// A label click on a database that is not current only attaches it, which also
				// expands it; an icon click attaches and then opens the database menu. If
				// attaching fails nothing else happens.
				if (!changed || !(view instanceof ImageButton)) return false;
			}
			if (view instanceof ImageButton) changed = showDbMenu(CommonUtils.toText(dbTable.get("dbName")), dbNameFull);
			else {
				boolean showTables = !isShowDbTables(dbStateMap, dbNameFull);
				// Collapsing stores null instead of FALSE; isShowDbTables treats only TRUE as
				// expanded, so null and a missing key both read as collapsed.
				setShowDbTables(dbStateMap, dbNameFull, (showTables ? Boolean.TRUE : null));
				int size = populateDatabaseList(dbStateMap, tableListLayout);
				changed = (size > 0);
			}
		}
		return changed;
	}

	private boolean openStructure(String dbNameFull, String tableName) {
		//start activity for result 
		int requestId = 1102;
		Intent intent = newStructureIntent();
		intent.putExtra("requestId", requestId);
		intent.putExtra("dbNameFull", dbNameFull);
		intent.putExtra("tableName", tableName);
		startActivityForResult(intent, requestId);
		return true;
	}

	private boolean attachDatabase(String dbName, HashMap<String, Object> dbStateMap) {
		boolean connected = SqliteUtils.openDb(this, dbName);
		if (connected) {
			setDbConnected(dbStateMap, dbName, connected);
			setDbTableList(dbStateMap, dbName, null);//clears the cached table list  
			// A newly attached database starts expanded, with its cached table list cleared.
			setShowDbTables(dbStateMap, dbName, Boolean.TRUE);
		}
		return connected;
	}

	//opens and populates list if db file is valid 
	private boolean attachDatabaseAndRefresh(String dbName, HashMap<String, Object> dbStateMap, LinearLayout tableListLayout) {
		boolean attached = attachDatabase(dbName, dbStateMap);
		if (!attached) return false;
		populateDatabaseList(dbStateMap, tableListLayout);
		return attached;
	}

	//executes sql by returning true if successfully executed 
	private boolean executeSql(String sql, boolean refresh, boolean toast) {
		boolean success = false;//sql status
		try {
			//permanently changes db
			SqliteUtils.executeUpdateDefault(sql);
			if (refresh) populateDatabaseList(dbStateMap, tableListLayout);
			if (toast) Dialogs.showInfoDialog(this, CommonUtils.formatTemplate("Database.command.has.been.executed.successfully", CommonUtils.abbreviate(sql, 250)));
			success = true;
		}
		catch (Exception e) {
			// A failed statement shows the exception text and skips both the refresh and the
			// success toast; the caller gets false.
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
		}
		return success;
	}

	//selects option by finding the label which it is
	private boolean runOptionAction(ArrayList<Object> items, int itemIndex) {
		int size = CommonUtils.sizeOf(items);
		if (!(size > 0 && itemIndex < size)) return false;
		String label = CommonUtils.toText(items.get(itemIndex));
		return runOptionByLabel(label);
	}

	//runs the database menu item at itemIndex, falling back to the general options
	private boolean runDbMenuAction(ArrayList<Object> items, int itemIndex, String dbName, String dbNameFull) {
		int size = CommonUtils.sizeOf(items);
		if (!(size > 0 && itemIndex < size)) return false;
		//gets database item label for choice
		String label = CommonUtils.toText(items.get(itemIndex));
		boolean action = false;
		// Dispatch goes by label text rather than position, because the database menu has the
		// general options appended; any label not matched here falls through to runOptionByLabel.
		// With adsEnabled the command dialog is reached only through showSqlDialog.
		if      (CommonUtils.equalsNullSafe(label, queryTablesLabel())) action = openQueryTables(dbNameFull);
		else if (CommonUtils.equalsNullSafe(label, removeFromListLabel())) action = removeDatabaseFromList(dbNameFull);
		else if (CommonUtils.equalsNullSafe(label, newTableLabel())) action = openNewTableStructure(dbNameFull);
		else if (CommonUtils.equalsNullSafe(label, databaseOperationLabel())) action = (SqliteUtils.adsEnabled ? showSqlDialog(dbNameFull) : showSqlCommandDialog(dbNameFull));
		else action = runOptionByLabel(label);
		return action;
	}

	//returns true from db connect map if db's true
	private boolean isDbConnected(HashMap<String, Object> dbStateMap, String dbNameFull) {
		// State keys are the full database path plus a suffix, e.g. "db1.db.dbConnected"; anything
		// other than TRUE, including a missing key, reads as not connected.
		return (dbStateMap == null ? false : CommonUtils.equalsNullSafe(dbStateMap.get(dbNameFull+".dbConnected"), Boolean.TRUE));
	}

	//puts dbName and db connect state to db connected map 
	private boolean setDbConnected(HashMap<String, Object> dbStateMap, String dbNameFull, Boolean dbConnected) {
		if (dbStateMap == null) return false;
		dbStateMap.put(dbNameFull+".dbConnected", dbConnected);
		return true;
	}

	//stores the table list of the database, null clears it
	@SuppressWarnings("unchecked")
	private boolean setDbTableList(HashMap<String, Object> dbStateMap, String dbNameFull, ArrayList<Object> tableList) {
		if (dbStateMap == null) return false;
		dbStateMap.put(dbNameFull+".dbTableList", tableList);
		return true;
	}

	//creates a database file in the selected directory, opens it and refreshes the list of db
	private boolean createNewDatabase(DirectoryBrowser directoryBrowser, String dbName, HashMap<String,Object> dbStateMap, LinearLayout tableListLayout) {
		String directory = (directoryBrowser == null ? null : directoryBrowser.getSelectedPath());
		String fileSeparator = CommonUtils.findPathSeparator(directory);
		//stop if no path separator was found
		if (CommonUtils.isEmpty(fileSeparator)) return false;
		//append .db if the name has no extension
		if (CommonUtils.isEmpty(CommonUtils.getExtension(dbName))) dbName += ".db";
		String fileName = directory + fileSeparator + dbName;
		FileUtil fileUtil = FileUtil.getInstance();
		// An existing file is never reopened or overwritten here; the user gets a toast and
		// nothing changes.
		if (fileUtil.fileExists(fileName)) {
			Dialogs.showWarningDialog(this, CommonUtils.formatTemplate("DatabaseX.has.already.been.built", dbName));
			return false;
		}
		// connectDb must succeed before attachDatabase opens the file and sets its state entries;
		// either failure stops before the recent list is touched.
		boolean opened = SqliteUtils.connectDb(this, fileName);
		if (!opened) return false;
		opened = attachDatabase(fileName, dbStateMap);
		if (!opened) return false;
		ArrayList<String> dbNames = SqliteUtils.getRecentDbs();
		if (dbNames == null) dbNames = new ArrayList<String>();
		dbNames.add(fileName);
		SqliteUtils.saveRecentDbs(dbNames);
		String parentPath = CommonUtils.getParentPath(fileName); //get parent directory from path
		SqliteUtils.saveDbDirectory(this, parentPath);

		int numberOpenDb = populateDatabaseList(dbStateMap, tableListLayout);
		return (numberOpenDb > 0);
	}

	//open selected db file 
	private boolean openDatabaseFile(DatabaseBrowser fileChooser, HashMap<String, Object> dbStateMap, LinearLayout tableListLayout) {
		String dbName = (fileChooser == null ? null : fileChooser.getSelectedPath());
		if (CommonUtils.isEmpty(dbName)) return false;
		//notify user db already opened
		ArrayList<String> dbNames = SqliteUtils.getRecentDbs();
		// The duplicate check ignores case, so a path differing only in letter case counts as
		// already opened.
		int idx = CommonUtils.indexOfIgnoreCase(dbNames, dbName);
		if (idx >= 0) {
			Dialogs.showWarningDialog(this, CommonUtils.formatTemplate("DatabaseX.has.already.been.opened", escape(dbName)));
			return false;
		}

		boolean connected = attachDatabase(dbName, dbStateMap);
		if (!connected) return false;
		if (dbNames == null) dbNames = new ArrayList<String>();
		dbNames.add(dbName);
		SqliteUtils.saveRecentDbs(dbNames);
		String parentPath = CommonUtils.getParentPath(dbName); //get parent directory from path
		SqliteUtils.saveDbDirectory(this, parentPath);
		//repopulate, expand and collapse is done by populate method
		int size = populateDatabaseList(dbStateMap, tableListLayout);
		return (size > 0);
	}

	//click listener for table query
	private boolean onTableClicked(View view, HashMap<String, Object> dbStateMap, LinearLayout tableListLayout) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> dbTable = (view == null ? null : (HashMap<String, Object>)view.getTag());
		if (dbTable == null) return false;
		String dbNameFull = CommonUtils.toText(dbTable.get("dbNameFull"));
		//returns true if db is already current, otherwise tries to open it
		boolean opened = openDatabase(dbNameFull);
		if (!opened) return false;
		setSql(dbNameFull);
		String tableName = CommonUtils.toText(dbTable.get("tableName"));
		setHeading(tableName);
		//depends on the type of view encountered  
		if (view instanceof ImageButton) {
			return showTableMenu(dbNameFull, tableName);
		}
		return openEditTable(1201, dbNameFull, tableName);
	}

	//show confirm to drop
	private boolean confirmDropTable(final String dbName, final String tableName) {
		Dialogs.showAlert(this, CommonUtils.formatTemplate("Question.drop.tableX", tableName),
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					//drops the table after confirmation
					dropTable(dbName, tableName);
				} }
		);
		return true;
	}

	//table operation to click perform
	private boolean runTableMenuAction(ArrayList<Object> items, int itemIndex, String dbNameFull,   String tableName) {
		boolean action = false;
		int size = CommonUtils.sizeOf(items);
		if (!(size > 0 && itemIndex < size)) return action;
		String label = CommonUtils.toText(items.get(itemIndex));
		//concerned with table operation
		if      (CommonUtils.equalsNullSafe(label, editRecordsLabel())) action = openEditTable(1201, dbNameFull, tableName);
		else if (CommonUtils.equalsNullSafe(label, addRecordLabel())) action = openAddRecord(tableName);
		else if (CommonUtils.equalsNullSafe(label, tableColumnsLabel())) action = openStructure(dbNameFull, tableName);
		else if (CommonUtils.equalsNullSafe(label, importDataLabel())) action = DataImporter.start(this, dbNameFull, tableName);
		else if (CommonUtils.equalsNullSafe(label, dropTableLabel())) action = confirmDropTable(dbNameFull, tableName);
		else if (CommonUtils.equalsNullSafe(label, newTableLabel())) action = openNewTableStructure(dbNameFull);
		return action;
	}

	//true if the "showDbTables" flag is set for the database, e.g. key "db1.db.showDbTables"
	private boolean isShowDbTables(HashMap<String, Object> dbStateMap, String dbNameFull) {
		return (dbStateMap == null ? false : CommonUtils.equalsNullSafe(dbStateMap.get(dbNameFull+".showDbTables"), Boolean.TRUE));
	}

	private boolean setShowDbTables(HashMap<String, Object> dbStateMap, String dbNameFull, Boolean showDbTables) {
		if (dbStateMap == null) return false;
		dbStateMap.put(dbNameFull+".showDbTables", showDbTables);
		return true;
	}

	@SuppressWarnings("unchecked")
	//gets the cached table list of the database
	private ArrayList<Object> getDbTableList(HashMap<String, Object> dbStateMap, String dbNameFull) {
		return (dbStateMap == null ? null : (ArrayList<Object>)dbStateMap.get(dbNameFull+".dbTableList"));
	}

	//drop table given its name
	private boolean dropTable(String dbName, String tableName) {
		boolean success = false;
		//only tables of the current database can be dropped
		if (CommonUtils.notEquals(dbName, SqliteUtils.getCurrentDbName())) {
			Dialogs.showWarningDialog(this, "DbName:"+dbName+" different!");
			return success;
		}
		//bracket table name, success refers to the result of executeSql
		success = executeSql("DROP TABLE "+CommonUtils.wrapInBrackets(tableName), true, false);
		return success;
	}

	private boolean showDbMenu(final String dbName, final String dbNameFull) {
		String label = SqliteUtils.getDatabaseLabel() + ": " + dbName;
		//creates action list, uses menu item list, handles click for item in menu item list  
		items = getDbMenuItems();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener reads the items field when clicked, not when the menu was built, so
				// it resolves the index against whichever list was stored last.
				runDbMenuAction(items, which, dbName, dbNameFull);
			}
		};
		// The database menu lists the database actions followed by the general options.
		new ListDialog(this, label, items, listener).show();
		return true;
	}

	//list of options 
	private boolean showTableMenu(final String dbNameFull, final String tableName) {
		String label = SqliteUtils.getDbTableLabel() + ": " + tableName;
		items = getTableMenuItems(!SqliteUtils.isSystemTable(tableName));
		int size = CommonUtils.sizeOf(items);  
		if (size == 0) {
			Dialogs.showToast(this, label + ", No table exist!");
			return false;
		}
		//opens menu-item-list dialog, at onclick event (which = item index) invokes runTableMenuAction.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				runTableMenuAction(items, which, dbNameFull, tableName);
			}
		};
		new ListDialog(this, label, items, listener).show();
		return true;
	}

	//assign (label = its localized menu text) and maps to item click handler  
	private boolean runOptionByLabel(String label) {
		if (CommonUtils.equalsNullSafe(label, openDatabaseLabel())) return openFileChooser();
		else if (CommonUtils.equalsNullSafe(label, searchDatabaseLabel())) return showSearchFileTypes();
		else if (CommonUtils.equalsNullSafe(label, newDatabaseLabel())) return showNewDatabaseNameDialog();
		return false;
	}

	//searches sub directories for database files with the given extensions
	private boolean openSearchDatabaseDialog(String extensions) {
		Runnable onComplete = new Runnable() {
			public void run() {
				openDatabaseFile(fileChooser, dbStateMap, tableListLayout);
			}
		};
		String label = CommonUtils.resolveResource("Search Database In Sub Directories");
		// The search and the plain file browser share the fileChooser field, and the completion
		// reads the field when it runs, so it uses whichever browser was created last.
		fileChooser = new DatabaseBrowser(this, label, extensions, true, onComplete);
		String rootDirectory = SqliteUtils.getDbDirectory();
		fileChooser.searchDirectory(rootDirectory);
		return true;
	}

	//lets the user pick the directory of the new database
	private boolean openDirectoryChooser(final String dbName) {
		Runnable onComplete = new Runnable() {
			public void run() {
				createNewDatabase(directoryChooser, dbName, dbStateMap, tableListLayout);
			}
		};
		String label = CommonUtils.resolveResource("Select SQLite Database Directory"); 
		directoryChooser = new DirectoryBrowser(this, label, onComplete);
		String rootDirectory = SqliteUtils.getDbDirectory();
		directoryChooser.browse(rootDirectory);
		return true;
	}

	//opens (start result link) new table fill-in form 
	private boolean openNewTableStructure(String dbNameFull) {
		int requestId = 1101;
		Intent intent = newStructureIntent();
		intent.putExtra("requestId", requestId);
		intent.putExtra("dbNameFull", dbNameFull);
		startActivityForResult(intent, requestId);
		return true;
	}

	//opens the query screen for the database
	private boolean openQueryTables(String dbNameFull) {
		int requestId = 1002;
		Intent intent = new Intent(this, QueryTablesActivity.class);
		intent.putExtra("requestId", requestId);
		intent.putExtra("dbNameFull", dbNameFull);
		startActivityForResult(intent, requestId);
		return true;
	}

	//opens the add record form for the table
	private boolean openAddRecord(String tableName) { 
		ArrayList<ColumnDef> colDefs = SqliteUtils.getColumnsFor(this, tableName);
		if (colDefs == null) return false;
		int requestId = 1301;
		Intent intent = new Intent(this, EditRowActivity.class);
		intent.putExtra("requestId", requestId);
		intent.putExtra("tableName", tableName);
		intent.putExtra("recordOperationKeyHeader", CommonUtils.resolveResource("Add Record"));
		// Column definitions travel through settings and only the key goes in the intent, e.g.
		// "orders+ListTableColumnMetadata" for table "orders".
		String key = tableName + "+ListTableColumnMetadata";
		intent.putExtra("keyListTableColumnMetadata", key);
		SqliteUtils.putSetting(key, colDefs);
		startActivityForResult(intent, requestId);
		return true;
	}

	//remove database from current recent db list
	private boolean removeDatabaseFromList(String dbName) {
		ArrayList<String> dbList = SqliteUtils.getRecentDbs();
		int idx = CommonUtils.indexOfIgnoreCase(dbList, dbName);
		if (idx < 0) return false;
		//the current database must be closed before removal
		if (CommonUtils.equalsNullSafe(dbName, SqliteUtils.getCurrentDbName())) {
			// The current database must close before removal; if closing fails the recent list is
			// left unchanged.
			if (!SqliteUtils.closeCurrentDb(this)) return false;
		}
		String removed = dbList.remove(idx);
		if (removed == null) return false;
		SqliteUtils.saveRecentDbs(dbList);
		// The list is rebuilt only when the default command succeeds; the shortened recent list
		// has already been saved either way.
		boolean success = SqliteUtils.runDefaultCommand(this);
		if (success) populateDatabaseList(dbStateMap, tableListLayout);
		return success;
	}

	//open db
	private boolean openDatabase(String dbNameFull) {
		if (CommonUtils.equalsNullSafe(dbNameFull, SqliteUtils.getCurrentDbName())) return true;
		boolean opened = SqliteUtils.openDb(this, dbNameFull);
		// A failed open clears the connected flag. The list is rebuilt whether or not the open
		// succeeded, but not when the database is already current.
		if (!opened) setDbConnected(dbStateMap, dbNameFull, null);
		populateDatabaseList(dbStateMap, tableListLayout);
		return opened;
	}

	private String openDatabaseLabel() {
		return CommonUtils.resolveResource("Open Database");
	}

	//show dialog input for sql
	private boolean showSqlCommandDialog(String dbNameFull) { 
		String label = databaseOperationLabel();
		//dbOpCommandLast which stores the last operation command value
		String lastSql = (String)SqliteUtils.getSetting("dbOpCommandLast");
		if (lastSql == null) {
			lastSql = CommonUtils.getResourceOrDefault("Example")+":" + CommonUtils.lineSeparator
			+ "Update TableX set ColumnA = 'ABC' where Amount > 10"
			+ CommonUtils.repeatNewLine(2)
			+ CommonUtils.getResourceOrDefault("Write.your.command.by.replacing.this.example");
		}

		Dialogs.showMultiLineInputDialog(this, label, lastSql, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			//stores and executes the entered command
			String sql = Dialogs.getMultiLineText(); //sql statement 
			// The command is stored before it runs, so a failing command is offered again the next
			// time the dialog opens.
			SqliteUtils.putSetting("dbOpCommandLast", sql);
			executeSql(sql, true, true);
		} } );

		return true;
	}

	//label 
	private String searchDatabaseLabel() {
		return CommonUtils.resolveResource("Search Database");
	}
	//label
	private String newDatabaseLabel() {
		return CommonUtils.resolveResource("New Database");
	}
	//label
	private String queryTablesLabel() {
		return CommonUtils.resolveResource("Query Tables");
	}
	//label
	private String newTableLabel() {
		return CommonUtils.resolveResource("New Table");
	}
	//label
	private String removeFromListLabel() {
		return CommonUtils.resolveResource("Remove From List");
	}
	//label
	private String databaseOperationLabel() {
		return CommonUtils.resolveResource("Database Operation Command");
	}

	//invokes list dialog with the option items and the options listener
	private boolean showOptionsMenu() {
		String label = SqliteUtils.getOperationsLabel();
		items = getOptionItems(); //gets items required for menu
		DialogInterface.OnClickListener listener = getOptionsListener(); //executes on click chooser listener
		new ListDialog(this, label, items, listener).show();
		return true;
	}

	//returns list of options|label to database file opertions
	private ArrayList<Object> getOptionItems() {
		if (optionItems != null) return optionItems;
		optionItems = new ArrayList<Object>();
		optionItems.add(openDatabaseLabel());      //Open DB
		optionItems.add(searchDatabaseLabel());
		optionItems.add(newDatabaseLabel());
		return optionItems;
	}

	//creates a listener out of defined label  
	private DialogInterface.OnClickListener getOptionsListener() {
		//returns cached listener else creates listener determines action and returns
		if (optionsListener != null) return optionsListener;
		// Created once and reused; it resolves which against the items field at click time, which
		// showOptionsMenu sets just before showing the dialog.
		optionsListener = new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			runOptionAction(items, which);
		} };
		return optionsListener;
	}

	//lets the user pick a database file and opens it
	private boolean openFileChooser() {
		Runnable onComplete = new Runnable() {
			public void run() {
				openDatabaseFile(fileChooser, dbStateMap, tableListLayout);
			}
		};
		String label = CommonUtils.resolveResource("Select SQLite Database File");
		String extensions = SqliteUtils.getDbFileTypes();
		fileChooser = new DatabaseBrowser(this, label, extensions, false, onComplete);
		String rootDirectory = SqliteUtils.getDbDirectory();
		fileChooser.browse(rootDirectory);
		return true;
	}

	//shows dialog by pre-populating editor and attaching onclick listener 
	private boolean showSearchFileTypes() {
		Dialogs.showTextInputDialog(this, CommonUtils.resolveResource("Search Database File Types"), SqliteUtils.getDbFileTypes(), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			//saves the entered file types and searches for them
			String fileTypes = Dialogs.getInputText();
			SqliteUtils.saveFileTypes(getActivity(), fileTypes);
			openSearchDatabaseDialog(fileTypes);
		} });
		return true;
	}

	//input string alert dialog
	private boolean showNewDatabaseNameDialog() {
		Dialogs.showTextInputDialog(this, CommonUtils.resolveResource("New Database Name"), CommonUtils.getResourceOrDefault("MyDbDefault"), getDirectoryListener());
		return true;
	}

	//shows dialog for back and to edit sql
	public boolean showSqlDialog(final String dbNameFull) {
		// The upgrade dialog comes first; the command dialog opens only from its button with the
		// "later" label.
		return showUpgradeDialog(SqliteUtils.getLaterLabel(), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
			showSqlCommandDialog(dbNameFull);
		} });
	}
 
	@Override
	public boolean showAdBanner() {
		return SqliteUtils.showAdBanner(this, (LinearLayout)findViewById(R.id.adLayout));
	}

	/** Resets the per-database state map.
	 */
	public HashMap<String, Object> resetDbStateMap() {
		dbStateMap = new HashMap<String,Object>();
		return dbStateMap;
	}

	@Override/** refreshes the database list after a successful child activity */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Canceled results and request 10001 go to the base class. Any other successful result
		// closes the current database and clears all per-database state, so after the next rebuild
		// every database is collapsed and unconnected; only new table (1101) and structure (1102)
		// results rebuild the list here.
		if ((resultCode != Activity.RESULT_OK) || (requestCode == 10001)) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		//closes open db file
		SqliteUtils.closeCurrentDb(this);
		//resets database state
		resetDbStateMap();
		if (requestCode == 1101 || requestCode == 1102) {
			populateDatabaseList(dbStateMap, tableListLayout);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handle the requested activity bundle and saved instance
		Bundle bundle = getIntent().getExtras();
		// Without extras the activity finishes at once and no layout is set.
		if (bundle == null) {
			Dialogs.showLongToast(this, "No bundle extras!");
			finish();
		}
		else {
			setPage(bundle.getInt("requestId"));
			setContentView(R.layout.tables);
			String label = CommonUtils.resolveResource("Database Table List");
			TextView tv = (TextView)findViewById(R.id.tvTitle);
			tv.setText(label);
			tableListLayout = (LinearLayout)findViewById(R.id.linearLayoutTable);
			ImageButton btnReturn = (ImageButton)findViewById(R.id.imgBtnReturn);
			btnReturn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				finishCanceled();
			} });
			// Called for its side effect of showing the ad banner in adLayout; the result is
			// ignored.
			showAdBanner();
			ImageButton btnHelp = (ImageButton)findViewById(R.id.imgBtnHelp);
			btnHelp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				showHelp();
			} });
			ImageButton btnOptions = (ImageButton)findViewById(R.id.imgBtnOptions);
			btnOptions.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				showOptionsMenu();
			} });
			//if no databases are listed and the app was installed today, show the options dialog
			if (populateDatabaseList(dbStateMap, tableListLayout) == 0) {
				if (SqliteUtils.isInstalledToday()) showOptionsMenu();
			}
		}
	}
}
