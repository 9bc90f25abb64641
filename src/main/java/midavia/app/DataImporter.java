/*
 * Imports lines of a delimited text file into a database table through a chain of dialogs: a hint
 * naming the directory, a file picker, a prompt for the starting row, a prompt for the row count,
 * and then repeated block transfers. Each block reads at most 50 lines, checks the header line
 * against the table's columns, and runs one INSERT per line. Progress travels between blocks in
 * one parameter map that each block reads and updates before posting the next block with a delay.
 * The import therefore proceeds on posted callbacks rather than in one loop. After each stretch of
 * accumulated time the user is asked whether to continue.
 */
package midavia.app;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqltypes.ValueConverter;

public class DataImporter {
	/**
	 * Used for every dialog, toast and error log the importer shows.
	 */
	private Context context;
	private final String delimiter = ",";
	/**
	 * Settings key that holds the parent directory of the last chosen file, so the next import's
	 * hint starts there.
	 */
	private final String importDirKey = "importFileDirThatLastInput";

	/**
	 * Imports the records contained in a file into given table.
	 * @param tableName	name of table
	 */
	private DataImporter(Context context, String dbName, String tableName){		
		// Only the context is kept; the table name reaches later steps through method arguments
		// and the parameter map.
		this.context = context;
	}
	
	/**
	 * Checks the header line against the columns, then inserts every line of rows and returns how
	 * many inserts ran; it returns 0 with no inserts when the header doesn't match, and it stops
	 * at the first failing line, so a result below rows.size() marks where the block broke off.
	 */
	private int insertRows(String tableName, String firstRow, ArrayList<String> rows, ArrayList<ColumnDef> columns, int startRowOrder){
		short i;
		//split by the first separator found in the header row.
		 //if less matches than number of columns/fields then file is not allowed
		String separators[] = new String[]{",", ";", "\t"};
		String separator = null; 
		// An empty header gives zero iterations, so the comma default below applies; otherwise the
		// first of comma, semicolon and tab that occurs wins in that order, so "a;b,c" is split on
		// commas.
		int count = CommonUtils.isEmpty(firstRow) ? 0 : separators.length;
		for(i=0; i<count; i++){
			if(firstRow.indexOf(separators[i]) >= 0){
				separator = separators[i];		
				break;
			}
		}
		if(separator == null)
			separator = delimiter;
		
		int columnCount = CommonUtils.sizeOf(columns);
		
		String fileFieldNames[] = CommonUtils.splitTrimmed(firstRow, separator);		
		int matchCount = CommonUtils.lengthOf(fileFieldNames);		
		String message;
		// The header field count must equal the column count exactly; for example, a three-field
		// header against a four-column table shows a sample and returns 0.
		if(matchCount == 0 || matchCount != columnCount){
			message = CommonUtils.getResourceOrDefault("File.content.is.unsuitable.with.table.columns") + 
					CommonUtils.repeatNewLine(2) + buildSampleText(columns);
			Dialogs.showWarningDialog(context, message);
			return 0;
		}
		
		char columnTypes[] = new char[columnCount];		
		ColumnDef columnDef;
		String fileFieldName, columnName;

		// Names are compared by position, after toAsciiLetters on both sides and ignoring case, so
		// the header order must follow the table's column order.
		for(i=0; i<columnCount; i++) {
			columnDef = columns.get(i);
			columnName = CommonUtils.toAsciiLetters(columnDef.getName());
			fileFieldName = CommonUtils.toAsciiLetters(fileFieldNames[i]);
			if(!CommonUtils.equalsIgnoreCaseNullSafe(columnName, fileFieldName)){				
				message = CommonUtils.formatTemplate("File.column.name.is.different", columnName, fileFieldName) + CommonUtils.repeatNewLine(2) +
				buildSampleText(columns);
				Dialogs.showWarningDialog(context, message);
				return 0;
			}
			columnTypes[i] = columnDef.getType();
		}
		
		int k, rowCount = CommonUtils.sizeOf(rows);
		ArrayList<String> fields;
		String value, sql = null;
		StringBuilder valueList;
		int transferredRowTotal = 0;
		try{
			DatabaseHelper db;
			
			// The connection is fetched once per block; if requireConnection throws, the catch
			// logs the error and 0 is returned.
			db = SqliteUtils.getCurrentDb();
			SqliteUtils.requireConnection(db);

			// A reported row is startRowOrder + rowOrder; with startRowOrder 1 and a bad third
			// line in the block, row 3 is reported.
			for(int rowOrder=0; rowOrder<rowCount; rowOrder++){
				sql = null;
				value = rows.get(rowOrder);
				value = CommonUtils.toText(value);
				fields = CommonUtils.splitByString(value, separator);		
				matchCount = CommonUtils.sizeOf(fields);

				if(matchCount != columnCount){
					message = CommonUtils.formatTemplate("File.rowX.col.numberY.invalid", Integer.toString(startRowOrder + rowOrder), 
					Integer.toString(matchCount)) + CommonUtils.repeatNewLine(2) + buildSampleText(columns);
					// Thrown for a wrong field count and caught below, so inserts already run in
					// this block stay in place and the loop stops.
					throw new Exception(message);
				}
				
				valueList = new StringBuilder();
				for(k=0; k<columnCount; k++) {
					if(k > 0)
						valueList.append(", ");
					value = fields.get(k);
					value = CommonUtils.trimNonEmpty(value);
					// Each field is trimmed and then formatted for its column's type before it
					// joins the comma-separated value list.
					value = ValueConverter.formatValue(value, columnTypes[k]);
					valueList.append(value);
				}

				// There is no column list, so the values must follow the table's column order,
				// which the header check above enforces.
				sql = "Insert into " + CommonUtils.wrapInBrackets(tableName) + " values(" + valueList.toString() + ")";
				db.executeSql(sql);				
				transferredRowTotal += 1;			
			}
			
		}catch (Exception e) {
			// The last SQL text is logged, or null if the failure came before the statement was
			// built; the count reached so far is still returned.
			SqliteUtils.logError(context, e, sql);
		}
		return transferredRowTotal;
	}
	
	private String dialogTitle(){
		String title = CommonUtils.resolveResource("Import Data");
		return title;
	}

	/**
	 * Builds a short example of the expected file for warning dialogs and returns null when there
	 * are no columns; for columns id and name it gives the sample label, then "id,name", then
	 * "Data1,Data2" (with the resource text for Data), then "...".
	 */
	private String buildSampleText(ArrayList<ColumnDef> columns){
		short i;
		int columnCount = CommonUtils.sizeOf(columns);
		StringBuilder headerLine, dataLine;
		String data;
		String sample = null;
		
		if(columnCount > 0) {
			data = CommonUtils.getResourceOrDefault("Data");
			headerLine = new StringBuilder();
			headerLine.append(CommonUtils.getResourceOrDefault("File.Content.Sample") + ":" + CommonUtils.lineSeparator);
			
			dataLine = new StringBuilder();
			for(i=0; i<columnCount; i++) {
				if(i > 0) {
					headerLine.append(",");
					dataLine.append(",");
				}
				// From the sixth column on, only "..." follows the comma, so seven columns give
				// "a,b,c,d,e,...".
				if(i >= 5){
					//max 5 fields
					headerLine.append("...");
					dataLine.append("...");
					break;
				}
				headerLine.append(CommonUtils.toAsciiLetters(columns.get(i).getName()));
				dataLine.append(data + Integer.toString(i + 1));

			}
			headerLine.append(CommonUtils.lineSeparator + dataLine.toString() + CommonUtils.lineSeparator + "...");
			sample = headerLine.toString();
		}	
		
		return sample;
	}

	/**
	 * Entry point: builds an importer and shows the first dialog; every later step runs from
	 * dialog callbacks.
	 */
	public static boolean start(final Context context, String dbName, final String tableName){
		return new DataImporter(context, dbName, tableName).showCopyHint(tableName);
	}

	private DatabaseBrowser fileDialog;
	private boolean showCopyHint(final String tableName){
		boolean displayed = true;
		final String title = dialogTitle();
		// The hint names the directory from the last import if one was saved, or else the download
		// directory.
		String downloadDirPath = SqliteUtils.getSettingString(importDirKey);
		if(!CommonUtils.isNotEmpty(downloadDirPath)) {
			downloadDirPath = SqliteUtils.getDownloadDir();
		}
		final String dirPath = downloadDirPath;		
		final String message = CommonUtils.formatTemplate("Copy.your.import.file.into.directory", CommonUtils.quoteDouble(dirPath));
		
		// Confirming the hint opens the file picker on that same directory.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFilePicker(tableName, dirPath);
			}
		};
		
		Dialogs.showInputDialog(context, title, message, clickListener);
		return displayed;
	}

	/**
	 * Lists only txt and csv files; the chosen path is read back from the fileDialog field when
	 * the success callback runs.
	 */
	private boolean showFilePicker(final String tableName, final String dirPath){
		boolean displayed = true;
		
		String fileExtensions = "txt,csv";
		boolean matchesOnly = true;		
		String title = CommonUtils.getResourceOrDefault("Import.File.Name");		
		Runnable successHandler = new Runnable(){			
			@Override
			public void run() {
				// The field is read at callback time, so it refers to the browser created most
				// recently.
				String filePath = fileDialog == null ? null : fileDialog.getSelectedPath();
				prepareImport(tableName, filePath);				
			}
		};
		
		fileDialog = new DatabaseBrowser(context, title,
		fileExtensions, matchesOnly, successHandler);

		fileDialog.browse(dirPath);
	
		return displayed;
	}

	/**
	 * A start row of zero or less shows no dialog and returns false, which ends the import chain.
	 */
	private boolean confirmTransferCount(final String tableName, final String fileName, final int startRowOrder){
		boolean displayed = true;		
		if(startRowOrder <= 0){
			displayed = false;
		} else{
		String title = CommonUtils.resolveResource("Transfer Row Count");		
		String defaultValue = "1000";
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputText = Dialogs.getInputText();
				String message = CommonUtils.formatTemplate("Import.operation.is.starting.for.Xrecord.Please.wait", inputText);
				Dialogs.showToast(context, message);
				// This map is the shared state every block reads and updates; transferRowCount is
				// kept as typed text and converted with toInt in transferRows, and the first block
				// runs 1.5 s later.
				final HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("tableName", tableName);
				map.put("importFileFullName", fileName);
				map.put("startRowOrder", startRowOrder);
				map.put("transferRowCount", inputText);
				final int startAfter = 1500;
				scheduleTransfer(map, startAfter);
			}
		};
		
		Dialogs.showTextInputDialog(context, title, defaultValue, clickListener);		
		
		}
		return displayed;
	}

	/**
	 * Starts importing a block of data from a file.
	 * @param params map holding the following parameters:
	 * String tableName; String importFileFullName; String rowHeader; int startRowOrder;
				int transferRowCount; ArrayList listTableColumnMetadata: list of table columns; int importedRowTotal;
				long elapsedTimeMsn;
			int importContinueAsk: number of times user is asked if import should continue;
	 * @return true if import operation is started or if operation is completed successfully.
	 */
	private boolean transferRows(HashMap<String, Object> params){
		// Runs one block and then either stops with a dialog or arranges the next block with the
		// same map; column metadata and the header line are added to the map on first use.
		boolean started = false;
		if(params == null)
			return started;
		int transferRowCount = CommonUtils.toInt(params.get("transferRowCount"));
		if(transferRowCount <= 0)
			return started;
		int continueAskCount;
		String importFileFullName = CommonUtils.toText(params.get("importFileFullName"));
		int startRowOrder = CommonUtils.toInt(params.get("startRowOrder"));
		String tableName = CommonUtils.toText(params.get("tableName"));
		
		ArrayList<ColumnDef> listTableColumnMetadata;
		listTableColumnMetadata = (ArrayList<ColumnDef>) params.get("listTableColumnMetadata");
		
		// The table's columns are looked up once and cached in the map for later blocks.
		if(listTableColumnMetadata == null) {
			listTableColumnMetadata = SqliteUtils.getColumnsFor(context, tableName);
			if(listTableColumnMetadata == null)
				return started;
			params.put("listTableColumnMetadata", listTableColumnMetadata);
		}
		
		//at most 50 rows are read per block
		int rowCount = 50;
		// Block size is the smaller of 50 and the rows still wanted; for example, 120 wanted gives
		// blocks of 50, 50 and 20.
		if(transferRowCount < rowCount)
			rowCount = transferRowCount;
				
		FileUtil fileUtil = FileUtil.getInstance();
		int lineNumber = 1;
		String firstRow = CommonUtils.toText(params.get("rowHeader"));
		
		String message;
		ArrayList<String> rows;
		try{
			if(firstRow == null){
			rows = fileUtil.readLineRangeFromFile(importFileFullName, lineNumber, lineNumber);
			if(CommonUtils.sizeOf(rows) == 0) {
				message = CommonUtils.getResourceOrDefault("File.content.is.invalid") + CommonUtils.repeatNewLine(2) +
				buildSampleText(listTableColumnMetadata);
				Dialogs.showWarningDialog(context, message);
				return started;
			}
			firstRow = rows.get(0);
			params.put("rowHeader", firstRow);
			}
			lineNumber = startRowOrder + 1;
			rows = fileUtil.readLineRangeFromFile(importFileFullName, lineNumber, rowCount + startRowOrder);
		}catch(Exception e){
			message = CommonUtils.describeException(e);
			Dialogs.showLongToast(context, message);
			return started;
		}
		int readRowCount = CommonUtils.sizeOf(rows);
		long startTimeMsn = System.currentTimeMillis();
		
		int affectedRecordTotal = insertRows(tableName, firstRow, rows, listTableColumnMetadata, startRowOrder);

		// Elapsed time builds up across blocks, plus a fixed 2000 ms per block; a 300 ms block
		// after 5000 ms stored gives 7300.
		long elapsedTimeMsn = System.currentTimeMillis() - startTimeMsn + CommonUtils.toLong(params.get("elapsedTimeMsn")) + 2000;
		params.put("elapsedTimeMsn", elapsedTimeMsn);
		
		int importedRowTotal = CommonUtils.toInt(params.get("importedRowTotal")) + affectedRecordTotal;
		// Only inserted rows advance the position, so after a short block startRowOrder points to
		// the line that failed, and the warning reports that number.
		startRowOrder += affectedRecordTotal;
		message = CommonUtils.formatTemplate("X.record.has.been.imported.successfully", Integer.toString(importedRowTotal));
		
		// Fewer inserts than lines read ends the import; the result is true only if any rows were
		// imported in total.
		if(affectedRecordTotal != readRowCount){
			//possibly there is error in data. 
			message += CommonUtils.lineSeparator + CommonUtils.formatTemplate("Row.order.in.the.wrong", 
			Integer.toString(startRowOrder));
			Dialogs.showWarningDialog(context, message);
			started = importedRowTotal > 0;
		}else {
			int remainingTransferRowCount = transferRowCount - affectedRecordTotal;
			
			// A block with no lines read or no inserts, or a reached row count, ends the import
			// with an info dialog.
			if(affectedRecordTotal <= 0 || remainingTransferRowCount <= 0){
				Dialogs.showInfoDialog(context, message);
				started = importedRowTotal > 0;				
			} else {
			
			params.put("importedRowTotal", importedRowTotal);
			params.put("startRowOrder", startRowOrder);
			params.put("transferRowCount", remainingTransferRowCount);			
			
			// The ask count starts at 1, so the first question comes once more than 60000 ms have
			// built up; the stored time is then cleared and the threshold grows to 120000 ms, then
			// 180000 ms.
			continueAskCount = CommonUtils.toInt(params.get("importContinueAsk"), 1);			
			if(elapsedTimeMsn > 60000 * continueAskCount){
				continueAskCount += 1;
				params.put("importContinueAsk", continueAskCount);
				params.put("elapsedTimeMsn", null);
				
				String title = dialogTitle();			
				message += CommonUtils.repeatNewLine(2) + CommonUtils.getResourceOrDefault("Do.you.want.to.continue");

				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int paramInt) {
							// Choosing OK resumes at once with the same map; if the user declines,
							// no further block is posted.
							transferRows(params);							
						}
					};
				
				Dialogs.showAlert(context, title, message, okListener);					
				started = true;
			} else{							
				message += CommonUtils.lineSeparator + CommonUtils.resolveResource("Please wait");
				Dialogs.showToast(context, message);
				final int startAfter = 2000;
				// Otherwise the next block is posted 2 s later, and the result shows whether
				// posting worked.
				started = scheduleTransfer(params, startAfter);
			}
			}
		}
		
		return started;
	}
	
	/**
	 * Posts transferRows with the shared map after startAfter milliseconds; returns false for a
	 * null map or when postDelayed does not schedule it.
	 */
	private boolean scheduleTransfer(final HashMap<String, Object> params, final int startAfter){
		boolean scheduled = false;
		if(params != null) {
			scheduled = SqliteUtils.postDelayed(new Runnable() {					
				@Override
				public void run() {
					transferRows(params);	
				}
			}, startAfter);
		}
		return scheduled;
	}

	/**
	 * Starts import operation.
	 * @param tableName name of table
	 * @param fullFileName name of the file to import from.
	 * @return true if the starting row dialog is shown.
	 */
	private boolean prepareImport(final String tableName, final String fullFileName){
		// Rejects a missing file or one over the size limit, saves its directory, then asks for
		// the starting row, which defaults to 1.
		boolean started = false;
		File file = FileUtil.getInstance().getFileOrNull(fullFileName);
		if(file == null){
			String message = CommonUtils.formatTemplate("X.named.file.absent", fullFileName);
			Dialogs.showWarningDialog(context, message);
			return started;
		}		
		String parentPath = CommonUtils.getParentPath(fullFileName);
		// The directory is saved before the size check, so even a rejected file updates the next
		// hint.
		SqliteUtils.putSetting(importDirKey, parentPath);
		
		long fileSize, importSizeLimit = 1024000000L;
		fileSize = file.length();
		if(fileSize > importSizeLimit){
			String message = CommonUtils.formatTemplate("File.size.is.too.big.Max.size.can.be.X", Long.toString(1000000L));
			Dialogs.showWarningDialog(context, message);
			return started;
		}
		
		String title = CommonUtils.resolveResource("Starting Row Order");		
		String defaultValue = "1";
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputText = Dialogs.getInputText();
				// The start row is the number of lines to skip; the default 1 skips only the
				// header line.
				int startRowOrder = CommonUtils.toInt(inputText);
				confirmTransferCount(tableName, fullFileName, startRowOrder);
			}
		};		
		Dialogs.showTextInputDialog(context, title, defaultValue, clickListener);
		started = true;
		
		return started;
	}
}
