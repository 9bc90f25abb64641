/*
 * Edits a new or existing SQLite table through two TableLayouts, columns and indexes, each with a
 * header row at child 0 and data rows from child 1. Every data cell carries a tag map naming its
 * role under ID and, for loaded rows, its original value under ORIGVALUE. saveTable reads the rows
 * back, validates them, builds CREATE TABLE and index SQL, diffs against the original values, then
 * creates, renames, runs index commands or rebuilds through a temporary table. Choosers pass the
 * tapped cell and options through the inherited input and items fields, and modified decides
 * whether leaving asks to save.
 */
package midavia.sqlite;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.IndexInfo;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.sqltypes.TypeNames;
import midavia.sqltypes.ValueConverter;
import midavia.sqlitecommon.CommonUtils;

import static midavia.sqlitecommon.CommonUtils.*;

public class TableStructureActivity extends EditTableActivity {
    /**
     * Keys of the per-cell tag maps. The ID entry names a cell's role and is what findCellByKey
     * matches; ENTRYVALUE holds a name at focus gain, ORIGVALUE the value loaded from the
     * database, and COL_ROWORDER the 1-based row a loaded column started in.
     */
    private final String tagIdKey;
    private final String entryValueKey;
    private final String origValueKey;
    private final String rowOrderKey;

    /**
     * Role values stored under the ID key of column cells; findCellByKey and the swap helpers look
     * cells up by these.
     */
    private final String colNameKey;
    private final String colTypeKey;
    private final String colSizeKey;
    private final String notNullKey;

    /**
     * Role values stored under the ID key of index cells.
     */
    private final String indexNameKey;
    private final String uniqueKey;
    private final String indexColumnsKey;

    /**
     * Placeholders readIndexDefinition replaces in an index name: the first with the table name,
     * the second with the first listed index column.
     */
    private final String tableNamePlaceholder;
    private final String columnNamePlaceholder;

    /**
     * Recent database names, filled once by getDbNames.
     */
    private String[] dbNames = null;
    private Spinner dbSpinner = null;
    private EditText tableNameInput = null;
    private TableLayout columnsTable = null;
    private TableLayout indexesTable = null;
    /**
     * Last column menu built; buildColumnMenuItems reuses it when its length fits the row asked
     * for.
     */
    private ArrayList<Object> columnMenuItems = null;
    /**
     * Listeners created on first use and shared by all rows of their kind; see their getters.
     */
    private OnClickListener columnActionListener = null;
    private OnClickListener indexActionListener = null;
    private OnClickListener typeListener = null;
    private OnClickListener indexColumnListener = null;
    private DialogInterface.OnClickListener chooserListener = null;
    /**
     * Index metadata loaded for an existing table; saveTable receives it as the list of old
     * indexes to keep or drop.
     */
    private ArrayList<IndexInfo> indexMetadata = null;
    /**
     * Set by edits, cleared after a successful save; confirmExitOrSave reads it to decide whether
     * to ask before leaving.
     */
    private boolean modified = false;
    // Typing in a field or ticking a box after it is filled marks the table as changed.
    private final TextWatcher modifiedWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) { modified = true; }
        public void afterTextChanged(Editable s) {}
    };
    /**
     * Attached in createCheckBox after the initial state is set, so filling a box does not count,
     * while user toggles and row swaps that change a state do.
     */
    private final CompoundButton.OnCheckedChangeListener modifiedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton button, boolean checked) { modified = true; }
    };

    /**
     * All keys are fixed here; input, the inherited field naming the cell a chooser will fill,
     * starts out empty.
     */
    public TableStructureActivity() {
        tagIdKey = "ID";
        entryValueKey = "ENTRYVALUE";
        origValueKey = "ORIGVALUE";
        rowOrderKey = "COL_ROWORDER";

        colNameKey = "colName";
        colTypeKey = "colType";
        colSizeKey = "colSize";
        notNullKey = "notNull";

        indexNameKey = "indexName";
        uniqueKey = "unique";
        indexColumnsKey = "indexColumns";

        tableNamePlaceholder = "[TableX]";
        columnNamePlaceholder = "[ColX]";

        input = null;
    }

    /**
     * The label shown in the column menu and the text onColumnMenuChosen compares against come
     * from this one call, so they always agree.
     */
    private String getMoveUpLabel() {
        return getResourceOrDefault("Move.Up");
    }

    /**
     * Created once and shared by every index-columns cell; the tapped view itself tells
     * showIndexColumnPicker which cell to fill.
     */
    private OnClickListener getIndexColumnPickerListener() {
        final OnClickListener ret;
        if (null != indexColumnListener)
            ret = indexColumnListener;
        else {
            indexColumnListener = new OnClickListener() {
                public void onClick(View v) {
                    showIndexColumnPicker(v);
                }
            };

            ret = indexColumnListener;
        }

        return ret;
    }

    /**
     * Created on the first call and reused afterwards, so the TableLayout captured is the one
     * passed first; every column label and the columns [+] header share it.
     */
    private OnClickListener getColumnActionListener(final TableLayout columns) {
        final OnClickListener ret;
        if (null != columnActionListener)
            ret = columnActionListener;
        else {
            columnActionListener = new OnClickListener() {
                public void onClick(View v) {
                    onColumnRowAction(v, columns);
                }
            };

            ret = columnActionListener;
        }

        return ret;
    }

    /**
     * Same caching as getColumnActionListener, for index row labels and the indexes [+] header.
     */
    private OnClickListener getIndexActionListener(final TableLayout indexes) {
        final OnClickListener ret;
        if (null != indexActionListener)
            ret = indexActionListener;
        else {
            indexActionListener = new OnClickListener() {
                public void onClick(View v) {
                    onIndexRowAction(v, indexes);
                }
            };

            ret = indexActionListener;
        }

        return ret;
    }

    /**
     * Scans a row's children and returns the first whose tag map holds key under ID. A null row
     * counts as zero children and gives null; label cells carry an Integer tag, which
     * getCellTagValue reads as null, so they are passed over when looking for a role.
     */
    private View findCellByKey(final TableRow tr, final Object key) {
        View ret = null;
        final int cc = null == tr ? 0 : tr.getChildCount();
        for (short i = 0; i < cc; i++) {
            final View v = tr.getChildAt(i);
            final Object cellKey = getCellTagValue(v, tagIdKey);
            if (equalsNullSafe(cellKey, key)) {
                ret = v;
                break;
            }
        }

        return ret;
    }

    /**
     * The state is set before the listener is attached, so building the box does not mark the
     * table modified.
     */
    private CheckBox createCheckBox(boolean checked) {
        final CheckBox ret = new CheckBox(this);
        ret.setChecked(checked);
        ret.setOnCheckedChangeListener(modifiedListener);
        ret.setPadding(8, 8, 5, 8);
        return ret;
    }

    /**
     * With no listener the field is editable through setupEditText; with one, as for the type and
     * index-columns cells, it cannot take focus and a tap opens a chooser instead. The text
     * watcher is added after setText, so the initial text does not set modified.
     */
    private EditText createEditText(
            String text,
            int width,
            int inputType,
            OnClickListener listener,
            float textSize,
            int textColor,
            Typeface typeface) {
        final EditText ret = new EditText(this);
        ret.setText(text);
        ret.addTextChangedListener(modifiedWatcher);
        ret.setWidth(width);
        ret.setHeight(-2);
        ret.setInputType(inputType);
        ret.setTextSize(textSize);
        ret.setTextColor(textColor);
        ret.setTypeface(typeface);
        ret.setPadding(5, 0, 5, 5);
        if (null == listener)
            setupEditText(ret);
        else {
            ret.setFocusable(false);
            ret.setOnClickListener(listener);
        }

        return ret;
    }

    /**
     * Builds the column row for position i, or null when no table is given. The row and its
     * leading [..] label are tagged with i, which onColumnRowAction reads to title the menu and
     * pick the row; the four data cells are tagged by role. Odd rows are white and even rows take
     * the other colour, e.g. row 1 white, row 2 shaded.
     */
    private TableRow createColumnRow(
            TableLayout columns,
            int i,
            String name,
            String type,
            Integer size,
            boolean notNull) {
        final TableRow ret;
        if (null == columns)
            ret = null;
        else {
            final int color = 1 == i % 2 ? Color.WHITE : -4390913;
            ret = new TableRow(this);
            ret.setPadding(0, 5, 0, 5);
            ret.setBackgroundColor(color);
            final Integer id = i;
            ret.setTag(id);

            final TextView label = createTextView(
                    "[..]",
                    20,
                    -16777131,
                    16,
                    8,
                    5,
                    8);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTag(id);
            label.setOnClickListener(getColumnActionListener(columns));
            ret.addView(label);

            final EditText txtName = createEditText(
                    name,
                    140,
                    SqliteUtils.typeCapWordsText(),
                    null,
                    18,
                    Color.BLUE,
                    Typeface.DEFAULT);
            // Focus changes on the name cell let onCellFocusChanged carry a rename into the index
            // rows.
            txtName.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    onCellFocusChanged(v, hasFocus, indexesTable);
                }
            });
            setCellTag(txtName, tagIdKey, colNameKey);
            ret.addView(txtName);

            // Input type 0 with a listener: the type is only picked through showTypeChooser, never
            // typed.
            final EditText txtType = createEditText(
                    type,
                    110,
                    0,
                    getTypeListener(),
                    16,
                    Color.BLUE,
                    Typeface.DEFAULT);
            setCellTag(txtType, tagIdKey, colTypeKey);
            ret.addView(txtType);

            final EditText txtSize = createEditText(
                    toText(size),
                    40,
                    SqliteUtils.typeBoolean(),
                    null,
                    18,
                    Color.BLUE,
                    Typeface.DEFAULT);
            setCellTag(txtSize, tagIdKey, colSizeKey);
            // Only VARCHAR columns take a size; applyChooserSelection and swapTags keep this
            // enabled state in step when the type changes or rows move.
            txtSize.setEnabled(ValueConverter.isVarchar(type));
            ret.addView(txtSize);

            final CheckBox chkNotNull = createCheckBox(notNull);
            chkNotNull.setGravity(Gravity.CENTER);
            setCellTag(chkNotNull, tagIdKey, notNullKey);
            ret.addView(chkNotNull);
        }

        return ret;
    }

    /**
     * Builds the index row at position i the same way as createColumnRow: an [..] label tagged
     * with i for the row menu, then the columns cell, the unique box and the name cell, each
     * tagged by role.
     */
    private TableRow createIndexRow(
            TableLayout indexes,
            int i,
            String columns,
            boolean unique,
            String indexName) {
        final TableRow ret;
        if (null == indexes)
            ret = null;
        else {
            final int color = 1 == i % 2 ? Color.WHITE : -4390913;
            ret = new TableRow(this);
            ret.setPadding(0, 5, 0, 5);
            ret.setBackgroundColor(color);
            final Integer id = i;
            ret.setTag(id);

            final TextView label = createTextView(
                    "[..]",
                    20,
                    -16777131,
                    16,
                    8,
                    5,
                    8);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTag(id);
            label.setOnClickListener(getIndexActionListener(indexes));
            ret.addView(label);

            // Columns are chosen through showIndexColumnPicker, which appends one name per pick.
            final EditText txtIndexColumns = createEditText(
                    columns,
                    140,
                    0,
                    getIndexColumnPickerListener(),
                    18,
                    Color.BLUE,
                    Typeface.DEFAULT);
            setCellTag(txtIndexColumns, tagIdKey, indexColumnsKey);
            ret.addView(txtIndexColumns);

            final CheckBox chkUnique = createCheckBox(unique);
            chkUnique.setGravity(Gravity.CENTER);
            setCellTag(chkUnique, tagIdKey, uniqueKey);
            ret.addView(chkUnique);

            final EditText txtName = createEditText(
                    indexName,
                    160,
                    SqliteUtils.typeCapWordsText(),
                    null,
                    18,
                    Color.BLUE,
                    Typeface.DEFAULT);
            setCellTag(txtName, tagIdKey, indexNameKey);
            ret.addView(txtName);
        }

        return ret;
    }

    /**
     * Returns null unless the view's tag is a HashMap, so header views and Integer-tagged labels
     * read as having no values.
     */
    private Object getCellTagValue(View v, String key) {
        final Object t = v.getTag();
        return null == t || !(t instanceof HashMap) ? null : ((HashMap)t).get(key);
    }

    /**
     * A null flag gives the No label, as does false.
     */
    private String yesNoText(Boolean yes) {
        return getResourceOrDefault(null != yes && yes ? "Yes" : "No");
    }

    /**
     * Prefixes each message with a dash and chains them through appendIfPresent with
     * lineSeparator; a null or empty list gives null.
     */
    private String joinDashList(ArrayList<String> messages) {
        final int mc = sizeOf(messages);
        String ret = null;
        for (short i = 0; i < mc; i++) {
            final String message = "-" + messages.get(i);
            ret = appendIfPresent(ret, lineSeparator, message);
        }

        return ret;
    }

    /**
     * Returns the names of the columns an index can use, skipping unreadable rows and CLOB or BLOB
     * columns. With includeClearOption, the empty command label is added last; choosing it clears
     * the cell. On error a toast is shown and null is returned.
     */
    private ArrayList<Object> collectIndexableColumnNames(
            TableLayout columns,
            boolean includeClearOption) {
        ArrayList<Object> names = null;

        try {
            final int cc = null == columns ? 0 : columns.getChildCount();
            // A child count of 1 means only the header row exists.
            if (1 >= cc)
                throw new Exception(getResourceOrDefault("You.must.enter.at.least.one.column"));

            names = new ArrayList<Object>();
            for (short i = 1; i < cc; i++) {
                // Passing no earlier columns and false skips the duplicate check and returns null
                // for blank rows instead of failing, though an invalid character in a name still
                // throws and lands in the catch below.
                final ColumnDef column = readColumnDefinition(
                        (TableRow)columns.getChildAt(i),
                        null,
                        false);

                if (null == column)
                    continue;

                final char t = column.getType();
                if (ValueConverter.isClobCode(t) || ValueConverter.isBlobCode(t))
                    continue;

                names.add(column.getName());
            }

            if (includeClearOption)
                names.add(SqliteUtils.getEmptyCommandLabel());
        } catch (Exception ex) {
            Dialogs.showLongToast(this, describeException(ex));
            names = null;
        }

        return names;
    }

    /**
     * Reads one column row into a ColumnDef. columns holds the definitions already accepted, for
     * the duplicate check; with throwException false a blank name, a duplicate or a non-positive
     * VARCHAR size return null instead of throwing. A missing cell always returns null, and an
     * invalid character always throws after rewriting the field.
     */
    private ColumnDef readColumnDefinition(
            final TableRow tr,
            final ArrayList<ColumnDef> columns,
            boolean throwException) throws Exception {
        ColumnDef ret = null;

        final EditText txtName = (EditText)findCellByKey(tr, colNameKey);
        if (null == txtName)
            return ret;

        // The name is trimmed; an empty result counts as no name.
        final String name = trimNonEmpty(toText(txtName.getText()));
        if (isEmpty(name)) {
            if (throwException)
                throw new Exception(String.format(
                        "%s %s",
                        getResourceOrDefault("Column.name"),
                        resolveResource("required")));

            return ret;
        }

        final String message = SqliteUtils.getInvalidCharError(name);
        if (null != message) {
            txtName.setText(toAsciiLetters(name));
            throw new Exception(message);
        }
        else if (0 <= SqliteUtils.indexOfColumn(columns, name)) {
            if (throwException)
                throw new Exception(formatTemplate(
                        "Column.defined.more.than.one",
                        name));

            return ret;
        }

        final String type = readEditText((EditText)findCellByKey(tr, colTypeKey));
        if (null == type)
            return ret;

        final EditText txtSize = (EditText)findCellByKey(tr, colSizeKey);
        if (null == txtSize)
            return ret;

        final String sizeText = toText(txtSize.getText());
        // Integer.valueOf throws NumberFormatException on non-numeric size text, which reaches the
        // caller's catch.
        final Integer size = isEmpty(sizeText) ? null : Integer.valueOf(sizeText);
        final boolean isVarchar = ValueConverter.isVarchar(type);
        final String sqlType;
        if (isVarchar) {
            // An empty size falls back to 250. Examples: empty gives VARCHAR of 250, 5000 gives
            // LONGCHAR, and 0 is reported as a missing size.
            final int varcharSize = toInt(size, 250);
            if (0 >= varcharSize) {
                if (throwException)
                    throw new Exception(String.format(
                            "(%s)%s %s",
                            name,
                            getResourceOrDefault("Column.size"),
                            resolveResource("required")));

                return ret;
            }

            sqlType = 4000 < varcharSize ? "LONGCHAR" : "VARCHAR";
        }
        else
            sqlType = type;

        // The size cell is emptied for every type except VARCHAR, including a VARCHAR that became
        // LONGCHAR; the ColumnDef still receives the size read above.
        if (notEquals(sqlType, "VARCHAR"))
            txtSize.setText(null);

        final CheckBox chkNotNull = (CheckBox)findCellByKey(tr, notNullKey);
        if (null == chkNotNull)
            return ret;

        final boolean notNull = chkNotNull.isChecked();
        ret = new ColumnDef();
        ret.setName(name);
        ret.setSqlType(sqlType);
        ret.setNotNull(notNull);
        SqliteUtils.applyColumnType(ret, resolveResource("DbTable"));
        ret.setSize(size);

        return ret;
    }

    /**
     * Validates one index row against the indexes already read in this save and returns it; every
     * failure throws with a message for the caller's warning dialog.
     */
    private IndexInfo readIndexDefinition(
            final String tableName,
            final TableRow tr,
            final ArrayList<IndexInfo> indexes) throws Exception {
        final EditText txtIndexColumns = (EditText)findCellByKey(tr, indexColumnsKey);
        final String indexColumns = null == txtIndexColumns ? null : toText(txtIndexColumns.getText());
        if (isEmpty(indexColumns))
            throw new Exception(String.format(
                    "%s %s",
                    getResourceOrDefault("Index.Columns"),
                    resolveResource("required")));

        // Commas are removed before the character check so the separators in a list such as
        // Id,Name are not reported.
        final String message = SqliteUtils.getInvalidCharError(replaceAll(
                indexColumns,
                ",",
                ""));
        if (null != message)
            throw new Exception(message);

        final CheckBox chkUnique = (CheckBox)findCellByKey(tr, uniqueKey);
        if (null == chkUnique)
            throw new Exception(String.format(
                    "%s:%s %s",
                    getResourceOrDefault("Column"),
                    getResourceOrDefault("Unique"),
                    resolveResource("required")));

        final EditText txtIndexName = (EditText)findCellByKey(tr, indexNameKey);
        String sIndexName = null == txtIndexName ? null : trimNonEmpty(toText(txtIndexName.getText()));
        if (isEmpty(sIndexName))
            throw new Exception(String.format(
                    "%s %s",
                    getResourceOrDefault("Index.Name"),
                    resolveResource("required")));

        // Placeholders are expanded before the length and character checks, so those checks see
        // the final name.
        sIndexName = replaceFirst(
                sIndexName,
                tableNamePlaceholder,
                tableName);

        if (0 <= sIndexName.indexOf(columnNamePlaceholder)) {
            // The column placeholder takes the first entry of the comma list as typed, untrimmed.
            final String[] split = indexColumns.split(",");
            sIndexName = replaceFirst(
                    sIndexName,
                    columnNamePlaceholder,
                    split[0]);
        }

        // The 30-character limit applies to the expanded name.
        final short maxIndexNameLength = 30;
        if (length(sIndexName) > maxIndexNameLength)
            throw new Exception(formatTemplate(
                    "IndexNameX.can.be.maximumY.characters",
                    sIndexName,
                    Short.toString(maxIndexNameLength)));

        final String indexNameError = SqliteUtils.getInvalidCharError(sIndexName);
        if (null != indexNameError)
            throw new Exception(indexNameError);

        // Names, then whole column texts, are compared ignoring case with each index accepted so
        // far, and the first clash throws.
        final int ic = sizeOf(indexes);
        for (short i = 0; i < ic; i++) {
            final IndexInfo info = indexes.get(i);
            final String existingName = info.getIndexName();
            final String existingColumns = info.getIndexColumns();
            if (equalsIgnoreCaseNullSafe(existingName, sIndexName))
                throw new Exception(formatTemplate(
                        "IndexName.defined.more.than.one",
                        existingName));
            else if (equalsIgnoreCaseNullSafe(existingColumns, indexColumns))
                throw new Exception(formatTemplate(
                        "IndexColumns.defined.more.than.one",
                        existingColumns));
        }

        final boolean unique = chkUnique.isChecked();
        return new IndexInfo(sIndexName, unique, indexColumns);
    }

    /**
     * Points input at the tapped type cell and items at one alias pair per entry of
     * TypeNames.typeNames, then opens a list with the cell's current type preselected. The shared
     * chooser listener later reads items at the chosen position, so both fields must be set before
     * the dialog shows.
     */
    private boolean showTypeChooser(View view) {
        boolean ret = false;
        if (null == view || !(view instanceof EditText))
            return ret;

        ret = true;
        this.input = (EditText)view;

        final String currentType = toText(this.input.getText());
        final String title = resolveResource("Select Column Type");
        Integer found = null;
        final String[] typeNames = TypeNames.typeNames;
        final int tc = typeNames.length;
        final ArrayList<Object> typeItems = new ArrayList<Object>();
        for (short i = 0; i < tc; i++) {
            final String typeName = typeNames[i];
            // Only the first exact match is taken; with no match found stays null.
            if (null == found && equalsNullSafe(currentType, typeName))
                found = (int) i;
            final Object typeDescription = SqliteUtils.getAliasPair(typeName);
            typeItems.add(typeDescription);
        }

        items = typeItems;

        final DialogInterface.OnClickListener listener = getChooserListener();
        final ListDialog dialog = new ListDialog(this, title, typeItems, found, listener);
        dialog.show();

        return ret;
    }

    /**
     * Swaps tags and enabled states along with the values, so ORIGVALUE, ENTRYVALUE and
     * COL_ROWORDER travel with the content and a size cell stays enabled only beside a VARCHAR
     * type.
     */
    private boolean swapTags(View v1, View v2) {
        final Object t = v1.getTag();
        v1.setTag(v2.getTag());
        v2.setTag(t);
        final boolean enabled = v1.isEnabled();
        v1.setEnabled(v2.isEnabled());
        v2.setEnabled(enabled);

        return true;
    }

    /**
     * Handles a tap on a row label, whose tag is the row number for data rows and null for the
     * header [+]. An id of 0 or less appends a row; anything else opens the row menu, passing id -
     * 1 so the first data row gets no Move Up entry.
     */
    private boolean onColumnRowAction(final View view, final TableLayout columns) {
        boolean ret;
        if (null == view)
            ret = false;
        else {
            final int id = toInt(view.getTag());
            if (0 >= id)
                ret = addEmptyColumnRow(columns);
            else {
                final TableRow tr = (TableRow)view.getParent();
                final EditText txtName = (EditText)findCellByKey(tr, colNameKey);
                final String name = null == txtName ? null : trimNonEmpty(toText(txtName.getText()));

                final String title = String.format(
                        "%s%s: %s",
                        getResourceOrDefault("Column"),
                        Integer.toString(id),
                        defaultIfEmpty(name, "-"));

                // items is the shared field onColumnMenuChosen reads when the choice arrives.
                items = buildColumnMenuItems(id - 1);
                // The row and its id are captured so the chosen action applies to the row whose
                // menu was opened.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onColumnMenuChosen(columns, id, tr, which);
                    }
                };

                final ListDialog dialog = new ListDialog(this, title, items, listener);
                dialog.show();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Stores value under key in the view's tag map, creating the map on first use. The tag must be
     * null or a HashMap; the Integer tags of labels would fail the cast.
     */
    private boolean setCellTag(View v, String key, Object value) {
        HashMap<String, Object> tagMap = (HashMap<String, Object>)v.getTag();
        if (null == tagMap) {
            tagMap = new HashMap<String, Object>();
            v.setTag(tagMap);
        }

        tagMap.put(key, value);

        return true;
    }

    /**
     * On focus gain the trimmed name is stored under ENTRYVALUE. On focus loss, a change from a
     * non-empty name is carried into every index column list naming it exactly. Invalid characters
     * only show a toast and rewrite the field, with no propagation. The typing itself has already
     * marked the table modified through modifiedWatcher.
     */
    private boolean onCellFocusChanged(final View cell, final boolean hasFocus, final TableLayout indexes) {
        boolean ret;
        if (null == cell || null == indexes)
            ret = false;
        else {
            final EditText editText = (EditText)cell;
            final String newName = trimNonEmpty(toText(editText.getText()));
            if (hasFocus) {
                setCellTag(editText, entryValueKey, newName);
                ret = true;
            }
            else {
                final Object oldText = getCellTagValue(editText, entryValueKey);
                final String oldName = toText(oldText);
                // A name that was empty on entry, or did not change, needs no propagation.
                if (isEmpty(oldName) || equalsNullSafe(oldName, newName))
                    ret = false;
                else {
                    final String message = SqliteUtils.getInvalidCharError(newName);
                    if (null != message) {
                        Dialogs.showWarningDialog(this, message);
                        editText.setText(toAsciiLetters(newName));
                        ret = false;
                    }
                    else {
                        // With only the header row there are no index lists to update.
                        final int rc = indexes.getChildCount();
                        if (1 >= rc)
                            ret = false;
                        else {
                            modified = true;
                            // a renamed column is renamed in every index that uses it
                            for (short i = 1; i < rc; i++) {
                                final TableRow tr = (TableRow)indexes.getChildAt(i);
                                final EditText txtIndexColumns = (EditText)findCellByKey(tr, indexColumnsKey);
                                final String indexColumnText = null == txtIndexColumns ? null : toText(txtIndexColumns.getText());
                                if (isEmpty(indexColumnText))
                                    continue;

                                // Example: an index listing Id,Name with Name renamed to Title is
                                // rewritten as Id,Title, keeping the other entries and their
                                // order.
                                final String[] indexColumns = splitTrimmed(indexColumnText, ",");
                                final int ci = indexOf(indexColumns, oldName);
                                if (0 > ci)
                                    continue;

                                // An empty new name clears that index's whole column list, not
                                // just the one entry.
                                if (isEmpty(newName))
                                    txtIndexColumns.setText(null);
                                else {
                                    String updatedColumns = null;
                                    final int icc = lengthOf(indexColumns);
                                    for (short j = 0; j < icc; j++) {
                                        final String colName = j == ci ? newName : indexColumns[j];
                                        updatedColumns = appendWithComma(updatedColumns, colName);
                                    }

                                    txtIndexColumns.setText(updatedColumns);
                                }
                            }

                            ret = true;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Turns the screen into SQL. A new table gets CREATE TABLE plus one CREATE INDEX per row; an
     * existing one is compared cell by cell with the ORIGVALUE tags to build change messages, a
     * per-column copy list and index commands. Each validation failure thrown on the way ends in
     * the catch's warning and a false result; for an existing table a confirmation dialog, not
     * this method, runs the final SQL.
     */
    private boolean saveTable(
            EditText txtTableName,
            TableLayout columns,
            TableLayout indexes,
            ArrayList<IndexInfo> oldIndexes) {
        if (null == txtTableName)
            return false;

        try {
            // The heading holds the table name from the intent extras, the table as it exists now.
            final String oldName = getHeading();
            if (SqliteUtils.warnSystemTable(this, oldName))
                return false;

            final String newName = trimNonEmpty(toText(txtTableName.getText()));
            if (SqliteUtils.warnSystemTable(this, newName))
                return false;

            final boolean editMode = !isNewTable();
            // When ads are enabled, edits require an install made today and new tables a recent
            // install; otherwise the upgrade dialog is shown and nothing is saved.
            if (SqliteUtils.adsEnabled) {
                final boolean upgrade = editMode
                        ? !SqliteUtils.isInstalledToday()
                        : !SqliteUtils.isInstalledRecently();
                if (upgrade)
                    return showUpgradeDialog(
                            SqliteUtils.getCancelLabel(),
                            null);
            }

            final int length = length(newName);
            // Names of 1 to 20 characters are accepted.
            if (1 > length || 20 < length) {
                txtTableName.requestFocus();
                throw new Exception(String.format(
                        "%s %s",
                        getResourceOrDefault("Table.name"),
                        resolveResource("required")));
            }

            final String error = SqliteUtils.getInvalidCharError(newName);
            if (null != error) {
                Dialogs.showWarningDialog(this, error);
                txtTableName.setText(toAsciiLetters(newName));
                return false;
            }

            final int cc = null == columns ? 0 : columns.getChildCount();
            if (1 >= cc)
                throw new Exception(getResourceOrDefault("You.must.enter.at.least.one.column"));

            // The spinner's database matters only for a new table; for an existing one the spinner
            // is disabled.
            final String dbName = toText(dbSpinner.getSelectedItem());

            final String[] orderedColumnNames;
            final ArrayList<String> columnMessages;
            // Only edit mode tracks changes: orderedColumnNames gets one copy expression per data
            // row, and a null columnMessages later marks create mode.
            if (editMode) {
                columnMessages = new ArrayList<String>();
                orderedColumnNames = new String[cc - 1];
            }
            else {
                orderedColumnNames = null;
                columnMessages = null;
            }

            final ArrayList<ColumnDef> columnMetadata = new ArrayList<ColumnDef>();
            final ArrayList<String> keptColumnNames = new ArrayList<String>();
            final StringBuilder sql = new StringBuilder(
                    "CREATE TABLE " + wrapInBrackets(newName) + "(" + lineSeparator);

            for (short i = 1; i < cc; i++) {
                final TableRow tr = (TableRow)columns.getChildAt(i);
                // throwException true makes the first invalid row throw to the catch; a null here
                // only comes from a missing cell, and the save stops without a message.
                final ColumnDef column = readColumnDefinition(tr, columnMetadata, true);
                if (null == column)
                    return false;

                columnMetadata.add(column);
                final String columnText = column.toColumnDefinition();
                // Definitions after the first are preceded by a comma and a line break.
                if (1 < i)
                    sql.append("," + lineSeparator);
                sql.append(columnText);

                if (null != columnMessages) {
                    final String columnName = column.getName();
                    final EditText txtNameField = (EditText)findCellByKey(tr, colNameKey);
                    // Rows added in this session have no ORIGVALUE tag and give null; the tag
                    // follows the content when rows are swapped.
                    final String oldColumnName = toText(getCellTagValue(txtNameField, origValueKey));
                    // The original name, null for new rows, is kept so the drop check below can
                    // tell which loaded columns survive.
                    keptColumnNames.add(oldColumnName);
                    // expression that copies the old data into this column
                    final String value;
                    if (null == oldColumnName) {
                        final String message = formatTemplate(
                                "ColumnNameX.will.be.added",
                                quoteSingle(columnName));
                        columnMessages.add(message);
                        value = "NULL";
                    }
                    else {
                        // A renamed column copies from its old name and reports only the rename;
                        // type, size and NOT NULL changes of that row add no further message.
                        if (notEquals(oldColumnName, columnName)) {
                            final String msg1 = formatTemplate(
                                    "ColumnNameX.will.be.updated.asY",
                                    quoteSingle(oldColumnName),
                                    quoteSingle(columnName));
                            columnMessages.add(msg1);
                            value = oldColumnName;
                        }
                        else {
                            final int messageCountBefore = columnMessages.size();
                            final String newType = column.getTypeName();
                            final EditText txtType = (EditText)findCellByKey(tr, colTypeKey);
                            final String oldType = toText(getCellTagValue(txtType, origValueKey));
                            if (notEquals(oldType, newType)) {
                                final String message = formatTemplate(
                                        "ColumnNameX.ColumnTypeY.will.be.updated.asY",
                                        quoteSingle(oldColumnName),
                                        quoteSingle(oldType),
                                        quoteSingle(newType));

                                columnMessages.add(message);
                            }

                            // Missing sizes count as 0 on both sides.
                            final int newColumnSize = toInt(column.getSize());
                            final EditText txtSize = (EditText)findCellByKey(tr, colSizeKey);
                            final int oldColumnSize = toInt(getCellTagValue(txtSize, origValueKey));
                            final String value1;
                            if (oldColumnSize != newColumnSize) {
                                final String oldSize = quoteSingle(
                                        oldColumnSize > 0
                                        ? Integer.toString(oldColumnSize)
                                        : "X");
                                final String newSize = quoteSingle(
                                        newColumnSize > 0
                                        ? Integer.toString(newColumnSize)
                                        : "X");

                                final String msg = formatTemplate(
                                        "ColumnNameX.ColumnSizeY.will.be.updated.asY",
                                        quoteSingle(oldColumnName),
                                        oldSize,
                                        newSize);

                                columnMessages.add(msg);
                                // For a VARCHAR column an old size of 0 is treated as just above
                                // the new one, so unbounded text is cut too. Examples: 50 to 20
                                // copies SubStr(col, 1, 20); 20 to 50 copies col unchanged; 0 to
                                // 20 copies SubStr(col, 1, 20).
                                final int oldColumnSize1 = 0 == oldColumnSize
                                        ? newColumnSize + 1
                                        : oldColumnSize;
                                if (ValueConverter.isVarchar(newType)
                                        && oldColumnSize1 > newColumnSize
                                        && 0 < newColumnSize)
                                    value1 = "SubStr(" + oldColumnName + ", 1, " + newColumnSize + ")";
                                else
                                    value1 = oldColumnName;
                            }
                            else
                                value1 = oldColumnName;

                            final Boolean newNotNull = column.getNotNull();
                            final CheckBox chkNotNull = (CheckBox)findCellByKey(tr, notNullKey);
                            final Boolean oldNotNull = (Boolean) getCellTagValue(chkNotNull, origValueKey);
                            if (notEquals(oldNotNull, newNotNull)) {
                                final String msg = formatTemplate(
                                        "ColumnNameX.ColumnMandatoryY.will.be.updated.asY",
                                        quoteSingle(oldColumnName),
                                        quoteSingle(yesNoText(oldNotNull)),
                                        quoteSingle(yesNoText(newNotNull)));
                                columnMessages.add(msg);
                            }

                            final int messageCountAfter = columnMessages.size();
                            final int oldRowOrder = toInt(getCellTagValue(txtNameField, rowOrderKey));
                            // messageCountBefore == messageCountAfter means no other change was
                            // reported for this column, so a moved position gets a message of its
                            // own. Example: a column loaded as row 3 that now sits at row 2.
                            if (messageCountBefore == messageCountAfter && oldRowOrder != i) {
                                final String msg1 = formatTemplate(
                                        "ColumnNameX.row.order.will.be.updated",
                                        quoteSingle(oldColumnName));
                                columnMessages.add(msg1);
                            }

                            value = value1;
                        }
                    }

                    // Slot i - 1 holds the SELECT expression that feeds column i of the rebuilt
                    // table, in the new row order.
                    orderedColumnNames[i - 1] = value;
                }
            }

            sql.append(")");

            // A loaded column that no row keeps any more is dropped by the rebuild.
            final ArrayList<ColumnDef> oldColumns = null == columnMessages ? null : SqliteUtils.getColumnsFor(this, oldName);
            for (short i = 0; i < sizeOf(oldColumns); i++) {
                final String oldColumnName = oldColumns.get(i).getName();
                if (!keptColumnNames.contains(oldColumnName))
                    columnMessages.add(formatTemplate("ColumnNameX.will.be.dropped", quoteSingle(oldColumnName)));
            }

            // with changed columns the table is rebuilt and all indexes are created again
            final boolean columnsChanged = editMode && 0 != sizeOf(columnMessages);
            final ArrayList<String> indexMessages;
            final int oldIndexCount;
            final String[] oldIndexNames;
            // When columns change, the table is rebuilt, so indexMessages stays null. No index
            // messages or DROP INDEX are then produced, and oldIndexNames stays empty.
            if (columnsChanged) {
                indexMessages = null;
                oldIndexCount = 0;
                oldIndexNames = null;
            }
            else {
                indexMessages = new ArrayList<String>();
                oldIndexCount = sizeOf(oldIndexes);
                if (0 < oldIndexCount) {
                    oldIndexNames = new String[oldIndexCount];
                    for (short i = 0; i < oldIndexCount; i++) {
                        final String indexName = oldIndexes.get(i).getIndexName();
                        oldIndexNames[i] = indexName;
                    }
                }
                else
                    oldIndexNames = null;
            }

            // Each index row is validated against the local indexMetadata list, which holds only
            // the rows accepted so far in this loop and hides the field of the same name.
            final int ic = indexes.getChildCount();
            final ArrayList<String> indexCommands = new ArrayList<String>();
            final ArrayList<IndexInfo> indexMetadata = new ArrayList<IndexInfo>();
            short uniqueIndexCount = 0;
            for (short i = 1; i < ic; i++) {
                final TableRow tr = (TableRow)indexes.getChildAt(i);
                final IndexInfo currentIndex = readIndexDefinition(
                        newName,
                        tr,
                        indexMetadata);
                indexMetadata.add(currentIndex);

                final String indexName = currentIndex.getIndexName();
                final Boolean unique = currentIndex.getUnique();
                final String indexColumns = currentIndex.getIndexColumns();
                String createClause = "CREATE ";
                final boolean isUnique = null != unique && unique;
                final String[] selectedColumnNames = splitTrimmed(indexColumns, ",");
                final int sc = lengthOf(selectedColumnNames);
                // Every listed column must be a column of the new definition, and a unique index
                // needs NOT NULL columns.
                for (short j = 0; j < sc; j++)
                    checkIndexColumnExists(selectedColumnNames[j], columnMetadata, isUnique);
                if (isUnique) {
                    createClause += "UNIQUE ";
                    uniqueIndexCount++;
                }

                final String indexCommand = createClause +
                        "INDEX " + indexName +
                        " ON " + wrapInBrackets(newName) +
                        "(" + indexColumns + ")";
                // A new table simply creates every index.
                if (!editMode)
                    indexCommands.add(indexCommand);
                else {
                    final EditText txtIndexName = (EditText)findCellByKey(tr, indexNameKey);
                    final String oldIndexName = toText(getCellTagValue(txtIndexName, origValueKey));
                    boolean dropIndex = false;
                    boolean createIndex;

                    // An index row added in this session is created.
                    if (null == oldIndexName) {
                        createIndex = true;
                        if (null != indexMessages) {
                            final String msg = formatTemplate(
                                    "IndexNameX.will.be.added",
                                    quoteSingle(indexName));
                            indexMessages.add(msg);
                        }
                    }
                    else {
                        // A renamed index is dropped under its old name and created under the new
                        // one, except in a rebuild, where only the create is queued.
                        if (notEquals(oldIndexName, indexName)) {
                            createIndex = true;
                            if (null != indexMessages) {
                                dropIndex = true;
                                final String msg = formatTemplate(
                                        "IndexNameX.will.be.updated.asY",
                                        quoteSingle(oldIndexName),
                                        quoteSingle(indexName));
                                indexMessages.add(msg);
                            }
                        }
                        else {
                            final EditText txtIndexColumns = (EditText)findCellByKey(tr, indexColumnsKey);
                            final String oldIndexColumns = toText(getCellTagValue(txtIndexColumns, origValueKey));

                            // Same name with another column list: drop and create again.
                            if (notEquals(oldIndexColumns, indexColumns)) {
                                createIndex = true;
                                if (null != indexMessages) {
                                    dropIndex = true;
                                    final String msg = formatTemplate(
                                            "IndexColumnsX.will.be.updated.asY",
                                            quoteSingle(oldIndexColumns),
                                            quoteSingle(indexColumns));
                                    indexMessages.add(msg);
                                }
                            }
                            else
                                createIndex = false;

                            final CheckBox chkUniqueNode = (CheckBox)findCellByKey(tr, uniqueKey);
                            final Boolean oldUnique = (Boolean) getCellTagValue(chkUniqueNode, origValueKey);
                            // A change in the unique flag also forces drop and create.
                            if (notEquals(oldUnique, unique)) {
                                createIndex = true;
                                if (null != indexMessages) {
                                    dropIndex = true;
                                    final String msg = formatTemplate(
                                            "IndexNameX.IndexUniqueY.will.be.updated.asY",
                                            quoteSingle(oldIndexName),
                                            quoteSingle(yesNoText(oldUnique)),
                                            quoteSingle(yesNoText(unique)));
                                    indexMessages.add(msg);
                                }
                            }
                        }
                    }

                    // An old index still present in the editor is struck from oldIndexNames.
                    // Whatever remains there is dropped further below.
                    if (null != oldIndexName) {
                        final int oldIndexPos = indexOf(
                                oldIndexNames,
                                oldIndexName,
                                true);
                        if (0 <= oldIndexPos)
                            oldIndexNames[oldIndexPos] = null;
                    }

                    // The drop is queued before the matching create, so an index keeping its name
                    // is free to be created again.
                    if (dropIndex)
                        indexCommands.add("DROP INDEX " + oldIndexName);
                    // In a rebuild every index is created again on the new table, whether or not
                    // it changed.
                    if (createIndex || columnsChanged)
                        indexCommands.add(indexCommand);
                }
            }

            // At least one unique index is required; a table with only plain indexes, or none, is
            // refused.
            if (0 >= uniqueIndexCount) {
                final String uidError = formatTemplate(
                        "There.is.no.unique.index.for.table",
                        newName);
                throw new Exception(uidError);
            }

            final String createSQL = sql.toString();
            // A new table is created in the spinner's database, which is opened first when it is
            // not the current one.
            if (!editMode)
                return notEquals(dbName, SqliteUtils.getCurrentDbName())
                        ? createTableInDb(dbName, newName, createSQL, indexCommands)
                        : createTableWithIndexes(newName, createSQL, indexCommands);

            // A name change, ignoring case, leads to the rename confirmation and returns there.
            if (notEqualsIgnoreCase(oldName, newName))
                return confirmRenameTable(dbName, oldName, newName);

            // old indexes that are no longer listed are dropped
            for (int i = 0; i < oldIndexCount; i++) {
                final String indexName = oldIndexNames[i];
                if (null != indexName) {
                    if (null != indexMessages) {
                        final String msg = formatTemplate(
                                "IndexNameX.will.be.dropped",
                                quoteSingle(indexName));
                        indexMessages.add(0, msg);
                    }

                    // Inserting at position 0 puts these drops ahead of every create command, and
                    // their messages lead the list the same way.
                    indexCommands.add(0, "DROP INDEX " + indexName);
                }
            }

            // Nothing changes in the database until the user confirms this dialog.
            return confirmAlterStatements(
                    oldName,
                    columnMessages,
                    indexMessages,
                    createSQL,
                    indexCommands,
                    orderedColumnNames);
        } catch (Exception ex) {
            Dialogs.showWarningDialog(this, describeException(ex));
            return false;
        }
    }

    /**
     * Deletes data row id by moving values down: each later row swaps values with the one above,
     * so the deleted content ends in the last row, which is removed. Example: header plus rows 1
     * to 3, delete 1: rows 2 and 1 swap, then 3 and 2, and row 3, now holding the old row 1, is
     * removed. Labels keep their numbers while tags travel with the values.
     */
    private boolean removeColumnAt(TableLayout columns, int id) {
        boolean ret = false;
        final int cc = null == columns ? 0 : columns.getChildCount();
        if (1 < cc && id < cc) {
            TableRow newer = (TableRow)columns.getChildAt(id);
            for (short i = (short)(id + 1); i < cc; i++) {
                final TableRow older = (TableRow)columns.getChildAt(i);
                swapColumnRowValues(
                        older,
                        newer);

                newer = older;
            }

            columns.removeViewAt(cc - 1);
            ret = true;
        }

        return ret;
    }

    /**
     * Same dispatch as onColumnRowAction for index labels: an id of 0 or less adds an index row,
     * otherwise a one-entry Delete menu opens.
     */
    private boolean onIndexRowAction(View view, final TableLayout indexes) {
        boolean ret;
        if (null == view)
            ret = false;
        else {
            final int id = toInt(view.getTag());
            if (0 >= id)
                ret = addEmptyIndexRow(indexes);
            else {
                final TableRow tr = (TableRow)view.getParent();
                final EditText txtName = (EditText)findCellByKey(tr, indexNameKey);
                final String name = null == txtName ? null : trimNonEmpty(toText(txtName.getText()));
                final String title = String.format(
                        "%s%s: %s",
                        getResourceOrDefault("Index"),
                        Integer.toString(id),
                        defaultIfEmpty(name, "-"));

                items = buildIndexMenuItems(id - 1);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteIndexRowIfChosen(indexes, id, which);
                    }
                };

                final ListDialog dialog = new ListDialog(this, title, items, listener);
                dialog.show();
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Deletes only when the chosen entry of the shared items list is the Delete.Index label; any
     * other or out-of-range position does nothing.
     */
    private boolean deleteIndexRowIfChosen(TableLayout indexes, int id, int which) {
        final int ic = sizeOf(items);
        return 0 < ic && which < ic &&
                equalsNullSafe(toStringValue(items.get(which)), getDeleteIndexLabel())
                ? deleteIndexRowAt(indexes, id)
                : false;
    }

    /**
     * Deletes index row id by the same downward swapping as removeColumnAt, then removes the last
     * row.
     */
    private boolean deleteIndexRowAt(TableLayout indexes, int id) {
        boolean ret = false;
        final int ic = null == indexes ? 0 : indexes.getChildCount();
        if (1 < ic && id < ic) {
            TableRow newer = (TableRow)indexes.getChildAt(id);
            for (short i = (short)(id + 1); i < ic; i++) {
                final TableRow older = (TableRow)indexes.getChildAt(i);
                swapIndexRowValues(older, newer);
                newer = older;
            }

            indexes.removeViewAt(ic - 1);
            ret = true;
        }

        return ret;
    }

    private String getDeleteIndexLabel() {
        return getResourceOrDefault("Delete.Index");
    }

    /**
     * Acts on the label text chosen from items. Move Up swaps the row with the one above; the
     * first data row's menu has no Move Up, so the header is never a swap partner.
     */
    private boolean onColumnMenuChosen(TableLayout columns, int id, TableRow tr, int which) {
        boolean ret = false;
        final int mc = sizeOf(items);
        if (0 < mc && which < mc) {
            final String value = toStringValue(items.get(which));
            if (equalsNullSafe(value, getDeleteColumnLabel()))
                ret = removeColumnAt(
                        columns,
                        id);
            else if (equalsNullSafe(value, getMoveUpLabel()))
                ret = swapColumnRowValues(
                        tr,
                        (TableRow)columns.getChildAt(id - 1));
        }

        return ret;
    }

    /**
     * Swaps every cell of two column rows and marks the table modified.
     */
    private boolean swapColumnRowValues(
            TableRow tr1,
            TableRow tr2) {
        swapCellValues(tr1, tr2, colNameKey);
        swapCellValues(tr1, tr2, colTypeKey);
        swapCellValues(tr1, tr2, colSizeKey);
        swapCheckBoxValues(tr1, tr2, notNullKey);

        modified = true;
        return true;
    }

    /**
     * Swaps text and tags of the two cells with the given role; false when either row lacks one.
     * Because COL_ROWORDER travels with the name cell, saveTable can tell a moved column by
     * comparing it with the new position.
     */
    private boolean swapCellValues(
            TableRow tr1,
            TableRow tr2,
            Object colIdKey) {
        boolean ret;
        final EditText editText1 = (EditText)findCellByKey(tr1, colIdKey);
        final EditText editText2 = (EditText)findCellByKey(tr2, colIdKey);
        if (null == editText1 || null == editText2)
            ret = false;
        else {
            final Editable text = editText1.getText();
            editText1.setText(editText2.getText());
            editText2.setText(text);
            swapTags(editText1, editText2);
            ret = true;
        }

        return ret;
    }

    /**
     * Index counterpart of swapColumnRowValues.
     */
    private boolean swapIndexRowValues(
            TableRow tr1,
            TableRow tr2) {
        swapCellValues(tr1, tr2, indexNameKey);
        swapCellValues(tr1, tr2, indexColumnsKey);
        swapCheckBoxValues(tr1, tr2, uniqueKey);

        modified = true;
        return true;
    }

    /**
     * Swaps checked states and tags; setChecked fires modifiedListener when the two states differ.
     */
    private boolean swapCheckBoxValues(
            TableRow tr1,
            TableRow tr2,
            Object colIdKey) {
        boolean ret;
        final CheckBox checkBox1 = (CheckBox)findCellByKey(tr1, colIdKey);
        final CheckBox checkBox2 = (CheckBox)findCellByKey(tr2, colIdKey);
        if (null == checkBox1 || null == checkBox2)
            ret = false;
        else {
            final boolean checked = checkBox1.isChecked();
            checkBox1.setChecked(checkBox2.isChecked());
            checkBox2.setChecked(checked);
            swapTags(checkBox1, checkBox2);
            ret = true;
        }

        return ret;
    }

    // Builds the new structure as a temporary table, copies the data over,
    // drops the old table and renames the temporary one.
    private boolean rebuildTableWithData(
            final String tableName,
            final String sql,
            ArrayList<String> indexCommands,
            final int rowCount,
            final String[] orderedColumnNames) {
        final boolean result;
        // The temporary table and each temporary index get the tempX prefix, e.g. Orders becomes
        // tempXOrders.
        final String tempName = "tempX" + tableName;
        boolean tempTableCreated = false;
        try {
            // Only the first bracketed table name followed by an opening parenthesis in the CREATE
            // TABLE text from saveTable is redirected to the temporary table.
            final String tempSql = replaceFirst(
                    sql,
                    " " + wrapInBrackets(tableName) + "(",
                    " " + wrapInBrackets(tempName) + "(");
            SqliteUtils.executeUpdateDefault(tempSql);
            tempTableCreated = true;
            // On this path saveTable passes only CREATE commands, because no drops are produced
            // when the columns change.
            final int ic = sizeOf(indexCommands);
            for (short i = 0; i < ic; i++) {
                final String indexCommand = indexCommands.get(i);
                final String indexCommand2 = replaceFirst(
                        indexCommand,
                        "INDEX ",
                        "INDEX tempX");

                final String indexCommand3 = replaceFirst(
                        indexCommand2,
                        "ON " + wrapInBrackets(tableName) + "(",
                        "ON " + wrapInBrackets(tempName) + "(");
                SqliteUtils.executeUpdateDefault(indexCommand3);
            }

            // Data is copied only when the row count was positive; the select list holds one
            // expression per new column, NULL for added columns and SubStr for shortened ones, and
            // a null list skips the copy.
            if (0 < rowCount) {
                String selectList = joinWithComma(orderedColumnNames);
                if (null != selectList) {
                    final String insertQuery = "Insert INTO " +
                            wrapInBrackets(tempName) +
                            " " + lineSeparator +
                            "Select " + selectList +
                            " FROM " + wrapInBrackets(tableName);

                    SqliteUtils.executeUpdateDefault(insertQuery);
                }
            }

            SqliteUtils.executeUpdateDefault("DROP TABLE " + wrapInBrackets(tableName));
            // the old table is gone, so the temporary one must be kept from here on
            tempTableCreated = false;
            if (0 > SqliteUtils.executeUpdateSafely(this, "ALTER TABLE " + wrapInBrackets(tempName) +
                    " RENAME TO " + wrapInBrackets(tableName)))
                return false;

            modified = false;
            // The temporary indexes stay attached to the renamed table under their tempX names;
            // each is dropped and its original CREATE command run, so the indexes end up with
            // their real names. Example: CREATE UNIQUE INDEX OrdersUIdx ON [Orders](Id) gives the
            // name OrdersUIdx, dropped as tempXOrdersUIdx.
            for (short i = 0; i < ic; i++) {
                final String indexCommand = indexCommands.get(i);
                if (!indexCommand.startsWith("CREATE"))
                    continue;

                final String indexName = substringBetween(indexCommand, " INDEX ", " ON ");
                final String tempIndexName = "tempX" + indexName;
                final int dropResult = SqliteUtils.executeUpdateSafely(this, "DROP INDEX " + tempIndexName);
                // The real index is created only after its temporary one has been dropped.
                if (0 <= dropResult)
                    SqliteUtils.executeUpdateSafely(this, indexCommand);
            }

            result = finishWithSuccess();
        } catch (Exception ex) {
            Dialogs.showWarningDialog(this, describeException(ex));
            // The temporary table is dropped only while the old table still exists.
            if (tempTableCreated)
                SqliteUtils.executeUpdateSafely(this, "DROP TABLE " + wrapInBrackets(tempName));
            return false;
        }

        return result;
    }

    /**
     * Runs the commands in list order, so drops queued at the front by saveTable run first; the
     * first failure stops the rest and shows a warning.
     */
    private boolean executeIndexCommands(final String tableName, final ArrayList<String> sqlList) {
        boolean ret;
        try {
            final int sc = sizeOf(sqlList);
            for (short i = 0; i < sc; i++)
                SqliteUtils.executeUpdateDefault(sqlList.get(i));
            modified = false;
            ret = finishWithSuccess();
        } catch (Exception ex) {
            Dialogs.showWarningDialog(this, describeException(ex));
            ret = false;
        }

        return ret;
    }

    /**
     * Shows the success toast, clears modified and closes the screen through finishOk.
     */
    private boolean finishWithSuccess() {
        Dialogs.showToast(this, getResourceOrDefault("Operation.is.successful"));
        modified = false;
        return finishOk();
    }

    /**
     * Asks before renaming; the rename runs only from the dialog's confirm listener.
     */
    private boolean confirmRenameTable(
            final String dbName,
            final String oldName,
            final String newName) {
        final String title = getResourceOrDefault("Rename.Table");
        final String message = formatTemplate(
                "TableNameX.will.be.renamed.toY",
                quoteSingle(oldName),
                quoteSingle(newName));
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                renameTableNow(
                        dbName,
                        oldName,
                        newName);
            }
        };

        Dialogs.showInputDialog(
                this,
                title,
                message,
                listener);

        return true;
    }

    /**
     * Opens the chosen database first; if that fails nothing is created.
     */
    private boolean createTableInDb(
            final String dbName,
            final String tableName,
            final String createSQL,
            ArrayList<String> indexCommands) {
        return !SqliteUtils.openDb(this, dbName)
                ? false
                : createTableWithIndexes(tableName, createSQL, indexCommands);
    }

    /**
     * Renames the table in place with ALTER TABLE; a failure is shown and the screen stays open.
     */
    private boolean renameTableNow(String dbName, String oldName, String newName) {
        try {
            final String sql =
                    "ALTER TABLE " + wrapInBrackets(oldName) +
                    " RENAME TO " + wrapInBrackets(newName);

            SqliteUtils.executeUpdateDefault(sql);
        } catch (Exception ex) {
            Dialogs.showWarningDialog(this, describeException(ex));
            return false;
        }

        return finishWithSuccess();
    }

    /**
     * Creates the table, then each index in list order, adding one line to the toast per index; it
     * returns false on the first failure.
     */
    private boolean createTableWithIndexes(String tableName, String createSQL, ArrayList<String> indexCommands) {
        // the statement that failed is shown with the error
        String sql = createSQL;
        try {
            SqliteUtils.executeUpdateDefault(sql);
            String message = formatTemplate(
                    "Data.tableX.has.been.built",
                    quoteSingle(tableName));
            final int ic = sizeOf(indexCommands);
            for (short i = 0; i < ic; i++) {
                sql = indexCommands.get(i);
                SqliteUtils.executeUpdateDefault(sql);
                message = message + repeatNewLine(2) + getResourceOrDefault("Data.table.unique.index.has.been.built");
            }

            Dialogs.showToast(this, message);
            modified = false;
            return finishWithSuccess();
        } catch (Exception ex) {
            SqliteUtils.logError(this, ex, sql);
            return false;
        }
    }

    /**
     * With no messages, a toast is shown and false returned. Row counts of 1000 or more, or of 1
     * to 999, add a warning. Column changes take precedence: the rebuild dialog then shows only
     * columnMessages.
     */
    private boolean confirmAlterStatements(final String tableName,
                                        final ArrayList<String> columnMessages,
                                        final ArrayList<String> indexMessages,
                                        final String createSQL,
                                        final ArrayList<String> indexCommands,
                                        final String[] orderedColumnNames) {
        final int mc1 = sizeOf(columnMessages);
        final int mc2 = sizeOf(indexMessages);
        if (0 == mc1 && 0 == mc2) {
            final String message = getResourceOrDefault("No.data.is.changed.for.update");
            Dialogs.showWarningDialog(this, message);
            return false;
        }

        final String rowCountWarning;
        final int rowCount;
        try {
            // The row count both picks the warning and tells rebuildTableWithData whether to copy
            // data. Example: 1500 rows gives the very-long warning, 3 rows the shorter one, 0
            // none.
            final String rowCountQuery = "Select Count(1) From " + wrapInBrackets(tableName);
            final Object sRowCount = SqliteUtils.queryFirstValue(rowCountQuery, 1000);
            rowCount = toInt(sRowCount);
            if (1000 <= rowCount)
                rowCountWarning = formatTemplate(
                        "TableX.has.too.many.rows.So.altering.table.may.take.VERY.LONG.TIME",
                        quoteSingle(tableName));
            else if (1 <= rowCount)
                rowCountWarning = formatTemplate(
                        "TableX.has.many.rows.So.altering.table.may.take.a.bit.time",
                        quoteSingle(tableName));
            else
                rowCountWarning = null;
        } catch (Exception ex) {
            final String error = describeException(ex);
            Dialogs.showLongToast(this, error);
            return false;
        }

        final String title;
        final String message;
        final DialogInterface.OnClickListener listener;
        if (0 < mc1) {
            title = getResourceOrDefault("Alter.Table");
            message = joinDashList(columnMessages);
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    rebuildTableWithData(
                            tableName,
                            createSQL,
                            indexCommands,
                            rowCount,
                            orderedColumnNames);
                }
            };
        }
        else if (0 < mc2) {
            title = getResourceOrDefault("Alter.Indexes");
            message = joinDashList(indexMessages);
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    executeIndexCommands(
                            tableName,
                            indexCommands);
                }
            };
        }
        else {
            title = null;
            message = null;
            listener = null;
        }

        // With a warning, the message reads Attention, the warning, a blank line, then the dashed
        // change list.
        final String fullMessage = null == rowCountWarning
                ?  message
                :  String.format(
                        "%s:%s%s%s%s",
                        getResourceOrDefault("Attention"),
                        lineSeparator,
                        rowCountWarning,
                        repeatNewLine(2),
                        message);

        Dialogs.showInputDialog(
                this,
                title,
                fullMessage,
                listener);

        return true;
    }

    /**
     * Matches the name ignoring case against the new column definitions; a unique index also needs
     * the column to be NOT NULL. Returns true on the first match and throws when none matches.
     */
    private boolean checkIndexColumnExists(
            String columnName,
            ArrayList<ColumnDef> columns,
            boolean unique) throws Exception {
        final int cc = sizeOf(columns);
        for (short i = 0; i < cc; i++) {
            final ColumnDef column = columns.get(i);
            if (notEqualsIgnoreCase(columnName, column.getName()))
                continue;

            if (unique) {
                final Boolean notNull = column.getNotNull();
                if (null == notNull || !notNull)
                    throw new Exception(formatTemplate(
                            "Unique.index.column.must.be.mandatory",
                            quoteSingle(columnName)));
            }

            return true;
        }

        throw new Exception(formatTemplate(
                "IndexColumnNameX.must.be.one.of.the.table.columns",
                quoteSingle(columnName)));
    }

    /**
     * Reads requestId, dbNameFull and tableName from the extras into page, SQL and heading, which
     * isNewTable and saveTable read later, then builds the screen. Any exception during setup is
     * shown as a long toast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Bundle extras = getIntent().getExtras();
            // Without extras the screen closes at once.
            if (extras == null) {
                Dialogs.showLongToast(this, "No bundle extras!");
                finish();
            } else {
                setPage(extras.getInt("requestId"));
                String dbNameFull = extras.getString("dbNameFull");
                setSql(dbNameFull);
                String tableName = extras.getString("tableName");
                setHeading(tableName);
                setContentView(R.layout.tablestructure);
                boolean newTable = isNewTable();
                String title = resolveResource(newTable ? "New Table" : "Table Structure");
                ((TextView)findViewById(R.id.tvTitle)).setText(title);
                columnsTable = (TableLayout)findViewById(R.id.tbLayoutColumns);
                indexesTable = (TableLayout)findViewById(R.id.tbLayoutIndexes);
                ((ImageButton)findViewById(R.id.imgBtnReturn)).setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View view) {
                        confirmExitOrSave();
                    }
                });
                ((ImageButton)findViewById(R.id.imgBtnHelp)).setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View view) {
                        showNewTableAdvice();
                    }
                });
                ((ImageButton)findViewById(R.id.imgBtnSave)).setOnClickListener(new android.view.View.OnClickListener() {

                    public void onClick(View view) {
                        saveTable(tableNameInput, columnsTable, indexesTable, indexMetadata);
                    }
                });
                ((TextView)findViewById(R.id.tvDbName)).setText(SqliteUtils.getDatabaseLabel());
                String[] recentDbNames = getDbNames();
                dbSpinner = (Spinner)findViewById(R.id.spinnerDbName);
                ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, recentDbNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                dbSpinner.setAdapter(adapter);
                dbSpinner.setPrompt(getResourceOrDefault("Select.Database"));
                // The spinner starts at the passed database's position among the recent names, or
                // at the first entry when none was passed.
                int selection = isNotEmpty(dbNameFull) ? CommonUtils.indexOf(recentDbNames, dbNameFull) : 0;
                dbSpinner.setSelection(selection);
                // Only a new table may choose its database.
                dbSpinner.setEnabled(newTable);
                ((TextView)findViewById(R.id.tvTableName)).setText(getResourceOrDefault("Table.Name"));
                tableNameInput = (EditText)findViewById(R.id.etTableName);
                setupEditText(tableNameInput);
                tableNameInput.setText(tableName);
                // The watcher is attached after the initial text so loading the name does not
                // count as an edit.
                tableNameInput.addTextChangedListener(modifiedWatcher);
                loadTableDefinition(columnsTable, indexesTable);
                scheduleNewTableAdvice();
            }
        } catch (Exception exception) {
            Dialogs.showLongToast(this, describeException(exception));
        }
    }

    /**
     * Clears both tables and adds their header rows at child 0. The [+] labels are tagged null,
     * unlike data labels, which carry their row number.
     */
    private boolean buildTableHeaders(TableLayout columnsTable, TableLayout indexesTable) {
        boolean ret;
        if (null == columnsTable || null == indexesTable)
            ret = false;
        else {
            columnsTable.removeAllViews();
            indexesTable.removeAllViews();

            final TableRow columnsHeader = new TableRow(this);
            columnsHeader.setBackgroundColor(-87);
            columnsTable.addView(columnsHeader);

            final TextView addColumn = createTextView(
                    "[+]",
                    20,
                    -16777131,
                    16,
                    8,
                    5,
                    8);
            addColumn.setTypeface(Typeface.DEFAULT_BOLD);
            addColumn.setTag(null);
            addColumn.setOnClickListener(getColumnActionListener(columnsTable));
            columnsHeader.addView(addColumn);

            final TextView lblColumnName = createHeaderView(getResourceOrDefault("Column.Name"));
            lblColumnName.setTypeface(Typeface.DEFAULT_BOLD);
            columnsHeader.addView(lblColumnName);

            final TextView lblColumnType = createHeaderView(getResourceOrDefault("Column.Type"));
            lblColumnType.setTypeface(Typeface.DEFAULT_BOLD);
            columnsHeader.addView(lblColumnType);

            final TextView lblSize = createHeaderView(getResourceOrDefault("Size"));
            lblSize.setTypeface(Typeface.DEFAULT_BOLD);
            columnsHeader.addView(lblSize);

            final TextView lblNotNull = createHeaderView(getResourceOrDefault("NotNull"));
            lblNotNull.setTypeface(Typeface.DEFAULT_BOLD);
            columnsHeader.addView(lblNotNull);

            final TableRow indexesHeader = new TableRow(this);
            indexesHeader.setBackgroundColor(-87);
            indexesTable.addView(indexesHeader);

            final TextView addIndex = createTextView(
                    "[+]",
                    20,
                    -16777131,
                    16,
                    8,
                    5,
                    8);
            addIndex.setTypeface(Typeface.DEFAULT_BOLD);
            addIndex.setTag(null);
            addIndex.setOnClickListener(getIndexActionListener(indexesTable));
            indexesHeader.addView(addIndex);

            final TextView lblIndexColumns = createHeaderView(getResourceOrDefault("Index.Columns"));
            lblIndexColumns.setTypeface(Typeface.DEFAULT_BOLD);
            indexesHeader.addView(lblIndexColumns);

            final TextView lblUnique = createHeaderView(getResourceOrDefault("Unique"));
            lblUnique.setTypeface(Typeface.DEFAULT_BOLD);
            indexesHeader.addView(lblUnique);

            final TextView lblIndexName = createHeaderView(getResourceOrDefault("Index.Name"));
            lblIndexName.setTypeface(Typeface.DEFAULT_BOLD);
            indexesHeader.addView(lblIndexName);

            ret = true;
        }

        return ret;
    }

    /**
     * Fills the rows after building the headers. A new table gets an INTEGER row-id column, a
     * VARCHAR(20) column and a unique index on the first column named with the table placeholder;
     * an existing table is loaded from getTableInfo, with each cell tagged with its original value
     * for saveTable to compare.
     */
    private boolean loadTableDefinition(TableLayout columnsTable, TableLayout indexesTable) {
        boolean ret;
        if (!buildTableHeaders(columnsTable, indexesTable))
            ret = false;
        else if (isNewTable()) {
            final String columnName = getResourceOrDefault("ColName.RowId");
            final TableRow tableRow = createColumnRow(
                    columnsTable,
                    1,
                    columnName,
                    "INTEGER",
                    null,
                    true);
            columnsTable.addView(tableRow);
            final TableRow tableRow2 = createColumnRow(
                    columnsTable,
                    2,
                    getResourceOrDefault("Column") + "2",
                    "VARCHAR",
                    20,
                    true);
            columnsTable.addView(tableRow2);
            indexesTable.addView(createIndexRow(
                    indexesTable,
                    1,
                    columnName,
                    true,
                    tableNamePlaceholder + "UIdx"));

            ret = true;
        }
        else {
            final String tableName = getHeading();
            final HashMap<String, Object> map = SqliteUtils.getTableInfo(tableName);
            final ArrayList<ColumnDef> columnMetadata = null == map
                    ? null
                    : (ArrayList<ColumnDef>)map.get("listColumnMetadata");

            final int cc = sizeOf(columnMetadata);
            for (short i = 0; i < cc; i++) {
                final ColumnDef column = columnMetadata.get(i);
                final String name = column.getName();
                final char type = column.getType();
                final Integer loadedSize = column.getSize();
                // A size is kept only when it is positive and the type is a character type.
                final Integer size = toInt(loadedSize) <= 0 || !ValueConverter.isCharCode(type)
                        ? null
                        : loadedSize;
                final boolean notNull = column.isNotNull();
                final int j = i + 1;
                final String typeName = column.getTypeName();
                final TableRow row = createColumnRow(
                        columnsTable,
                        j,
                        name,
                        typeName,
                        size,
                        notNull);

                final EditText txtName = (EditText) findCellByKey(row, colNameKey);
                // The 1-based load position lets saveTable report a column that was moved.
                setCellTag(txtName, rowOrderKey, j);
                setCellTag(txtName, origValueKey, name);

                final EditText txtType = (EditText) findCellByKey(row, colTypeKey);
                setCellTag(txtType, origValueKey, typeName);

                final EditText txtSize = (EditText) findCellByKey(row, colSizeKey);
                setCellTag(txtSize, origValueKey, size);

                final CheckBox chkNotNull = (CheckBox) findCellByKey(row, notNullKey);
                setCellTag(chkNotNull, origValueKey, notNull);

                columnsTable.addView(row);
            }

            // Index rows get ORIGVALUE tags on all three cells, which saveTable compares to decide
            // on drop and create.
            final ArrayList<IndexInfo> indexMetadata = null == map ? null : (ArrayList<IndexInfo>) map.get("listIndexMetadata");
            final int ic = sizeOf(indexMetadata);
            for (short i = 0; i < ic; i++) {
                final IndexInfo index = indexMetadata.get(i);
                final String indexName = index.getIndexName();
                final Boolean unique = index.getUnique();
                final String indexColumns = index.getIndexColumns();
                final boolean isUnique = null != unique && unique;
                final TableRow row = createIndexRow(
                        indexesTable,
                        i + 1,
                        indexColumns,
                        isUnique,
                        indexName);
                final EditText txtIndexName = (EditText) findCellByKey(row, indexNameKey);
                setCellTag(txtIndexName, origValueKey, indexName);

                final CheckBox chkUnique = (CheckBox) findCellByKey(row, uniqueKey);
                setCellTag(chkUnique, origValueKey, unique);

                final EditText txtIndexColumns = (EditText) findCellByKey(row, indexColumnsKey);
                setCellTag(txtIndexColumns, origValueKey, indexColumns);

                indexesTable.addView(row);
            }

            // Kept in the field so saveTable knows which indexes existed.
            this.indexMetadata = indexMetadata;
            ret = true;
        }

        return ret;
    }

    /**
     * Reuses the cached menu when its length suits the row: one entry for the first data row (id
     * 0), two from the second on; otherwise builds and caches a new one. Example: opening row 2
     * after row 1 finds one entry and rebuilds with Move Up; reopening row 1 then finds two and
     * rebuilds without it.
     */
    private ArrayList<Object> buildColumnMenuItems(int id) {
        final ArrayList<Object> menuItems;
        final int mc = null == columnMenuItems ? 0 : columnMenuItems.size();
        if (0 == id && 1 == mc)
            menuItems = columnMenuItems;
        else if (1 <= id && 2 <= mc)
            menuItems = columnMenuItems;
        else {
            menuItems = new ArrayList<Object>();
            menuItems.add(getDeleteColumnLabel());
            if (0 < id)
                menuItems.add(getMoveUpLabel());
            columnMenuItems = menuItems;
        }

        return menuItems;
    }

    private String getDeleteColumnLabel() {
        return getResourceOrDefault("Delete.Column");
    }

    /**
     * The new row's number equals the child count, header included: with a header and two rows it
     * becomes row 3, a VARCHAR of 20 marked NOT NULL.
     */
    private boolean addEmptyColumnRow(TableLayout columns) {
        boolean ret = true;
        if (null == columns)
            ret = false;
        else {
            final int cc = columns.getChildCount();
            final TableRow row = createColumnRow(
                    columns,
                    cc,
                    null,
                    "VARCHAR",
                    20,
                    true);

            columns.addView(row);

            modified = true;
        }

        return ret;
    }

    /**
     * Every index row offers the same single Delete.Index entry.
     */
    private ArrayList<Object> buildIndexMenuItems(int id) {
        final String deleteLabel = getDeleteIndexLabel();
        final ArrayList<Object> menuItems = new ArrayList<Object>();
        menuItems.add(deleteLabel);
        return menuItems;
    }

    /**
     * Appends an index row while fewer than four data rows exist; with four already present a
     * warning is shown instead. The default name joins both placeholders, Idx and the row number,
     * e.g. [TableX][ColX]Idx2 for row 2, to be expanded by readIndexDefinition on save.
     */
    private boolean addEmptyIndexRow(TableLayout indexes) {
        boolean ret = false;
        if (null == indexes)
            return ret;

        final int ic = indexes.getChildCount();
        final short maxIndexCount = 4;
        if (maxIndexCount < ic) {
            final String message = formatTemplate(
                    "Table.maximum.index.number.is.limited.toX",
                    Short.toString(maxIndexCount));

            Dialogs.showWarningDialog(this, message);
            return ret;
        }

        final String indexName = tableNamePlaceholder +
                columnNamePlaceholder +
                "Idx" +
                Integer.toString(ic);

        final TableRow tr = createIndexRow(
                indexes,
                ic,
                null,
                false,
                indexName);
        indexes.addView(tr);

        modified = true;
        return !ret;
    }

    /**
     * One listener serves both the type chooser and the index-column picker; applyChooserSelection
     * uses whatever input and items hold when the choice is made.
     */
    private DialogInterface.OnClickListener getChooserListener() {
        final DialogInterface.OnClickListener ret;
        if (null != chooserListener)
            ret = chooserListener;
        else {
            chooserListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    applyChooserSelection(which);
                }
            };

            ret = chooserListener;
        }

        return ret;
    }

    /**
     * Null for a missing cell, which readColumnDefinition treats as an incomplete row.
     */
    private String readEditText(final EditText txtName) {
        return null == txtName
                ? null
                : toText(txtName.getText());
    }

    /**
     * Writes the chosen item into the cell in input. A type cell simply takes the value; an
     * index-columns cell takes it as-is when empty, is cleared by the clear label, and otherwise
     * appends it unless already listed or four names are present.
     */
    private void applyChooserSelection(int which) {
        if (null != this.input) {
            int size = sizeOf(this.items);
            if (0 < size && which < size) {
                final String selectedValue = toStringValue(this.items.get(which));
                String oldValue = toText(this.input.getText());
                // the type cell takes one value, an index cell collects several columns
                boolean singleSelect = equalsNullSafe(getCellTagValue(this.input, tagIdKey), colTypeKey);
                if (singleSelect || isEmpty(oldValue))
                    if (singleSelect) {
                        final TableRow parent = (TableRow)this.input.getParent();
                        final EditText txtSize = (EditText)findCellByKey(parent, colSizeKey);
                        if (null != txtSize) {
                            // Switching to VARCHAR keeps an existing size or fills in 10; any
                            // other type empties and disables the size cell.
                            final boolean isVarchar = ValueConverter.isVarchar(selectedValue);
                            if (!isVarchar)
                                txtSize.setText(null);
                            else {
                                oldValue = toText(txtSize.getText());
                                if (isEmpty(oldValue))
                                    txtSize.setText("10");
                            }

                            txtSize.setEnabled(isVarchar);
                        }
                        oldValue = selectedValue;
                    }
                    else
                        oldValue = selectedValue;
                else if (equalsNullSafe(selectedValue, SqliteUtils.getEmptyCommandLabel()))
                    oldValue = null;
                else {
                    final String[] texts = splitTrimmed(oldValue, ",");
                    final int tc = lengthOf(texts);
                    final short maxIndexColumnCount = 4;
                    // Example: Id,Name plus Code gives Id,Name,Code; picking Name again leaves the
                    // text as it is.
                    if (!containsValue(texts, selectedValue))
                        if (tc >= maxIndexColumnCount) {
                            final String message = formatTemplate(
                                    "Index.may.contain.max.Xcolumns",
                                    Short.toString(maxIndexColumnCount));
                            Dialogs.showWarningDialog(this, message);
                        }
                        else
                            oldValue += "," + selectedValue;
                }

                // modified is set and the text rewritten even when the value did not change.
                modified = true;
                this.input.setText(oldValue);
            }
        }
    }

    /**
     * Points input at the tapped cell and items at the indexable column names, offering the clear
     * entry only when the cell already has text. An empty list ends here without a dialog.
     */
    private boolean showIndexColumnPicker(View v) {
        boolean ret = false;
        if (null == v || !(v instanceof EditText))
            return ret;

        this.input = (EditText)v;
        final String oldValue = toText(this.input.getText());
        final boolean includeClearOption = isNotEmpty(oldValue);
        this.items = collectIndexableColumnNames(
                columnsTable,
                includeClearOption);
        final int size = sizeOf(this.items);
        if (0 == size)
            return ret;

        final String title = getResourceOrDefault("Select.Index.Column");
        final DialogInterface.OnClickListener listener = getChooserListener();
        final ListDialog dialog = new ListDialog(
                this,
                title,
                this.items,
                listener);

        dialog.show();
        ret = true;
        return ret;
    }

    private OnClickListener getTypeListener() {
        OnClickListener ret;
        if(null != typeListener)
            ret = typeListener;
        else {
            typeListener = new OnClickListener() {
                public void onClick(View v) {
                    showTypeChooser(v);
                }
            };

            ret = typeListener;
        }

        return ret;
    }

    /**
     * Read once from the recent-database list and cached; an empty list yields an empty array.
     */
    private String[] getDbNames() {
        String[] ret;
        if (null != dbNames)
            ret = dbNames;
        else {
            final ArrayList<String> recentDbs = SqliteUtils.getRecentDbs();
            final int size = sizeOf(recentDbs);
            ret = new String[size];
            if (0 < size)
                recentDbs.toArray(ret);
            dbNames = ret;
        }

        return ret;
    }

    /**
     * The page comes from the requestId extra set in onCreate.
     */
    private boolean isNewTable() {
        return 1101 == getPage();
    }

    /**
     * The setting is stored before showing, so scheduleNewTableAdvice will not post the advice
     * again; a closing screen skips it.
     */
    private boolean showNewTableAdviceOnce(String key) {
        boolean ret;
        if (isFinishing())
            ret = false;
        else {
            SqliteUtils.putSetting(key, 1);
            ret = showNewTableAdvice();
        }

        return ret;
    }

    private boolean showNewTableAdvice() {
        Dialogs.showInfoDialog(this, getResourceOrDefault("advise.new.table"));
        return true;
    }

    /**
     * Only on the install day, and only while the setting is unset, the advice is posted to appear
     * after 3000 ms.
     */
    private boolean scheduleNewTableAdvice() {
        boolean ret = false;
        if (SqliteUtils.isInstalledToday()) {
            final String key = this.getClass().getSimpleName() + ".NewTable";
            final Object setting = SqliteUtils.getSetting(key);
            if (null == setting) {
                ret = SqliteUtils.postDelayed(
                        new Runnable() {
                            public void run() {
                                showNewTableAdviceOnce(key);
                            }
                        },
                        3000L);
            }
        }

        return ret;
    }

    /**
     * An unmodified screen closes as cancelled; otherwise a dialog offers to save, which runs
     * saveTable, or to leave without saving.
     */
    private boolean confirmExitOrSave() {
        boolean ret;
        if (!modified)
            ret = finishCanceled();
        else {
            ret = true;
            Dialogs.showMessageDialog(
                    this,
                    SqliteUtils.getWarningLabel(),
                    getResourceOrDefault("Your.table.has.been.updated"),
                    resolveResource("Save Table"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveTable(
                                    tableNameInput,
                                    columnsTable,
                                    indexesTable,
                                    indexMetadata);
                        }
                    },
                    getResourceOrDefault("Exit.Without.Save"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishCanceled();
                        }
                    });

        }

        return ret;
    }

    /**
     * Back goes through the same save-or-exit check as the return button.
     */
    @Override
    public void onBackPressed() {
        confirmExitOrSave();
    }
}
