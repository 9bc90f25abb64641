/*
 * Checks exports end to end: the results and table screens write files under DbStudio/Export in
 * the emulated storage, which exported reads back with line endings unified. openShop creates and
 * opens the database, openResults and openTable reach the two screens, and export walks the Export
 * button, the format list and the name dialog. From the table screen the export goes through the
 * report designer, whose result run hands back as the system would; design and tap read and change
 * the designer's rows.
 */
package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import midavia.app.SqliteUtils;
import midavia.app.TableData;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Export from the results and table screens, the unpaid export limit and the report designer. */
public class ExportTest extends AppTestBase {

    /**
     * Set by openShop, which every test calls first.
     */
    private SQLiteDbManActivity main;
    private String dbPath;

    /** Makes shop.db with items(id, name, price) and n rows, registers it and opens it as the database list does. */
    private void openShop(int n) {
        main = startMain();
        File file = new File(storage, "data/shop.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table items(id integer primary key, name text, price real)");
        // Prices are i * 1.5, so two rows give 1.5 and 3.0, exported as 1.5 and 3.
        for (int i = 1; i <= n; i++)
            db.execSQL("insert into items(name, price) values (?, ?)", new Object[] {"n" + i, i * 1.5});
        db.close();
        dbPath = file.getAbsolutePath();
        SqliteUtils.saveRecentDbs(new ArrayList<String>(Arrays.asList(dbPath)));
        assertTrue(SqliteUtils.openDb(main, dbPath));
    }

    /** Runs the query and opens the results screen the way the query screen's Run does. */
    private QueryResultActivity openResults(String sql, String queryFileName) throws Exception {
        // Up to 10000 rows are read; their columns and rows are stored in SqliteUtils before the
        // screen is built.
        TableData data = SqliteUtils.selectTable(sql, 10000);
        Intent intent = new Intent(main, QueryResultActivity.class);
        intent.putExtra("requestId", 1003);
        intent.putExtra("dbNameFull", dbPath);
        // A null queryFileName leads to the default name Export, as the limit test shows.
        intent.putExtra("queryFileName", queryFileName);
        SqliteUtils.setTableColumns(data.getColumns());
        SqliteUtils.setQueryRows(data.getRows());
        return Robolectric.buildActivity(QueryResultActivity.class, intent).setup().get();
    }

    /** Opens the table data screen as the database list does (request 1201) and runs its proposed query. */
    private EditTableActivity openTable() {
        Intent intent = SqliteUtils.buildRequestIntent(main, EditTableActivity.class, 1201, dbPath, "items");
        EditTableActivity screen = Robolectric.buildActivity(EditTableActivity.class, intent).setup().get();
        // Accepts the prefilled query, so the grid shows the table's rows.
        answer(null);
        return screen;
    }

    /** Taps the row of the latest list dialog that shows the text. */
    private static void pick(String text) {
        // Finds the text in the latest dialog and clicks its parent, the list row around the text.
        View cell = findText(latestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, cell);
        ((View) cell.getParent()).performClick();
        // Idles the looper so whatever the tap opens is already showing.
        ShadowLooper.idleMainLooper();
    }

    /** Types the text (unless null) into the latest input dialog and presses its first button; returns the offered text. */
    private static String answer(String text) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        // Null when the dialog has no editText field.
        String offered = edit == null ? null : edit.getText().toString();
        if (text != null) edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return offered;
    }

    private void export(Activity screen, String format, String expectedDefault, String name) {
        screen.findViewById(R.id.imgBtnExport).performClick();
        pick(format);
        // The offered name is checked before the new one is typed.
        assertEquals(expectedDefault, answer(name));
    }

    private String exported(String name) throws Exception {
        // Line endings are turned into \n so the expected text can be written without \r.
        return new String(Files.readAllBytes(new File(storage, "DbStudio/Export/" + name).toPath()), "UTF-8")
                .replace("\r\n", "\n");
    }

    /** Makes an app of that package launchable. */
    private void install(String packageName) {
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Registers package.Main with a MAIN and LAUNCHER filter, so the package resolves as a
        // launchable app.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void exportFromResultsWritesEachFormatAndOffersViewShareAndBrowser() throws Exception {
        openShop(2);
        // Three browsers are installed; HTML's Content chooser below lists them in this order.
        for (String pkg : new String[] {"com.yandex.browser", "explore.web.browser", "org.mozilla.firefox"}) install(pkg);
        // A value holding both a comma and a semicolon is quoted in both CSV forms and left bare
        // in the TAB file.
        SqliteUtils.executeUpdateDefault("insert into items(name, price) values ('a,b;c', 4)");
        QueryResultActivity results = openResults("Select * From [items]", "cheap");

        // comma CSV, the saved query's name offered each time; the browser is not proposed for CSV
        export(results, "Excel CSV file, comma separated", "cheap", "c1");
        assertEquals("id,name,price\n1,n1,1.5\n2,n2,3\n3,\"a,b;c\",4\n", exported("c1.csv"));
        // No Chrome item appears after a CSV export; it appears after the text export.
        assertNull(findText(latestDialog().getWindow().getDecorView(), "Chrome"));
        pick("Share");
        // The address field starts empty; the two addresses typed go into the send intent's
        // EXTRA_EMAIL.
        assertEquals("", answer("x@y.org, z@w.net"));
        Intent chooser = shadowOf(results).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Arrays.asList("x@y.org", "z@w.net"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(Uri.fromFile(new File(storage, "DbStudio/Export/c1.csv")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The CSV is shared as application/vnd.ms-excel, with the file as its stream.
        assertEquals("application/vnd.ms-excel", send.getType());
        // Clearing the IniFile instance before reading checks that the addresses were stored, not
        // only held in the cleared instance.
        setStatic(IniFile.class, "instance", null);
        assertEquals("x@y.org, z@w.net", IniFile.getValue("SQLiteDBManSendEmailToAddress"));

        // TAB text: the browser is proposed once, and leads to its store page
        export(results, "Text file, TAB separated", "c1", "t1");
        assertEquals("id\tname\tprice\n1\tn1\t1.5\n2\tn2\t3\n3\ta,b;c\t4\n", exported("t1.txt"));
        pick("Chrome");
        assertEquals(Uri.parse("market://details?id=com.android.chrome"), shadowOf(results).getNextStartedActivity().getData());

        // HTML: Content offers the text viewer and the browsers found, each on the file
        export(results, "HTML file", "t1", "h1");
        String html = exported("h1.html");
        // Numeric columns are right aligned in the header and cells and text columns left aligned;
        // row 2 carries the alternate background.
        assertTrue(html, html.contains("<th align='right'>id</th>\n<th align='left'>name</th>"));
        assertTrue(html, html.contains("<tr style='background-color:#BDFEFF'>\n<td align='right'>2</td>\n<td>n2</td>"));
        assertNull(findText(latestDialog().getWindow().getDecorView(), "Chrome"));
        pick("Content");
        chooser = shadowOf(results).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = Uri.fromFile(new File(storage, "DbStudio/Export/h1.html"));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        Parcelable[] viewers = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // One initial intent per installed browser, each pointing at the file as text/html.
        assertEquals(3, viewers.length);
        for (int i = 0; i < 3; i++) {
            Intent viewer = (Intent) viewers[i];
            assertEquals(new String[] {"com.yandex.browser", "explore.web.browser", "org.mozilla.firefox"}[i], viewer.getComponent().getPackageName());
            assertEquals(file, viewer.getData());
            assertEquals("text/html", viewer.getType());
        }

        // semicolon CSV; a bad address is refused and the last good ones stay
        export(results, "Excel CSV file, semicolon separated", "h1", "s1");
        // The semicolon form quotes the same value as the comma form did.
        assertEquals("id;name;price\n1;n1;1.5\n2;n2;3\n3;\"a,b;c\";4\n", exported("s1.csv"));
        pick("Share");
        // The dialog offers the last good addresses; "nope" fails the check, the message names it
        // and no share starts.
        assertEquals("x@y.org, z@w.net", answer("x@y.org, nope"));
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().contains("Email(nope)"));
        assertNull(shadowOf(results).getNextStartedActivity());
        assertEquals("x@y.org, z@w.net", IniFile.getValue("SQLiteDBManSendEmailToAddress"));
    }

    @Test
    public void unpaidExportAboveTheFreeRowsAsksToUpgradeWithLaterOrOnlyCancel() throws Exception {
        openShop(20);
        int free = SqliteUtils.getSmallSize(main), second = SqliteUtils.getCompactSize(main);
        // The test needs both limits below the 20 rows.
        assertTrue(free < second && second < 20);
        String sql = "Select * From [items] where id <= ";
        QueryResultActivity results = openResults(sql + free, null);
        export(results, "HTML file", "Export", "a");
        // At free rows the export goes through with no upgrade dialog.
        assertTrue(exported("a.html").contains("<td>n" + free + "</td>"));

        // recent install, within the second limit: the upgrade offer once, Later goes on
        results = openResults(sql + (free + 1), null);
        // Exporting free + 1 rows opens the upgrade offer once the format is picked.
        results.findViewById(R.id.imgBtnExport).performClick();
        pick("HTML file");
        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertEquals("Upgrade Now", upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Later leads on to the name dialog, which offers a, the last export's name.
        assertEquals("a", answer("b"));
        assertTrue(exported("b.html").contains("<td>n" + (free + 1) + "</td>"));
        // With the same rows again, the export goes straight to the name dialog and the offer is
        // not repeated.
        export(results, "HTML file", "b", "b");

        // days later, an old install: Later while within the second limit, above it Cancel only
        IniFile.getInstance().putValue("SQLite_Install_YearMonthDay", "20200101");
        // resetOthers is called after the date change; the offered name is Export again on the
        // first pass below.
        SqliteUtils.resetOthers();
        results = openResults(sql + second, null);
        for (int i = 0; i < 2; i++) {
            results.findViewById(R.id.imgBtnExport).performClick();
            pick("HTML file");
            upgrade = (AlertDialog) latestDialog();
            assertEquals("Later", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The offer returns on each export, and the name offered is Export the first time,
            // then c.
            assertEquals(i == 0 ? "Export" : "c", answer("c"));
        }
        results = openResults(sql + (second + 1), null);
        results.findViewById(R.id.imgBtnExport).performClick();
        pick("HTML file");
        upgrade = (AlertDialog) latestDialog();
        assertEquals("Cancel", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel closes the offer and opens no name dialog, so the latest dialog is still the
        // closed offer.
        assertSame(upgrade, latestDialog());
        assertFalse(upgrade.isShowing());
    }

    /** The designer's rows as "column:chosen:order:direction:summary", then the two bottom check boxes. */
    private static String design(Activity designer) {
        // Skips the header row; each row yields the column name with :x or :-, then its order,
        // direction and summary cells, and rows are joined by spaces.
        StringBuilder text = new StringBuilder();
        TableLayout table = designer.findViewById(R.id.tableLayoutMain);
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            text.append(((TextView) row.getChildAt(0)).getText()).append(((CheckBox) row.getChildAt(1)).isChecked() ? ":x" : ":-");
            for (int cell = 2; cell < 5; cell++) text.append(':').append(((TextView) row.getChildAt(cell)).getText());
            text.append(' ');
        }
        TableRow bottom = (TableRow) ((TableLayout) designer.findViewById(R.id.tableLayoutBottom)).getChildAt(0);
        // The bottom row's children 1 and 4 are the row order and subtotals check boxes.
        return text + "rowOrder=" + ((CheckBox) bottom.getChildAt(1)).isChecked() + " subTotals=" + ((CheckBox) bottom.getChildAt(4)).isChecked();
    }

    /** Taps a cell of the designer row of the column: 1 choose, 2 order, 3 direction, 4 summary. */
    private static void tap(Activity designer, String column, int cell) {
        TableLayout table = designer.findViewById(R.id.tableLayoutMain);
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (column.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                // cell is a child index within the column's row, matching the cells that design
                // reads.
                row.getChildAt(cell).performClick();
                return;
            }
        }
        throw new AssertionError(column);
    }

    /** Exports from the table screen, which opens the report designer. */
    private RepListDesignActivity openDesigner(EditTableActivity table, String format, String offered, String name) {
        export(table, format, offered, name);
        // The export starts the designer instead of writing at once; startNext builds it from that
        // start.
        return startNext(table, RepListDesignActivity.class);
    }

    /** Presses Run in the designer and hands its result back to the table screen. */
    private static Intent run(RepListDesignActivity designer, EditTableActivity table) {
        // Run must finish the designer with RESULT_OK before its result is passed on.
        designer.findViewById(R.id.imgBtnRun).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(designer).getResultCode());
        Intent result = shadowOf(designer).getResultIntent();
        // The designer's own intent is passed so the table screen matches the result to its
        // request.
        shadowOf(table).receiveResult(designer.getIntent(), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void reportDesignedFromTheTableScreenIsRunAndExportedWithTotals() throws Exception {
        openShop(3);
        EditTableActivity table = openTable();
        RepListDesignActivity designer = openDesigner(table, "Excel CSV file, semicolon separated", "items", "rep");
        // At first every column is chosen in table order, ascending, with no summary.
        assertEquals("id:x:1:[+]: name:x:2:[+]: price:x:3:[+]: rowOrder=true subTotals=false", design(designer));
        tap(designer, "id", 1);
        tap(designer, "price", 3);
        tap(designer, "name", 2);
        tap(designer, "name", 2);
        tap(designer, "price", 4);
        tap(designer, "name", 4);
        // After the taps, id is unchosen, price comes first, descending, with SUM, and name second
        // with COUNT; subTotals is now checked.
        assertEquals("name:x:2:[+]:COUNT price:x:1:[-]:SUM id:-::: rowOrder=true subTotals=true", design(designer));
        Intent result = run(designer, table);
        // The unchosen id drops out of the select, and the order keys follow the order numbers,
        // price desc then name.
        assertEquals("Select 0 as RowOrder, name, price From [items] Where id >= 0\n and id <= 1000 Order By price desc, name",
                result.getStringExtra("sql").replace("\r\n", "\n"));
        // summaryColumns pairs each column with its summary, joined by ';'.
        assertEquals("name=COUNT;price=SUM", result.getStringExtra("summaryColumns"));
        // Sorted by price descending, the totals row counts 3 names and sums 4.5 + 3 + 1.5 = 9.
        assertEquals("Row Order;name;price\n1;n3;4.5\n2;n2;3\n3;n1;1.5\nTotals;3;9\n", exported("rep.csv"));
        assertNotNull(findText(latestDialog().getWindow().getDecorView(), "Share"));
    }

    @Test
    public void aColumnNameOverThirtyCharactersGoesWholeIntoTheReport() throws Exception {
        openShop(1);
        SqliteUtils.executeUpdateDefault("alter table items add column quantity_in_stock_at_the_main_store integer");
        EditTableActivity table = openTable();
        RepListDesignActivity designer = openDesigner(table, "Excel CSV file, semicolon separated", "items", "long");
        // The designer shows the name cut to 30 characters, 28 plus "..", while the SQL uses all
        // 35.
        tap(designer, "quantity_in_stock_at_the_mai..", 4);
        assertEquals("Select 0 as RowOrder, id, name, price, quantity_in_stock_at_the_main_store From [items] Where id >= 0\n and id <= 1000 Order By id, name, price, quantity_in_stock_at_the_main_store",
                run(designer, table).getStringExtra("sql").replace("\r\n", "\n"));
    }

    @Test
    public void reportDesignIsSavedLoadedAndRestoredForTheTable() throws Exception {
        openShop(3);
        EditTableActivity table = openTable();
        RepListDesignActivity designer = openDesigner(table, "HTML file", "items", "r1");
        tap(designer, "price", 1);
        // Unchoosing price and flipping name's direction give the design saved below.
        tap(designer, "name", 3);
        String saved = design(designer);
        assertEquals("id:x:1:[+]: name:x:2:[-]: price:-::: rowOrder=true subTotals=false", saved);
        designer.findViewById(R.id.imgBtnSave).performClick();
        // The default report name is the table name plus _Report.
        assertEquals("items_Report", answer("mine"));
        assertEquals("The report file 'mine' has been saved.",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The report file goes to DbStudio/shop_Reports, named after the database file shop.db.
        String lrs = new String(Files.readAllBytes(new File(storage, "DbStudio/shop_Reports/mine.lrs").toPath()), "UTF-8");
        assertEquals("<REPORT>\n<dbName>shop</dbName>\n<tableName>items</tableName>\n<Select>0 as RowOrder, id, name</Select>\n"
                + "<From>items</From>\n<Where>id >= 0\n and id <= 1000</Where>\n<OrderBy>id, name desc</OrderBy>\n\n"
                + "<column>\n <name>id</name>\n <selected>yes</selected>\n <order>1</order>\n <ascending>yes</ascending>\n</column>\n"
                + "<column>\n <name>name</name>\n <selected>yes</selected>\n <order>2</order>\n <ascending>no</ascending>\n</column>\n"
                + "<column>\n <name>price</name>\n <selected>no</selected>\n</column>\n\n"
                + "<rowOrderSelected>yes</rowOrderSelected>\n<subTotalsSelected>no</subTotalsSelected>\n</REPORT>", lrs.replace("\r\n", "\n"));
        run(designer, table);
        // price is gone from the HTML, so name is the last header.
        assertTrue(exported("r1.html").contains("<th align='left'>name</th>\n</tr>\n<tr>\n<td align='right'>1</td>"));

        // opened again, the designer shows the last design of the table; Load brings back the saved one
        designer = openDesigner(table, "HTML file", "r1", "r2");
        // The reopened designer shows the last design run for the table.
        assertEquals(saved, design(designer));
        tap(designer, "price", 1);
        tap(designer, "id", 4);
        assertEquals("id:x:1:[+]:SUM name:x:2:[-]: price:x:3:[+]: rowOrder=true subTotals=true", design(designer));
        designer.findViewById(R.id.imgBtnLoad).performClick();
        pick("mine.lrs");
        // Load replaces the unsaved changes with the saved file's design.
        assertEquals(saved, design(designer));

        // with a column added to the table, the last design comes back with it unchosen and runs
        run(designer, table);
        // Adds qty, then reruns the screen's query as a plain Select * before reopening the
        // designer.
        SqliteUtils.executeUpdateDefault("alter table items add column qty integer");
        table.findViewById(R.id.imgBtnQuery).performClick();
        ((EditText) latestDialog().findViewById(R.id.editTextMulti)).setText("Select * From [items]");
        answer(null);
        designer = openDesigner(table, "HTML file", "r2", "r3");
        // qty joins the last design unchosen, placed before the bottom check boxes.
        assertEquals(saved.replace(" rowOrder", " qty:-::: rowOrder"), design(designer));
        tap(designer, "id", 2);
        // With no WHERE in the screen's query none is written, and tapping id's order cell takes
        // id out of the Order By.
        assertEquals("Select 0 as RowOrder, id, name From [items] Order By name desc", run(designer, table).getStringExtra("sql"));
    }
}
