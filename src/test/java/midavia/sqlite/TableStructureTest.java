package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class TableStructureTest extends AppTestBase {

    /**
     * Set by openDbList; query, columns, indexes and tables read this file, so openDbList must run
     * first.
     */
    private File db;

    @Test
    public void newTableIsCreatedWithItsIndexesAndListed() throws Exception {
        TableAdminActivity admin = openDbList();
        // A new table starts with a RowId and a Column2 column and a unique index on RowId, as the
        // later assertions show.
        TableStructureActivity tsa = openFromList(admin, null, "New Table");
        ((EditText) tsa.findViewById(R.id.etTableName)).setText("Person");
        // In a column row, cell 1 is the name, cell 2 opens the type list and cell 4 is the Not
        // Null box; clearing it gives Age notnull 0.
        TableRow age = addRow(tsa, R.id.tbLayoutColumns);
        type(age, 1, "Age");
        click(age.getChildAt(2));
        pick("INTEGER");
        ((CheckBox) age.getChildAt(4)).setChecked(false);
        TableRow idx = addRow(tsa, R.id.tbLayoutIndexes);
        // Cell 1 of an index row opens the column list, and each pick appends a column, giving
        // (Age,Column2).
        for (String column : new String[] {"Age", "Column2"}) {
            click(idx.getChildAt(1));
            pick(column);
        }
        click(tsa.findViewById(R.id.imgBtnSave));
        assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
        assertEquals("RowId INTEGER 1, Column2 VARCHAR(20) 1, Age INTEGER 0", columns("Person"));
        assertEquals("PersonAgeIdx2(Age,Column2), PersonUIdx u(RowId)", indexes("Person"));
        // Hands the result back to the list so its result handler runs before the label is tapped
        // to show Person.
        shadowOf(admin).receiveResult(tsa.getIntent(), Activity.RESULT_OK, null);
        click(dbLabel(admin));
        assertNotNull(find(admin.getWindow().getDecorView(), v -> v instanceof TextView && "Person".equals(text(v))));
    }

    @Test
    public void newTableChecksAreReported() throws Exception {
        TableStructureActivity tsa = openFromList(openDbList(), null, "New Table");
        EditText name = tsa.findViewById(R.id.etTableName);
        name.setText("Per-son");
        assertSaveWarns(tsa, "The name Per-son contains the invalid character -.");
        // Besides warning, the save strips the dash from the name field.
        assertEquals("Person", name.getText().toString());
        // The name is 21 characters long, and the save is refused with this message.
        name.setText("P23456789012345678901");
        assertSaveWarns(tsa, "Table name is required.");
        name.setText("Person");
        EditText indexName = (EditText) row(tsa, R.id.tbLayoutIndexes, 1).getChildAt(3);
        // Cell 3 of an index row is its name; "[TableX]" is replaced by the table name, giving 6 +
        // 27 = 33 characters, over the limit of 30.
        indexName.setText("[TableX]UniqueIndexOfTheRowIdColumn");
        assertSaveWarns(tsa, "Index name PersonUniqueIndexOfTheRowIdColumn can be at most 30 characters.");
        indexName.setText("[TableX]UIdx");
        CheckBox notNull = (CheckBox) row(tsa, R.id.tbLayoutColumns, 1).getChildAt(4);
        notNull.setChecked(false);
        // Row 1 is RowId, the column of the unique index, so it must keep Not Null.
        assertSaveWarns(tsa, "Unique index column 'RowId' must be Not Null.");
        notNull.setChecked(true);
        ((CheckBox) row(tsa, R.id.tbLayoutIndexes, 1).getChildAt(2)).setChecked(false);
        assertSaveWarns(tsa, "There is no unique index for table Person.");
        for (String column : new String[] {"C3", "C4", "C5"})
            type(addRow(tsa, R.id.tbLayoutColumns), 1, column);
        TableRow idx = addRow(tsa, R.id.tbLayoutIndexes);
        for (String column : new String[] {"RowId", "Column2", "C3", "C4", "C5"}) {
            click(idx.getChildAt(1));
            pick(column);
        }
        // The fifth pick is refused, and the field keeps only the first four columns joined by
        // commas.
        assertEquals("An index may contain at most 4 columns.", alertMessage());
        assertEquals("RowId,Column2,C3,C4", ((EditText) idx.getChildAt(1)).getText().toString());
        addRow(tsa, R.id.tbLayoutIndexes);
        addRow(tsa, R.id.tbLayoutIndexes);
        click(row(tsa, R.id.tbLayoutIndexes, 0).getChildAt(0));
        assertEquals("The number of indexes of a table is limited to 4.", alertMessage());
        // With the header and four index rows the layout has 5 children; a fifth index row is
        // refused.
        assertEquals(5, ((TableLayout) tsa.findViewById(R.id.tbLayoutIndexes)).getChildCount());
        // None of the refused saves created a table.
        assertEquals("", tables());
    }

    /**
     * Item has a unique index on Id, a plain index on Name and two rows; in the columns grid row 0
     * is the header and rows 1 to 5 are Id, Name, Old, Price and Note.
     */
    private static final String[] ITEM = {
            "CREATE TABLE Item(Id INTEGER NOT NULL, Name VARCHAR(30) NOT NULL, Old INTEGER, Price DECIMAL, Note VARCHAR(10))",
            "CREATE UNIQUE INDEX ItemUIdx ON Item(Id)", "CREATE INDEX ItemNameIdx ON Item(Name)",
            "INSERT INTO Item VALUES(1, 'Pencil', 7, 2.5, 'blue ink')", "INSERT INTO Item VALUES(2, 'Cap', 8, 1, 'red')"};

    @Test
    public void renameIsConfirmedAndAFailedRenameIsReported() throws Exception {
        // The extra table Other gives the first rename a name to collide with.
        TableStructureActivity tsa = openFromList(openDbList(append(ITEM, "CREATE TABLE Other(X INTEGER)")), "Item", "Table Columns and Indexes");
        EditText name = tsa.findViewById(R.id.etTableName);
        name.setText("Other");
        assertEquals("Table 'Item' will be renamed to 'Other'.", saveAndConfirm(tsa));
        String error = alertMessage();
        assertTrue(error, error.contains("there is already another table or index with this name: Other"));
        // SQLite's error is shown and the screen stays open for another try.
        assertFalse(tsa.isFinishing());
        name.setText("Goods");
        saveAndConfirm(tsa);
        assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
        assertEquals("Goods, Other", tables());
        // After the rename to Goods the rows are kept.
        assertEquals("1 Pencil, 2 Cap", query("SELECT Id, Name FROM Goods ORDER BY Id", "%s %s"));
    }

    @Test
    public void changedColumnsRebuildTheTableKeepingItsRows() throws Exception {
        TableStructureActivity tsa = openFromList(openDbList(ITEM), "Item", "Table Columns and Indexes");
        // Row 3 is Old and is deleted, so Price and Note move up to rows 3 and 4.
        click(row(tsa, R.id.tbLayoutColumns, 3).getChildAt(0));
        pick("Delete Column");
        click(row(tsa, R.id.tbLayoutColumns, 4).getChildAt(0));
        // Note moves above Price, so row 3 is Note and row 4 is Price.
        pick("Move Up");
        TableRow note = row(tsa, R.id.tbLayoutColumns, 3);
        type(note, 1, "Remark");
        // Row 2 is Name, and cell 3 sets its length to 3.
        type(row(tsa, R.id.tbLayoutColumns, 2), 3, "3");
        TableRow price = row(tsa, R.id.tbLayoutColumns, 4);
        click(price.getChildAt(2));
        pick("BIGDECIMAL");
        ((CheckBox) price.getChildAt(4)).setChecked(true);
        // The new column takes the default VARCHAR(20) and is left nullable.
        TableRow qty = addRow(tsa, R.id.tbLayoutColumns);
        type(qty, 1, "Qty");
        ((CheckBox) qty.getChildAt(4)).setChecked(false);
        String message = saveAndConfirm(tsa);
        assertTrue(message, message.contains("Column 'Note' will be renamed to 'Remark'."));
        assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
        assertEquals("Id INTEGER 1, Name VARCHAR(3) 1, Remark VARCHAR(10) 0, Price BIGDECIMAL 1, Qty VARCHAR(20) 0", columns("Item"));
        assertEquals("ItemNameIdx(Name), ItemUIdx u(Id)", indexes("Item"));
        // The rebuild keeps the rows: Pencil is cut to Pen by the new length 3, and the new Qty
        // column is null.
        assertEquals("1 Pen blue ink 2.5 null, 2 Cap red 1 null", query("SELECT * FROM Item ORDER BY Id", "%s %s %s %s %s"));
        // Only Item remains, so no rebuild table is left behind.
        assertEquals("Item", tables());
    }

    @Test
    public void deletingOnlyTheLastColumnDropsIt() throws Exception {
        TableStructureActivity tsa = openFromList(openDbList(ITEM), "Item", "Table Columns and Indexes");
        // Row 5 is Note, the last column; deleting only it drops it without other changes.
        click(row(tsa, R.id.tbLayoutColumns, 5).getChildAt(0));
        pick("Delete Column");
        String message = saveAndConfirm(tsa);
        assertTrue(message, message.contains("Column 'Note' will be dropped."));
        assertEquals("Id INTEGER 1, Name VARCHAR(30) 1, Old INTEGER 0, Price DECIMAL 0", columns("Item"));
    }

    @Test
    public void aFailedRenameOfTheRebuiltTableIsReported() throws Exception {
        // A temporary table shadows Item on the app's connection: the rebuild drops it, and the
        // rename back then meets the real Item.
        TableAdminActivity admin = openDbList(ITEM);
        // The database icon is the ImageButton whose tag has no table name.
        click(find(admin.getWindow().getDecorView(), v -> v instanceof ImageButton && isDbTag(v, null)));
        pick("Database Operation Command");
        // The negative button goes past the upgrade dialog to the command input.
        answer(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog command = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) command.findViewById(R.id.editTextMulti)).setText("CREATE TEMP TABLE Item(Id INTEGER NOT NULL PRIMARY KEY, Name VARCHAR(30))");
        click(command.getButton(DialogInterface.BUTTON_POSITIVE));
        TableStructureActivity tsa = openFromList(admin, "Item", "Table Columns and Indexes");
        ((CheckBox) row(tsa, R.id.tbLayoutColumns, 2).getChildAt(4)).setChecked(true);
        saveAndConfirm(tsa);
        String error = alertMessage();
        assertTrue(error, error.contains("there is already another table or index with this name: Item"));
        assertFalse(tsa.isFinishing());
        // The rebuilt copy tempXItem is left in the file beside Item.
        assertEquals("Item, tempXItem", tables());
    }

    @Test
    public void indexChangesDropAndCreateIndexesOnly() throws Exception {
        // An extra index on Price is added so one index can be dropped.
        TableStructureActivity tsa = openFromList(openDbList(append(ITEM, "CREATE INDEX ItemPriceIdx ON Item(Price)")), "Item", "Table Columns and Indexes");
        TableLayout indexes = tsa.findViewById(R.id.tbLayoutIndexes);
        // Index rows are found by the name in cell 3, since their order is not fixed here.
        TableRow priceIdx = (TableRow) find(indexes, v -> v instanceof TableRow && "ItemPriceIdx".equals(text(((TableRow) v).getChildAt(3))));
        click(priceIdx.getChildAt(0));
        pick("Delete Index");
        TableRow nameIdx = (TableRow) find(indexes, v -> v instanceof TableRow && "ItemNameIdx".equals(text(((TableRow) v).getChildAt(3))));
        ((CheckBox) nameIdx.getChildAt(2)).setChecked(true);
        TableRow added = addRow(tsa, R.id.tbLayoutIndexes);
        click(added.getChildAt(1));
        pick("Price");
        String message = saveAndConfirm(tsa);
        assertTrue(message, message.contains("Index 'ItemPriceIdx' will be dropped."));
        assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
        // The new index on Price is named ItemPriceIdx3, and the columns stay as they were.
        assertEquals("ItemNameIdx u(Name), ItemPriceIdx3(Price), ItemUIdx u(Id)", indexes("Item"));
        assertEquals("Id INTEGER 1, Name VARCHAR(30) 1, Old INTEGER 0, Price DECIMAL 0, Note VARCHAR(10) 0", columns("Item"));
    }

    @Test
    public void leavingWithChangesAsksToSaveAndHelpShowsTheAdvice() throws Exception {
        TableAdminActivity admin = openDbList();
        TableStructureActivity tsa = openFromList(admin, null, "New Table");
        // After three idle seconds the screen shows its advice by itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(alertMessage().startsWith("Choose the database and enter the table name"));
        click(tsa.findViewById(R.id.imgBtnHelp));
        assertTrue(alertMessage().startsWith("Choose the database and enter the table name"));
        // Even an empty new column row counts as a change, so leaving asks first.
        addRow(tsa, R.id.tbLayoutColumns);
        tsa.onBackPressed();
        // The negative answer leaves without saving, with RESULT_CANCELED.
        assertEquals("Your table has been updated.", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tsa).getResultCode());
        assertTrue(tsa.isFinishing());

        tsa = openFromList(admin, null, "New Table");
        ((EditText) tsa.findViewById(R.id.etTableName)).setText("Person");
        type(addRow(tsa, R.id.tbLayoutColumns), 1, "Extra");
        click(tsa.findViewById(R.id.imgBtnReturn));
        // From the return button, OK saves first; Extra gets VARCHAR(20) and Not Null by default.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
        assertEquals("RowId INTEGER 1, Column2 VARCHAR(20) 1, Extra VARCHAR(20) 1", columns("Person"));

        // Typing in a loaded table's field or ticking its box also asks.
        shadowOf(admin).receiveResult(tsa.getIntent(), Activity.RESULT_OK, null);
        tsa = openFromList(admin, "Person", "Table Columns and Indexes");
        // Row 3 is Extra; typing into its length cell alone counts as a change.
        type(row(tsa, R.id.tbLayoutColumns, 3), 3, "30");
        tsa.onBackPressed();
        assertEquals("Your table has been updated.", answer(DialogInterface.BUTTON_NEGATIVE));
        tsa = openFromList(admin, "Person", "Table Columns and Indexes");
        ((CheckBox) row(tsa, R.id.tbLayoutColumns, 3).getChildAt(4)).setChecked(false);
        tsa.onBackPressed();
        assertEquals("Your table has been updated.", answer(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void unpaidAfterTheInstallLimitsShowsTheUpgradeDialogAndRunsNoSql() throws Exception {
        // The install date is set 20 days back.
        IniFile.setValue("SQLite_Install_YearMonthDay",
                CommonUtils.formatDate(new Date(System.currentTimeMillis() - 20 * 86400000L), CommonUtils.datePattern));
        TableAdminActivity admin = openDbList(ITEM);
        TableStructureActivity tsa = openFromList(admin, null, "New Table");
        ((EditText) tsa.findViewById(R.id.etTableName)).setText("Person");
        click(tsa.findViewById(R.id.imgBtnSave));
        // Both a new table and a rename stop at the upgrade dialog.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).startsWith("Support the development"));
        tsa = openFromList(admin, "Item", "Table Columns and Indexes");
        ((EditText) tsa.findViewById(R.id.etTableName)).setText("Goods");
        click(tsa.findViewById(R.id.imgBtnSave));
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).startsWith("Support the development"));
        assertFalse(tsa.isFinishing());
        // The screen stays open, Item keeps its name and Person is not created.
        assertEquals("Item", tables());
    }

    // --- helpers ---

    /** Makes the database, lists it as the app's recent list does, opens the database list. */
    private TableAdminActivity openDbList(String... sql) {
        db = new File(storage, "shop.db");
        // NO_LOCALIZED_COLLATORS keeps Android from adding android_metadata to the file.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (String s : sql)
            d.execSQL(s);
        d.close();
        // shop.db becomes the only recent database, so the list shows just it.
        SqliteUtils.saveRecentDbs(new ArrayList<>(Arrays.asList(db.getPath())));
        SQLiteDbManActivity main = startMain();
        main.findViewById(R.id.imgBtnDatabase).performClick();
        return startNext(main, TableAdminActivity.class);
    }

    /** Database icon (table null), or database label then table icon; then the menu entry. */
    private TableStructureActivity openFromList(TableAdminActivity admin, String table, String entry) {
        // For a null table this matches the database icon, otherwise the icon of that table.
        Predicate<View> icon = v -> v instanceof ImageButton && isDbTag(v, table);
        // When the icon is not in the tree, the tables are hidden, so tapping the database label
        // first lists them.
        if (find(admin.getWindow().getDecorView(), icon) == null)
            click(dbLabel(admin));
        click(find(admin.getWindow().getDecorView(), icon));
        pick(entry);
        return startNext(admin, TableStructureActivity.class);
    }

    private static View dbLabel(TableAdminActivity admin) {
        // The label is the LinearLayout whose tag names the database and no table.
        return find(admin.getWindow().getDecorView(), v -> v instanceof LinearLayout && isDbTag(v, null));
    }

    private static String[] append(String[] a, String... b) {
        // Copies a and then writes b after it.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean isDbTag(View v, String table) {
        Object tag = v.getTag();
        // The tag must be a HashMap holding dbNameFull; a null table matches a tag without
        // tableName, since get then returns null.
        return tag instanceof HashMap && ((HashMap<?, ?>) tag).containsKey("dbNameFull")
                && Objects.equals(((HashMap<?, ?>) tag).get("tableName"), table);
    }

    private static TableRow row(Activity a, int table, int i) {
        // Child 0 of each grid is its header row.
        return (TableRow) ((TableLayout) a.findViewById(table)).getChildAt(i);
    }

    /** Taps the header's [+] and returns the new last row. */
    private static TableRow addRow(Activity a, int table) {
        // The header's first cell is the [+] button, and the new row is appended last.
        click(row(a, table, 0).getChildAt(0));
        TableLayout t = a.findViewById(table);
        return (TableRow) t.getChildAt(t.getChildCount() - 1);
    }

    private static void assertSaveWarns(TableStructureActivity tsa, String message) {
        click(tsa.findViewById(R.id.imgBtnSave));
        assertEquals(message, alertMessage());
        // Every refused save must leave the screen open.
        assertFalse(tsa.isFinishing());
    }

    /** Saves and answers the confirmation with OK; returns what it asked. */
    private static String saveAndConfirm(TableStructureActivity tsa) {
        click(tsa.findViewById(R.id.imgBtnSave));
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static String alertMessage() {
        // Idles first so the alert has been shown; the isShowing check makes a stale alert from an
        // earlier step fail the test.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed here so the next alert read is a new one.
        alert.dismiss();
        return message;
    }

    /** Presses a button of the alert dialog shown last and returns its message. */
    private static String answer(int button) {
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        String message = shadowOf(alert).getMessage().toString();
        click(alert.getButton(button));
        return message;
    }

    private static void type(TableRow row, int cell, String text) {
        EditText et = (EditText) row.getChildAt(cell);
        // Clicks first so the cell's click handler runs before the text changes.
        et.performClick();
        et.setText(text);
    }

    private static void click(View v) {
        // A view that was not found fails here rather than later as a null pointer.
        assertNotNull(v);
        v.performClick();
        latestDialog();
    }

    /** Picks an entry of the list dialog shown last. */
    private static void pick(String text) {
        View root = latestDialog().getWindow().getDecorView();
        // Matches the whole entry text, then clicks its parent, the entry itself.
        click((View) find(root, v -> v instanceof TextView && text.equals(text(v))).getParent());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String tables() {
        // android_metadata is left out, and the names are sorted and joined by ", ".
        return query("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'android_metadata' ORDER BY name", "%s");
    }

    /**
     * Searches depth first, the root before its children, and returns null when nothing matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null)
                    return f;
            }
        return null;
    }

    private String query(String sql, String format, String... args) {
        // A separate read-only connection, so the app's own connection and its temporary tables
        // are not seen.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Object[] values = new Object[c.getColumnCount()];
                for (int i = 0; i < values.length; i++)
                    values[i] = c.getString(i);
                sb.append(sb.length() == 0 ? "" : ", ").append(String.format(format, values));
            }
        } finally {
            d.close();
        }
        return sb.toString();
    }

    private String columns(String table) {
        // notnull is quoted because it is an SQL keyword; rows come in column order.
        return query("SELECT name, type, \"notnull\" FROM pragma_table_info(?) ORDER BY cid", "%s %s %s", table);
    }

    private String indexes(String table) {
        // Gives the index name, " u" for a unique index and its columns in seqno order, e.g.
        // "ItemUIdx u(Id)".
        return query("SELECT l.name, CASE l.\"unique\" WHEN 1 THEN ' u' ELSE '' END,"
                + " (SELECT group_concat(name) FROM (SELECT name FROM pragma_index_info(l.name) ORDER BY seqno))"
                + " FROM pragma_index_list(?) l ORDER BY l.name", "%s%s(%s)", table);
    }
}
