/*
 * Drives the table data screen and its row editor end to end on a real SQLite file under the
 * emulated storage. sql and query work on the file directly, and openTable starts the table screen
 * the way the database list does. The dialog helpers answer each dialog after idling the main
 * looper. editor and back pass a request and its result between the two screens through the
 * recorded intents; the last request is kept in started so its result goes back with the same
 * intent.
 */
package midavia.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import midavia.app.SqliteUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The table data screen (reached from the database list's Edit Records) and its row editor. */
public class EditTableTest extends AppTestBase {

    /**
     * Set by the first sql call and kept for the test; query and openTable need it, so sql must
     * run before them.
     */
    private File dbFile;
    /**
     * Started once per test by openTable unless the test has already set it.
     */
    private SQLiteDbManActivity main;
    /**
     * The editor request last taken by editor; back hands the result back with this intent.
     */
    private ShadowActivity.IntentForResult started;

    /** Runs the statements on a database file under the device storage, in one transaction. */
    private void sql(String... statements) {
        if (dbFile == null) dbFile = new File(storage, "edit.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.beginTransaction();
        for (String s : statements) db.execSQL(s);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Joins columns with ',' and rows with ';': rows (1,a,10) and (2,b,20) give "1,a,10;2,b,20".
     * An SQL null is read as a null String and appended as the word null.
     */
    private String query(String select) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(select, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? (sb.length() == 0 ? "" : ";") : ",").append(c.getString(i));
        c.close();
        db.close();
        return sb.toString();
    }

    /**
     * Builds one insert from a recursive CTE counting 1 to count: for count 3 it inserts (1,'n1'),
     * (2,'n2'), (3,'n3'), so the table needs exactly two columns.
     */
    private static String rows(String table, int count) {
        return "with recursive c(x) as (select 1 union all select x + 1 from c where x < " + count
                + ") insert into " + table + " select x, 'n' || x from c";
    }

    /** As the database list does: the file in the recent list, opened as current, then Edit Records (1201). */
    private EditTableActivity openTable(String table) {
        if (main == null) main = startMain();
        ArrayList<String> recent = new ArrayList<String>();
        recent.add(dbFile.getPath());
        // The file goes into the recent list before openDb, as the list screen would have it.
        SqliteUtils.saveRecentDbs(recent);
        assertTrue(SqliteUtils.openDb(main, dbFile.getPath()));
        Intent intent = SqliteUtils.buildRequestIntent(main, EditTableActivity.class, 1201, dbFile.getPath(), table);
        return Robolectric.buildActivity(EditTableActivity.class, intent).setup().get();
    }

    /** Answers the open query dialog with the given text (null keeps the prefill); returns the prefill. */
    private static String runQuery(String select) {
        // The latest dialog must be the query dialog, since its multi-line field is read; the
        // returned prefill shows which query the screen offers.
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.editTextMulti);
        String prefill = text.getText().toString();
        if (select != null) text.setText(select);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        return prefill;
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Its result is unused; the call only idles the looper so a dialog opened by the press is
        // already showing for the next lookup.
        latestDialog();
    }

    private static String cancelLabel(Dialog dialog) {
        return ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps item {@code index} of a list dialog. */
    private static void pick(Dialog dialog, int index) {
        // The index is boxed to an Integer and matched against view tags, so item 0 is the view
        // tagged 0.
        assertTrue(clickTag(dialog.getWindow().getDecorView(), index));
        latestDialog();
    }

    private static boolean clickTag(View v, Object tag) {
        // A tagged view without a click listener is passed over, and its subtree is searched
        // instead.
        if (tag.equals(v.getTag()) && v.hasOnClickListeners()) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickTag(((ViewGroup) v).getChildAt(i), tag)) return true;
        return false;
    }

    /**
     * Each text is followed by '|', so a menu reads like "id:2|[X]|Show Record|" and an empty text
     * adds a bare '|'.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : textViews(v)) sb.append(t.getText()).append('|');
        return sb.toString();
    }

    private static TableLayout grid(EditTableActivity et) {
        return (TableLayout) et.findViewById(R.id.tableLayoutEditTable);
    }

    /** Taps the screen row showing {@code text} in its first column and returns the menu. */
    private static Dialog tapRow(EditTableActivity et, String text) {
        TableLayout grid = grid(et);
        // Starts at 1 to skip the header row and matches column 1, because column 0 holds the row
        // number such as "250.".
        for (int i = 1; i < grid.getChildCount(); i++) {
            TableRow row = (TableRow) grid.getChildAt(i);
            if (text.equals(((TextView) row.getChildAt(1)).getText().toString())) {
                row.performClick();
                return latestDialog();
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(grid));
    }

    /** Starts the editor the table screen asked for, as the system does. */
    private EditRowActivity editor(Activity from) {
        // Takes the request off the queue and keeps it in started for back and for the
        // request-code checks.
        started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(EditRowActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditRowActivity.class, started.intent).setup().get();
    }

    /** Hands the editor's result back to the table screen, as the system does. */
    private void back(EditTableActivity et, EditRowActivity er) {
        // Passing the same intent that started the editor lets the table screen receive the result
        // under its original request code.
        shadowOf(et).receiveResult(started.intent, shadowOf(er).getResultCode(), shadowOf(er).getResultIntent());
        latestDialog();
    }

    /**
     * column counts only EditTexts, zero-based across all rows of linearLayoutMain, skipping
     * labels and images; every child of that layout must be a ViewGroup.
     */
    private static EditText field(EditRowActivity er, int column) {
        ViewGroup main = (ViewGroup) er.findViewById(R.id.linearLayoutMain);
        int n = -1;
        for (int i = 0; i < main.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) main.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof EditText && ++n == column) return (EditText) row.getChildAt(j);
        }
        throw new AssertionError("no field " + column);
    }

    private static void save(EditRowActivity er) {
        er.findViewById(R.id.imgBtnSave).performClick();
        latestDialog();
    }

    @Test
    public void queryDialogShowsTheRowsAPageAtATime() throws Exception {
        // 250 rows fill two full pages of 100 and a third page of 50.
        sql("create table t (id integer primary key, name text)", rows("t", 250));
        EditTableActivity et = openTable("t");
        String prefill = runQuery(null);
        // Runs of whitespace are collapsed before comparing, so only the words of the prefilled
        // query matter.
        assertEquals("Select * From [t] where id >= 0 and id <= 1000", prefill.replaceAll("\\s+", " "));
        // Unpaid, above both limits, but a recent install: Later shows the rows.
        Dialog upgrade = latestDialog();
        assertEquals("Later", cancelLabel(upgrade));
        click(upgrade, DialogInterface.BUTTON_NEGATIVE);
        // Page one: the toast gives rows 1 to 100 of 250, and the grid has 101 children, the
        // header plus 100 rows.
        assertEquals("Rows: 1 - 100 / 250", ShadowToast.getTextOfLatestToast());
        assertEquals(101, grid(et).getChildCount());
        assertEquals(View.GONE, et.findViewById(R.id.imgBtnPgUp).getVisibility());
        // Two presses go from page one to page three, rows 201 to 250: 51 children, the last being
        // row 250 shown as "250.|250|n250|".
        et.findViewById(R.id.imgBtnPgDn).performClick();
        et.findViewById(R.id.imgBtnPgDn).performClick();
        assertEquals("Rows: 201 - 250 / 250", ShadowToast.getTextOfLatestToast());
        assertEquals(51, grid(et).getChildCount());
        assertTrue(texts(grid(et).getChildAt(50)).startsWith("250.|250|n250|"));
        // PgDn hides on the last page, as PgUp did on the first.
        assertEquals(View.GONE, et.findViewById(R.id.imgBtnPgDn).getVisibility());
        et.findViewById(R.id.imgBtnPgUp).performClick();
        assertEquals("Rows: 101 - 200 / 250", ShadowToast.getTextOfLatestToast());

        // The Query button offers the last query; an invalid one shows its error.
        et.findViewById(R.id.imgBtnQuery).performClick();
        assertEquals(prefill, runQuery("Select nope From [t]"));
        // The invalid query's error comes in a dialog of its own, read through
        // android.R.id.message.
        assertTrue(message(latestDialog()).contains("no such column"));

        // Within the second limit and a recent install: asked once, then shown at once.
        int second = SqliteUtils.getDensityDpiShort(et);
        et.findViewById(R.id.imgBtnQuery).performClick();
        runQuery("Select * From [t] where id <= " + second);
        // The negative button is pressed without checking its label; running the same query again
        // below must open no further dialog.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        et.findViewById(R.id.imgBtnQuery).performClick();
        Dialog queryDialog = latestDialog();
        runQuery(null);
        // No new dialog came after the second run, so the latest is still the query dialog just
        // answered.
        assertEquals(queryDialog, latestDialog());
        // The toast ends with the row count, here second.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + second));
    }

    @Test
    public void unpaidRowLimitAsksForSupportAboveTheFirstLimit() throws Exception {
        // Installed long ago: only the second limit earns Later.
        IniFile.setValue("SQLiteDBManVersion", "1.34");
        // The install date is set far in the past, and the settings are reloaded before the
        // launcher starts.
        IniFile.setValue("SQLite_Install_YearMonthDay", "20200101");
        IniFile.getInstance().refresh();
        main = startMain();
        int first = SqliteUtils.getMediumSize(main), second = SqliteUtils.getDensityDpiShort(main);
        // The test relies on the first limit lying below the second and builds second + 1 rows, so
        // a query for all of them passes both.
        assertTrue(first < second);
        sql("create table t (id integer primary key, name text)", rows("t", second + 1));
        EditTableActivity et = openTable("t");
        Dialog queryDialog = latestDialog();
        runQuery("Select * From [t] where id <= " + first);
        // first rows bring no dialog, so the query dialog stays the latest.
        assertEquals(queryDialog, latestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + first));

        et.findViewById(R.id.imgBtnQuery).performClick();
        runQuery("Select * From [t] where id <= " + (first + 1) + " order by id desc");
        latestDialog().cancel(); // rows held back by the dialog don't stand behind the rows shown
        // Row "1" is still found on screen after the cancel, and its menu opens record 1.
        Dialog menu = tapRow(et, "1");
        assertTrue(texts(menu.getWindow().getDecorView()).startsWith("id:1|"));
        menu.cancel();

        et.findViewById(R.id.imgBtnQuery).performClick();
        runQuery("Select * From [t] where id <= " + (first + 1));
        Dialog upgrade = latestDialog();
        // One more row than the first limit brings the support dialog with Later, and the toast
        // still reports first until Later is pressed.
        assertEquals("Support For Application", shadowOf((AlertDialog) upgrade).getTitle().toString());
        assertEquals("Later", cancelLabel(upgrade));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + first));
        click(upgrade, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" " + (first + 1)));
        // The grid size after Later is kept, to check that the Cancel-only dialog below leaves it
        // untouched.
        int shown = grid(et).getChildCount();

        et.findViewById(R.id.imgBtnQuery).performClick();
        runQuery("Select * From [t]");
        upgrade = latestDialog();
        // All second + 1 rows exceed the second limit, so only Cancel is offered; pressing it
        // shows no toast and keeps the previous result.
        assertEquals("Cancel", cancelLabel(upgrade));
        int toasts = ShadowToast.shownToastCount();
        click(upgrade, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(shown, grid(et).getChildCount());
        et.findViewById(R.id.imgBtnPgDn).performClick();
        // Paging still works on the kept result: page two of first + 1 rows runs from 101 to first
        // + 1.
        assertEquals("Rows: 101 - " + (first + 1) + " / " + (first + 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuShowsUpdatesAndDeletesTheRecordByItsKey() throws Exception {
        // Three rows keyed by id; name is not null, which the empty-name save below depends on.
        sql("create table p (id integer primary key, name varchar(10) not null, qty integer)",
                "insert into p values (1, 'a', 10)", "insert into p values (2, 'b', 20)", "insert into p values (3, 'c', 30)");
        EditTableActivity et = openTable("p");
        runQuery(null);
        Dialog menu = tapRow(et, "2");
        // Menu items are tagged by their index: 0 Show Record, 1 Delete Record, 2 Update Record,
        // as the request codes 1302, 1304 and 1303 below confirm.
        assertEquals("id:2|[X]|Show Record|Delete Record|Update Record|", texts(menu.getWindow().getDecorView()));

        pick(menu, 0);
        EditRowActivity er = editor(et);
        assertEquals(1302, started.requestCode);
        assertEquals("b", field(er, 1).getText().toString());
        // Show mode disables the fields and hides Save.
        assertFalse(field(er, 1).isEnabled());
        assertEquals(View.GONE, er.findViewById(R.id.imgBtnSave).getVisibility());

        pick(tapRow(et, "2"), 2);
        er = editor(et);
        assertEquals(1303, started.requestCode);
        save(er);
        // Saving with no field changed gives a message instead of an update.
        assertEquals("No data is changed for the update.", message(latestDialog()));
        field(er, 1).setText("");
        save(er);
        assertEquals("Column: name must be entered.", message(latestDialog()));
        // The failed not-null check keeps the editor open.
        assertFalse(er.isFinishing());
        field(er, 1).setText("bb");
        // Only the changed column is written: a change made meanwhile to qty stays.
        sql("update p set qty = 21 where id = 2");
        save(er);
        assertEquals(Activity.RESULT_OK, shadowOf(er).getResultCode());
        assertEquals("1,a,10;2,bb,21;3,c,30", query("select * from p order by id"));
        back(et, er);
        // substring(3) drops the row-number cell "2.|", leaving id, name and qty.
        assertEquals("2|bb|21|", texts(grid(et).getChildAt(2)).substring(3));

        pick(tapRow(et, "3"), 1);
        er = editor(et);
        assertEquals(1304, started.requestCode);
        // Saving in delete mode removes row 3; once the result comes back, the grid holds the
        // header and two rows.
        save(er);
        back(et, er);
        assertEquals("1,a,10;2,bb,21", query("select * from p order by id"));
        assertEquals(3, grid(et).getChildCount());
        // Row 2 still opens its own record once row 3 is gone.
        assertTrue(texts(tapRow(et, "2").getWindow().getDecorView()).startsWith("id:2|"));

        // Under a filter with OR and ORDER BY, the edited record comes back in its own place.
        et.findViewById(R.id.imgBtnQuery).performClick();
        // Ordered by name the rows read a, bb, c, so record 2 stays at grid child 2 both before
        // and after its rename to b2.
        runQuery("Select * From [p] where id = 1 or qty > 0 order by name");
        pick(tapRow(et, "2"), 2);
        er = editor(et);
        field(er, 1).setText("b2");
        save(er);
        back(et, er);
        assertEquals("2|b2|21|", texts(grid(et).getChildAt(2)).substring(3));

        // Without the key column in the query no record can be opened.
        et.findViewById(R.id.imgBtnQuery).performClick();
        runQuery("Select name From [p]");
        // The message appears in place of the row menu, and no editor is started.
        assertTrue(message(tapRow(et, "a")).startsWith("Unique index column id must be in the query."));
        assertNull(shadowOf(et).getNextStartedActivityForResult());
    }

    @Test
    public void updateInAOneColumnTableRedrawsThePage() throws Exception {
        // The only column is also the key, so an update changes the very value the record is found
        // by.
        sql("create table tags (tag text primary key)", "insert into tags values ('a'), ('b'), ('c')");
        EditTableActivity et = openTable("tags");
        runQuery("Select * From [tags]");
        pick(tapRow(et, "a"), 2);
        EditRowActivity er = editor(et);
        field(er, 0).setText("z");
        save(er);
        back(et, er);
        // group_concat over the sorted tags shows that a was replaced by z and nothing else
        // changed.
        assertEquals("b,c,z", query("select group_concat(tag) from (select tag from tags order by tag)"));
        // Each row on screen opens its own record.
        assertTrue(texts(tapRow(et, "b").getWindow().getDecorView()).startsWith("tag:b|"));
        assertTrue(texts(tapRow(et, "c").getWindow().getDecorView()).startsWith("tag:c|"));
    }

    @Test
    public void addRecordSavesTypedFieldsWithDateAndTimeAids() throws Exception {
        // born is a date column and seen a timestamp column, which the editor marks with [..] and
        // [?].
        sql("create table p (id integer primary key, name varchar(10) not null, born date, seen timestamp)",
                "insert into p values (1, 'a', '2020-01-02', null)");
        EditTableActivity et = openTable("p");
        runQuery(null);
        et.findViewById(R.id.imgBtnAdd).performClick();
        EditRowActivity er = editor(et);
        assertEquals(1301, started.requestCode);
        // Empty field texts add a bare '|', which replaceAll folds away so only the labels remain;
        // (*) marks the not-null name.
        assertEquals("id|name(*)|born[..]|seen[?]|", texts(er.findViewById(R.id.linearLayoutMain)).replaceAll("\\|\\|", "|"));
        field(er, 0).setText("5");
        // Enter moves on to the next field.
        field(er, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(field(er, 1).isFocused());
        // The spaces around nm are gone in the saved row below.
        field(er, 1).setText("  nm ");
        field(er, 2).setText("1/1/2000");
        field(er, 2).performClick();
        // Tapping a date field that holds text opens a dialog whose neutral button clears it; a
        // second tap on the empty field opens the date picker.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", field(er, 2).getText().toString());
        field(er, 2).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePicker months start at 0, so 2021, 2, 4 is March 4, saved as 2021-03-04.
        picker.updateDate(2021, 2, 4);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        // A long click on the timestamp field fills it; the saved value must look like yyyy-mm-dd
        // hh:mm:ss.
        assertTrue(field(er, 3).performLongClick());
        assertFalse(field(er, 3).getText().toString().isEmpty());
        save(er);
        back(et, er);
        assertTrue(query("select * from p where id = 5").matches("5,nm,2021-03-04,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        // The grid holds the header plus two rows; dates display as month/day/year, so 2020-01-02
        // shows as 1/2/2020.
        assertEquals(3, grid(et).getChildCount());
        // The added row comes back under the prefilled filter with the dates in display form.
        assertTrue(texts(grid(et).getChildAt(1)).startsWith("1.|1|a|1/2/2020|"));
        assertTrue(texts(grid(et).getChildAt(2)).startsWith("2.|5|nm|3/4/2021|"));

        // An editor that lost its column metadata saves nothing and reports it.
        et.findViewById(R.id.imgBtnAdd).performClick();
        // Removing the table's metadata setting after Add is pressed but before the editor is
        // built leaves the editor without it.
        SqliteUtils.putSetting("p+ListTableColumnMetadata", null);
        er = editor(et);
        Dialog noMetadata = latestDialog();
        save(er);
        // Save must raise a new dialog rather than leave the one shown at start; the row count
        // stays 2.
        assertNotSame(noMetadata, latestDialog());
        assertTrue(message(latestDialog()).contains("No TableColumnMetadata!"));
        assertFalse(er.isFinishing());
        assertEquals("2", query("select count(*) from p"));
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a PNG, so its width can later be read back
     * from a thumbnail.
     */
    private static File png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void blobFieldTakesThePickedFileIntoTheColumn() throws Exception {
        File dir = new File(SqliteUtils.getPictureDirectory());
        dir.mkdirs();
        File png = png(new File(dir, "a.png"), 20, 10);
        File big = new File(dir, "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 50000001 bytes, one byte over 50,000,000, which the browser lists as Too Big.
            file.setLength(50000001L);
        }
        // The camera folder lists the newest first.
        big.setLastModified(png.lastModified() + 60000);
        // The PNG's bytes go into row 2 now, and are compared by length after row 1 takes the same
        // file.
        byte[] bytes = Files.readAllBytes(png.toPath());
        sql("create table p (id integer primary key, photo blob)", "insert into p values (1, null)");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
        // The byte array is bound as a parameter so it is stored as a blob.
        db.execSQL("insert into p values (2, ?)", new Object[] {bytes});
        db.close();
        EditTableActivity et = openTable("p");
        runQuery(null);

        // The file browser: a file above the 50 MB cap cannot be picked, an image can.
        pick(tapRow(et, "1"), 2);
        EditRowActivity er = editor(et);
        field(er, 1).performClick();
        // For row 1, whose photo is null, item 2 of the field's menu opens the file browser.
        pick(latestDialog(), 2);
        Dialog browser = latestDialog();
        String listed = texts(browser.getWindow().getDecorView());
        assertTrue(listed, listed.contains("a.png") && listed.contains("Too Big"));
        // Newest first puts big.bin at item 1 and a.png at item 2; picking the big file leaves the
        // field empty.
        pick(browser, 1);
        assertEquals("", field(er, 1).getText().toString());
        field(er, 1).performClick();
        pick(latestDialog(), 2);
        pick(latestDialog(), 2);
        // The field then holds the picked file's path, and after the save both rows hold that many
        // bytes.
        assertEquals(png.getPath(), field(er, 1).getText().toString());
        save(er);
        back(et, er);
        assertEquals("1," + bytes.length + ";2," + bytes.length, query("select id, length(photo) from p order by id"));

        // Select Image on a record whose image shows as a thumbnail: the picked file's bytes replace it.
        pick(tapRow(et, "2"), 2);
        er = editor(et);
        // The thumbnail is the second child of the third row under linearLayoutMain; its width of
        // 20 shows it came from a.png.
        ImageView thumbnail = (ImageView) ((ViewGroup) ((ViewGroup) er.findViewById(R.id.linearLayoutMain)).getChildAt(2)).getChildAt(1);
        assertEquals(20, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        field(er, 1).performClick();
        Dialog options = latestDialog();
        assertEquals("Options|[X]|Open Data|Take Photo|Select Image|Update Data|", texts(options.getWindow().getDecorView()));
        pick(options, 2);
        ShadowActivity.IntentForResult chooser = shadowOf(er).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        File picked = png(new File(storage, "b.png"), 8, 8);
        shadowOf(er).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The width of 8 shows the thumbnail was replaced by b.png before saving.
        assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        save(er);
        back(et, er);

        // Take Photo: the camera writes to the file it was given and returns no data.
        pick(tapRow(et, "1"), 2);
        er = editor(et);
        field(er, 1).performClick();
        // Item 1, Take Photo, sends a camera intent with an output file through the chooser.
        pick(latestDialog(), 1);
        chooser = shadowOf(er).getNextStartedActivityForResult();
        Uri output = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's part: b.png is copied to the output path it was given.
        Files.copy(picked.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A screen made again while the camera was open no longer knows the file, and takes nothing.
        Robolectric.buildActivity(EditRowActivity.class, started.intent).setup().get().onActivityResult(1501, Activity.RESULT_OK, null);
        // The editor that started the camera gets no data and takes the image from the output
        // file.
        shadowOf(er).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        save(er);
        SQLiteDatabase check = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = check.rawQuery("select photo from p order by id", null);
        while (c.moveToNext()) assertArrayEquals(Files.readAllBytes(picked.toPath()), c.getBlob(0));
        c.close();
        // Both rows must now hold exactly b.png's bytes, the first from Take Photo and the second
        // from Select Image.
        check.close();
    }
}
