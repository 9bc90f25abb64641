package midavia.app;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import midavia.sqlitecommon.CommonUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Null makes the platform use its default cursor class.
	 */
	private static final SQLiteDatabase.CursorFactory cursorFactory = null;

	private final boolean verbose = false;

	/**
	 * Map keys shared by loadColumnMetadata, getTableDefinition and listColumns. Some of those
	 * methods use the literal strings directly, so renaming a key means changing those literals
	 * too.
	 */
	private final String columnsKey = "listColumnMetadata";
	private final String indexesKey = "listIndexMetadata";
	private final String pkKey = "pkColumns";

	/**
	 * Null while closed. open assigns it only when it is null, so a second open keeps the existing
	 * connection.
	 */
	private SQLiteDatabase db;
	private final String path;
	private final Context context;
	private int state;
	private final String dbName;

	public DatabaseHelper(Context ctx, String path) {
		// Version 1 with empty onCreate and onUpgrade, so the helper's schema callbacks do
		// nothing. The connection this class actually uses comes from open.
		super(ctx, path, cursorFactory, 1);
		context = ctx;
		this.path = path;
		dbName = CommonUtils.getBaseName(path);
		db = null;
		state = 0;
	}

	@Override
	public void onCreate(SQLiteDatabase sqdb) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqdb, int oldVersion, int newVersion) {
	}

	/**
	 * Sorted Database Table List
	 *
	 * @param name  Database Table Name
	 * @param tableNames  List of Database Table Name's
	 * @return Insertion Pointer
	 */
	private int findSortedIndex(String name, ArrayList<Object> tableNames) {
		int index;
		int i;
		int count = CommonUtils.sizeOf(tableNames);

		if ((name == null) || count == 0)
			index = -1;
		else {
			// Returns the first position whose name sorts after the given name, ignoring case, so
			// inserting there keeps an ascending list ascending. For example, "Orders" into
			// [accounts, users] gives 1. A result of -1 means append at the end, which also covers
			// a null name or an empty list.
			for (i = 0; i < count; i++) {
				String tableName = CommonUtils.toStringValue(tableNames.get(i));
				int comparison = name.compareToIgnoreCase(tableName);
				if (comparison < 0)
					return i;
			}
			index = -1;
		}
		return index;
	}

	/**
	 * Load Column Metadata.
	 *
	 * @param dbTable Table Name
	 * @return Column list and primary key columns, null on failure
	 */
	private HashMap<String, Object> loadColumnMetadata(final String dbTable) {
		HashMap<String, Object> metadata = null;
		if (db == null) {
			return metadata;
		}
		ArrayList<ColumnDef> columns = new ArrayList<>();
		String pkColumnNames = null;
		Cursor rs = null;
		try {
			final String sqltext = "PRAGMA table_info(" +
					CommonUtils.quoteSingle(dbTable) + ")";
			rs = db.rawQuery(sqltext, null);
			// If any expected result column is missing, the method returns null, and finally still
			// closes the cursor.
			final int IXName = rs.getColumnIndex("name");
			if (IXName < 0)
				return metadata;
			final int IXType = rs.getColumnIndex("type");
			if (IXType < 0)
				return metadata;
			final int IXNN = rs.getColumnIndex("notnull");
			if (IXNN < 0)
				return metadata;
			final int IXPK = rs.getColumnIndex("pk");
			if (IXPK < 0)
				return metadata;
			while (rs.moveToNext()) {
				String name = rs.getString(IXName);
				int pk = rs.getInt(IXPK);
				// pk is the column's 1-based position within the primary key and 0 otherwise. Key
				// columns are therefore appended in column-declaration order, not key order.
				if (pk >= 1)
					pkColumnNames = CommonUtils.appendWithComma(pkColumnNames, name);
				ColumnDef colMetaData = new ColumnDef();
				colMetaData.setName(name);
				String type = rs.getString(IXType);
				colMetaData.setSqlType(type);
				boolean notNull = rs.getInt(IXNN) > 0;
				colMetaData.setNotNull(notNull);
				// listData later reads the type code left by applyColumnType to choose a cursor
				// getter for each column.
				SqliteUtils.applyColumnType(colMetaData, dbTable);
				columns.add(colMetaData);
			}//while each column
		} catch (Exception ex) {
			// A failure shows a long toast when a context is present and returns null.
			// getTableDefinition and listColumns pass that null on to their callers.
			if (context != null) {
				String err = CommonUtils.resolveResource("Error") + "(ColumnsAndIndexes): " + CommonUtils.describeException(ex);
				Dialogs.showLongToast(context, err);
			}
			return metadata;
		} finally {
			if (rs != null)
				rs.close();
		}
		// The keys match columnsKey and pkKey, which getTableDefinition and listColumns read.
		// pkColumns is null when no column reports pk 1.
		metadata = new HashMap<>();
		metadata.put("listColumnMetadata", columns);
		metadata.put("pkColumns", pkColumnNames);
		return metadata;
	}

	/**
	 * Database Table Get Contents.
	 *
	 * @param columns   Column List
	 * @param sqlQuery  SQL Query
	 * @param maxRows   Row Order(<=0:All Rows)
	 * @return TableData(from Row 0 to maxRows).
	 * @throws Exception
	 */
	public TableData listData(ArrayList<ColumnDef> columns, String sqlQuery, int maxRows, String returnedDataFormat) throws Exception {
		if (db == null) {
			throw new Exception("No SQLite Database!");
		}
		Cursor result = null;
		int rows = 0;
		try {
			String sql = sqlQuery;
			// With maxRows 50, "SELECT * FROM t" runs as "SELECT * FROM t LIMIT 50". Zero or a
			// negative value leaves the query unchanged.
			if (maxRows > 0)
				sql += " LIMIT " + maxRows;
			String[] selectionArgs = null;
			result = db.rawQuery(sql, selectionArgs);
			final int columnCount = result.getColumnCount();
			// Moving to the first row before the column loop lets that loop sample real value
			// types for columns missing from the supplied list.
			boolean toNextRow = result.moveToFirst();
			ArrayList<ColumnDef> ltColumns = new ArrayList<>();
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
				String columnName = result.getColumnName(columnIndex);
				// Columns found in the supplied list keep their metadata. Others, such as
				// expressions or aliases, get a type guessed from the first row's value.
				ColumnDef colMetaData = SqliteUtils.findColumn(columns, columnName);
				if (colMetaData == null) {
					colMetaData = new ColumnDef();
					colMetaData.setName(columnName);
					// When Query Executed by Mapping
					// and No DataRow Exists in Result than Return Character Format.
					int sqlDataType = toNextRow ? result.getType(columnIndex) : -1;
					String columnType;
					if (sqlDataType == Cursor.FIELD_TYPE_BLOB) // sqlDataType is(1 - Integer, 2- Float/Double, 3 - String(Text data-type), 4 - Binary(Blob)
						columnType = "BLOB";
					else if (sqlDataType == Cursor.FIELD_TYPE_FLOAT)
						columnType = "BIGDECIMAL";
					else if (sqlDataType == Cursor.FIELD_TYPE_INTEGER)
						columnType = "INTEGER";
					else
						columnType = "VARCHAR"; /*Cursor.FIELD_TYPE_STRING*/
					colMetaData.setSqlType(columnType);
					String objectName = CommonUtils.resolveResource("DbTable");
					SqliteUtils.applyColumnType(colMetaData, objectName);
				}
				ltColumns.add(colMetaData);
			}

			ArrayList<Object[]> gridRows = new ArrayList<>();
			while (toNextRow) {
				// rows counts rows started, so a failure while reading the third row reports 3 in
				// the error text.
				++rows;
				//Fetch Row Values
				Object[] gridRow = new Object[columnCount];
				for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
					Object cellValue;
					if (result.isNull(columnIndex)) {
						cellValue = null;
					} else {
						ColumnDef columnMetaData = ltColumns.get(columnIndex);
						// A code outside this chain aborts the whole query with an exception
						// naming the column, its SQL type and the SQL.
						char typeCode = columnMetaData.getType();
						if (typeCode == 'i') // Integer
							cellValue = result.getInt(columnIndex);
						else if (typeCode == 'c') // CharArray
							cellValue = result.getString(columnIndex);
						else if (typeCode == 's') // Short
							cellValue = result.getShort(columnIndex);
						else if (typeCode == 'l') // Long
							cellValue = result.getLong(columnIndex);
						else if (typeCode == 'b') // byte
							cellValue = (byte) result.getShort(columnIndex);
						else if (typeCode == 'n') // Float/Double
							cellValue = result.getDouble(columnIndex);
						else if (typeCode == 'e') { // BigDecimal
							String text = result.getString(columnIndex);
							text = CommonUtils.replaceFirst(text, ",", "."); // Virgül Ondalık ayracı ise düzelt.
							cellValue = new BigDecimal(text);
						} else if (typeCode == 'd') { // datetime
							String text = result.getString(columnIndex);
							text = CommonUtils.stripZeroSuffix(text); // .0(Format) ise sil
							cellValue = CommonUtils.parseDateAuto(text);
						} else if (typeCode == 't') { // timestamp
							String text = result.getString(columnIndex);
							text = CommonUtils.stripZeroSuffix(text); // .0(Format) ise sil
							cellValue = CommonUtils.parseTimestampAuto(text);
						} else if (typeCode == 'C') { // String
							cellValue = result.getString(columnIndex);
						} else if (typeCode == 'B') { // Binary Data
							// Blob bytes are returned only when returnedDataFormat equals "Bytes".
							// Otherwise the cell holds the text "[BLOB_DATA]".
							cellValue = CommonUtils.equalsNullSafe(returnedDataFormat, "Bytes") ?
									result.getBlob(columnIndex) : "[BLOB_DATA]";
 						} else {
							String msg = "Unsupported ColumnName:" + columnMetaData.getName() +
									", ColumnType:" + columnMetaData.getSqlType() + " for sql:" + sql;
							throw new Exception(msg);
						}//if typeCode
					}//if isNull
					gridRow[columnIndex] = cellValue;
				}//for columnCount
				gridRows.add(gridRow);
				toNextRow = result.moveToNext();
			}// while rows
			return new TableData(ltColumns, gridRows);
		} catch (Exception ex) {
			// Every failure, including the unsupported-type exception, is rethrown as a plain
			// Exception. Its message starts with the resolved "Error" text. Once rows were read, a
			// "Row Order" line such as "Row Order: 3" comes first, with the error on the next
			// line.
			String msg = CommonUtils.resolveResource("Error") + ": " +
					CommonUtils.describeException(ex);
			if (rows > 0)
				msg = CommonUtils.resolveResource("Row Order") + ": " +
						rows + CommonUtils.lineSeparator + msg;
			throw new Exception(msg);
		} finally {
			if (result != null)
				result.close();
		}
	}

	/**
	 * Open SQLite Database (read-write).
	 *
	 * @return true if success
	 */
	public boolean open() {
		return open(0);
	}

	public boolean open(int openFlags) {
		try {
			// Opening is skipped when a connection already exists, so flags passed to a later open
			// are ignored until close.
			if (db == null)
				db = SQLiteDatabase.openDatabase(path, cursorFactory, openFlags);
		} catch (Exception ex) {
			//Show Error Message.
			if (context != null) {
				String resStr = CommonUtils.resolveResource("Connect SQLiteDb");
				String err = resStr +
						"(" + path + "), " +
						CommonUtils.resolveResource("Error") + ": " +
						CommonUtils.describeException(ex);
				Dialogs.showWarningDialog(context, err);
			}
			db = null;
		}
		return db != null;
	}

	public HashMap<String, Object> getTableDefinition(String tableName) {
		// Returns null when column metadata could not be loaded. Otherwise the same map also gets
		// the index list under indexesKey.
		HashMap<String, Object> mapTable = loadColumnMetadata(tableName);
		if (mapTable == null)
			return null;
		String pkColumnNames = CommonUtils.toText(mapTable.get(pkKey));
		//Load Indexes.
		ArrayList<IndexInfo> indexes = getIndexes(tableName);
		int indexCount = CommonUtils.sizeOf(indexes);
		short uniqueIndexCount = 0;
		for (int indexIndex = 0; indexIndex < indexCount; ++indexIndex) {
			IndexInfo index = indexes.get(indexIndex);
			String indexColumns = getIndexColumns(index.getIndexName());
			index.setIndexColumns(indexColumns);

			if (index.isUnique()) {
				++uniqueIndexCount;
			}
		}
		//Create Primary Key Index(If not exists)
		if (uniqueIndexCount == 0 && pkColumnNames != null) {
			String indexColumns = pkColumnNames;
			String indexName = tableName + "_PKIdx";
			Boolean isUnique = true;
			IndexInfo index = new IndexInfo(indexName, isUnique, indexColumns);
			if (indexes == null)
				indexes = new ArrayList<>();
			indexes.add(index);
		}
		mapTable.put(indexesKey, indexes);
		return mapTable;
	}

	/**
	 * Execute Sql Command with parameters.
	 *
	 * @param sqln Sql Command
	 * @return 1 if executed, else 0
	 */
	public int executeUpdate(String sqln, ArrayList<Object> params) {
		// Returns 0 without running anything when the database is closed or params is null or
		// empty. Statements without parameters go through executeSql instead. Errors from execSQL
		// are not caught and reach the caller.
		if (db == null)
			return 0;
		int count = CommonUtils.sizeOf(params);
		if (count == 0) {
			return 0;
		}
		Object[] paramValues = params.toArray();
		db.execSQL(sqln, paramValues);
		return 1;
	}

	/**
	 * Same contract as executeUpdate but with no bind arguments. Errors from execSQL propagate to
	 * the caller.
	 */
	public int executeSql(String sqln) {
		if (db == null)
			return 0;
		db.execSQL(sqln);
		return 1;
	}

	/**
	 * Open SQLiteDatabase, creating it if necessary.
	 *
	 * @return true if success
	 */
	public boolean openWritable() {
		// OPEN_READWRITE is 0, so this flag on its own means read-write, creating the file when it
		// is absent.
		return open(SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	/**
	 * Database Path.
	 *
	 * @return Database Path
	 */
	public String getDbPath() {
		return path;
	}

	/**
	 * Database Table Index Contents.
	 *
	 * @return Index List
	 */
	public ArrayList<IndexInfo> getIndexes(String tableName) {
		ArrayList<IndexInfo> indexes = null;
		if (db == null) {
			return indexes;
		}
		Cursor rs = null;
		try {
			final String sqltext = "PRAGMA index_list(" +
					CommonUtils.quoteSingle(tableName) + ")";
			rs = db.rawQuery(sqltext, null);
			final int IXName = rs.getColumnIndex("name");
			if (IXName < 0)
				return indexes;
			final int IXUnique = rs.getColumnIndex("unique");
			if (IXUnique < 0)
				return indexes;
			indexes = new ArrayList<>();
			while (rs.moveToNext()) {
				String name = rs.getString(IXName);
				boolean unique = rs.getInt(IXUnique) > 0;
				String columns = null;
				IndexInfo index = new IndexInfo(name, unique, columns);
				indexes.add(index);
			}//while each index
		} finally {
			if (rs != null)
				rs.close();
		}
		return indexes;
	}

	/**
	 * Close SQLite Database.
	 */
	@Override
	public synchronized void close() {
		// Closes the connection opened by open, then lets SQLiteOpenHelper close any database it
		// holds itself. Resetting db to null lets a later open reconnect.
		if (db != null) {
			db.close();
			db = null;
		}
		super.close();
	}

	public String getIndexColumns(String indexName) {
		String indexColumns = null;
		if (db == null)
			return indexColumns;
		Cursor rs = null;
		try {
			final String sqltext = "PRAGMA index_info(" +
					CommonUtils.quoteSingle(indexName) + ")";
			rs = db.rawQuery(sqltext, null);
			final int IXName = rs.getColumnIndex("name");
			if (IXName < 0)
				return indexColumns;
			while (rs.moveToNext()) {
				String name = rs.getString(IXName);
				indexColumns = CommonUtils.appendWithComma(indexColumns, name);
			}//while each column
		} finally {
			if (rs != null)
				rs.close();
		}
		return indexColumns;
	}

	/**
	 * Database Column Metadata.
	 *
	 * @param dbTable Table Name
	 * @return Column list, null on failure
	 */
	public ArrayList<ColumnDef> listColumns(String dbTable) {
		// Returns only the column list from loadColumnMetadata, dropping the primary key names,
		// and null under the same failure conditions. The cast matches the ArrayList<ColumnDef>
		// stored under this key.
		HashMap<String, Object> metadata = loadColumnMetadata(dbTable);
		if (metadata == null)
			return null;
		return (ArrayList<ColumnDef>)metadata.get("listColumnMetadata");
	}

	/**
	 * Database Table List
	 *
	 * @return List of Database Table Name's
	 */
	public ArrayList<Object> listTableNames() {
		ArrayList<Object> tableNames = null;
		if (db == null) {
			return tableNames;
		}
		// Only rows of type 'table' are read, so views, indexes and triggers are left out.
		// "sqlite_master" is seeded by hand because it does not list itself.
		String sql = "Select name from " + CommonUtils.wrapInBrackets("sqlite_master") +
				" where type = " + CommonUtils.quoteSingle("table");
		Cursor rs = null;
		try {
			rs = db.rawQuery(sql, null);
			tableNames = new ArrayList<>();
			//Put(Static) System Table Name, to List Head.
			tableNames.add("sqlite_master");
			while (rs.moveToNext()) {
				String name = rs.getString(0);
				// Each name is inserted where findSortedIndex points, keeping names in
				// case-insensitive order relative to the entries already present, including the
				// seeded "sqlite_master". For example, "users" sorts after it and is appended,
				// while "accounts" is inserted before it.
				int idx = findSortedIndex(name, tableNames);
				if (idx < 0)
					tableNames.add(name); // to end position
				else
					tableNames.add(idx, name);
			}
		} catch (SQLException ex) {
			if (context != null) {
				String resStr = CommonUtils.resolveResource("Connect SQLiteDb");
				String file = CommonUtils.resolveResource("File");
				String msg = resStr +
						"(" + file + ": " + path + ")," +
						CommonUtils.lineSeparator +
						CommonUtils.resolveResource("Error") + ": " +
						CommonUtils.describeException(ex);
			}
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return tableNames;
	}
}
