/*
 * Exercises the query builder screen against a real SQLite file. openQueryTables creates shop.db
 * with Orders and Items, registers it as a recent database, opens it through SqliteUtils and
 * launches QueryTablesActivity with the extras the database list passes. Tests then fill the
 * fields by typing or through the picker dialogs, run the query, and follow the result into
 * QueryResultActivity or into the validation and upgrade dialogs. The helpers idle the main looper
 * after taps, so dialogs and the delayed query run before assertions.
 */
package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import midavia.app.SqliteUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class QueryTablesTest extends AppTestBase {

    /** Makes shop.db with Orders (rows orders) and Items, registers it and opens the query screen as the database list does. */
    private QueryTablesActivity openQueryTables(int orders, String installDay) {
        // A given install day replaces the one that the first start records; in the tests, an old
        // day turns the upgrade offer's Later button into Cancel.
        if (installDay != null)
            IniFile.setValue("SQLite_Install_YearMonthDay", installDay);
        startMain();
        String path = new File(storage, "shop.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE Orders (id INTEGER PRIMARY KEY, customer TEXT, total REAL)");
        db.execSQL("CREATE TABLE Items (id INTEGER, orderId INTEGER, product TEXT)");
        for (int i = 1; i <= orders; i++)
            db.execSQL("INSERT INTO Orders VALUES (?, ?, ?)", new Object[] {i, "c" + i, i * 1.5});
        db.close();
        SqliteUtils.saveRecentDbs(new ArrayList<String>(Arrays.asList(path)));
        // The database is opened up front and must succeed; the activity then receives its path
        // and request id 1002 as extras.
        assertTrue(SqliteUtils.openDb(RuntimeEnvironment.getApplication(), path));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryTablesActivity.class);
        intent.putExtra("requestId", 1002);
        intent.putExtra("dbNameFull", path);
        return Robolectric.buildActivity(QueryTablesActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Taps Run and lets the delayed query run. */
    private static void run(Activity a) {
        click(a, R.id.imgBtnRun);
        // The run is posted with a delay, so one second of looper time is advanced for the query
        // to execute.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Taps the row (or button) showing label in the latest dialog. */
    private static void tap(String label) {
        View v = findText(latestDialog().getWindow().getDecorView(), label);
        assertNotNull(label, v);
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickersFillTheFieldsInOrder() {
        QueryTablesActivity q = openQueryTables(0, null);
        assertEquals("Query Tables of shop", text(q, R.id.tvTitle));
        // Tables are listed as Items then Orders with the aliases ite and ord, even though Orders
        // was tapped first.
        click(q, R.id.btnFromTables);
        tap("Orders");
        tap("Items");
        tap("OK");
        assertEquals("[Items] ite, [Orders] ord", text(q, R.id.editFrom));
        click(q, R.id.btnSelectColumns);
        // Column choices use the table aliases; after OK they come out in list order, not in tap
        // order.
        tap("ord.customer");
        tap("ite.product");
        tap("OK");
        assertEquals("ite.product, ord.customer", text(q, R.id.editSelect));
        click(q, R.id.btnSelectColumns);
        // A single column tap appends at once without OK; a symbol is appended directly after the
        // last text with no separator.
        tap("ord.total");
        click(q, R.id.btnSelectSymbols);
        tap("*");
        assertEquals("ite.product, ord.customer, ord.total*", text(q, R.id.editSelect));
        click(q, R.id.btnWhereColumns);
        // In WHERE, a column is appended after a space and a symbol sticks to the preceding text
        // only when it directly follows a column, giving ord.id= ite.orderId AND.
        tap("ord.id");
        click(q, R.id.btnWhereSymbols);
        tap("=");
        click(q, R.id.btnWhereColumns);
        tap("ite.orderId");
        click(q, R.id.btnWhereSymbols);
        tap("AND");
        assertEquals("ord.id= ite.orderId AND", text(q, R.id.editWhere));
        // In ORDER BY, columns are comma separated and DESC follows its column after a space.
        click(q, R.id.btnOrderColumns);
        tap("ord.customer");
        click(q, R.id.btnOrderSymbols);
        tap("DESC");
        click(q, R.id.btnOrderColumns);
        tap("ite.product");
        assertEquals("ord.customer DESC, ite.product", text(q, R.id.editOrderBy));
    }

    @Test
    public void runShowsTheCappedRowsAPageAtATime() {
        QueryTablesActivity q = openQueryTables(150, null);
        type(q, R.id.editFrom, "[Orders]");
        type(q, R.id.editSelect, "customer, total");
        type(q, R.id.editOrderBy, "id DESC");
        // The max row field caps the result at 120 of the 150 rows.
        type(q, R.id.editMaxRow, "120");
        run(q);
        assertEquals("Query executed, result row number:120", ShadowToast.getTextOfLatestToast());
        // This result size brings up the upgrade offer; choosing Later still opens the result
        // screen.
        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertEquals("Later", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        QueryResultActivity r = startNext(q, QueryResultActivity.class);
        TableLayout grid = (TableLayout) r.findViewById(R.id.tableLayoutQueryResult);
        // Results are paged by 100. The first page has 100 data rows plus a header row, hence 101
        // children, and column 1 of the first data row is c150 because of id DESC.
        assertEquals("Rows: 1 - 100 / 120", text(r, R.id.tvRowInfo));
        assertEquals(101, grid.getChildCount());
        assertEquals("c150", ((TextView) ((TableRow) grid.getChildAt(1)).getChildAt(1)).getText().toString());
        // The last page holds the remaining 20 rows plus the header, and paging down is hidden.
        click(r, R.id.imgBtnPgDn);
        assertEquals("Rows: 101 - 120 / 120", text(r, R.id.tvRowInfo));
        assertEquals(21, grid.getChildCount());
        assertEquals(View.INVISIBLE, r.findViewById(R.id.imgBtnPgDn).getVisibility());
        click(r, R.id.imgBtnPgUp);
        assertEquals("Rows: 1 - 100 / 120", text(r, R.id.tvRowInfo));
    }

    @Test
    public void runRefusesBadFieldsShowsSqlErrorsAndGatesLongResults() {
        QueryTablesActivity q = openQueryTables(150, "20200101");
        // Checks run in a fixed order: max row first, where 0 counts as missing and values above
        // 100000 are refused, then FROM, then SELECT. Each run fixes one field to reach the next
        // check.
        type(q, R.id.editMaxRow, "0");
        run(q);
        assertEquals("The max row number must be entered.", message(latestDialog()));
        type(q, R.id.editMaxRow, "100001");
        run(q);
        assertEquals("The max row number is too big. The max row number can be 100000.", message(latestDialog()));
        type(q, R.id.editMaxRow, "100000");
        run(q);
        assertEquals("The <FROM> field must be entered.", message(latestDialog()));
        type(q, R.id.editFrom, "[Orders]");
        run(q);
        assertEquals("The <SELECT> field must be entered.", message(latestDialog()));
        // An unknown column gets past the field checks, and the SQLite error naming it is shown.
        type(q, R.id.editSelect, "nosuch");
        run(q);
        assertTrue(message(latestDialog()), message(latestDialog()).contains("nosuch"));
        type(q, R.id.editSelect, "*");
        // With the old install day, the offer shows Cancel, and cancelling starts no result
        // screen.
        run(q);
        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertEquals("Cancel", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(q).getNextStartedActivity());
    }

    @Test
    public void savedQueryLoadsBackAndRuns() throws Exception {
        QueryTablesActivity q = openQueryTables(3, null);
        click(q, R.id.imgBtnLoad);
        // Without saved files, Load reports this and disables its own button.
        assertTrue(message(latestDialog()).startsWith("There is no saved query file for database 'shop'"));
        assertTrue(!q.findViewById(R.id.imgBtnLoad).isEnabled());
        type(q, R.id.editFrom, "[Orders]");
        type(q, R.id.editSelect, "customer");
        type(q, R.id.editWhere, "id > 1");
        type(q, R.id.editGroupBy, "customer");
        type(q, R.id.editOrderBy, "customer DESC");
        save(q, "");
        assertEquals("The query file name is unknown.", message(latestDialog()));
        // The name has 31 characters and is refused as too long, just as the empty name was
        // refused before anything was written.
        save(q, "q123456789012345678901234567890");
        assertEquals("The query file name is too long.", message(latestDialog()));
        save(q, "q1");
        assertEquals("The query file 'q1' has been saved.", message(latestDialog()));
        // A query is saved as tagged sections in SELECT, FROM, WHERE, GROUP BY, ORDER BY order,
        // under a folder named after the database.
        File file = new File(storage, "DbStudio/shop_Sqls/q1.sql");
        assertEquals("<SQL>\n<SELECT>customer</SELECT>\n<FROM>[Orders]</FROM>\n<WHERE>id > 1</WHERE>\n"
                + "<GROUP BY>customer</GROUP BY>\n<ORDER BY>customer DESC</ORDER BY>\n</SQL>", new String(Files.readAllBytes(file.toPath())));
        // Saving q2 gives the load list two entries, so the later tap must pick q1.sql by its
        // name.
        save(q, "q2");
        type(q, R.id.editWhere, "id > 2");
        save(q, "q1");
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("The query file 'q1' already exists.\nWrite over the file?", message(ask));
        // Confirming the overwrite rewrites q1 with the changed WHERE.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<WHERE>id > 2</WHERE>"));
        // Clearing every field first shows that Load refills each of them from the file.
        for (int id : new int[] {R.id.editFrom, R.id.editSelect, R.id.editWhere, R.id.editGroupBy, R.id.editOrderBy})
            type(q, id, "");
        click(q, R.id.imgBtnLoad);
        tap("q1.sql");
        assertEquals("[Orders]", text(q, R.id.editFrom));
        assertEquals("customer", text(q, R.id.editSelect));
        assertEquals("id > 2", text(q, R.id.editWhere));
        assertEquals("customer", text(q, R.id.editGroupBy));
        // After loading, the column picker appends to the loaded ORDER BY with a comma.
        click(q, R.id.btnOrderColumns);
        tap("id");
        assertEquals("customer DESC, id", text(q, R.id.editOrderBy));
        run(q);
        QueryResultActivity r = startNext(q, QueryResultActivity.class);
        // Only id 3 passes id > 2, so grouping by customer leaves one row.
        assertEquals("Row Count: 1", text(r, R.id.tvRowInfo));
    }

    /**
     * Opens the name dialog, enters the name and confirms it, then idles so the answer dialog is
     * shown.
     */
    private static void save(Activity q, String name) {
        click(q, R.id.imgBtnSave);
        AlertDialog input = (AlertDialog) latestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText(name);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
