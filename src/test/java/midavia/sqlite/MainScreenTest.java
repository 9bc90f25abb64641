/*
 * Drives the main screen under Robolectric: each test starts the activity through startMain from
 * AppTestBase. It then clicks views, sends keys or calls the permission and billing entry points,
 * and asserts on the dialogs, toasts, started intents and ini values that follow. State shared
 * between tests is static: the IniFile singleton and SqliteUtils.adsEnabled live across calls.
 * Tests therefore clear IniFile's instance field through setStatic to force a reread from disk,
 * and the purchase test restores the unpaid state in a finally block. The private helpers at the
 * bottom find dialog rows by their text and idle the main looper after each click, so that posted
 * handlers run before any assertion.
 */
package midavia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import midavia.app.PurchaseManager;
import midavia.app.SqliteUtils;
import midavia.b.ActivityResultHandler;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void firstStartShowsTheMainScreenAndRecordsTheInstall() throws Exception {
        SQLiteDbManActivity main = startMain();
        String title = ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.startsWith("SQLite DB Manager, V1.34, "));
        assertEquals("Database", ((TextView) main.findViewById(R.id.tvDatabase)).getText().toString());
        assertTrue(((ViewGroup) main.findViewById(R.id.adLayout)).getChildCount() > 0);
        // The ini file under the app folder in external storage is created by the first start, so
        // its presence shows that the install was recorded.
        assertTrue(new File(storage, "DbStudio/confSSql/sqliteDbMan.ini").isFile());
        // Dropping the cached singleton makes the next getValue read the ini from disk, so the
        // checks see what was persisted, not what is held in memory.
        setStatic(IniFile.class, "instance", null);
        assertEquals("1.34", IniFile.getValue("SQLiteDBManVersion"));
        // The install day equals today because the only start in this test happened moments ago.
        assertEquals(CommonUtils.formatToday(), IniFile.getValue("SQLite_Install_YearMonthDay"));
    }

    @Test
    public void startStopsWithoutStorageAndWaitsForThePermission() throws Exception {
        // With storage unmounted, the start cannot proceed: the activity shows the error dialog
        // and finishes at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SQLiteDbManActivity main = startMain();
        assertTrue(message(latestDialog()).contains("can not be used"));
        assertTrue(main.isFinishing());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A denied permission makes the activity ask for it instead of continuing; 3001 is the
        // request code that startAskingPermission sees in the recorded request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = startAskingPermission();
        // The denial result is delivered directly, as the system would after the prompt, and it
        // closes the activity.
        main.onRequestPermissionsResult(3001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());

        main = startAskingPermission();
        // Nothing is written while the permission is missing, so the ini file only appears after
        // the grant below is delivered.
        assertFalse(new File(storage, "DbStudio/confSSql/sqliteDbMan.ini").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(3001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(main.isFinishing());
        assertTrue(new File(storage, "DbStudio/confSSql/sqliteDbMan.ini").isFile());
        assertTrue(((ViewGroup) main.findViewById(R.id.adLayout)).getChildCount() > 0);
    }

    /**
     * Starts the main screen while the permission is denied and checks that the request is
     * delayed. A toast explains it first, no request exists right away, and after three seconds of
     * looper time the request with code 3001 has been made. Callers must deny the permission
     * beforehand.
     */
    private SQLiteDbManActivity startAskingPermission() {
        SQLiteDbManActivity main = startMain();
        assertEquals("Permission to read and write the database files is required.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Advances the looper clock so the delayed permission request gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3001, shadowOf(main).getLastRequestedPermission().requestCode);
        return main;
    }

    @Test
    public void titleTapShowsTheAppInfoAndBackAsksBeforeExit() {
        SQLiteDbManActivity main = startMain();
        main.findViewById(R.id.tvTitle).performClick();
        AlertDialog info = (AlertDialog) latestDialog();
        String text = message(info);
        assertTrue(text, text.startsWith("SQLite DB Manager") && text.contains("Version: 1.34, ")
                && text.contains("API Version: 35") && text.contains("Web Address: http"));

        // A full press, down then up, is dispatched like a real back tap; the activity answers
        // with a confirmation dialog and stays open until Yes is chosen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("Do you want to exit the application?", message(ask));
        assertFalse(main.isFinishing());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsMenuItemsDoTheirJobs() {
        SQLiteDbManActivity main = startMain();
        TextView label = main.findViewById(R.id.tvSettings);
        assertEquals("Settings and Extras", label.getText().toString());
        label.performClick();
        Dialog menu = latestDialog();
        assertTrue(texts(menu).contains("Support For Application"));
        clickItem(menu, "Application Info");
        assertTrue(message(latestDialog()).contains("Web Address"));

        // The menu is reopened before each item, so every click works on a fresh dialog from
        // latestDialog.
        clickItem(openSettings(main), "Our Other Applications");
        // getNextStartedActivity removes the recorded intent, so each check sees only the intent
        // started by the last click.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("developer?id="));

        clickItem(openSettings(main), "Your Requests and Proposals");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback goes out as a chooser wrapping a send intent; the subject and body are read
        // from the inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("SQLiteDBManager_RequestProposal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ApiVersion:35"));

        clickItem(openSettings(main), "Support For Application");
        // The support item opens the upgrade offer, which is recognised by its Upgrade Now button.
        assertEquals("Upgrade Now", ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        clickItem(openSettings(main), "Exit The Application");
        assertTrue(main.isFinishing());
    }

    @Test
    public void supportReminderComesTwoDaysAfterTheLastOneAndUpgradeStaysUnpaid() throws Exception {
        // The first start records today as the last reminder, so no upgrade offer appears.
        startMain();
        assertFalse(isUpgradeDialog(latestDialog()));
        IniFile ini = IniFile.getInstance();
        // One day back is still inside the two-day wait, so the next start must neither show the
        // offer nor change the stored date.
        ini.putValue("SQLiteDBManProposeSupportDate", daysAgo(1));
        SqliteUtils.refreshIni(null, ini);
        startMain();
        assertFalse(isUpgradeDialog(latestDialog()));
        assertEquals(daysAgo(1), IniFile.getValue("SQLiteDBManProposeSupportDate"));

        // Two days back reaches the threshold: the start shows the offer with a Later button and
        // stamps today as the new reminder date.
        ini.putValue("SQLiteDBManProposeSupportDate", daysAgo(2));
        SqliteUtils.refreshIni(null, ini);
        // Clears the cached ini so the started activity reads the backdated value that was just
        // refreshed.
        setStatic(IniFile.class, "instance", null);
        SQLiteDbManActivity main = startMain();
        AlertDialog upgrade = (AlertDialog) latestDialog();
        assertTrue(isUpgradeDialog(upgrade));
        assertEquals("Later", upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        setStatic(IniFile.class, "instance", null);
        assertEquals(CommonUtils.formatToday(), IniFile.getValue("SQLiteDBManProposeSupportDate"));

        // Billing is unavailable under Robolectric, so Upgrade Now fails with a toast, and ads,
        // the support menu item and the unpaid ini flag all stay unchanged.
        click(upgrade, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase is unsuccessful(Billing unavailable)", ShadowToast.getTextOfLatestToast());
        assertTrue(SqliteUtils.adsEnabled);
        assertTrue(texts(openSettings(main)).contains("Support For Application"));
        setStatic(IniFile.class, "instance", null);
        assertFalse(CommonUtils.isTrueValue(IniFile.getValue("SQLiteDBManPaid")));
    }

    @Test
    public void billingEntriesRunToTheUnpaidAnswer() {
        SQLiteDbManActivity main = startMain();
        // Each PurchaseManager entry first reports setup success naming the pending request, then
        // asks for confirmation. Confirming reaches the billing answer, which for an item that is
        // not owned is a refusal or unavailability.
        PurchaseManager.restorePurchase(main);
        assertEquals("In-App Setup successful. AskInAppItem.", ShadowToast.getTextOfLatestToast());
        click((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("sqlite_advanced_v1 was not purchased! Consume is not available!", ShadowToast.getTextOfLatestToast());

        PurchaseManager.consumeAdvanced(main);
        assertEquals("In-App Setup successful. AskConsumeItem.", ShadowToast.getTextOfLatestToast());
        click((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("sqlite_advanced_v1 was not purchased! Consume is not available!", ShadowToast.getTextOfLatestToast());

        PurchaseManager.purchaseAdvanced(main);
        assertEquals("In-App Setup successful. AskPurchaseItem.", ShadowToast.getTextOfLatestToast());
        click((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Purchase is unsuccessful(Billing unavailable)", ShadowToast.getTextOfLatestToast());
        assertTrue(SqliteUtils.adsEnabled);
    }

    @Test
    public void aPurchaseOwnedMakesTheAppPaidWithoutSupport() {
        SQLiteDbManActivity main = startMain();
        // Marks the item as owned so the purchase flow treats it as bought. The finally block
        // undoes this together with the saved paid state, because that state is static and would
        // leak into later tests.
        ActivityResultHandler.setPurchased("sqlite_advanced_v1", true);
        try {
            clickItem(openSettings(main), "Support For Application");
            click((AlertDialog) latestDialog(), DialogInterface.BUTTON_POSITIVE);
            // A paid result turns ads off, collapses the ad layout to height 0, removes the
            // support item and adds a plus to the feedback subject.
            assertEquals("You can use this application without limits.", message(latestDialog()));
            assertFalse(SqliteUtils.adsEnabled);
            assertEquals(0, main.findViewById(R.id.adLayout).getLayoutParams().height);
            assertFalse(texts(openSettings(main)).contains("Support For Application"));
            clickItem(openSettings(main), "Your Requests and Proposals");
            Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("SQLiteDBManager+_RequestProposal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            ActivityResultHandler.setPurchased("sqlite_advanced_v1", false);
            SqliteUtils.savePaidState(main, "no");
            SqliteUtils.refreshPaidState();
        }
    }

    @Test
    public void titleLongPressAsksForTheKeyAndRefusesAWrongCode() {
        SQLiteDbManActivity main = startMain();
        // A long press opens the key dialog; its header shows operation G and a numeric key.
        main.findViewById(R.id.tvTitle).performLongClick();
        AlertDialog key = (AlertDialog) latestDialog();
        String header = ((TextView) key.findViewById(R.id.tvHeader)).getText().toString();
        assertTrue(header, header.matches("Operation:G, Key:\\d+"));
        ((EditText) key.findViewById(R.id.editText)).setText("12345");
        click(key, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The entered code is invalid.", ShadowToast.getTextOfLatestToast());
        assertTrue(SqliteUtils.adsEnabled);
    }

    /** A tr-TR device: Robolectric sets the default locale from the qualifiers for this test only. */
    @Test
    @Config(qualifiers = "tr-rTR")
    public void aTurkishDeviceShowsTurkishTexts() {
        // The qualifiers switch resources to Turkish; the title, labels, menu, info dialog and the
        // next screen are all checked.
        SQLiteDbManActivity main = startMain();
        String title = ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
        assertTrue(title, title.contains(", Tarih: "));
        assertEquals("Veritaban\u0131", ((TextView) main.findViewById(R.id.tvDatabase)).getText().toString());
        assertEquals("Ayarlar ve Ekstralar", ((TextView) main.findViewById(R.id.tvSettings)).getText().toString());
        Dialog menu = openSettings(main);
        ArrayList<String> shown = texts(menu);
        assertTrue(shown.toString(), shown.contains("Uygulamaya Destek") && shown.contains("Uygulamadan \u00c7\u0131k"));
        clickItem(menu, "Uygulama Bilgisi");
        String info = message(latestDialog());
        assertTrue(info, info.contains("S\u00fcr\u00fcm: 1.34") && info.contains("Yerel Ayar: Tr") && info.contains("Web Adresi: http"));
        main.findViewById(R.id.imgBtnDatabase).performClick();
        // startNext takes up the activity that the database button launched, so its Turkish title
        // can be checked.
        TableAdminActivity admin = startNext(main, TableAdminActivity.class);
        assertEquals("Veritaban\u0131 Tablo Listesi", ((TextView) admin.findViewById(R.id.tvTitle)).getText().toString());
        shown.add(info);
        // Every text shown on both screens, plus the menu and the info message, is gathered, so a
        // lookup that fell back to the marker anywhere fails the test and the full list appears in
        // the message.
        for (TextView t : textViews(main.getWindow().getDecorView())) shown.add(t.getText().toString());
        for (TextView t : textViews(admin.getWindow().getDecorView())) shown.add(t.getText().toString());
        assertFalse(shown.toString(), shown.toString().contains("(res.key?"));
    }

    /**
     * Returns the local date that lies the given number of days before today as yyyyMMdd, the form
     * stored in the ini. For example, 0 gives today and 2 gives the date two calendar days back.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /**
     * Recognises the upgrade offer by its positive button text; any non-alert dialog, including
     * null, yields false.
     */
    private static boolean isUpgradeDialog(Dialog dialog) {
        return dialog instanceof AlertDialog && "Upgrade Now".contentEquals(
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the button handler posted to the main looper, such as a follow-up
        // dialog or toast.
        ShadowLooper.idleMainLooper();
    }

    private static Dialog openSettings(SQLiteDbManActivity main) {
        main.findViewById(R.id.imgBtnSettings).performClick();
        return latestDialog();
    }

    private static void clickItem(Dialog menu, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, and
        // the first match is used.
        menu.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects the texts of all text views in the dialog window, for checks on which menu items
     * are present.
     */
    private static ArrayList<String> texts(Dialog dialog) {
        ArrayList<String> texts = new ArrayList<String>();
        for (TextView t : textViews(dialog.getWindow().getDecorView())) texts.add(t.getText().toString());
        return texts;
    }
}
