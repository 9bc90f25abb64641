/*
 * Robolectric tests of the database list screen. Each test builds SQLite files under the shared
 * storage folder, registers them in the settings' recent list and opens the list screen from the
 * main screen's Database button. It then taps rows, icons, dialog entries and buttons through the
 * helpers below. Checks cover the rows on screen, the started intents, the tables inside the files
 * and the settings read back after IniFile's static instance field is cleared. After every dialog
 * action the helpers idle the main looper, so handlers and posted work have run before the next
 * assertion.
 */
package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import midavia.app.ColumnDef;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The database list screen, reached from the main screen's Database button. */
public class TableAdminActivityTest extends AppTestBase {

    /**
     * Set by openAdmin; rows, tapRow, tapIcon and next all read from it, so openAdmin must run
     * first in every test.
     */
    private TableAdminActivity admin;

    // ---- helpers ----

    private File makeDb(String relPath, String... sql) {
        // The parent folders are made first because opening a database in a missing folder fails;
        // the statements run in the order given.
        File file = new File(storage, relPath);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) db.execSQL(s);
        // Closed before the screen opens, so the screen works only through its own connection.
        db.close();
        return file;
    }

    /** Registers the files in the recent list of the settings, then opens the screen from the main one. */
    private TableAdminActivity openAdmin(File... recent) throws Exception {
        SQLiteDbManActivity main = startMain();
        StringBuilder list = new StringBuilder();
        // Joins the paths with ";" and no leading separator, e.g. two files give "a;b" and no
        // files give an empty list.
        for (File f : recent) list.append(list.length() == 0 ? "" : ";").append(f.getPath());
        IniFile.setValue("RecentlyOpenedSQLiteDbList", list.toString());
        // Refreshed after the write so the settings instance the screen reads sees the new list
        // before the button is tapped.
        IniFile.getInstance().refresh();
        main.findViewById(R.id.imgBtnDatabase).performClick();
        // startNext takes the intent the Database button started and builds the list screen from
        // it.
        admin = startNext(main, TableAdminActivity.class);
        return admin;
    }

    /**
     * Returns the first TextView in tree order whose text contains part, so a short part can match
     * a longer name; a miss fails the test instead of returning null.
     */
    private static TextView find(View root, String part) {
        for (TextView t : textViews(root)) if (t.getText().toString().contains(part)) return t;
        throw new AssertionError("no text " + part);
    }

    /** Texts of the rows of the list, one a row. */
    private List<String> rows() {
        // Only LinearLayout children count as rows and other children are skipped; the first
        // TextView inside a row is its name.
        LinearLayout list = admin.findViewById(R.id.linearLayoutTable);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof LinearLayout)) continue;
            out.add(textViews(list.getChildAt(i)).get(0).getText().toString());
        }
        return out;
    }

    /**
     * Clicks the parent of the name text, which is the whole row; on a database this selects or
     * collapses it, on a table it opens the records.
     */
    private void tapRow(String name) {
        ((View) find(admin.findViewById(R.id.linearLayoutTable), name).getParent()).performClick();
    }

    /**
     * The row's first child is the icon, which opens the menu of that database or table rather
     * than selecting it.
     */
    private void tapIcon(String name) {
        ViewGroup row = (ViewGroup) find(admin.findViewById(R.id.linearLayoutTable), name).getParent();
        row.getChildAt(0).performClick();
    }

    /** Taps the entry of the list dialog shown last that holds the text. */
    private void choose(String part) {
        Dialog d = latestDialog();
        ((View) find(d.getWindow().getDecorView(), part).getParent()).performClick();
        // Idling runs the posted work of the click, so the next dialog or list change is in place
        // before the following step.
        ShadowLooper.idleMainLooper();
    }

    /** Types the text into the input dialog shown last and presses its OK button. */
    private void enter(String text) {
        AlertDialog d = (AlertDialog) latestDialog();
        EditText et = d.findViewById(R.id.editText);
        // The single-line field is tried first; the command dialog holds only the multi-line one.
        if (et == null) et = d.findViewById(R.id.editTextMulti);
        et.setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : textViews(root)) out.add(t.getText().toString());
        return out;
    }

    /** The screen asked last for, with its request code also in the extra "requestId". */
    private Intent next(Class<?> type, int requestCode) {
        // Each call takes the next recorded start, so consecutive calls check consecutive menu
        // actions; the request code must also be carried in the "requestId" extra.
        ShadowActivity.IntentForResult r = shadowOf(admin).getNextStartedActivityForResult();
        assertEquals(type.getName(), r.intent.getComponent().getClassName());
        assertEquals(requestCode, r.requestCode);
        assertEquals(requestCode, r.intent.getIntExtra("requestId", 0));
        return r.intent;
    }

    /**
     * Moves the main looper's clock forward by millis and runs delayed tasks that fall due;
     * searches and imports finish in such delayed work.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String message() {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage());
    }

    private static int count(File db, String table) {
        // Opens a separate read-only connection to the file. The table name is pasted into the
        // SQL, so it must be a plain name written in the test.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            d.close();
        }
    }

    private static List<String> tables(File db) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> out = new ArrayList<>();
        // Lists every row of type table, so system tables such as android_metadata appear as well.
        try (Cursor c = d.rawQuery("select name from sqlite_master where type = 'table'", null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        d.close();
        return out;
    }

    // ---- jobs ----

    @Test
    public void listShowsDatabasesAndTheTablesOfTheCurrentSorted() throws Exception {
        // The mixed-case names zeta and Beta check that the sort ignores case; other.db has no
        // tables.
        File a = makeDb("dbs/alpha.db", "create table zeta(x)", "create table Beta(y)");
        File b = makeDb("dbs/other.db");
        openAdmin(a, b);
        LinearLayout list = admin.findViewById(R.id.linearLayoutTable);
        assertEquals(LinearLayout.VERTICAL, list.getOrientation());
        // Before a database is chosen, only the database names are listed.
        assertEquals(List.of("alpha", "other"), rows());
        String size = ((TextView) ((ViewGroup) find(list, "alpha").getParent()).getChildAt(2)).getText().toString();
        // The size label holds the path shortened with a leading "..", then a size of at least 1
        // KB.
        assertTrue(size, size.matches("\\.\\..*/dbs/alpha\\.db, [1-9][0-9.]*KB"));

        tapRow("alpha");
        assertEquals(a.getPath(), SqliteUtils.getCurrentDbName());
        // The chosen database's label takes the color value asserted here.
        assertEquals(0xffff00ff, find(list, "alpha").getCurrentTextColor());
        List<String> shown = rows();
        assertEquals("alpha", shown.get(0));
        assertEquals("other", shown.get(shown.size() - 1));
        List<String> names = shown.subList(1, shown.size() - 1);
        // The tables sit between the chosen database and the next one, and sqlite_master is listed
        // among them.
        assertTrue(names.toString(), names.containsAll(List.of("Beta", "sqlite_master", "zeta")));
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        // The names must equal their case-insensitive sort, so Beta comes before sqlite_master and
        // zeta.
        assertEquals(sorted, names);

        // Tapping the current database again hides its tables.
        tapRow("alpha");
        assertEquals(List.of("alpha", "other"), rows());

        admin.findViewById(R.id.imgBtnHelp).performClick();
        assertTrue(message().startsWith("Tap a database name"));
        admin.findViewById(R.id.imgBtnReturn).performClick();
        // The return button finishes the screen with RESULT_CANCELED.
        assertTrue(admin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(admin).getResultCode());
    }

    @Test
    public void openDatabaseWalksFoldersAndOpensTheChosenFile() throws Exception {
        File a = makeDb("dbs/alpha.db");
        File c = makeDb("dbs/sub/cat.db", "create table pets(name)");
        openAdmin(a);
        // Makes alpha's folder the start folder of the file browser.
        IniFile.setValue("SQLiteDbDirectory", a.getParent());
        admin.findViewById(R.id.imgBtnOptions).performClick();
        choose("Open Database");
        // The "=>[sub]" entry steps into the sub folder.
        choose("=>[sub]");
        choose("cat.db");
        assertEquals(c.getPath(), SqliteUtils.getCurrentDbName());
        // cat becomes current and its tables follow its row; android_metadata is the table Android
        // adds when it opens a database.
        assertEquals(List.of("alpha", "cat", "android_metadata", "pets", "sqlite_master"), rows());
        setStatic(IniFile.class, "instance", null);
        // The opened file is appended after the existing entry, and its folder becomes the new
        // start folder.
        assertEquals(a.getPath() + ";" + c.getPath(), IniFile.getValue("RecentlyOpenedSQLiteDbList"));
        assertEquals(c.getParent(), IniFile.getValue("SQLiteDbDirectory"));

        admin.findViewById(R.id.imgBtnOptions).performClick();
        choose("Open Database");
        // The browser now starts in sub, so cat.db is offered directly; opening it again is
        // refused with a message.
        choose("cat.db");
        assertEquals("Database cat has already been opened.", message());
    }

    @Test
    public void searchKeepsTheFileTypesAndOpensAFoundFile() throws Exception {
        // deep.sqlite lies two folders below dbs and skip.db one below; no file is in the recent
        // list.
        File deep = makeDb("dbs/x/y/deep.sqlite", "create table t(a)");
        makeDb("dbs/x/skip.db");
        openAdmin();
        admin.findViewById(R.id.imgBtnOptions).performClick();
        choose("Search Database");
        enter("xyz");
        // The search finishes in delayed work, so the clock is advanced before its message is
        // read.
        idle(1000);
        assertEquals("No database file found in the directory", message());

        admin.findViewById(R.id.imgBtnOptions).performClick();
        choose("Search Database");
        // The file type entered last is offered again.
        assertEquals("xyz", ((EditText) latestDialog().findViewById(R.id.editText)).getText().toString());
        enter("sqlite");
        idle(1000);
        // With the type "sqlite" the .db file is not offered.
        assertFalse(texts(latestDialog().getWindow().getDecorView()).toString().contains("skip.db"));
        choose("deep.sqlite");
        assertEquals(deep.getPath(), SqliteUtils.getCurrentDbName());
        assertEquals("deep", rows().get(0));
        setStatic(IniFile.class, "instance", null);
        assertEquals("sqlite", IniFile.getValue("SQLiteDbFileTypes"));
        // The found file becomes the only recent entry and the type is saved.
        assertEquals(deep.getPath(), IniFile.getValue("RecentlyOpenedSQLiteDbList"));
    }

    @Test
    public void newDatabaseIsBuiltInAFolderMadeInTheBrowser() throws Exception {
        openAdmin();
        choose("New Database"); // the options open by themselves on the day of install with an empty list
        // The name is typed without an extension; the file is built as fresh.db.
        enter("fresh");
        choose("[New Folder]");
        enter("made");
        // The folder made in the browser is chosen, and the file is created inside it.
        choose("[Choose This Folder] made");
        File fresh = new File(storage, "made/fresh.db");
        assertTrue(fresh.isFile());
        assertEquals(fresh.getPath(), SqliteUtils.getCurrentDbName());
        assertEquals(List.of("fresh", "android_metadata", "sqlite_master"), rows());
        setStatic(IniFile.class, "instance", null);
        assertEquals(fresh.getPath(), IniFile.getValue("RecentlyOpenedSQLiteDbList"));

        admin.findViewById(R.id.imgBtnOptions).performClick();
        choose("New Database");
        enter("fresh");
        choose("[Choose This Folder] made");
        // Building the same name in the same folder is refused with a message.
        assertEquals("Database fresh.db has already been built.", message());
    }

    @Test
    public void databaseMenuStartsItsScreensAndRemovesFromTheList() throws Exception {
        File a = makeDb("dbs/alpha.db");
        File b = makeDb("dbs/beta.db");
        openAdmin(a, b);
        tapIcon("alpha");
        choose("Query Tables");
        // Query Tables starts QueryTablesActivity with request code 1002 and the full path.
        assertEquals(a.getPath(), next(QueryTablesActivity.class, 1002).getStringExtra("dbNameFull"));

        tapIcon("alpha");
        choose("New Table");
        // New Table starts TableStructureActivity with request code 1101.
        assertEquals(a.getPath(), next(TableStructureActivity.class, 1101).getStringExtra("dbNameFull"));

        tapIcon("alpha");
        choose("Remove From List");
        // Removing the current database clears it, drops its row and leaves only beta in the
        // recent list.
        assertEquals(null, SqliteUtils.getCurrentDb());
        assertEquals(List.of("beta"), rows());
        setStatic(IniFile.class, "instance", null);
        assertEquals(b.getPath(), IniFile.getValue("RecentlyOpenedSQLiteDbList"));
    }

    @Test
    public void commandRunsAfterTheUpgradeDialogAndReportsTheOutcome() throws Exception {
        File a = makeDb("dbs/alpha.db");
        openAdmin(a);
        tapIcon("alpha");
        choose("Database Operation Command");
        assertEquals("Support For Application", String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle()));
        // The command entry first shows the upgrade dialog; its negative button goes on to the
        // input.
        press(DialogInterface.BUTTON_NEGATIVE);
        enter("create table made(x)");
        // On success the message repeats the command, the table exists in the file and the list
        // shows it.
        assertEquals("The database command has been executed successfully: create table made(x)", message());
        assertTrue(tables(a).contains("made"));
        assertTrue(rows().contains("made"));

        tapIcon("alpha");
        choose("Database Operation Command");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The previous command is offered again in the multi-line field.
        assertEquals("create table made(x)", ((EditText) latestDialog().findViewById(R.id.editTextMulti)).getText().toString());
        enter("create tabel oops(x)");
        assertEquals("Error", String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle()));
        // The misspelled keyword makes SQLite fail, and its message appears under the title
        // "Error".
        assertTrue(message(), message().contains("syntax error"));
    }

    @Test
    public void tableMenuStartsItsScreensAndDropsTheTable() throws Exception {
        File a = makeDb("dbs/alpha.db", "create table pets(id integer primary key, name text)");
        openAdmin(a);
        tapRow("alpha");
        tapRow("pets");
        // Tapping a table row itself starts EditTableActivity with request code 1201 and the table
        // name.
        assertEquals("pets", next(EditTableActivity.class, 1201).getStringExtra("tableName"));
        tapIcon("pets");
        choose("Edit Records");
        Intent edit = next(EditTableActivity.class, 1201);
        assertEquals(a.getPath(), edit.getStringExtra("dbNameFull"));
        assertEquals("pets", edit.getStringExtra("tableName"));
        tapIcon("pets");
        choose("Add Record");
        Intent add = next(EditRowActivity.class, 1301);
        assertEquals("pets", add.getStringExtra("tableName"));
        assertEquals("Add Record", add.getStringExtra("recordOperationKeyHeader"));
        @SuppressWarnings("unchecked")
        List<ColumnDef> cols = (List<ColumnDef>) SqliteUtils.getSetting(add.getStringExtra("keyListTableColumnMetadata"));
        // The column list travels as a key into SqliteUtils' settings, not in the intent; index 1
        // is name because id is column 0.
        assertEquals("name", cols.get(1).getName());
        tapIcon("pets");
        choose("Table Columns and Indexes");
        Intent cols2 = next(TableStructureActivity.class, 1102);
        assertEquals(a.getPath(), cols2.getStringExtra("dbNameFull"));
        assertEquals("pets", cols2.getStringExtra("tableName"));
        tapIcon("pets");
        choose("Drop Table");
        assertEquals("Do you want to drop the table pets?", message());
        // Dropping asks first; OK removes the table from both the file and the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(tables(a).contains("pets"));
        assertFalse(rows().contains("pets"));
    }

    /** Writes the lines into a file of the import folder and runs Import Data on the table up to the transfer. */
    private void importFile(String table, String name, String... lines) throws Exception {
        // The file goes into Download under storage; the first message must name that folder in
        // quotes.
        File file = new File(storage, "Download/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) w.write(line + "\n");
        }
        tapIcon(table);
        choose("Import Data");
        assertTrue(message(), message().contains("\"" + file.getParent() + "\""));
        press(DialogInterface.BUTTON_POSITIVE);
        // Only .txt and .csv files are offered, so other.db is absent.
        assertFalse(texts(latestDialog().getWindow().getDecorView()).toString().contains("other.db"));
        choose(name);
        press(DialogInterface.BUTTON_POSITIVE); // Starting Row Order 1
        press(DialogInterface.BUTTON_POSITIVE); // Transfer Row Count 1000
        // Runs the first block of the import.
        idle(1500);
    }

    /**
     * Joins the messages of every alert shown so far with '|', so messages hidden behind later
     * dialogs can still be checked.
     */
    private static String shownMessages() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) all.append(shadowOf((AlertDialog) d).getMessage()).append('|');
        return all.toString();
    }

    @Test
    public void importInsertsTheRowsOfTheFileInBlocks() throws Exception {
        File a = makeDb("dbs/alpha.db", "create table people(id integer, name text)");
        makeDb("Download/other.db", "create table t(a)"); // not offered: only .txt and .csv files are
        openAdmin(a);
        tapRow("alpha");
        String[] lines = new String[61];
        lines[0] = "id;name";
        // A header line, then 60 rows separated by ";", e.g. "1;person 1".
        for (int i = 1; i <= 60; i++) lines[i] = i + ";person " + i;
        importFile("people", "people.csv", lines);
        // After the first block only 50 of the 60 rows are in.
        assertEquals(50, count(a, "people"));
        idle(4000); // the second block, then an empty one that ends the import
        assertEquals("60 records have been imported successfully.", message());
        assertEquals(60, count(a, "people"));
    }

    @Test
    public void importReportsAWrongHeaderAndTheRowOfAWrongLine() throws Exception {
        File a = makeDb("dbs/alpha.db", "create table people(id integer, name text)");
        openAdmin(a);
        tapRow("alpha");
        // Tab separated; the header "title" differs from the column "name", so no row is imported.
        importFile("people", "bad.txt", "id\ttitle", "1\tann");
        assertTrue(shownMessages().contains("The table column name name is different from the file column name title."));
        assertEquals(0, count(a, "people"));

        importFile("people", "short.txt", "id,name", "1,ann", "2,bob", "3", "4,dan");
        // Comma separated; the line "3" has one column, so the two rows before it are inserted and
        // "4,dan" is not. Rows are counted from the first data line, which makes "3" file row 3.
        assertEquals(2, count(a, "people"));
        String shown = shownMessages();
        assertTrue(shown, shown.contains("File row 3: the column number 1 is invalid."));
        assertTrue(shown, shown.contains("The data at row order 3 of the file may be wrong."));
    }
}
