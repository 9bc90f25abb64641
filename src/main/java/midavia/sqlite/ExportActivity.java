/*
 * Turns a cached grid of columns and rows into an HTML table, tab-separated text, or comma or
 * semicolon CSV, writes it as a file and then offers to open it, email it, or install Chrome.
 * Control runs through chained dialogs. showExportTypes lists the formats, and the pick goes to
 * checkLimitAndExport, which may show an upgrade dialog before the file name prompt. The confirmed
 * name leads to exportWithCurrentData, exportRows and exportFile, then a result list handled by
 * handleOption, which opens the file or starts the email prompt. Because each step runs from a
 * dialog callback, exportType, fileName, exportFilePath and attachmentPaths carry state between
 * steps, and columns and rows must be filled before the file name is confirmed.
 */
package midavia.sqlite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqlitecommon.IniFile;
import midavia.sqltypes.ValueConverter;

public class ExportActivity extends BaseSqlActivity {

    /**
     * Format codes equal list positions in getExportTypeOptions. HTML has no constant and is the fallback
     * for any other code.
     */
    private final byte textFormat = 1;
    private final byte csvCommaFormat = 2;
    private final byte csvSemicolonFormat = 3;

    /**
     * Holds the picked position from the format list. Zero, and any value other than the three
     * constants, selects HTML in exportRows.
     */
    private byte exportType;

    private final String headerColor = "#BDFEFF";
    /**
     * Header row and odd data rows use the same colour, so the header reads as the first stripe.
     */
    private final String stripeColor = "#BDFEFF";

    /**
     * Fallback key read by showFileNameDialog when no name was saved under the per-query key.
     */
    protected final String lastExportFileNameKey = "exportFileNameThatLastInput";

    protected ImageButton exportButton = null;

    /**
     * Read by exportWithCurrentData when the file name is confirmed. addTotalsRow can append a
     * totals row to the rows list it is given.
     */
    protected ArrayList<ColumnDef> columns = null;
    protected ArrayList<Object[]> rows = null;

    /**
     * Built once by getExportTypeOptions and reused, so the list positions stay stable between
     * calls.
     */
    private ArrayList<Object> exportOptions = null;

    /**
     * Each listener is created on first use and then reused by its getter.
     */
    private DialogInterface.OnClickListener formatClickListener = null;
    private DialogInterface.OnClickListener fileNameClickListener = null;
    private DialogInterface.OnClickListener emailClickListener = null;

    /**
     * Set from the text input when the file name dialog is confirmed, before exportWithCurrentData
     * runs.
     */
    private String fileName = null;
    /**
     * Path returned by the last successful writeExportFile. It is read later by the Content option
     * and by sendExportByEmail, so it always refers to the most recent export.
     */
    private String exportFilePath = null;

    /**
     * Additional attachments for send Email.
     */
    private ArrayList<String> attachmentPaths = null;

    // --------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Email subject; the file name is used when empty.
     */
    public String getEmailSubject() {
        // A null or empty value makes sendEmail use the export file's base name as the subject.
        // Subclasses can override this to supply their own.
        return null;
    }

    /**
     * Create export file and open file by external application.
     */
    public boolean exportFile(String path, String content) {
        // Passing null gives a size of 0, so any attachment list left from an earlier export is
        // cleared.
        return showExportOptions(path, content, null);
    }

    /**
     * Create export file and view it by external application,
     * and send Email with the file.
     */
    public boolean showExportOptions(String path, String content,
                            ArrayList<String> attachmentNames) {
        try {
            // A null path means nothing was written. The method then returns false without showing
            // the result list.
            exportFilePath = SqliteUtils.writeExportFile(path, content);
            if (exportFilePath == null) {
                return false;
            } else {
                // Each attachmentNames entry is turned into an export path, so attachmentPaths holds extra
                // attachment files, not recipients. Otherwise it is reset to null so attachments
                // from an earlier export are not sent again.
                int size = CommonUtils.sizeOf(attachmentNames);
                if (size > 0) {
                    attachmentPaths = new ArrayList<String>();
                    for (int index = 0; index < size; index++) {
                        String exportPath = SqliteUtils.getExportPath(
                                            attachmentNames.get(index));
                        attachmentPaths.add(exportPath);
                    }
                } else {
                    attachmentPaths = null; // clear any last
                }
                // The result list holds Content first, then Chrome only when it is being proposed,
                // then Share.
                String heading = CommonUtils.resolveResource("Export Result");
                ArrayList<Object> newItems = new ArrayList<Object>();
                // (1) export content (2) chrome (3) share
                newItems.add(new Object[] {
                    getContentLabel(),
                    getContentDescription() + CommonUtils.lineSeparator +
                        "(" + exportFilePath + ")"});
                // Propose Chrome once as a viewer
                boolean proposeChrome = SqliteUtils.getSetting(
                        "proposeLoadGoogleChrome") == null &&
                        SqliteUtils.hasNetworkCached(this) &&
                        SqliteUtils.getChromeIntent(this) == null;
                // The type comes from the path argument, so the extension chosen in exportRows
                // decides whether Chrome is offered.
                String mimeType = getMimeType(path);
                boolean isText = CommonUtils.isPlainTextType(mimeType);
                if (proposeChrome && (isText || CommonUtils.isHtmlType(mimeType))) {
                    newItems.add(new Object[] {
                        getChromeLabel(),
                        getChromeDescription()});
                    // Storing "+" makes the setting non-null, so the first condition above is
                    // false from then on and Chrome is offered at most once.
                    SqliteUtils.putSetting(
                        "proposeLoadGoogleChrome", "+");
                }
                newItems.add(new Object[] {
                    getShareLabel(),
                    getShareDescription()});
                // The listener reads items rather than newItems, so it sees the list that is
                // current when the user taps.
                items = newItems;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleOption(which, items);
                    }
                };
                // A tap passes its list position as which to handleOption.
                new ListDialog(this, heading, newItems, listener).show();
                return true;
            }
        } catch (Exception ex) {
            Dialogs.showLongToast(this, CommonUtils.describeException(ex));
            return false;
        }
    }

    private boolean handleOption(int which, ArrayList<Object> items) {
        boolean result = false;

        int size = CommonUtils.sizeOf(items);
        // A position outside the list matches no option and yields false.
        if (size > 0 && which < size) {
            // Options are matched by label text, not by position, because the optional Chrome row
            // moves Share from position 1 to 2.
            String title = CommonUtils.toStringValue(items.get(which));
            if (CommonUtils.equalsNullSafe(title, getContentLabel())) {
                result = openFile(exportFilePath);
            } else if (CommonUtils.equalsNullSafe(
                    title, getShareLabel())) {
                // The address saved by the last successful sendEmail is offered as the prefilled
                // value.
                String address = IniFile.getValue(
                        "SQLiteDBManSendEmailToAddress");
                result = promptEmail(address);
            } else if (CommonUtils.equalsNullSafe(
                    title, getChromeLabel())) {
                result = SqliteUtils.openChrome(this);
            }
        }
        return result;
    }

    /**
     * Opens the export file by an external application; for text and
     * HTML files known viewers are offered first.
     */
    private boolean openFile(String path) {
        try {
            // Builds a file: URI for the export path and pairs it with a MIME type derived from
            // the extension.
            Uri uri = Uri.fromFile(FileUtil.getInstance().getFileOrNull(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = getMimeType(path);
            intent.setDataAndType(uri, mimeType);
            boolean isHtml = CommonUtils.isHtmlType(mimeType);
            boolean isText = CommonUtils.isPlainTextType(mimeType);
            // For CSV no viewer list is built, and the plain ACTION_VIEW intent is started
            // directly.
            if (isHtml || isText) {
                ArrayList<Intent> viewers = new ArrayList<Intent>();
                Intent viewer = SqliteUtils.getYandexBrowserIntent(this);
                if (viewer != null) {
                    viewers.add(viewer);
                }
                viewer = SqliteUtils.getChromeIntent(this);
                if (viewer != null) {
                    viewers.add(viewer);
                }
                if (isHtml) {
                    viewer = SqliteUtils.getBrowserIntent(this);
                    if (viewer != null) {
                        viewers.add(viewer);
                    }
                    viewer = SqliteUtils.getSecondBrowserIntent(this);
                    if (viewer != null) {
                        viewers.add(viewer);
                    }
                    viewer = SqliteUtils.getThirdBrowserIntent(this);
                    if (viewer != null) {
                        viewers.add(viewer);
                    }
                    viewer = SqliteUtils.getFourthBrowserIntent(this);
                    if (viewer != null) {
                        viewers.add(viewer);
                    }
                    viewer = SqliteUtils.getFifthBrowserIntent(this);
                    if (viewer != null) {
                        viewers.add(viewer);
                    }
                }
                int viewerCount = CommonUtils.sizeOf(viewers);
                if (viewerCount > 0) {
                    // Each preferred viewer intent gets the same data and type, so picking it
                    // opens this file.
                    Intent[] initialIntents = new Intent[viewerCount];
                    for (int index = 0; index < viewerCount; index++) {
                        Intent initial = viewers.get(index);
                        initial.setDataAndType(uri, mimeType);
                        initialIntents[index] = initial;
                    }
                    // Wraps the generic intent in a chooser and lists the found viewers first
                    // through EXTRA_INITIAL_INTENTS. With no viewers found, the unwrapped intent
                    // is started.
                    intent = Intent.createChooser(intent,
                            CommonUtils.resolveResource("Open As"));
                    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                }
            }
            startActivity(intent);
            return true;
        } catch (Exception ex) {
            String msg = CommonUtils.describeException(ex);
            String nl = CommonUtils.lineSeparator;
            // ActivityNotFoundException means no installed app handles the intent, so a hint about
            // needing a viewer is added to the toast.
            if (ex instanceof ActivityNotFoundException) {
                msg += nl + CommonUtils.getResourceOrDefault("You.must.have.an.application.to.view.this.file.content");
            }
            Dialogs.showLongToast(this, msg);
            return false;
        }
    }

    /**
     * Shows the export types.
     */
    protected boolean showExportTypes() {
        String heading = CommonUtils.getResourceOrDefault("Export.Types");
        // Replaces items with the format list. The format listener receives the list position,
        // which checkLimitAndExport uses as the format code.
        items = getExportTypeOptions();
        DialogInterface.OnClickListener listener = getFormatClickListener();
        new ListDialog(this, heading, items, listener).show();
        return true;
    }

    /**
     * Checks the row limit before asking for the file name.
     */
    private boolean checkLimitAndExport(int which) {
        // The picked list position is stored directly as the format code, so it depends on the
        // order built in getExportTypeOptions. Any code other than 1, 2 or 3 exports HTML.
        exportType = (byte)which;
        // With ads disabled, maxRows is never compared because the first operand of the condition
        // below is already true.
        int maxRows = SqliteUtils.adsEnabled
            ? SqliteUtils.getSmallSize(this)
            : 0;
        // Without ads there is no row limit. With ads, a row count above the value from getSmallSize
        // leads to the upgrade dialog instead of the file name prompt.
        if (!SqliteUtils.adsEnabled || CommonUtils.sizeOf(rows)
                <= maxRows) {
            return showFileNameDialog();
        } else {
            // A second, larger threshold. show is true when the row count fits within
            // getCompactSize.
            boolean show = CommonUtils.sizeOf(rows)
                    <= SqliteUtils.getCompactSize(this);
            boolean isInstalledRecently = SqliteUtils.isInstalledRecently();
            String title;
            DialogInterface.OnClickListener listener;
            // If getSmallSize gave 100 and getCompactSize 500, then 300 rows gives a Later button
            // that still reaches the file name prompt. 800 rows on an older install gives only
            // Cancel with no listener, so the export stops at the upgrade dialog.
            if (show || isInstalledRecently) {
                if (show && isInstalledRecently) {
                    // Shown once for this "SQL", this "heading" and this network condition
                    String key = "Net" + SqliteUtils.hasNetworkCached(this) + "_" + getSql() + "_" + getHeading() + "_supportForAppExportDaily";
                    if (SqliteUtils.getSetting(key) != null) {
                        return showFileNameDialog();
                    } else {
                        SqliteUtils.putSetting(key, "+");
                    }
                }
                title = SqliteUtils.getLaterLabel();
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showFileNameDialog();
                    }
                };
            } else {
                title = SqliteUtils.getCancelLabel();
                listener = null;
            }
            return showUpgradeDialog(title, listener);
        }
    }

    /**
     * Lazily creates one listener that forwards each format pick to checkLimitAndExport.
     */
    private DialogInterface.OnClickListener getFormatClickListener() {
        if (formatClickListener != null) {
            return formatClickListener;
        } else {
            formatClickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    checkLimitAndExport(which);
                }
            };
            return formatClickListener;
        }
    }

    private boolean showFileNameDialog() {
        // First choice is the name saved by exportRows under the key for this SQL and heading.
        String defaultFileName = SqliteUtils.getSettingString(
                getExportFileNameKey());
        if (CommonUtils.isEmpty(defaultFileName))
            defaultFileName = SqliteUtils.getSettingString(lastExportFileNameKey);
        // The last name used for this SQL and heading comes first, then the name the screen
        // stored under lastExportFileNameKey. Otherwise the default name gets
        // the heading prefixed and is reduced to ASCII letters.
        if (CommonUtils.isEmpty(defaultFileName)) {
            defaultFileName = CommonUtils.getResourceOrDefault("ExportDefault");
            String heading = getHeading();
            if (heading != null) {
                // Keep the default name to plain ASCII letters
                defaultFileName = CommonUtils.toAsciiLetters(heading +
                        "_" + defaultFileName);
            }
        }
        // The reused file name listener fires when the user confirms the text.
        Dialogs.showTextInputDialog(this,
            CommonUtils.getResourceOrDefault("Export.File.Name"),
            defaultFileName, getFileNameClickListener());
        return true;
    }

    private DialogInterface.OnClickListener getFileNameClickListener() {
        if (fileNameClickListener != null) {
            return fileNameClickListener;
        } else {
            fileNameClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The typed name is stored before exporting. exportRows then reduces it with
                    // getBaseName and saves it for the next prompt.
                    fileName = Dialogs.getInputText();
                    exportWithCurrentData();
                }
            };
            return fileNameClickListener;
        }
    }

    /**
     * The order here defines the format codes: 0 HTML, 1 tab text, 2 comma CSV, 3 semicolon CSV.
     * Reordering it changes what each pick exports.
     */
    private ArrayList<Object> getExportTypeOptions() {
        ArrayList<Object> result;
        if (exportOptions != null) {
            result = exportOptions;
        } else {
            result = new ArrayList<Object>();
            result.add(CommonUtils.getResourceOrDefault("export.HTML"));
            result.add(CommonUtils.getResourceOrDefault(
                    "export.Text.TAB"));
            result.add(CommonUtils.getResourceOrDefault(
                    "export.Excel.CSV.Comma"));
            result.add(CommonUtils.getResourceOrDefault(
                    "export.Excel.CSV.Semicolon"));
            exportOptions = result;
        }
        return result;
    }

    protected String getExportFileNameKey() {
        // With SQL "select * from t" and heading "T", the key is "select * from
        // t_T_exportFileNameThatLastInput". It is written in exportRows and read in
        // showFileNameDialog.
        return getSql() + "_" + getHeading() + "_exportFileNameThatLastInput";
    }

    /**
     * Export handlers MUST access to the cached <b>columns</b>
     * and <b>rows</b> data!
     */
    protected boolean exportWithCurrentData() {
        // Reads all four inputs from fields set by the earlier dialogs.
        return exportRows(exportType, columns, rows, fileName);
    }

    protected boolean exportRows(
            ArrayList<ColumnDef> columns,
            ArrayList<Object[]> rows) {
        // Uses the given lists, but the format and name stored by the dialogs.
        return exportRows(exportType, columns, rows, fileName);
    }

    /**
     * True gives "left" and false gives "right". Callers pass the textColumns flag, which is
     * true for non-numeric types.
     */
    private String alignOf(boolean textColumn) {
        return textColumn ? "left" : "right";
    }

    /**
     * Used to open export file by external application.
     */
    private String getMimeType(String path) {
        // Only "txt" and "csv" get their own types. Any other or missing extension is treated as
        // HTML.
        String result;
        String extension = CommonUtils.getExtension(path);
        if (CommonUtils.equalsNullSafe(extension, "txt")) {
            result = "text/plain";
        } else if (CommonUtils.equalsNullSafe(extension, "csv")) {
            // CSV gets the spreadsheet MIME type so the system can offer spreadsheet apps.
            result = "application/vnd.ms-excel";
        } else {
            result = "text/html";
        }
        return result;
    }

    private String getContentLabel() {
        // The same resolved label is used to build the result list and to match the picked row in
        // handleOption.
        return CommonUtils.resolveResource("Content");
    }

    private String getContentDescription() {
        // Can be null. It is shown under the label and also used as the email chooser title.
        return CommonUtils.getResourceOrNull("Content.ExportDesc");
    }

    private String getShareLabel() {
        return CommonUtils.resolveResource("Share");
    }

    private String getShareDescription() {
        return CommonUtils.getResourceOrNull("Share.ExportDesc");
    }

    private String getChromeLabel() {
        return CommonUtils.resolveResource("Chrome");
    }

    private String getChromeDescription() {
        return CommonUtils.getResourceOrNull("Chrome.ExportDesc");
    }

    /**
     * totals is a semicolon list such as "Amount=SUM;Name=COUNT". Only SUM and COUNT fill a cell,
     * but any named column still moves the label position. Returns false when the list is empty or
     * names no known column, and true after appending the row to rows.
     */
    protected boolean addTotalsRow(boolean isDataChanged, String totals,
                    ArrayList<ColumnDef> columns, ArrayList<Object[]> rows) {
        int rowOrderIndex = SqliteUtils.indexOfColumn(columns, "RowOrder");
        // Rows are numbered only when RowOrder is the first column. indexOfColumn's result is
        // compared with 0, not with -1.
        boolean hasRowOrder = rowOrderIndex == 0;
        if (hasRowOrder) {
            assignRowOrder(rowOrderIndex, rows);
        }
        ArrayList<String> specs = CommonUtils.splitBySemicolon(totals);
        int specCount = CommonUtils.sizeOf(specs);
        if (specCount == 0) {
            return false;
        } else {
            int columnCount = CommonUtils.sizeOf(columns);
            Object[] values = new Object[columnCount];
            for (int index = 0; index < columnCount; index++) {
                values[index] = null;
            }
            // columnCount acts as "no totals column found". The loop lowers it to the leftmost
            // matched column.
            int firstTotalsColumn = columnCount;
            for (int specIndex = 0; specIndex < specCount; specIndex++) {
                String spec = specs.get(specIndex);
                String columnName = CommonUtils.substringBeforeEquals(spec);
                if (!CommonUtils.isEmpty(columnName)) {
                    String method = CommonUtils.substringAfterEquals(spec);
                    if (!CommonUtils.isEmpty(method)) {
                        int columnIndex = SqliteUtils.indexOfColumn(
                            columns, columnName);
                        if (columnIndex >= 0) {
                            if (columnIndex < firstTotalsColumn) {
                                firstTotalsColumn = columnIndex;
                            }
                            if (method.equals("SUM")) {
                                values[columnIndex] = sumColumn(columnIndex, rows);
                            } else if (method.equals("COUNT")) {
                                values[columnIndex] = countNonNull(columnIndex, rows);
                            }
                        }
                    }
                }
            }
            if (firstTotalsColumn >= columnCount) {
                return false;
            } else {
                String totalsResource = CommonUtils.resolveResource("Totals");
                // The label goes into a column left of the first total. With columns RowOrder,
                // Name, Amount and only "Amount=SUM", the first total is at 2 and the label goes
                // to index 1. If the first total is at 0, no label is placed.
                if (firstTotalsColumn >= 3 && hasRowOrder) {
                    values[2] = totalsResource;
                } else if (firstTotalsColumn >= 2) {
                    values[1] = totalsResource;
                } else if (firstTotalsColumn == 1) {
                    values[0] = totalsResource;
                }
                // Appends to the caller's list, which is the same list later exported when it is
                // the cached rows.
                rows.add(values);
                return true;
            }
        }
    }

    /**
     * Numbers the rows unless a row order is already set.
     */
    private boolean assignRowOrder(int rowOrderIndex, ArrayList<Object[]> rows) {
        // Assigns 1, 2, 3 and so on to rows whose value converts to 0. It stops at the first row
        // whose value converts to non-zero, so a list already numbered from 1 is left unchanged.
        int rowCount = CommonUtils.sizeOf(rows);
        if (rowCount > 0) {
            Object[] rowValue;
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                rowValue = rows.get(rowIndex);
                if (CommonUtils.toLong(rowValue[rowOrderIndex]) != 0) {
                    return false; // No change!
                } else {
                    rowValue[rowOrderIndex] = rowIndex + 1;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds every cell that toBigDecimal can convert and skips those it returns null for.
     * BigDecimal keeps the sum exact, with no overflow. An empty list gives zero.
     */
    private BigDecimal sumColumn(int columnIndex, ArrayList<Object[]> rows) {
        int rowCount = CommonUtils.sizeOf(rows);
        BigDecimal result = CommonUtils.zeroDecimal;
        Object value;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            value = CommonUtils.toBigDecimal(rows.get(rowIndex)[columnIndex]);
            result = value != null
                ? result.add(((BigDecimal)value))
                : result;
        }
        return result;
    }

    /**
     * Counts cells that are not null, so empty strings and zeros count too.
     */
    private int countNonNull(int columnIndex, ArrayList<Object[]> rows) {
        int rowCount = CommonUtils.sizeOf(rows);
        int result = 0;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            result = rows.get(rowIndex)[columnIndex] != null
                ? result + 1
                : result;
        }
        return result;
    }

    // --------------------------------------------

    /**
     * Causes the export file to be email-sent.
     */
    public boolean sendExportByEmail(String emailsInCsv) {
        // Uses the path and extra attachments from the last showExportOptions call.
        return sendEmail(exportFilePath, emailsInCsv, attachmentPaths);
    }

    private boolean sendEmail(String filePath, String emailsInCsv,
                    ArrayList<String> multipleStreamPaths) {
        try {
            // (1) Verify mail accounts
            String[] mailAddresses = CommonUtils.splitByComma(emailsInCsv);
            // Accept also multiple mails on single go!
            String email;
            int emailCount = CommonUtils.lengthOf(mailAddresses);
            for (int index = 0; index < emailCount; index++) {
                email = mailAddresses[index];
                if ( ! SqliteUtils.isEmailAddress(email)) {
                    String label = CommonUtils.getResourceOrDefault(
                        "Email") + "(" + email + ")";
                    String message = CommonUtils.formatTemplate(
                        "X.data.is.invalid", label);
                    throw new Exception(message);
                }
            }

            // (2) Set recent (last validated) target email address
            IniFile ini = IniFile.getInstance();
            // The whole CSV string is saved only after every address passed, and handleOption uses
            // it as the next prefill.
            ini.putValue("SQLiteDBManSendEmailToAddress", emailsInCsv);
            if (ini.isModified()) {
                ini.refresh();
            }

            // (3) Create message
            int streamCount = CommonUtils.sizeOf(multipleStreamPaths);
            ArrayList<Uri> attachmentUris = null;
            String action;
            FileUtil fileUtil = FileUtil.getInstance();
            if (streamCount > 0) {
                File attachment;
                attachmentUris = new ArrayList<Uri>();
                // Missing files are dropped, and the count is recomputed so that only existing
                // attachments switch the intent to SEND_MULTIPLE.
                for (short number = 0; number < streamCount; number++) {
                    attachment = fileUtil.getFileOrNull(multipleStreamPaths.get(number));
                    if (attachment != null) {
                        attachmentUris.add(Uri.fromFile(attachment));
                    }
                }
                streamCount = CommonUtils.sizeOf(
                    attachmentUris);
            }
            // A single file uses ACTION_SEND with one EXTRA_STREAM. Extra attachments need
            // ACTION_SEND_MULTIPLE with a list of URIs.
            action = streamCount == 0
                ? android.content.Intent.ACTION_SEND
                : android.content.Intent.ACTION_SEND_MULTIPLE;
            Intent intent = new Intent(action);
            String fileName = CommonUtils.getBaseName(filePath);
            String subject = getEmailSubject();
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    CommonUtils.isEmpty(subject) ? fileName : subject);
            // EXTRA_EMAIL takes the split address array, so all recipients are filled in.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, mailAddresses);
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    CommonUtils.formatTemplate("X.named.file.attached",
                        CommonUtils.quoteSingle(fileName)));

            // (4) Attach a file
            File file = fileUtil.getFileOrNull(filePath);
            if (file != null) {
                Uri uri = Uri.fromFile(file);
                // The type and stream are set only when the export file exists on disk.
                intent.setType(getMimeType(filePath));
                // Add also additional attachment files if any!
                if (streamCount == 0) {
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                } else {
                    // The export file is inserted at position 0, so it comes before the extra
                    // attachments.
                    attachmentUris.add(0, uri);
                    intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM,
                        attachmentUris);
                }
            }

            // (5) Start activity
            startActivity(Intent.createChooser(intent, getShareDescription()));
            return true;
        } catch (Exception ex) {
            String msg = CommonUtils.describeException(ex);
            String nl = CommonUtils.lineSeparator;
            if (ex instanceof ActivityNotFoundException) {
                msg += nl + CommonUtils.getResourceOrDefault("You.must.have.an.application.to.view.this.file.content");
            }
            // Email failures use a warning dialog rather than a toast, so validation messages stay
            // until dismissed.
            Dialogs.showWarningDialog(this, msg);
            return false;
        }
    }

    /**
     * Enters the 'target' email address.
     */
    public boolean promptEmail(String email) {
        String title = CommonUtils.resolveResource("Target Email Address");
        DialogInterface.OnClickListener listener = getEmailClickListener();
        // Prefills the address and uses the email input type. On confirm, the cached listener
        // sends the export.
        Dialogs.showInputDialog(this, title, email,
            SqliteUtils.typeEmail(), listener);
        return true;
    }

    private DialogInterface.OnClickListener getEmailClickListener() {
        if (emailClickListener != null) {
            return emailClickListener;
        } else {
            emailClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The entered text may hold several comma-separated addresses, and sendEmail
                    // validates each one.
                    String emailsInCsv = Dialogs.getInputText();
                    sendExportByEmail(emailsInCsv);
                }
            };
            return emailClickListener;
        }
    }

    // --------------------------------------------

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the "&" inside the "&lt;" and "&gt;" it inserts is not escaped
        // again. Null passes through as null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // A CSV value holding the separator, a quote or a line break is quoted, its quotes doubled.
    private static String quoteCsv(String text, String separator) {
        // With separator ";", the value a;b becomes "a;b", and a value without the separator,
        // quotes or line breaks is returned unchanged.
        if (text.contains(separator) || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return CommonUtils.quoteDouble(text.replace("\"", "\"\""));
        }
        return text;
    }

    /**
     * @return true if the file is written and offered to the user.
     */
    private boolean exportRows(
            byte exportType,
            ArrayList<ColumnDef> columns,
            ArrayList<Object[]> rows,
            String fileName) {
        boolean commaEnabled, semicolonEnabled;
        String separator;
        String extension;
        boolean tabEnabled, htmlEnabled;
        // Maps the format code to the separator kind and file extension. Codes 2, 3 and 1 are
        // tested in turn, and any other code falls to HTML.
        if (exportType == csvCommaFormat) {
            commaEnabled = true;
            semicolonEnabled = false;
            tabEnabled = false;
            htmlEnabled = false;
            extension = ".csv";
        } else if (exportType == csvSemicolonFormat) {
            commaEnabled = false;
            semicolonEnabled = true;
            tabEnabled = false;
            htmlEnabled = false;
            extension = ".csv";
        } else if (exportType == textFormat) {
            commaEnabled = false;
            semicolonEnabled = false;
            tabEnabled = true;
            htmlEnabled = false;
            extension = ".txt";
        } else {
            commaEnabled = false;
            semicolonEnabled = false;
            tabEnabled = false;
            htmlEnabled = true;
            extension = ".html";
        }

        // The name is saved under the per-query key before writing, so even a failed export offers
        // it at the next prompt.
        fileName = CommonUtils.getBaseName(fileName);
        SqliteUtils.putSetting(getExportFileNameKey(), fileName);
        boolean result = false;
        try {
            final int columnCount = CommonUtils.sizeOf(columns);
            // With no columns, no file is written and the result list is not shown.
            if (columnCount <= 0) {
                return false;
            } else {
                String cellText = null;
                StringBuilder linesBuffer = new StringBuilder();
                final String nl = CommonUtils.lineSeparator;
                if (commaEnabled) {
                    separator = ",";
                } else if (semicolonEnabled) {
                    separator = ";";
                } else if (tabEnabled) {
                    separator = "\t";
                } else {
                    // HTML starts with a head whose title holds the file name and current time,
                    // then the table with the header row opened.
                    if (htmlEnabled) {
                        linesBuffer.append("<html>" + nl);
                        linesBuffer.append("<head>" + nl);
                        linesBuffer.append(" <title>" + fileName +
                                ", "+ CommonUtils.getResourceOrDefault("Date") +
                                ":"+ CommonUtils.formatNow() + "</title>" + nl);
                        linesBuffer.append(
                        " <meta http-equiv='content-type' content='text/html; charset=UTF-8'/>"
                            + nl);
                        linesBuffer.append("</head>" + nl + nl);
                        linesBuffer.append("<body>" + nl);
                        linesBuffer.append("<table cellpadding='3' cellspacing='0' border='1'>" + nl);
                        linesBuffer.append("<tr style='background-color:"+ headerColor + "'>" + nl);
                    }
                    separator = null;
                }
                // The flags are filled only for HTML, which uses them for alignment, and comma
                // CSV, which uses them for the decimal comma swap.
                boolean[] textColumns = (htmlEnabled || commaEnabled)
                    ? new boolean[columnCount]
                    : null;
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    ColumnDef column = columns.get(columnIndex);
                    cellText = column.getName();
                    // Only a first column named RowOrder gets its header resolved as a resource.
                    // Other headers are written as named.
                    if (columnIndex == 0 && CommonUtils.equalsNullSafe(
                            cellText, "RowOrder")) {
                        cellText = CommonUtils.resolveResource(cellText);
                    }
                    // textColumns[i] is true when the column type is not numeric. In HTML those
                    // cells and headers are left-aligned and the rest are right-aligned. In comma
                    // CSV only the other, numeric columns get their first comma turned into a
                    // point. The array exists only for HTML and comma CSV and is read only in
                    // those branches.
                    if (htmlEnabled || commaEnabled) {
                        // Text or HTML
                        boolean textColumn = !ValueConverter.isNumericCode(
                                column.getType());
                        textColumns[columnIndex] = textColumn;
                        if (htmlEnabled) {
                              linesBuffer.append("<th align='" +
                                      alignOf(textColumn) + "'>" +
                                      (escapeHtml(cellText)+"</th>")+ nl);
                        }
                    }
                    // Text and CSV formats write the header as a separator-joined line. CSV
                    // headers are quoted by the same rule as cells.
                    if (!htmlEnabled) {
                        if (columnIndex > 0) {
                            linesBuffer.append(separator);
                        }
                        linesBuffer.append(commaEnabled || semicolonEnabled ? quoteCsv(cellText, separator) : cellText);
                    }
                }
                if (htmlEnabled) {
                    linesBuffer.append("</tr>" + nl);
                } else {
                    linesBuffer.append(nl);
                }
                int rowCount = CommonUtils.sizeOf(rows);
                Object[] row;
                // Even row indexes get a plain row and odd ones the stripe colour, so the first
                // data row is unshaded.
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    if (htmlEnabled) {
                        // Use odd even background colors by rows
                        if (rowIndex % 2 == 0) {
                            linesBuffer.append("<tr>");
                        } else {
                            linesBuffer.append("<tr style='background-color:" +
                                    stripeColor + "'>");
                        }
                        linesBuffer.append(nl);
                    }
                    row = rows.get(rowIndex);
                    for (short columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                        cellText = CommonUtils.toDisplayString(row[columnIndex]);
                        if (htmlEnabled) {
                            // An empty cell gets a non-breaking space, so the cell holds content.
                            if (CommonUtils.isEmpty(cellText)) {
                                cellText = "&nbsp;";
                            } else {
                                cellText = escapeHtml(cellText);
                            }
                            if (textColumns[columnIndex]) {
                                linesBuffer.append("<td>");
                            } else {
                                linesBuffer.append("<td align='right'>");
                            }
                            linesBuffer.append(cellText + "</td>" + nl);
                        } else {
                            // Null or empty values become an empty field, so the separator count
                            // per line stays equal to the column count minus one.
                            if (CommonUtils.isEmpty(cellText)) {
                                cellText = "";
                            }
                            if (columnIndex > 0) {
                                linesBuffer.append(separator);
                            }
                            // In comma CSV a numeric cell such as 3,14 becomes 3.14, so its comma
                            // is not read as a separator. Only the first comma is replaced.
                            if (commaEnabled && !textColumns[columnIndex]) {
                                // Comma separates the values, so a decimal comma becomes a point
                                cellText = CommonUtils.replaceFirst(
                                    cellText, ",", ".");
                            }
                            linesBuffer.append(commaEnabled || semicolonEnabled ? quoteCsv(cellText, separator) : cellText);
                        }
                    }
                    if (htmlEnabled) {
                        linesBuffer.append("</tr>" + nl);
                    } else {
                        linesBuffer.append(nl);
                    }
                }
                if (htmlEnabled) {
                    linesBuffer.append("</table>" + nl);
                    linesBuffer.append("</body>" + nl);
                    linesBuffer.append("</html>");
                }
                // Write file
                result = exportFile(fileName + extension, linesBuffer.toString());
            }
        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError is an Error, not an Exception, so a separate catch is needed to
            // report a too-large export instead of crashing.
            Dialogs.showLongToast(this, "ExportActivity-OutOfMemoryError:" +
                CommonUtils.nullToEmpty(ex.getMessage()) +
                CommonUtils.lineSeparator + "May be, export file too big!");
            return false;
        } catch (Exception ex) {
            Dialogs.showLongToast(this, CommonUtils.describeException(ex));
            return false;
        }
        return result;
    }

}
