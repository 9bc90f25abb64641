/*
 * Base activity for the SQL screens. It opens the current database on create and restart, and it
 * makes Enter or D-pad-center on non-focusable text fields jump to the next editable field.
 * navigationState ties the lifecycle together: startActivity and startActivityForResult set it to
 * 1, and the finishing paths and Back set it to -1. onStart resets it to 0, so onStop can tell a
 * child launch or a finish apart from plainly leaving the foreground. Subclasses get page, SQL,
 * heading and path through plain setters and getters.
 */
package midavia.sqlite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import midavia.app.Dialogs;
import midavia.app.PurchaseManager;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;

public class BaseSqlActivity extends Activity {

    /**
     * Returns the next editable EditText after refView in layout order, or null. It starts at
     * refView's parent. For activities whose simple class name ends in "RowActivity", and for
     * TableStructureActivity, it climbs one more level and treats each LinearLayout child of that
     * group as a row. Scanning skips EditTexts until it meets refView itself, then returns the
     * first later one whose input type is not TYPE_NULL. Example: rows [a, b] and [c], with b
     * TYPE_NULL and refView a, gives c.
     */
    private EditText findEditTextFor(View refView) {

        EditText result = null;
        ViewParent parent = refView == null ? null : refView.getParent();

        if (parent != null) {

            int groupLevel = 1;
            String name = getClass().getSimpleName();

            if (name.endsWith("RowActivity")) {
                //Each row is a LinearLayout inside the group
                parent = parent.getParent();
                groupLevel = 2;
            } else if (this instanceof TableStructureActivity) {
                //TableStructureActivity
                parent = parent.getParent();
                groupLevel = 2;
            }

            LinearLayout linearGroup =
                    (parent != null && (parent instanceof LinearLayout)) ?
                            (LinearLayout) parent : null;
            // A parent that is not a LinearLayout gives zero rows, so the method returns null.
            int groupCount = linearGroup == null ? 0 :
                    linearGroup.getChildCount();

            if (groupCount > 0) {

                // At level one the parent itself is the only row, so the outer loop runs once.
                if (groupLevel == 1) groupCount = 1;

                LinearLayout rowLayout;
                View child;

                // Kept across rows, so once refView is seen the search carries on into the
                // following rows.
                boolean passed = false;

                EditText et;
                int childCount;
                int m, i, found;

                for (m = 0; m < groupCount; m++) {

                    // Group children that are not LinearLayouts count as empty rows.
                    rowLayout = groupLevel == 1 ? linearGroup :
                            (
                                    (child = linearGroup.getChildAt(m)) instanceof LinearLayout ?
                                            (LinearLayout) child : null
                            );

                    childCount = rowLayout == null ? 0 : rowLayout.getChildCount();
                    for (found = 0, i = 0; i < childCount; i++) {

                        if ((child = rowLayout.getChildAt(i)) instanceof EditText) {

                            if (!passed) {
                                // Identity test: refView must be this exact direct child of a row,
                                // or passed never becomes true and the result stays null.
                                if (refView == child) {
                                    passed = true;
                                }
                            } else {
                                if (((et = (EditText) child)).getInputType() != InputType.TYPE_NULL) {
                                    //editable
                                    found++;
                                    result = et;
                                    break;
                                }
                            }
                        }
                    }

                    // found is at most one; it turns the inner break into leaving the outer loop
                    // too.
                    if (found > 0) break;
                }
            }

        }

        return result;

    }

    /**
     * Constant false for every instance; subclasses can read it but not change it.
     */
    protected final boolean readOnly = false;

    private int page = 0;
    private String sql = null;
    private String heading = null;
    private String path = null;
    private byte navigationState = 0; //-1=finishing, 0=in foreground, 1=child activity started

    protected ArrayList<Object> items = null;
    protected String text = null;
    protected View container = null;

    /**
     * True when a current database exists or reopening it from SqliteUtils' stored path succeeds;
     * false when no path is stored or opening fails.
     */
    private boolean openDbIfNeeded() {

        boolean result = SqliteUtils.getCurrentDb() != null;

        if (!result) {
            String dbPath = SqliteUtils.getDbPath();
            if (dbPath != null)
                result = SqliteUtils.openDb(this, dbPath);
        }

        return result;

    }


    /**
     * The only caller here, the upgrade dialog button, drops the returned flag.
     */
    private boolean checkUpgrade() {
        return PurchaseManager.unlockAdvanced(this);
    }

    protected Activity getActivity() {
        return this;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * A non-focusable field cannot take focus from a tap, so the shared click listener decides
     * what a tap does and the shared key listener handles Enter.
     */
    protected void setupEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setOnClickListener(getClickListener());
        editText.setOnKeyListener(getKeyListener());
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Sets navigationState to -1 before finish so the onStop that follows skips releaseResources.
     * Always returns true.
     */
    protected boolean finishWithResult(int resultCode, Intent intent) {
        navigationState = -1;
        setResult(resultCode, intent);
        finish();
        return true;
    }

    protected boolean finishWithData(Intent intent) {
        return finishWithResult(RESULT_OK, intent);
    }

    /**
     * The "Upgrade.Now" button runs checkUpgrade; message and onClickListener go to
     * Dialogs.showMessageDialog as given. Returns true in every case.
     */
    public boolean showUpgradeDialog(String message, DialogInterface.OnClickListener onClickListener) {
        Dialogs.showMessageDialog(this,
                CommonUtils.getResourceOrDefault("Support.For.Application"),
                CommonUtils.getResourceOrDefault("advise.support.for.application"),
                CommonUtils.getResourceOrDefault("Upgrade.Now"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkUpgrade();
                    }
                },
                message,
                onClickListener);
        return true;
    }

    /**
     * The result is whatever CommonUtils.getBaseName returns for the argument; nothing else is
     * applied.
     */
    public String escape(String path) {
        return CommonUtils.getBaseName(path);
    }

    protected EditText input = null;

    private View.OnClickListener clickListener = null;

    /**
     * Created on first request and cached, so every field set up through setupEditText shares one
     * instance.
     */
    protected View.OnClickListener getClickListener() {

        if (clickListener != null) {
            return clickListener;
        } else {
            return (clickListener = SqliteUtils.createFocusListener(this));
        }

    }

    private View.OnKeyListener keyListener = null;

    /**
     * Built lazily and cached like the click listener. It acts only on key-down of Enter or D-pad
     * center from an EditText and returns true for those, consuming them. Key-up events and other
     * keys return false and keep their default handling.
     */
    protected View.OnKeyListener getKeyListener() {

        return keyListener != null ? keyListener :
                (
                        keyListener = new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View refView, int keyCode, KeyEvent event) {

                                boolean result = false;

                                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                                    switch (keyCode) {
                                        case KeyEvent.KEYCODE_DPAD_CENTER:
                                        case KeyEvent.KEYCODE_ENTER: {
                                            /*moves focus to next element*/

                                            if (refView != null && (refView instanceof EditText)) {

                                                EditText refEt = (EditText) refView;
                                                EditText et = findEditTextFor(refEt);

                                                // No later editable field: hide the soft keyboard
                                                // instead of moving on.
                                                if (et == null) {
                                                    Activity activity = getActivity();
                                                    InputMethodManager imm =
                                                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                                                    if (imm != null) {
                                                        if (imm.isActive()) {
                                                            imm.hideSoftInputFromWindow(refEt.getWindowToken(), 0);
                                                        }
                                                    }

                                                } else {
                                                    // performClick runs the next field's click listener,
                                                    // which is how the move happens, since these fields
                                                    // cannot take focus directly.
                                                    et.performClick();
                                                }

                                                result = true;
                                            }

                                            break;
                                        }
                                    }
                                }

                                return result;
                            }
                        }
                );
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected boolean finishCanceled() {
        return finishWithResult(RESULT_CANCELED, null);
    }

    protected boolean finishOk() {
        return finishWithData(null);
    }

    public int getPage() {
        return page;
    }

    public String getSql() {
        return sql;
    }

    /**
     * Returns what CommonUtils.getBaseName yields for the stored SQL, through escape.
     */
    public String getEscapedSql() {
        return escape(this.sql);
    }

    public String getHeading() {
        return heading;
    }

    public String getPath() {
        return path;
    }

    /**
     * Shows the upgrade dialog with SqliteUtils.getLaterLabel() as its message argument and no
     * extra handler; it does not finish the activity.
     */
    public boolean finishWithDefault() {
        return showUpgradeDialog(SqliteUtils.getLaterLabel(), null);
    }

    public boolean showAdBanner() {
        return false; //Sıkıntısı yok
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 is offered to SqliteUtils.adLoader. When the loader reports the
        // result handled, super is skipped; every other result reaches super.
        if (requestCode == 10001) {
            if (SqliteUtils.adLoader != null) {
                if (SqliteUtils.adLoader.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // Marks finishing before the default Back handling, so onStop does not release resources.
        navigationState = -1;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so subclasses have to call
        // setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        openDbIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reopens the database when none is current on return from the stopped state, since onStop
        // may have run releaseResources.
        openDbIfNeeded();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back in view: an earlier child-launch or finishing flag is cleared, so the next onStop
        // is judged afresh.
        navigationState = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases only when the activity leaves without a child launch or a finish. Example:
        // pressing Home leaves state 0 and releases; startActivity sets 1 and keeps the resources.
        if (navigationState == 0) {
            SqliteUtils.releaseResources(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void startActivity(Intent intent) {
        // Flags a child launch, so the onStop caused by the new activity covering this one keeps
        // resources.
        navigationState = 1;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        navigationState = 1;
        super.startActivityForResult(intent, requestCode);
    }


}
