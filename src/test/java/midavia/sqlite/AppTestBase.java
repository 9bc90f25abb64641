/*
 * Serves as the base for the screen tests. Before each test it resets the emulated device and the
 * app's static state. It then offers helpers that start activities, wait for dialogs and search
 * view trees. startMain and startNext build activities through their full setup, and startNext
 * does so only after checking the last requested start; the text helpers read views in tree order.
 */
package midavia.sqlite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.IniFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's part for each test: storage mounted, the storage permission granted, and the
 * app's process-wide state as on a fresh start (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected File storage;

    @Before
    public void setUpDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SqliteUtils.releaseAll(null);
        // Cleared by reflection, as setStatic does for any declared field, so one test's paths
        // don't carry into the next.
        for (String name : new String[] {"appDirectory", "configFilePath", "cachedBaseDirectory"})
            setStatic(CommonUtils.class, name, null);
        setStatic(IniFile.class, "instance", null);
        CommonUtils.resetCache();
        // Read after the storage state is set to mounted above.
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Works only on static fields: the null receiver in field.set fails for an instance field, and
     * an unknown name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the launcher as the system does. */
    protected SQLiteDbManActivity startMain() {
        return Robolectric.buildActivity(SQLiteDbManActivity.class).setup().get();
    }

    /** Starts the activity that {@code from} asked for last, with its intent, as the system does. */
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the recorded queue, so each start can be
        // checked once; a missing start or one for another class fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    protected static Dialog latestDialog() {
        // Runs queued main-thread work first, so a dialog posted by the last click is the one
        // returned.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The text views under root, in screen order. */
    protected static List<TextView> textViews(View root) {
        // Collected in pre-order, each parent before its children, which is the order findText
        // searches.
        List<TextView> all = new ArrayList<>();
        if (root instanceof TextView) all.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.addAll(textViews(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The first text view under root that shows exactly the text, or null. */
    protected static TextView findText(View root, String text) {
        for (TextView t : textViews(root)) if (text.equals(t.getText().toString())) return t;
        return null;
    }
}
