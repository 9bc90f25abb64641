/*
 * Shows the rows of one SQLite table a page at a time and lets the user query, add, show, update
 * and delete single records. setUpScreen wires the buttons and opens the query dialog. Its
 * confirmed SQL is saved, run by loadTableQuery and drawn by showRows, 100 rows per page. A row
 * tap loads that row's unique-index values and offers a record menu. The chosen action re-selects
 * exactly one record and starts EditRowActivity. onActivityResult then patches the in-memory rows:
 * it removes a deleted or updated row and puts back a re-queried one, so the page can be redrawn
 * without re-running the whole query.
 */
package midavia.sqlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.IndexInfo;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.app.TableData;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqltypes.ValueConverter;

public class EditTableActivity extends ExportActivity {
    /**
     * Upper length for text shown in a cell and in the record menu title; longer text is passed
     * through CommonUtils.abbreviate.
     */
    protected final short maxCellTextLength = 50;
    protected final short titleTextSize = 19;
    protected final short labelPadding = 8;
    protected final short valuePadding = 8;
    protected final short rowPadding = 8;
    protected final short smallPadding = 5;
    protected final int highlightColor = Color.BLUE;
    /**
     * Fully opaque dark blue in ARGB; used for every cell text, headers included, through
     * createTextView.
     */
    protected final int textColor = 0xFF000055;
    protected final int headerBackgroundColor = 0xFFFFFFA9;
    /**
     * Data rows alternate between these two backgrounds by their absolute row index, so the
     * pattern stays continuous across pages.
     */
    protected final int rowColorEven = Color.WHITE;
    protected final int rowColorOdd = 0xFFBCFFFF;

    private ImageButton nextPageButton;
    private ImageButton previousPageButton;
    /**
     * Spaces on both sides keep a column name such as somewhere from matching; it is both searched
     * for in saved queries and used to build new ones.
     */
    private final String whereKeyword = " where ";
    /**
     * Number of rows drawn per page; pageOffset always moves in steps of this size.
     */
    private final short pageSize = 100;

    private TableLayout tableLayout = null;
    /**
     * Absolute index into rows of the row last tapped, or -1 when none applies, as after starting
     * an insert.
     */
    private int selectedIndex = -1;
    protected ArrayList<Object> menuItems = null;
    private DialogInterface.OnClickListener recordActionListener = null;
    /**
     * Title of the record menu, the key text such as id:7; responseRecordQuery prefixes it with
     * the chosen action's label before passing it on.
     */
    private String recordKeyHeader = null;
    private String whereCondition = null;
    private String sqlQuery = null;
    /**
     * Cache for findKeyColumnIndexes; it is set only there and never reset in this class, so the
     * first successful lookup holds for the rest of the activity.
     */
    private ArrayList<Integer> keyColumnIndexes = null;
    private DialogInterface.OnClickListener queryListener = null;
    private View.OnClickListener rowClickListener = null;
    private ArrayList<ColumnDef> recordColumns = null;
    private ArrayList<Object[]> recordRows = null;
    /**
     * Index of the first row on the current page; 0 for the first page, then 100, 200 and so on.
     */
    private int pageOffset = 0;

    private int getPageSize() {
        return pageSize;
    }

    /**
     * Created once and reused; the menu position is handed to responseRecordQuery together with
     * the current table name.
     */
    private DialogInterface.OnClickListener getRecordActionListener() {
        if (recordActionListener != null) return recordActionListener;
        recordActionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                responseRecordQuery(which, getHeading());
            }
        };
        return recordActionListener;
    }

    private boolean reloadRows() {
        // Redraws the page at the current offset from the rows field, for use after the in-memory
        // rows were changed.
        return showRows(columns, rows, pageOffset);
    }

    /**
     * Returns the text after the first " where " of the current query, found case-insensitively
     * but cut from the original string. For example, Select * From t WHERE x > 3 gives x > 3.
     * Returns null when there is no query or no where.
     */
    private String extractWhereClause() {
        String result = null;
        String sql = getPath();
        if (!CommonUtils.isEmpty(sql)) {
            int idx = CommonUtils.toLowerLocale(sql).indexOf(whereKeyword);
            if (idx >= 0) {
                result = sql.substring(idx + whereKeyword.length());
            }
        }
        return result;
    }

    /**
     * Copies one row's values into the matching ColumnDef objects by position. It writes nothing
     * and returns 0 unless the column count is non-zero and equals the row length; otherwise it
     * returns the number of values written.
     */
    private int setColumnValues(ArrayList<ColumnDef> aColumns, Object[] row) {
        int result = 0;
        int count = CommonUtils.sizeOf(aColumns);
        int rowLength = (row == null) ? 0 : row.length;
        if (count != 0 && count == rowLength) {
            for (short i = 0; i < rowLength; i++) {
                ColumnDef columnInfo = aColumns.get(i);
                columnInfo.setValue(row[i]);
            }
            result = rowLength;
        }
        return result;
    }

    /**
     * Bounds-checked read from the rows field; an index outside the rows or the row's columns
     * yields null instead of an exception.
     */
    private Object getCellValue(int rowIdx, int colIdx) {
        Object result = null;
        int rowCount = CommonUtils.sizeOf(rows);
        if ((rowIdx >= 0) && (rowIdx < rowCount)) {
            Object[] row = rows.get(rowIdx);
            int colCount = (row == null) ? 0 : row.length;
            if ((colIdx >= 0) && (colIdx < colCount)) {
                result = row[colIdx];
            }
        }
        return result;
    }

    /**
     * Maps every column of the table's unique indexes to its position in aColumns. If any index
     * column is not among aColumns it returns null and caches nothing. If there are no indexes it
     * also returns null.
     */
    private ArrayList<Integer> findKeyColumnIndexes(String tableName, ArrayList<ColumnDef> aColumns) {
        ArrayList<Integer> result = null;
        if (keyColumnIndexes != null) return keyColumnIndexes;
        ArrayList<IndexInfo> indexes = SqliteUtils.getFirstUniqueIndexes(tableName);
        int indexCount = CommonUtils.sizeOf(indexes);
        if (indexCount > 0) {
            result = new ArrayList<Integer>();
            for (int i = 0; i < indexCount; i++) {
                IndexInfo indexInfo = indexes.get(i);
                String[] columns = indexInfo.getColumnNames();
                int columnCount = CommonUtils.lengthOf(columns);
                for (short j = 0; j < columnCount; j++) {
                    String columnName = columns[j];
                    int idx = SqliteUtils.indexOfColumn(aColumns, columnName);
                    if (idx >= 0) {
                        result.add(idx);
                    } else {
                        return null;
                    }
                }
            }
            keyColumnIndexes = result;
        }
        return result;
    }

    /**
     * Selects the single record matching the tapped row's key values and starts EditRowActivity
     * for the chosen action. Zero or several matches are raised as exceptions, logged with the
     * query, and the method returns false without starting anything.
     */
    private boolean responseRecordQuery(int which, String tableName) {
        int requestId = 0;
        // Built from the values loadUniqueKeyValues stored, so this relies on showRowMenu having
        // run first for the same row.
        whereCondition = buildWhereClause(tableName);
        sqlQuery = "Select * From " + CommonUtils.wrapInBrackets(tableName) + whereKeyword + whereCondition;
        recordColumns = null;
        recordRows = null;
        try {
            TableData tableData = SqliteUtils.selectBlobRowsDefault(sqlQuery);
            recordColumns = tableData.getColumns();
            recordRows = tableData.getRows();

            int count = CommonUtils.sizeOf(recordRows);
            if (count == 0) {
                throw new Exception(CommonUtils.getResourceOrDefault("No.record.found"));
            } else if (count >= 2) {
                throw new Exception(CommonUtils.getResourceOrDefault("More.than.one.record.found"));
            } else {
                Object[] row = recordRows.get(0);
                // On success recordColumns and recordRows hold the record; the columns are later
                // handed to the editor through a setting.
                setColumnValues(recordColumns, row);
            }
        } catch (Exception e) {
            SqliteUtils.logError(this, e, sqlQuery);
            return false;
        }

        // The which values follow the menu order in getRecordMenuItems: 0 is Show (1302), 1 is Delete
        // (1304), 2 is Update (1303). Any other value keeps requestId at 0.
        if (which == 0) {
            recordKeyHeader = getShowRecordLabel() + ", " + recordKeyHeader;
            requestId = 1302;
        } else if (which == 1) {
            recordKeyHeader = getDeleteRecordLabel() + ", " + recordKeyHeader;
            requestId = 1304;
        } else if (which == 2) {
            recordKeyHeader = getUpdateRecordLabel() + ", " + recordKeyHeader;
            requestId = 1303;
        }

        Intent intent = new Intent(this, EditRowActivity.class);
        intent.putExtra("requestId", requestId);
        intent.putExtra("tableName", tableName);
        intent.putExtra("recordOperationKeyHeader", recordKeyHeader);
        intent.putExtra("whereCommentForSingleRecord", whereCondition);
        // The column metadata goes through a setting under this key, and only the key travels in
        // the intent; the editor is expected to read it back under the same name.
        String keyListTableColumnMetadata = tableName + "+ListTableColumnMetadata";
        intent.putExtra("keyListTableColumnMetadata", keyListTableColumnMetadata);
        SqliteUtils.putSetting(keyListTableColumnMetadata, recordColumns);
        startActivityForResult(intent, requestId);
        return true;
    }

    /**
     * The tag set on each data row in showRows is its absolute row index, so selectedIndex
     * addresses rows directly whatever page is shown. Returns false when the key values cannot be
     * loaded; a warning dialog has then already been shown.
     */
    private boolean showRowMenu(View view, String tableName) {
        Object tag = (view == null) ? null : view.getTag();
        selectedIndex = CommonUtils.toInt(tag);
        if (!loadUniqueKeyValues(tableName, selectedIndex)) { return false;}
        recordKeyHeader = buildRecordKeyText(tableName);
        recordKeyHeader = CommonUtils.abbreviate(recordKeyHeader, maxCellTextLength);
        items = getRecordMenuItems();
        DialogInterface.OnClickListener listener = getRecordActionListener();
        new ListDialog(this, recordKeyHeader, items, listener).show();
        return true;
    }

    /**
     * For each unique index of the table, reads the index columns' values from row rowIdx of the
     * current result and stores them with setValues. Every index column must appear in the current
     * query's columns, or a warning asks the user to requery with them. A table with no unique
     * index also gets a warning. System tables are refused through warnSystemTable before anything
     * else.
     */
    private boolean loadUniqueKeyValues(String tableName, int rowIdx) {
        if (SqliteUtils.warnSystemTable(this, tableName)) return false;
        ArrayList<IndexInfo> indexes = SqliteUtils.getFirstUniqueIndexes(tableName);
        int indexCount = CommonUtils.sizeOf(indexes);
        if (indexCount != 0) {
            int colCount;
            for (int i = 0; i < indexCount; i++) {
                IndexInfo indexInfo = indexes.get(i);
                String[] columns = indexInfo.getColumnNames();
                colCount = CommonUtils.lengthOf(columns);
                Object[] values = new Object[colCount];
                for (short j = 0; j < colCount; j++) {
                    String columnName = columns[j];
                    int colIdx = getKeyColumnIndex(columnName);
                    if (colIdx < 0) {
                        String reason = CommonUtils.formatTemplate(
                                "Unique.index.column.must.be.in.query", columnName);
                        String advice = CommonUtils.getResourceOrDefault(
                                "So,requery.the.table.including.unique.index.columns");
                        String msg = reason + CommonUtils.lineSeparator + advice;
                        Dialogs.showWarningDialog(this, msg);
                        return false;
                    }
                    values[j] = getCellValue(rowIdx, colIdx);
                }
                indexInfo.setValues(values);
            }
        } else {
            String reason = CommonUtils.formatTemplate("There.is.no.unique.index.for.table", tableName);
            String advice = CommonUtils.getResourceOrDefault(
                    "So,firstly,you.must.define.unique.index.for.update/delete/show.record.operations");
            String msg = reason + CommonUtils.lineSeparator + advice;
            Dialogs.showWarningDialog(this, msg);
            return false;
        }
        return true;
    }

    /**
     * Used for results that come back from the report designer; the rows go to addTotalsRow and
     * exportRows and do not replace the columns and rows fields.
     */
    private boolean reloadTable(String totals, ArrayList<ColumnDef> aColumns, ArrayList<Object[]> aRows) {
        addTotalsRow(false, totals, aColumns, aRows);
        return exportRows(aColumns, aRows);
    }

    /**
     * Rebuilds the whole table view for rows pageOffset up to pageOffset plus 100, exclusive. It
     * also sets the paging and export buttons and posts a status line. It returns false when a
     * paging button or the table layout is missing or there are no columns.
     */
    private boolean showRows(ArrayList<ColumnDef> aColumns, ArrayList<Object[]> aRows, int pageOffset) {
        int rowCount = CommonUtils.sizeOf(aRows);

        if (exportButton != null) {
            // The export button is only updated on the first page, so paging does not change it.
            if (pageOffset <= 0) {
                int visibility = (rowCount <= 0) ? View.GONE : View.VISIBLE;
                exportButton.setVisibility(visibility);
            }
        }

        if (previousPageButton == null) return false;
        {
            int visibility = (pageOffset <= 0) ? View.GONE : View.VISIBLE;
            previousPageButton.setVisibility(visibility);
        }

        int endIndex;
        if (nextPageButton == null) return false;
        {
            int displaySize = getPageSize();
            endIndex = pageOffset + displaySize;
            // Next stays visible only while rows remain after this page. With 250 rows and offset
            // 200, endIndex 300 hides it and is clamped to 250.
            int visibility = (endIndex >= rowCount) ? View.GONE : View.VISIBLE;
            nextPageButton.setVisibility(visibility);
            if (endIndex > rowCount) {
                endIndex = rowCount;
            }

            String header;
            // With 250 rows at offset 100 the status reads Row: 101 - 200 / 250; with 80 rows it
            // reads RowCount: 80, since everything fits on one page.
            if (rowCount <= 0) {
                header = CommonUtils.getResourceOrDefault("No.row");
            } else if (rowCount <= displaySize) {
                header = CommonUtils.getResourceOrDefault("RowCount") + ": " + rowCount;
            } else {
                header = CommonUtils.getResourceOrDefault("Row") + ": " + Integer.toString(pageOffset + 1);
                header += " - " + Integer.toString(endIndex);
                header += " / " + rowCount;
            }

            Dialogs.showStatus(this, header);
        }

        int colCount;
        boolean[] textFlags;
        { // Definition
            colCount = CommonUtils.sizeOf(aColumns);
            if (colCount <= 0) return false;
            TableRow tr = new TableRow(this);
            tr.setBackgroundColor(headerBackgroundColor);
            TextView tv = createHeaderView(CommonUtils.getResourceOrDefault("RowShort"));
            tv.setGravity(Gravity.RIGHT);
            tr.addView(tv);
            textFlags = new boolean[colCount];
            for (int i = 0; i < colCount; i++) {
                ColumnDef columnInfo = aColumns.get(i);
                String s = columnInfo.getName();
                tv = createHeaderView(s);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                boolean isNumeric = ValueConverter.isNumericCode(columnInfo.getType());
                textFlags[i] = !isNumeric;
                if (isNumeric) {
                    tv.setGravity(Gravity.RIGHT);
                }
                tr.addView(tv);
            }
            if (tableLayout == null) return false;
            // Clears the previous page before adding the new header, so each call draws exactly
            // one page.
            tableLayout.removeAllViews();
            tableLayout.addView(tr);
        }

        { // Values
            Object[] row;
            int backgroundColor;
            TextView tv;
            String s;
            View.OnClickListener trListener = getRowClickListener();
            for (int j = pageOffset; j < endIndex; j++) {
                TableRow tr = new TableRow(this);
                // Row numbers are 1-based absolute positions, so the first row of the second page
                // shows 101.
                tv = createHeaderView(Integer.toString(j + 1) + ".");
                tv.setBackgroundColor(headerBackgroundColor);
                tv.setGravity(Gravity.RIGHT);
                tr.addView(tv);
                backgroundColor = (j % 2 == 0) ? rowColorEven : rowColorOdd;
                row = aRows.get(j);
                for (short i = 0; i < colCount; i++) {
                    boolean isTextType = textFlags[i];
                    Object value = row[i];
                    s = CommonUtils.toDisplayString(value);
                    // Only text columns are shortened to 50 characters; numeric values are always
                    // shown in full and right-aligned.
                    if (isTextType) {
                        s = CommonUtils.abbreviate(s, maxCellTextLength);
                    }
                    tv = createHeaderView(s);
                    tv.setBackgroundColor(backgroundColor);
                    if (!isTextType) {
                        tv.setGravity(Gravity.RIGHT);
                    }
                    tr.addView(tv);
                }
                // The absolute row index becomes the tag that showRowMenu reads when the row is
                // tapped.
                tr.setTag(j);
                tr.setOnClickListener(trListener);
                tableLayout.addView(tr);
            }
        }
        return true;
    }

    /**
     * Builds a key = literal clause for each cached key column, joined with and through
     * CommonUtils.appendWithAnd. The literals come from each ColumnDef's getDefaultValue,
     * formatted for its column type. Returns null when no key columns are known.
     */
    private String buildWhereFromKeys(String tableName, ArrayList<ColumnDef> aColumns) {
        // This local shadows the field of the same name; its value comes from the cache or a fresh
        // lookup.
        ArrayList<Integer> keyColumnIndexes = findKeyColumnIndexes(tableName, aColumns);
        int keyCount = CommonUtils.sizeOf(keyColumnIndexes);
        String whereClause = null;
        for (int i = 0; i < keyCount; i++) {
            Integer objIndex = keyColumnIndexes.get(i);
            int colIdx = CommonUtils.toInt(objIndex);
            ColumnDef columnInfo = aColumns.get(colIdx);
            String clause = columnInfo.getName() + " = ";
            Object rawValue = columnInfo.getDefaultValue();
            String s = CommonUtils.toDisplayString(rawValue);
            clause += ValueConverter.formatValue(s, columnInfo.getType());
            whereClause = CommonUtils.appendWithAnd(whereClause, clause);
        }
        return whereClause;
    }

    private boolean showQueryResult(String sql, String totals) {
        boolean result = false;

        ArrayList<ColumnDef> aColumns;
        ArrayList<Object[]> aRows;

        if (sql != null) {
            try {
                TableData tableData = SqliteUtils.selectRowsDefault(sql);
                aColumns = tableData.getColumns();
                aRows = tableData.getRows();
                result = reloadTable(totals, aColumns, aRows);
            } catch (Exception e) {
                // A failed query is reported as a long toast, and the result stays false.
                Dialogs.showLongToast(this, CommonUtils.describeException(e));
            }
        }

        return result;
    }

    /**
     * Starts EditRowActivity in insert mode, with request 1301, for the table's columns.
     * selectedIndex becomes -1, so onActivityResult appends the new record instead of inserting it
     * at a position. Returns false for a system table or when no columns can be read.
     */
    private boolean openInsertEditor(String tableName) {
        boolean result = false;
        if (SqliteUtils.warnSystemTable(this, tableName)) return false;
        {
            selectedIndex = -1;
            recordColumns = SqliteUtils.getColumnsFor(this, tableName);
            if (recordColumns != null) {
                Intent intent = new Intent(this, EditRowActivity.class);
                int requestId = 1301;
                intent.putExtra("requestId", requestId);
                intent.putExtra("tableName", tableName);
                String recordOperationKeyHeader = CommonUtils.resolveResource("Add Record");
                intent.putExtra("recordOperationKeyHeader", recordOperationKeyHeader);
                String keyListTableColumnMetadata = tableName + "+ListTableColumnMetadata";
                intent.putExtra("keyListTableColumnMetadata", keyListTableColumnMetadata);
                SqliteUtils.putSetting(keyListTableColumnMetadata, recordColumns);
                startActivityForResult(intent, requestId);
                result = true;
            }
        }
        return result;
    }

    /**
     * Opens the multi-line query dialog prefilled with the saved query for this database and
     * table. When none is saved, a default is built on the table's default column that limits the
     * rows by its type. For a numeric column id the filter is id >= 0 and id <= 1000. Date and
     * time columns get a recent window. Other types get no where clause at all.
     */
    private boolean runQuery(String tableName) {
        boolean result = false;

        if (tableName != null) {
            try {
                String sql = getSavedQuery();
                if (sql == null) {
                    String columnName = SqliteUtils.getDefaultColumnName(tableName);
                    char type = SqliteUtils.getColumnTypeChar(tableName, columnName);
                    String valueClause = null;
                    if (ValueConverter.isNumericCode(type)) {
                        valueClause = columnName + " >= 0" +
                                CommonUtils.lineSeparator + " and "
                                + columnName + " <= 1000";
                    } else if (ValueConverter.isTextCode(type)) {
                        String sampleText = CommonUtils.quoteSingle("zz");
                        valueClause = columnName + " >= '00'" +
                                CommonUtils.lineSeparator + " and "
                                + columnName + " <= " + sampleText;
                    } else if (ValueConverter.isDateCode(type)) {
                        valueClause = columnName + " >= date('now', '-30 day')";
                    } else if (ValueConverter.isTimeCode(type)) {
                        valueClause = columnName + " >= datetime('now', '-3 day')";
                    }

                    sql = "Select * From " + CommonUtils.wrapInBrackets(tableName);
                    if (valueClause != null) {
                        // The line separator before " where " still leaves the surrounding spaces
                        // that extractWhereClause looks for.
                        sql += CommonUtils.lineSeparator + whereKeyword + valueClause;
                    }
                }
                String title = CommonUtils.resolveResource("Query Table");
                Dialogs.showMultiLineInputDialog(this, title, sql, getQueryListener());
                result = true;
            } catch (Exception e) {
                Dialogs.showLongToast(this, CommonUtils.describeException(e));
            }
        }

        return result;
    }

    /**
     * Keeps the query both in the path and in a persistent setting, so getSavedQuery finds it
     * again when the activity is reopened for the same database and table.
     */
    private void saveQueryState(String s) {
        setPath(s);
        SqliteUtils.putSetting(getQuerySettingKey(), s);
    }

    /**
     * Replaces columns and rows before deciding whether to show them (rows held back by the upgrade
     * dialog take their place only through its Later button). Rows are shown at once when
     * ads are off or the row count is within the getMediumSize limit. Otherwise an upgrade
     * dialog appears. When the count is within the getDensityDpiShort limit or the install is recent, the
     * dialog's listener shows the rows. When both hold, a setting keyed by network state, database
     * and table is stored, and once it exists the rows are shown without the dialog. The result is
     * false whenever the rows were not displayed yet, unless the getDensityDpiShort limit holds.
     */
    private boolean loadTableQuery(String sql) {
        boolean result = false;

        if (sql != null) {
            try {
                TableData tableData = SqliteUtils.selectRowsDefault(sql);
                // The previously shown columns and rows are kept here so they can be put back when
                // an upgrade dialog holds the new rows back.
                ArrayList<ColumnDef> shownColumns = columns;
                ArrayList<Object[]> shownRows = rows;
                columns = tableData.getColumns();
                rows = tableData.getRows();
                if (!SqliteUtils.adsEnabled) {
                    result = showFirstPage();
                } else {
                    int rowCount = CommonUtils.sizeOf(rows);
                    if (rowCount <= SqliteUtils.getMediumSize(this)) {
                        result = showFirstPage();
                    } else {
                        boolean withinSecondLimit = rowCount <= SqliteUtils.getDensityDpiShort(this);
                        boolean isInstalledRecently = SqliteUtils.isInstalledRecently();
                        String message;
                        DialogInterface.OnClickListener listener;
                        if (withinSecondLimit || isInstalledRecently) {
                            if (withinSecondLimit && isInstalledRecently) {
                                // The key combines network state, database and table, so each
                                // combination asks only once before the rows are shown directly.
                                String keyClickedToday = "Net" + SqliteUtils.hasNetworkCached(this) + "_" + getSql()
                                        + "_" + getHeading() + "_supportForAppEditTableDaily";
                                Object valClickedToday = SqliteUtils.getSetting(keyClickedToday);
                                if (valClickedToday != null) {
                                    return showFirstPage();
                                } else {
                                    SqliteUtils.putSetting(keyClickedToday, "+");
                                }
                            }
                            message = SqliteUtils.getLaterLabel();
                            final ArrayList<ColumnDef> laterColumns = columns;
                            final ArrayList<Object[]> laterRows = rows;
                            listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    columns = laterColumns;
                                    rows = laterRows;
                                    showFirstPage();
                                }
                            };
                        } else {
                            message = SqliteUtils.getCancelLabel();
                            listener = null;
                        }
                        // Rows held back by the dialog are not kept, so paging and row taps go on
                        // over the rows shown.
                        columns = shownColumns;
                        rows = shownRows;
                        showUpgradeDialog(message, listener);
                        result = withinSecondLimit;
                    }
                }
            } catch (Exception e) {
                Dialogs.showLongToast(this, CommonUtils.describeException(e));
            }
        }
        return result;
    }

    /**
     * No upper clamp is needed here, since the next button is hidden once the last page is shown.
     */
    private boolean nextPage(String tableName) {
        pageOffset += getPageSize();
        return showRows(columns, rows, pageOffset);
    }

    /**
     * Clamped at zero so that repeated taps can never give a negative offset.
     */
    private boolean previousPage(String tableName) {
        pageOffset -= getPageSize();
        if (pageOffset < 0) pageOffset = 0;
        return showRows(columns, rows, pageOffset);
    }

    /**
     * Looks the name up among the columns of the current query result, not the table's full column
     * list.
     */
    private int getKeyColumnIndex(String keyColumnName) {
        return SqliteUtils.indexOfColumn(columns, keyColumnName);
    }

    /**
     * Joins name:value for each key column of each unique index, separated by commas. Index i plus
     * column j is zero only for the very first pair, so a single-column key with value 7 gives
     * id:7 and a two-column key gives a:1, b:x. showRowMenu calls it right after
     * loadUniqueKeyValues has called setValues on the indexes.
     */
    private String buildRecordKeyText(String tableName) {
        ArrayList<IndexInfo> indexes = SqliteUtils.getFirstUniqueIndexes(tableName);
        int indexCount = CommonUtils.sizeOf(indexes);
        int colCount;
        String text = "";
        for (int i = 0; i < indexCount; i++) {
            IndexInfo indexInfo = indexes.get(i);
            String[] columns = indexInfo.getColumnNames();
            colCount = CommonUtils.lengthOf(columns);
            Object[] values = indexInfo.getValues();
            for (short j = 0; j < colCount; j++) {
                String key = columns[j];
                if (i + j > 0) {
                    text += ", ";
                }
                text += key + ":" + CommonUtils.toDisplayString(values[j]);
            }
        }
        return text;
    }

    /**
     * Builds the same pairs as buildRecordKeyText, but as name = SQL literal joined by and. The
     * result is the where clause responseRecordQuery uses to re-select the record. With no indexes
     * it is the empty string.
     */
    private String buildWhereClause(String tableName) {
        ArrayList<IndexInfo> indexes = SqliteUtils.getFirstUniqueIndexes(tableName);
        int indexCount = CommonUtils.sizeOf(indexes);
        int colCount;
        String text = "";
        for (int i = 0; i < indexCount; i++) {
            IndexInfo indexInfo = indexes.get(i);
            String[] columns = indexInfo.getColumnNames();
            colCount = CommonUtils.lengthOf(columns);
            Object[] values = indexInfo.getValues();
            for (short j = 0; j < colCount; j++) {
                String key = columns[j];
                if (i + j > 0) {
                    text += " and ";
                }
                text += key + " = " + ValueConverter.toSqlLiteral(values[j]);
            }
        }
        return text;
    }

    private void showHelp(String tableName) {
        String template = "advise.edit.table";
        String description = CommonUtils.formatTemplate(template, tableName);
        Dialogs.showInfoDialog(this, description);
    }

    /**
     * Setting key for the saved query: database, table and a fixed suffix, for example
     * mydb_t_QueryTable for database mydb and table t.
     */
    private String getQuerySettingKey() {
        return getSql() + "_" + getHeading() + "_QueryTable";
    }

    /**
     * The path acts as an in-memory copy of the saved query; the setting is read only while the
     * path is null, and the result is then stored back into the path.
     */
    private String getSavedQuery() {
        String s = getPath();
        if (s == null) {
            Object obj = SqliteUtils.getSetting(getQuerySettingKey());
            s = CommonUtils.toText(obj);
            setPath(s);
        }
        return s;
    }

    private DialogInterface.OnClickListener getQueryListener() {
        if (queryListener != null) return queryListener;
        queryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The query is saved before it runs, so even a query that fails is offered again
                // the next time the dialog opens.
                String sql = Dialogs.getMultiLineText();
                saveQueryState(sql);
                loadTableQuery(sql);
            }
        };
        return queryListener;
    }

    private View.OnClickListener getRowClickListener() {
        if (rowClickListener != null) return rowClickListener;
        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRowMenu(view, getHeading());
            }
        };
        return rowClickListener;
    }

    /**
     * Used whenever a new result replaces the rows, so display always restarts at row 1.
     */
    private boolean showFirstPage() {
        pageOffset = 0;
        return showRows(columns, rows, pageOffset);
    }

    protected TextView createTextView(String text, float size) {
        return createTextView(text, size, textColor);
    }

    protected TextView createTextView(String text, float size, int color) {
        return createTextView(text, size, color, valuePadding, labelPadding, smallPadding, rowPadding);
    }

    /**
     * setPadding takes pixels, while setTextSize with one argument takes scaled pixels; the
     * shorter overloads fill in 8 left, 8 top, 5 right and 8 bottom.
     */
    protected TextView createTextView(String text, float size, int color,
                                      int leftPadding, int topPadding,
                                      int rightPadding, int bottomPadding) {
        TextView result = new TextView(this);
        result.setText(text);
        result.setTextSize(size);
        result.setTextColor(color);
        result.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        result.setMinLines(1);
        return result;
    }

    /**
     * Used for header and data cells alike; all cells get the same 18 sp size and padding.
     */
    protected TextView createHeaderView(String text) {
        return createTextView(text, 18);
    }

    @Override
    public boolean showAdBanner() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        return SqliteUtils.showAdBanner(this, adLayout);
    }

    /**
     * Reads the database and table from the launching intent and finishes the activity when no
     * extras exist. It then binds the screen's buttons to the table name, and finally opens the
     * query dialog, so no rows appear until a query is confirmed.
     */
    public void setUpScreen() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Dialogs.showLongToast(this, "No bundle extras!");
            finish();
            return;
        }
        final String sql = extras.getString("dbNameFull");
        setSql(sql);
        final String tableName = extras.getString("tableName");
        setHeading(tableName);

        setContentView(R.layout.edittable);
        TextView tv;
        tv = (TextView) findViewById(R.id.tvTitle);
        String title = SqliteUtils.getDbTableLabel() + ": " + tableName;
        tv.setText(title);

        tableLayout = (TableLayout) findViewById(R.id.tableLayoutEditTable);

        ImageButton btn = (ImageButton) findViewById(R.id.imgBtnReturn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCanceled();
            }
        });

        btn = (ImageButton) findViewById(R.id.imgBtnHelp);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(tableName);
            }
        });

        btn = (ImageButton) findViewById(R.id.imgBtnAdd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInsertEditor(tableName);
            }
        });

        btn = (ImageButton) findViewById(R.id.imgBtnQuery);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runQuery(tableName);
            }
        });

        nextPageButton = (ImageButton) findViewById(R.id.imgBtnPgDn);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage(tableName);
            }
        });
        // Both paging buttons start hidden; showRows decides between GONE and VISIBLE once rows
        // are loaded.
        nextPageButton.setVisibility(View.INVISIBLE);
        previousPageButton = (ImageButton) findViewById(R.id.imgBtnPgUp);
        previousPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage(tableName);
            }
        });
        previousPageButton.setVisibility(View.INVISIBLE);
        exportButton = (ImageButton) findViewById(R.id.imgBtnExport);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table name is stored as the last export file name before the export type
                // list is shown.
                SqliteUtils.putSetting("exportFileNameThatLastInput", tableName);
                showExportTypes();
            }
        });

        runQuery(tableName);
        showAdBanner();
    }

    protected String getShowRecordLabel() {
        return CommonUtils.resolveResource("Show Record");
    }

    protected String getUpdateRecordLabel() {
        return CommonUtils.resolveResource("Update Record");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, and request 10001, go to the superclass unhandled.
        if ((resultCode == RESULT_OK) && (requestCode != 10001)) {
            // The result of exportWithCurrentData carries the new SQL, plus a "summaryColumns"
            // extra that is passed on as the totals for reloadTable.
            if (requestCode == 1401) {
                Bundle extras = (data == null) ? null : data.getExtras();
                if (extras != null) {
                    String sql = extras.getString("sql");
                    String totals = extras.getString("summaryColumns");
                    showQueryResult(sql, totals);
                }
                return;
            }
            // With no rows in memory there is nothing to patch, so the saved query is simply run
            // again.
            int rowCount = CommonUtils.sizeOf(rows);
            if (rowCount <= 0) {
                loadTableQuery(getPath());
                return;
            }
            // Delete only drops the tapped row from the list; the database change is left to the
            // editor.
            if (requestCode == 1304) { // Record Delete
                if ((selectedIndex >= 0) && (selectedIndex < rowCount)) {
                    rows.remove(selectedIndex);
                }
                reloadRows();
                return;
            }
            // Update removes the old row here and, below, puts the re-queried version back at the
            // same index.
            if (requestCode == 1303) { // Record Update
                if ((selectedIndex >= 0) && (selectedIndex < rowCount)) {
                    rows.remove(selectedIndex);
                }
            } else if (requestCode == 1301) { // Record Insert
                selectedIndex = -1;
            } else {
                return;
            }
            // The re-query needs column metadata from the edit round trip. With one column or
            // fewer, or no key clause, it is skipped and the page is only redrawn.
            String tableName = getHeading();
            // With key id = 7 and a filter x > 3, the query below is Select * From T where id = 7
            // and exists (Select 1 From (Select * From T where x > 3) where id = 7), T being the
            // wrapped table name.
            String whereClause = (CommonUtils.sizeOf(recordColumns) <= 1) ? null : buildWhereFromKeys(tableName, recordColumns);
            if (whereClause != null) {
                // The table stays right after From, where the column types are looked up. The
                // key lookup must also find the record among the rows of the current query's
                // filter, so an edited or inserted record that no longer matches the filter is not
                // put back into the list. An OR, ORDER BY or LIMIT in the filter stays inside the
                // inner query.
                String source = CommonUtils.wrapInBrackets(tableName);
                String sql = "Select * From " + source + whereKeyword + whereClause;
                String toAppend = extractWhereClause();
                if (toAppend != null) {
                    sql += " and exists (Select 1 From (Select * From " + source + whereKeyword + toAppend + ")"
                            + whereKeyword + whereClause + ")";
                }
                TableData tableData = SqliteUtils.queryTableSafely(this, sql);
                ArrayList<Object[]> foundRows = (tableData == null) ? null : tableData.getRows();
                int count = CommonUtils.sizeOf(foundRows);
                // Only the first match is used. For an update at index 5 of 10 rows, the found row
                // goes back to index 5; rowCount still counts the removed row, so an update of the
                // last row appends.
                if (count >= 1) {
                    Object[] foundRow = foundRows.get(0);
                    if ((selectedIndex >= 0) && (selectedIndex < rowCount)) {
                        rows.add(selectedIndex, foundRow);
                    } else {
                        rows.add(foundRow);
                    }
                }
            }
            reloadRows();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * setUpScreen runs only for this exact class; an instance of a subclass skips it here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class cls = this.getClass();
        if (cls.equals(EditTableActivity.class)) {
            setUpScreen();
        }
    }

    protected String getDeleteRecordLabel() {
        return CommonUtils.resolveResource("Delete Record");
    }

    /**
     * The order Show, Delete, Update fixes the which values that responseRecordQuery maps to
     * requests 1302, 1304 and 1303. The list is built once and cached.
     */
    protected ArrayList<Object> getRecordMenuItems() {
        if (menuItems != null) return menuItems;
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(getShowRecordLabel());
        result.add(getDeleteRecordLabel());
        result.add(getUpdateRecordLabel());
        menuItems = result;
        return result;
    }

    /**
     * Opens the report designer with request 1401. It passes the database, the table and the
     * current query's where clause, and puts the current columns in a setting under the same key
     * naming as the record editor. onActivityResult later receives the SQL and totals it returns.
     */
    @Override
    protected boolean exportWithCurrentData() {
        Intent intent = new Intent(this, RepListDesignActivity.class);
        int requestId = 1401;
        intent.putExtra("requestId", requestId);
        String sqliteDbPath = getSql();
        intent.putExtra("dbNameFull", sqliteDbPath);
        String tableName = getHeading();
        intent.putExtra("tableName", tableName);
        String keyListTableColumnMetadata = tableName + "+ListTableColumnMetadata";
        intent.putExtra("keyListTableColumnMetadata", keyListTableColumnMetadata);
        SqliteUtils.putSetting(keyListTableColumnMetadata, columns);
        String whereClause = extractWhereClause();
        intent.putExtra("sqlWhere", whereClause);
        startActivityForResult(intent, requestId);
        return true;
    }
}
