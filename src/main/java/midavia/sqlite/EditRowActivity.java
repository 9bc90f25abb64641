/*
 * Shows one database row as a form with one row per table column, in insert, view, update or
 * delete mode, and turns the entered text into a parameterized SQL statement. onCreate reads the
 * table name, mode code, where clause and column list from the intent, and populateRows builds a
 * label and EditText for each ColumnDef, tagging the views with that ColumnDef so click handlers
 * can find the column from any view. Blob columns keep their pending bytes in the ColumnDef
 * default value: the camera, content pickers or the in-app file browser fill it, and saveRecord
 * binds it. The inherited fields container, input and items carry the field and option list being
 * acted on from a click to the dialog or activity result that follows it.
 */
package midavia.sqlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.ListDialog;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqltypes.ValueConverter;

/**
 * Each ColumnDef in columnMetadata is the tag of its row's views, and its default value holds the
 * value that saveRecord will bind.
 */
public class EditRowActivity extends BaseSqlActivity {

	private LinearLayout mainLayout;

	/**
	 * getRowColor alternates between these two background colors, by the count of columns placed
	 * so far.
	 */
	private final int whiteColor = Color.WHITE;
	private final int stripeColor = 0xffcdffff;

	/**
	 * Share of the screen width given to the label column before getBaseLabelWidth clamps it to
	 * its millimetre range.
	 */
	private final float widthRatio = 0.27f;
	private final short textPadding = 5;
	/**
	 * Used as the top and bottom padding of each row layout and as the bottom padding of each edit
	 * field.
	 */
	private final short textMargin = 5;

	private final short startIndex = 0;
	private final short endIndex = 0;

	/**
	 * onActivityResult branches on these codes; the camera and the image picker both use the photo
	 * code, so both take the same path.
	 */
	private final int photoRequestCode = 1501,
			 audioRequestCode = 1502,
			 videoRequestCode = 1503;

	/**
	 * Appears in the page title and at the start of the success toast after a save.
	 */
	private String recordKeyHeader = null;
	/**
	 * Appended verbatim after "where" in the delete and update statements; insert does not use it.
	 */
	private String whereClause = null; 				// for update/delete a single row
	/**
	 * Entry i describes the column whose edit field is inputFields[i]; saveRecord relies on this
	 * shared index.
	 */
	private ArrayList<ColumnDef> columnMetadata = null;
	private LinearLayout.LayoutParams rowLayoutParams = null;
	/**
	 * Filled by populateRows in the same order as columnMetadata and read back by index in
	 * saveRecord.
	 */
	private EditText[] inputFields = null;
	/**
	 * Selection values for the file browser dialog, one per entry of the inherited items list;
	 * selectBrowserItem reads them by the clicked position.
	 */
	protected ArrayList<Object> valueList = null; 		// for file list

	/**
	 * These listeners are created lazily, once each, and every row that needs one gets the same
	 * instance.
	 */
	private OnLongClickListener longClickListener = null;
	private OnClickListener dateClickListener = null;
	private OnClickListener dataClickListener = null;
	private DialogInterface.OnClickListener optionClickListener = null;
	/**
	 * Set by takePhoto and used by onActivityResult when the camera returns no data Uri.
	 */
	private Uri photoUri = null;

	/**
	 * Clears the inherited field references that later click handlers set before opening a dialog
	 * or picker.
	 */
	public EditRowActivity() {
		container = null;
		input = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getIntent().getExtras();
		// Without extras there is no table or mode to work with, so the screen closes at once.
		if (bundle == null) {
			Dialogs.showLongToast(this, "No bundle extras!");
			finish();
			return;
		}

		try {
			final int requestId = bundle.getInt("requestId");
			// The page code stored here is what isInsertMode, isViewMode, isUpdateMode and
			// isDeleteMode compare against.
			setPage(requestId);
			final String tableName = bundle.getString("tableName");
			setHeading(tableName);
			recordKeyHeader = bundle.getString("recordOperationKeyHeader");
			whereClause = bundle.getString("whereCommentForSingleRecord");
			// column metadata is looked up by its settings key
			final String keyName = bundle.getString("keyListTableColumnMetadata");
			@SuppressWarnings("unchecked")
			final ArrayList<ColumnDef> list = (ArrayList<ColumnDef>)SqliteUtils.getSetting(keyName);
			columnMetadata = list; 

			setContentView(R.layout.editrow);

			// page title
			String titleHead = SqliteUtils.getDbTableLabel() + ": " + tableName + ", " + recordKeyHeader;
			// Keeps the combined database label, table name and record header to at most 50
			// characters in the title.
			titleHead = CommonUtils.abbreviate(titleHead, 50);
			((TextView)findViewById(R.id.tvTitle)).setText(titleHead);

			mainLayout = (LinearLayout)findViewById(R.id.linearLayoutMain);

			// In view mode the Help and Save buttons are hidden, and their click listeners are
			// attached only in the other modes.
			final boolean isViewMode = isViewMode();

			// return button
			ImageButton btn = (ImageButton)findViewById(R.id.imgBtnReturn);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finishCanceled();
				}
			});

			// Help button
			btn = (ImageButton)findViewById(R.id.imgBtnHelp);
			btn.setVisibility(visibilityFor(! isViewMode));

			// SAVE button
			btn = (ImageButton)findViewById(R.id.imgBtnSave);
			btn.setVisibility(visibilityFor(! isViewMode));

			// Additional for non-View mode
			if (! isViewMode) {
				btn = (ImageButton)findViewById(R.id.imgBtnHelp);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showEditRowHelp();
					}
				});

				btn = (ImageButton)findViewById(R.id.imgBtnSave);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveRecord();
					}
				});
			} // non-view mode
			// Runs after setContentView because it fills mainLayout, which comes from the inflated
			// layout.
			populateRows(mainLayout, columnMetadata, tableName);
		} // try
		catch(Exception e) {
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
		}
	} // onCreate

	/**
	 * Codes 1301 to 1304 select insert, view, update and delete; with any other code none of these
	 * checks is true, and saveRecord takes the update path.
	 */
	private boolean isInsertMode() {
		return (getPage() == 1301);
	}

	private boolean isViewMode() {
		return (getPage() == 1302);
	}

	private boolean isDeleteMode() {
		return (getPage() == 1304);
	}

	private boolean isUpdateMode() {
		return (getPage() == 1303);
	}

	/**
	 * Delete runs without reading any field; insert binds one placeholder per column in order;
	 * update binds only the columns whose text changed. Returns the result of finishOk on success,
	 * or false after the error is logged with the SQL being built.
	 */
	private boolean saveRecord() {
		final String tableName = getHeading();
		if (tableName == null) {
			return false;
		}
		final String fullTableName = CommonUtils.wrapInBrackets(tableName);

		int ln = 0; // length
		String sql = null;
		try {
			final String successMessage = recordKeyHeader + " " + 
				CommonUtils.getResourceOrDefault("is.performed");
			// The success message is built first so that delete and the other modes report the
			// same text.
			if (isDeleteMode()) {
				// delete
				sql = "Delete from " + fullTableName + " where " + whereClause;
				SqliteUtils.executeUpdateDefault(sql);
				Dialogs.showToast(this, successMessage);
				return finishOk();
			}

			final boolean isInsertMode = isInsertMode();
			String q = null;
			final ArrayList<Object> argList = new ArrayList<Object>();

			final ArrayList<ColumnDef> list = columnMetadata;
			final EditText[] inputs = inputFields;

			// If either list is null the loop is skipped, q stays null, and the checks after the
			// loop throw.
			ln = ((list == null || inputs == null) ? 0 : inputs.length);

			for (int i = 0; i < ln; i++) {
				final ColumnDef md = list.get(i);
				final String colName = md.getName();
				boolean notNull = md.isNotNull();
				final EditText et = inputs[i];

				String text = (et == null? null : CommonUtils.toText(et.getText()));

				// An empty field means null; for a not-null column the field gets focus and the
				// exception stops the save before any SQL is run.
				if (CommonUtils.length(text) == 0) {
					if (notNull) {
						if (et != null) {
							et.requestFocus();
						}
						throw new Exception(CommonUtils.getResourceOrDefault("Column") + 
								": " + colName + " " + CommonUtils.getResourceOrDefault("must.be.entered")); 
					}
					text = null;
				}

				// Blob columns bind the ColumnDef default value, which holds the loaded bytes,
				// because their field only shows a file name.
				final char typeCode = md.getType();
				if (isInsertMode) {
					q = CommonUtils.appendWithComma(q, "?");
					// Text values are turned back into a trimmed display string and checked
					// against the column size before binding.
					Object value = (ValueConverter.isBlobCode(typeCode)? 
							md.getDefaultValue() : ValueConverter.parseValue(text, typeCode));	
					if (ValueConverter.isTextCode(typeCode)) {
						final String displayText = CommonUtils.toDisplayString(value);
						final String trimmedText = CommonUtils.trimNonEmpty(displayText); 
						value = trimmedText;
						checkFieldSize(md.getSize(), trimmedText, colName);
					}
					argList.add(value);
					// Storing the bound value keeps the ColumnDef in step with what was written.
					md.setDefaultValue(value);
				}
				else {
					// The original value's display text is compared with the field text, so a
					// column is added only if it changed; for example, if only column b of a and b
					// changes, q holds one assignment for b and argList one value.
					final Object currentValue = md.getValue();
					final String currentText = CommonUtils.toDisplayString(currentValue);
					if (CommonUtils.notEquals(currentText, text)) {
						q = CommonUtils.appendWithComma(q, CommonUtils.wrapInBrackets(colName) + " = ?"); 
						Object value = (ValueConverter.isBlobCode(typeCode)? 
								md.getDefaultValue() : ValueConverter.parseValue(text, typeCode));	
						if (ValueConverter.isTextCode(typeCode)) {
							final String displayText = CommonUtils.toDisplayString(value);
							final String trimmedText = CommonUtils.trimNonEmpty(displayText); 
							value = trimmedText;
							checkFieldSize(md.getSize(), trimmedText, colName);
						}
						argList.add(value);
						md.setDefaultValue(value);
					}
				}
			} // for (int i

			// The statement has no column list, so the placeholders must match the table's columns
			// in number and order, which they do because every column adds one.
			if (isInsertMode) {
				// An insert with no column metadata has nothing to run.
				if (q == null) {
					throw new Exception("No TableColumnMetadata!");
				}
				// Insert
				sql = "Insert into " + fullTableName + " values(" + q + ")"; 
			}
			else {
				// An update with no changed column stops here with a localized message, which the
				// catch below logs.
				if (q == null){
					throw new Exception(CommonUtils.getResourceOrDefault(
						"No.data.is.changed.for.update")); 
				}
				// Update
				sql = "Update " + fullTableName + " set " + q + " where " + whereClause;
			}
			// argList entries line up with the placeholders in q because both were appended in the
			// same loop step.
			SqliteUtils.executeUpdate(sql, argList);

			Dialogs.showToast(this, successMessage);
			return finishOk();
		} // try
		catch (Exception e) {
			// sql is still null when the failure happens before the statement is built, as in the
			// required-field check.
			SqliteUtils.logError(this, e, sql);
			return false;
		}
	} // saveRecord

	// throws when the value is longer than the column size allows
	private void checkFieldSize(final Integer size, final String value, final String colName) throws Exception {
		final int maxLen = CommonUtils.toInt(size);
		if (maxLen > 0 && CommonUtils.length(value) > maxLen) {
			final String message = CommonUtils.formatTemplate("Field.data.size.can.be.maximum.character", 
					colName, Integer.toString(maxLen));
			throw new Exception(message);
		}
	}

	/**
	 * Row 0 is white, row 1 striped, row 2 white, and so on.
	 */
	protected int getRowColor(final short rowNumber) {
		return (rowNumber % 2 == 0? whiteColor : stripeColor);
	}

	protected int visibilityFor(final boolean visible) {
		return (visible? View.VISIBLE : View.GONE);
	}

	/**
	 * Every row shares the single params object from getRowLayoutParams.
	 */
	protected LinearLayout createRowLayout(final int color) {
		final LinearLayout rowLayout = new LinearLayout(this);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		final LinearLayout.LayoutParams params = getRowLayoutParams();
		rowLayout.setLayoutParams(params);
		rowLayout.setPadding(0, textMargin, 0, textMargin);
		rowLayout.setBackgroundColor(color);
		return rowLayout;
	}

	/**
	 * The bold label color is built from alpha 0xff, red 0, green 0 and blue 0x77, giving
	 * 0xff000077.
	 */
	protected TextView createLabelView(final boolean bold) {
		final TextView txtView = new TextView(this);
		if (bold) {
			txtView.setTypeface(Typeface.DEFAULT_BOLD);
			final int red = 0; final int green = 0; final int blue = 0x77; // dark blue
			txtView.setTextColor((0xff<<24) + (red<<16) + (green <<8) + blue);
		}
		txtView.setTextSize(17);
		txtView.setPadding(+2, +3, +2, 2);
		return txtView;
	}

	protected EditText createEditText(final String text) {
		final EditText et = new EditText(this);
		et.setText(text);
		et.setTextSize(18);
		et.setTextColor(Color.BLUE);
		et.setTypeface(Typeface.DEFAULT_BOLD);
		et.setPadding(10, 2, 1, textMargin);
		return et;
	}

	/**
	 * Returns 27% of the screen width, clamped to the pixel sizes of 20 mm and 60 mm; on a 1080 px
	 * wide screen that is 291 px unless 291 px falls outside that range.
	 */
	protected int getBaseLabelWidth() {
		final int max = 60;
		final int min = 20;
		final int width = (int)(SqliteUtils.getScreenWidth(this) * widthRatio);

		int result = 0;
		final int minWidth = SqliteUtils.mmToPx(this, min);
		final int maxWidth = SqliteUtils.mmToPx(this, max);
		if (width < minWidth) {
			result = minWidth;
		}
		else if (width > maxWidth) {
			result = maxWidth;
		}
		else {
			result = width;
		}
		return result;
	}

	/**
	 * Created once on first use and then reused for every row layout.
	 */
	protected LinearLayout.LayoutParams getRowLayoutParams() {
		if (rowLayoutParams == null) {
			rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		return rowLayoutParams;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		if (requestCode == photoRequestCode) {
			// photo taken or image picked
			Uri uri = (data == null? null : data.getData());
			// Some camera apps return no data Uri when EXTRA_OUTPUT was given, so the Uri stored
			// by takePhoto is used instead.
			if (uri == null) {
				uri = photoUri;
			}
			// A screen made again while the camera was open has lost that Uri and takes nothing.
			if (uri == null) {
				return;
			}
			// A Uri with no path gets a generated name so the field still shows something.
			String filePath = uri.getPath();
			if (filePath == null) {
				filePath = "IMAGE_DATA_" + CommonUtils.getFileStamp();
			}
			Dialogs.showToast(this, "DataInfo:" + filePath);

			// container was set to the column's EditText by handleFieldClick before the picker
			// started, so its tag names the target column.
			final ColumnDef md = getColumnFromView(container);
			final EditText et = findEditText(mainLayout, md);
			if (et == null) {
				return;
			}

			byte[] bytes = null;
			try {
				final InputStream stream = getContentResolver().openInputStream(uri);	
				// Uses the same 50000000 figure that the file browser treats as too big.
				bytes = FileUtil.getInstance().readBytes(stream, Integer.valueOf(50000000));
			}
			catch(Exception e) {
				Dialogs.showLongToast(this, CommonUtils.describeException(e));
				return;
			}

			// Only a column that already has a thumbnail row gets its preview updated.
			final ImageView iv = findImageView(mainLayout, md);
			if (iv != null) {
				Bitmap bitmap = decodeBitmap(bytes);
				iv.setImageBitmap(bitmap);
			}

			// The bytes become the value that saveRecord binds, while the field text only changes
			// the displayed name.
			md.setDefaultValue(bytes);
			et.setText(filePath);
		} // for photo
		else {
			final boolean isAudio = (requestCode == audioRequestCode);
			final boolean isVideo = (requestCode == videoRequestCode);
			if (! isAudio && ! isVideo) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// The subject is AUDIO_DATA or VIDEO_DATA and is reused in the error dialog and the
			// generated field text.
			String msgSubject = (isAudio? "AUDIO" : "VIDEO") + "_DATA";

			final Uri uri = (data == null? null : data.getData());
			if (uri == null) {
				Dialogs.showInfoDialog(this, msgSubject + " ABSENT!");
				return;
			}

			final ColumnDef md = getColumnFromView(container);
			final EditText et = findEditText(mainLayout, md);
			if (et == null) {
				return;
			}

			byte[] bytes = null;
			try {
				final InputStream stream = getContentResolver().openInputStream(uri);	
				bytes = FileUtil.getInstance().readBytes(stream, Integer.valueOf(50000000));
			}
			catch(Exception e) {
				Dialogs.showLongToast(this, CommonUtils.describeException(e));
				return;
			}

			// no sanity checks for mimetype and content
			final ImageView iv = findImageView(mainLayout, md);
			if (iv != null) {
				iv.setImageDrawable(null);
			}

			md.setDefaultValue(bytes);
			// The field text must differ from the original display text for saveRecord in update
			// mode to include this column, and the generated stamp makes that likely.
			final String fileName = msgSubject + "_" + CommonUtils.getFileStamp();
			et.setText(fileName);
		} // non-photo
	} // onActivityResult

	/**
	 * Searches each row layout's children for an EditText whose tag is the same ColumnDef object;
	 * it expects every child of main to be a LinearLayout, as populateRows builds it.
	 */
	private EditText findEditText(final LinearLayout main, final ColumnDef md) {
		final int rowCount = (main == null? 0 : main.getChildCount());

		for (int i = 0; i < rowCount; i++) {
			final LinearLayout childLayout = (LinearLayout)main.getChildAt(i);
			final int childCount = childLayout.getChildCount();
			for (int j = 0; j < childCount; j++) {
				final View view = childLayout.getChildAt(j);
				if (view instanceof EditText) {
					final ColumnDef viewColumn = getColumnFromView(view);
					if (viewColumn != null && viewColumn == md) {
						return (EditText)view;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Skips EditTexts, which are also TextViews; only blob rows tag their label, so for other
	 * columns this returns null.
	 */
	private TextView findLabelView(final LinearLayout main, final ColumnDef md) {
		final int rowCount = (main == null? 0 : main.getChildCount());
		for (int i = 0; i < rowCount; i++) {
			final LinearLayout childLayout = (LinearLayout)main.getChildAt(i);
			final int childCount = childLayout.getChildCount();
			for (int j = 0; j < childCount; j++) {
				final View view = childLayout.getChildAt(j);
				if (view instanceof EditText || ! (view instanceof TextView)) {
					continue;
				}
				final ColumnDef viewColumn = getColumnFromView(view);
				if (viewColumn != null && viewColumn == md) {
					return (TextView)view;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null view, a missing tag or a tag of another type.
	 */
	private ColumnDef getColumnFromView(final View view) {
		final Object obj = (view == null? null : view.getTag());
		return (obj == null || ! (obj instanceof ColumnDef)? null : (ColumnDef)obj);
	}

	/**
	 * Only the extra thumbnail row of a blob column holds an ImageView, so null means the column
	 * showed no decodable image when the form was built.
	 */
	private ImageView findImageView(final LinearLayout main, final ColumnDef md) {
		final int rowCount = (main == null? 0 : main.getChildCount());
		for (int i = 0; i < rowCount; i++) {
			final LinearLayout childLayout = (LinearLayout)main.getChildAt(i);
			final int childCount = childLayout.getChildCount();
			for (int j = 0; j < childCount; j++) {
				final View view = childLayout.getChildAt(j);
				if (view instanceof ImageView) {
					final ColumnDef viewColumn = getColumnFromView(view);
					if (viewColumn != null && viewColumn == md) {
						return (ImageView)view;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the bytes do not decode, and populateRows then adds no thumbnail row.
	 */
	private ImageView createImageView(final byte[] bytes) {
		final Bitmap bitmap = decodeBitmap(bytes);
		return (bitmap == null? null : SqliteUtils.createThumbnailView(this, bitmap));
	}

	/**
	 * Builds the option labels for a blob column. Open Data comes first when a value exists; image
	 * options appear when the column has a thumbnail or its label contains photo, image or
	 * picture; audio or video options appear when the label names them; Update Data always comes
	 * last. For example, a label "Music[..]" with no value gives Select Audio and Update Data.
	 */
	private ArrayList<Object> buildOptionList(final ColumnDef md) {
		final ArrayList<Object> list = new ArrayList<Object>();

		if (md.getDefaultValue() != null) {
			list.add(openDataLabel()); 
		}
		boolean offerPhoto = false;

		boolean isImageColumn = ((findImageView(mainLayout, md) != null));

		if (! isImageColumn){
			TextView labelView = findLabelView(mainLayout, md);
			String labelText = (labelView == null? null : CommonUtils.toText(labelView.getText()));

			// Lower-casing lets the keyword checks match any casing of the label text.
			labelText = CommonUtils.toLowerEnglish(labelText);

			if (labelText == null) {
				isImageColumn = false;
			}
			else if (labelText.indexOf("photo") >= 0 || labelText.indexOf("image") >= 0 || labelText.indexOf("picture") >= 0) {
				isImageColumn = true;
			}
			else if (labelText.indexOf("music") >= 0 || labelText.indexOf("audio") >= 0) {
				list.add(selectAudioLabel()); 
			}
			else if (labelText.indexOf("video") >= 0) {
				list.add(selectVideoLabel()); 
			}
		}

		if (isImageColumn){
			offerPhoto = true;
		}

		if (offerPhoto) {
			list.add(takePhotoLabel());
			list.add(selectImageLabel());
		}
		list.add(updateDataLabel());
		return list;
	}

	/**
	 * Matches by label text rather than position because the list length and order depend on the
	 * column; an empty list or an index past the end does nothing.
	 */
	private boolean dispatchOption(final ArrayList<Object> list, final int which, final View view) {
		final int count = CommonUtils.sizeOf(list);
		if (count <= 0 || which >= count) {
			return false;
		}
		boolean done = false;
		final String label = CommonUtils.toText(list.get(which));
		if (CommonUtils.equalsNullSafe(label, openDataLabel())) {
			done = openDataExternally(view);
		} else if (CommonUtils.equalsNullSafe(label, takePhotoLabel())) {
			done = takePhoto(view);
		} else 	if (CommonUtils.equalsNullSafe(label, selectImageLabel())) {
			done = pickImage(view);
		} else 	if (CommonUtils.equalsNullSafe(label, selectAudioLabel())) {
			done = pickAudio(view);
		} else 	if (CommonUtils.equalsNullSafe(label, selectVideoLabel())) {
			done = pickVideo(view);
		} else 	if (CommonUtils.equalsNullSafe(label, updateDataLabel())) {
			done = browseDefaultFolder(view);
		}
		return done;
	}

	/**
	 * Writes the stored value to a temporary export file named with the guessed extension and
	 * opens a chooser to view it. If detectFileType returns an empty map, the file gets the bin
	 * extension and text/plain type. Returns true only when the chooser was started.
	 */
	private boolean openDataExternally(final View view) {
		boolean done = false;
		final ColumnDef md = getColumnFromView(view);
		if (md != null) {
			try {
				final Object binaryData = md.getDefaultValue();
				final HashMap fileType = detectFileType(binaryData);
				if (fileType != null) {
					final String fileExt = CommonUtils.toText(fileType.get("dataFileExt"));
					String mimeType = CommonUtils.toText(fileType.get("dataMimeType"));
					final String prefix = "TempBlobData." + (fileExt == null? "bin" : fileExt);
					mimeType = (mimeType == null? "text/plain" : mimeType);
	
					final String fileName = SqliteUtils.writeExportFile(prefix, binaryData);
					if (fileName != null) {
						final File file = FileUtil.getInstance().getFileOrNull(fileName); 
						final Uri uri = Uri.fromFile(file);
			
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
						final String shortLabel = CommonUtils.resolveResource("Open As");
						startActivity(Intent.createChooser(intent, shortLabel)); 
						done = true;
					} // fileName != null
				}
			}
			catch (Exception e) {
				Dialogs.showLongToast(this, CommonUtils.describeException(e));
			}
		} // column not available 
		return done;
	}

	/**
	 * Takes a byte array, or an InputStream from which it reads up to 80 bytes and which it
	 * closes; any other type returns null. Fewer than 20 bytes give an empty map. Otherwise the
	 * map holds both keys, with null values when no signature matches.
	 */
	private HashMap detectFileType(final Object binaryData) throws IOException {
		if (binaryData == null) {
			return null;
		}

		HashMap result = new HashMap();
		String fileExt = null;
		String mimeType = null;

		byte[] bytes = null;
		int len = 0;

		if (binaryData instanceof byte[]) {
			bytes = (byte[])binaryData;
			len = bytes.length;
		}
		else if (binaryData instanceof InputStream) {
			final InputStream stream = (InputStream)binaryData;
			bytes = new byte[80]; // enough for the header checks

			try {
				len = stream.read(bytes);
			}
			finally {
				stream.close();
			}
		}
		else {
			return null;
		}

		// 0x0A LINE FEED, \n; 0x0D CARRIAGE RETURN, \r; 0x09 TAB; 0x20 SPACE
		final int lenHeader = 20;
		// The header checks below index up to byte 11, so data shorter than 20 bytes is not
		// classified.
		if (len < lenHeader) {
			return result;
		}

		boolean binaryFile = false;
		// Java bytes are signed, so any byte of 0x80 or more is negative here and marks the data
		// as binary, like control characters other than tab, line feed and carriage return.
		for (int i = 0; i < lenHeader; i++) {
			final byte c = bytes[i];
			if (c >= 32 || c == 13 || c == 10 || c == 9) { 
				continue;
			}
			binaryFile = true;
			break;
		}

		// The first matching branch wins; this signature is checked before the text test, and the
		// later signatures are reached only for binary data.
		if (bytes[0] == 0x25 && bytes[1] == 0x50 && bytes[2] == 0x44 && bytes[3] == 0x46 && bytes[4] == 0x2d) {
			fileExt = "pdf";
			mimeType = "application/pdf";
		} // '%PDF-' 
		else if (! binaryFile) {
			if (bytes[0] == 0x3c && bytes[5] == 0x3e && (bytes[1] == 0x68 || bytes[1] == 0x48)) {
				fileExt = "htm";
				mimeType = "text/html";
			}
			else {
				fileExt = "txt";
				mimeType = "text/plain";
			}
		} // plain text
		else if (bytes[0] == 0x50 && bytes[1] == 0x4b) {
			// PK
			fileExt = "bin";
			mimeType = "application/*";
		} 
		else if (bytes[0] == (byte)0xd0 && bytes[1] == (byte)0xcf && bytes[2] == 0x11) {
			// OLE2
			if (len > 60 && bytes[60] == (byte)0xfe) {
				// unreliable check for Excel
				fileExt = "xls";
				mimeType = "application/vnd.ms-excel";
			}
			else {
				fileExt = "doc";
				mimeType = "application/msword";
			}
		}
		else if (bytes[1] == 0x50 && bytes[2] == 0x4e && bytes[3] == 0x47) {
			// 0x89PNG
			fileExt = "png";
			mimeType = "image/*";
		}
		else if ((bytes[6] == 0x4a && bytes[7] == 0x46 && bytes[8] == 0x49 && bytes[9] == 0x46)) {
			fileExt = "jpg";
			mimeType = "image/*";
		}
		else if (bytes[0] == 0x42 && bytes[1] == 0x4d) {
			// BM
			fileExt = "bmp";
			mimeType = "image/*";
		}
		else if (bytes[0] == 0x47 && bytes[1] == 0x49 && bytes[2] == 0x46) {
			// GIF
			fileExt = "gif";
			mimeType = "image/*";
		}
		else if (bytes[0] == (byte)0xff && bytes[1] == (byte)0xfb && bytes[2] == (byte)0x90) {
			// MP3: 255/251/144
			fileExt = "mp3";
			mimeType = "audio/*";
		}
		else if (bytes[0] == 0x49 && bytes[1] == 0x44 && bytes[2] == 0x33) {
			// MP3: ID3
			fileExt = "mp3";
			mimeType = "audio/*";
		}
		else if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46 
			&& bytes[8] == 0x57 && bytes[9] == 0x41 && bytes[10] == 0x56 && bytes[11] == 0x45) {
			// RIFF=82 73 70 70
			// WAV: WAVE (57 41 56 45)
			fileExt = "wav";
			mimeType = "audio/*";
		}
		else if (bytes[0] == 0x30 && bytes[1] == 0x26 && bytes[2] == (byte)0xb2 && bytes[3] == 0x75) {
			fileExt = "wma";
			mimeType = "audio/*";
		}
		else if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46 
				&& bytes[7] == 0x43 && bytes[8] == 0x44 && bytes[9] == 0x58 && bytes[10] == 0x41) {
			// RIFF=82 73 70 70
			// 067 100 088 065
			fileExt = "mpg";
			mimeType = "video/*";
		}
		else if (bytes[2] == 0x01 && bytes[3] == (byte)0xba && bytes[4] == 0x21) {
			fileExt = "mpg";
			mimeType = "video/*";
		}
		else if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46 
				&& bytes[7] == 0x41 && bytes[8] == 0x56 && bytes[9] == 0x49) {
			fileExt = "avi";
			mimeType = "video/*";
		}
		else if (bytes[4] == 0x66 && bytes[5] == 0x74 && bytes[6] == 0x79 && bytes[7] == 0x70 
				&& bytes[8] == 0x33 && bytes[9] == 0x67 && bytes[10] == 0x70) {
			fileExt = "3gp";
			mimeType = "video/*";
		}

		result.put("dataFileExt", fileExt);
		result.put("dataMimeType", mimeType);
		return result;
	} // detectFileType

	/**
	 * Opens the browser at a path from its first file.
	 */
	private boolean openFileBrowser(final View view, final String path) {
		return buildFileBrowser(view, path, null);
	}

	/**
	 * Builds the file browser for the field in view, whose entries are a parent link, an empty
	 * choice, files with size, time and image details, a Continue entry, and subdirectories. The
	 * value list holds the strings that selectBrowserItem decodes by prefix. Returns false for a
	 * null view, a path with no separator, an empty listing, or an error.
	 */
	private boolean buildFileBrowser(final View view, final String path, final String startingFileName) {
		if (view == null) {
			return false;
		}
		final boolean simpleMode = false;
	
		final String slash = CommonUtils.findPathSeparator(path);
		if (slash == null) {
			return false;
		}
		int imageCount = 0;
		try {
			// input is a field
			input = (EditText)view;
			final String title = CommonUtils.resolveResource("Select File")
					+ CommonUtils.lineSeparator + "[" + CommonUtils.abbreviate(path, 60) + "]"; 

			final FileUtil fileUtil = FileUtil.getInstance();
			final ArrayList<String> unsortedFiles = fileUtil.listFilesMatching(path, null);
			// Files in the camera directory are listed by modification time; elsewhere by name,
			// ignoring case.
			final ArrayList<String> list = (CommonUtils.equalsNullSafe(path, SqliteUtils.getCameraDirectory())? 
					CommonUtils.sortByModifiedTime(path, unsortedFiles) : CommonUtils.sortIgnoreCase(unsortedFiles));
			final int fileCount = CommonUtils.sizeOf(list);

			final ArrayList<String> unsortedDirs = fileUtil.listSubdirectories(path);
			final ArrayList<String> dirList = CommonUtils.sortIgnoreCase(unsortedDirs);
			final int dirCount = CommonUtils.sizeOf(dirList);

			final ArrayList labels = new ArrayList();
			final ArrayList values = new ArrayList();

			// A parent link needs at least two separators: "/sdcard/DCIM" has them at 0 and 7 and
			// gets one, while "/sdcard" does not.
			final boolean addParent = (CommonUtils.isNotEmpty(path) && path.indexOf(slash) != path.lastIndexOf(slash));
			if (addParent) {
				labels.add("[..]"); 
				values.add("[..]"); 
			}

			final String currentValue = CommonUtils.toText(input.getText()); 
			// The empty choice is offered only when the field already has text to clear.
			final boolean addEmpty = (CommonUtils.isNotEmpty(currentValue));

			if (addEmpty) {
				final String emptyLabel = SqliteUtils.getEmptyCommandLabel();
				labels.add(emptyLabel);
				values.add(emptyLabel);
			}

			StringBuilder sb = null;
			if (simpleMode) {
				sb = new StringBuilder("-FingerImage: " + SqliteUtils.getThumbnailWidth(this) 
						+ " X " + SqliteUtils.getThumbnailHeight(this));
			}

			int sumInSampleSize = 0;
			final int maxImageFileCount = 3;
			final int maxSumInSampleSize = 80;
			// When a starting name is given, files are skipped until that name is reached, so a
			// Continue page starts where the last one stopped.
			boolean foundStartingFileName = CommonUtils.isEmpty(startingFileName);

			String optionString = null;
			for (int i = 0; i < fileCount; i++) {
				final String fname = list.get(i);
				if (! foundStartingFileName) {
					if (! CommonUtils.equalsNullSafe(startingFileName, fname)) {
						continue;
					}
					foundStartingFileName = true;
				}

				final String fnameFull = path + slash + fname;
				long size = 0;
				File file = fileUtil.getFileOrNull(fnameFull); 
				if (file != null) {
					size = file.length();
				}
				// Missing and zero-length files are left out of the list.
				if (size <= 0) {
					continue;
				}

				final double bSize = size/1024.0;
				final double kbSize = CommonUtils.round(bSize);

				String line = CommonUtils.abbreviate(fname, 60);
				String value = fname;
				// Files over this limit are listed with a warning but have a null value, so
				// selectBrowserItem ignores a click on them.
				if (size > 50000000L) {
					line += CommonUtils.lineSeparator + "-!!!" + 
						CommonUtils.getResourceOrDefault("Too.Big") + "!!!";
					value = null;
				}
				line += CommonUtils.lineSeparator + "-" + 
						CommonUtils.resolveResource("Size") + ": " +
						CommonUtils.trimTrailingZero(Double.toString(kbSize)) + "KB";

				final Date modTime = CommonUtils.toDate(file.lastModified());
				line += CommonUtils.lineSeparator + "-" + 
						CommonUtils.resolveResource("Time") + ": " +
						CommonUtils.formatDateTrimmed(modTime);

				Object obj = line;
				// Image sample sizes are summed as a cost: up to a sum of 10 the thumbnail is
				// decoded now; past 80 with more than 3 images, the list ends with a Continue
				// entry carrying this file name; otherwise decoding is deferred. Sizes 4, 4, 4
				// give sums 4, 8 and 12, so the third image is deferred.
				if(CommonUtils.isImageFile(fname)) {
					final BitmapFactory.Options option = SqliteUtils.readBoundsFromFile(fnameFull);
					final int fmtWidth = option.outWidth;
					final int fmtHeight = option.outHeight;

					line += CommonUtils.lineSeparator + "-" + CommonUtils.resolveResource("Type")
							+ ": " + option.outMimeType + CommonUtils.lineSeparator + "-" + CommonUtils.resolveResource("Dimension") +
							": " + Integer.toString(fmtWidth) + " X " + Integer.toString(fmtHeight);
					imageCount++;

					if (simpleMode) {
						sb.append(CommonUtils.repeatNewLine(2) + "-FileName: " + fname);
						sb.append(line);
					}
					// Check the image capacity 
					final int inSampleSize = SqliteUtils.calcSampleSize(this, fmtWidth, fmtHeight);
					sumInSampleSize += inSampleSize;
					if (simpleMode) {
						sb.append(CommonUtils.lineSeparator + "-InSampleSize: " + inSampleSize);
					}
					if (sumInSampleSize <= 10) {
						final Bitmap bitmap = SqliteUtils.decodeFileScaled(fnameFull, inSampleSize);
						if (simpleMode) {
							if (bitmap != null) {
								sb.append(CommonUtils.lineSeparator + "-Scaled: " + 
										Integer.toString(bitmap.getWidth()) + " X " + Integer.toString(bitmap.getHeight()));
							}
						}
						obj = new Object[] {line, bitmap};
					}
					else if (sumInSampleSize > maxSumInSampleSize && imageCount > maxImageFileCount) {
						optionString = continueLabel(); 
						final Object[] imageObject = new Object[] {optionString, fname};
						labels.add(imageObject);
						values.add(optionString + fname);
						break;
					}
					else {
						if (simpleMode) {
							sb.append(CommonUtils.lineSeparator + "-NewBitmap.Later");
						}
						// bitmap is decoded later, before the list is shown
						final HashMap deferredImage = new HashMap();
						deferredImage.put("fnameFull", fnameFull);
						deferredImage.put("inSampleSize", Integer.valueOf(inSampleSize));
						obj = new Object[] {line, deferredImage};
					}
				} // isImageFile

				labels.add(obj);
				values.add(value);   
			} // for (int i

			// Continue command
			if (sumInSampleSize > 0 && CommonUtils.isNotEmpty(startingFileName) && optionString == null) {
				optionString = continueLabel(); 
				final String zeroString = beginningLabel(); 
				final Object[] imageObject = new Object[] {optionString, zeroString};
				labels.add(imageObject);
				values.add(optionString + zeroString);
			}

			// Subdirectory values carry the "=>" prefix that selectBrowserItem checks for.
			for (int i = 0; i< dirCount; i++) {
				final String dirName = CommonUtils.toText(dirList.get(i));
				labels.add("=>[" + CommonUtils.abbreviate(dirName, 55) + "]");
				values.add("=>" + dirName);
			}

			final int ln = CommonUtils.sizeOf(labels);
			if (ln == 0) {
				return false;
			}

			// Stored in fields, so the lists stay reachable after this method returns.
			items = labels;
			valueList = values; 

			// A sum of 10 or less means every thumbnail is already decoded; otherwise the deferred
			// images are decoded on a delayed task before the dialog appears.
			if (sumInSampleSize <= 10) {
				showFileListDialog(input, path, title, valueList, items);
			}
			else {
				loadDirectoryAsync(input, path, title, valueList, items);
			}

			final String message = (sb == null? null : sb.toString()); 
			if (CommonUtils.isNotEmpty(message)) {
				SqliteUtils.log(this, message, 'i');
			}
		} // try
		catch (Exception e) {
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
			return false;
		}
		return true;
	} // buildFileBrowser

	/**
	 * Replaces each deferred image map inside a label array with its decoded bitmap, or with null
	 * if decoding fails, changing the list in place, and then shows the dialog.
	 */
	private boolean prepareBrowserList(final EditText editText, final String path, 
			final String title, final ArrayList<Object> values, final ArrayList<Object> labels) 
	{
		// decodes the bitmaps that were postponed in buildFileBrowser()
		final int ln = CommonUtils.sizeOf(labels);
		for (int i = 0; i < ln; i++) {
			final Object line = labels.get(i);
			if (line == null || ! (line instanceof Object[])) {
				continue;
			}
			final Object[] objArray = (Object[])line;
			final int elementCount = (objArray == null? 0 : objArray.length);

			for (int j = 0; j < elementCount; j++) {
				final Object element = objArray[j];
				if (element == null || ! (element instanceof HashMap)) {
					continue;
				}

				final HashMap deferredImage = (HashMap)element;
				final String fnameFull = CommonUtils.toText(deferredImage.get("fnameFull"));
				if (CommonUtils.isEmpty(fnameFull)) {
					continue;
				}
				final int inSampleSize = CommonUtils.toInt(deferredImage.get("inSampleSize"));
				if (inSampleSize > 0) {
					Bitmap bitmap = null;
					try {
						bitmap = SqliteUtils.decodeFileScaled(fnameFull, inSampleSize);
					}
					catch (Exception e) {
						Dialogs.showLongToast(this, CommonUtils.describeException(e));
					}
					objArray[j] = bitmap;
				}
			} // for (int j
		} // for (int i

		return showFileListDialog(editText, path, title, values, labels);
	} // prepareBrowserList

	/**
	 * Shows a wait toast, then posts the decoding and dialog to run after 1500 ms, returning the
	 * result of SqliteUtils.postDelayed.
	 */
	private boolean loadDirectoryAsync(final EditText editText, final String path, 
			final String title, final ArrayList<Object> values, final ArrayList<Object> labels) {
		final String message = CommonUtils.resolveResource("Directory is being loaded") + 
				"(" + path + ")" + CommonUtils.lineSeparator + CommonUtils.resolveResource("Please wait"); 
		Dialogs.showToast(this, message);
				
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				prepareBrowserList(editText, path, title, values, labels);
			}
		};
		final long delay = 1500;
		return SqliteUtils.postDelayed(runnable, delay);
	}

	/**
	 * The click listener captures this path and value list, so each dialog resolves clicks against
	 * the listing it showed.
	 */
	private boolean showFileListDialog(final EditText editText, final String path, 
			final String title, final ArrayList<Object> values, final ArrayList<Object> labels)  
	{
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				selectBrowserItem(editText, path, values, which);
			}
		}; // clickListener

		((new ListDialog(this, title, labels, clickListener))).show();
		return true;
	}

	/**
	 * Resolves a clicked value: "[..]" opens the parent, "=>" a subdirectory, the continue label a
	 * further page, the empty command clears the field, and any other value is a file name whose
	 * bytes become the column value. A null value, as for too-big files, returns false.
	 */
	private boolean selectBrowserItem(final EditText editText, final String path, 
			final ArrayList<Object> values, final int position) {
		if (editText == null) {
			return false;
		}
		final int ln = CommonUtils.sizeOf(values);
		if (ln <= 0 || position >= ln) {
			return false;
		}
		final String slash = CommonUtils.findPathSeparator(path);
		if (slash == null) {
			return false;
		}

		final String selectedOption = CommonUtils.toStringValue(values.get(position));
		if (CommonUtils.isEmpty(selectedOption)) {
			return false;
		}
		boolean done = true;
		String fnameCurrent = null;
		Object data = null;
		if (selectedOption.equals("[..]")) { 
			// The parent is the path up to the last separator, so "/sdcard/DCIM" becomes
			// "/sdcard".
			final int k = path.lastIndexOf(slash); 
			if (k < 0) {
				return false;
			}
			final String parent = CommonUtils.substringRange(path, 0, k); // the head part
			done = openFileBrowser(editText, parent);
		}
		else if (selectedOption.startsWith("=>")) { 
			final int k = "=>".length();
			final String subdirName = CommonUtils.substringFrom(selectedOption, k);
			done = openFileBrowser(editText, path + slash + subdirName);
		}
		else {
			final String continueString = continueLabel();
			if (selectedOption.startsWith(continueString)) { 
				// If the continue label resolves to "[Continue]", the value "[Continue]IMG_5.jpg"
				// resumes at IMG_5.jpg, and the beginning label restarts from the first file.
				final String startingFileName = CommonUtils.substringFrom(selectedOption, continueString.length()); 
				final String zeroString = beginningLabel(); 
				if (CommonUtils.equalsNullSafe(startingFileName, zeroString)) {
					fnameCurrent = null;
				}
				else {
					fnameCurrent = startingFileName;
				}
				done = buildFileBrowser(editText, path, fnameCurrent);
			}
			else {
				// data stays null on this branch, so the column's stored value is cleared as well
				// as the field.
				if (selectedOption.equals(SqliteUtils.getEmptyCommandLabel())) {
					editText.setText(null);
				}
				else{
					final String fname = selectedOption;
					final String fnameFull = path + slash + fname;
					editText.setText(fnameFull); // shows before actual loading
					// A file that cannot be read is reported and leaves the column's value as it was.
					try {
						data = FileUtil.getInstance().readBytesFrom(fnameFull, Integer.valueOf(50000000));
					}
					catch (Exception e) {
						Dialogs.showLongToast(this, CommonUtils.describeException(e));
						return false;
					}
				}

				// Remembers the directory only after a file or the empty choice is taken, not when
				// navigating.
				SqliteUtils.savePictureDirectory(this, path);
				final ColumnDef md = getColumnFromView(editText);
				if (md != null) {
					md.setDefaultValue(data);
					refreshImageView(mainLayout, md);
				}
			} // ! continueString
		} // ! valuePrefix
		return done;
	} // selectBrowserItem

	/**
	 * Clears the thumbnail first, so a non-byte or null value leaves it blank; returns false when
	 * the column has no thumbnail row.
	 */
	private boolean refreshImageView(final LinearLayout main, final ColumnDef md) {
		final ImageView thumbnail = findImageView(main, md);
		if (thumbnail == null) {
			return false;
		}
		thumbnail.setImageDrawable(null);
		final Object object = md.getDefaultValue();
		if (object != null && object instanceof byte[]) {
			final byte[] bytes = (byte[])object;
			final Bitmap bitmap = decodeBitmap(bytes);
			thumbnail.setImageBitmap(bitmap);
		}
		return true;
	}

	/**
	 * Reads only the image bounds first, then picks a sample size and decodes a downscaled bitmap;
	 * invalid dimensions or an exception give null.
	 */
	private Bitmap decodeBitmap(final byte[] bytes) {
		try {
			BitmapFactory.Options option = SqliteUtils.readBoundsFromBytes(bytes);
			if (option == null) {
				return null;	
			}
			final int fmtWidth = option.outWidth;
			final int fmtHeight = option.outHeight;
			if (fmtWidth <= 0 || fmtHeight <= 0) {
				return null;
			}

			final int inSampleSize = SqliteUtils.calcSampleSize(this, fmtWidth, fmtHeight);
			option = SqliteUtils.createSampleOptions(inSampleSize);
			return SqliteUtils.decodeBytes(bytes, option);
		}
		catch (Exception e) {
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
			return null;
		}
	}

	/**
	 * The date dialog may offer a null choice only when the column is not marked not-null.
	 */
	private boolean pickDate(final View view) {
		boolean done = false;
		final ColumnDef md = getColumnFromView(view);
		if (md != null) {
			final boolean nullable = ! md.isNotNull();
			Dialogs.showDateDialog(this, (EditText)view, nullable);
			done = true;
		}
		return done;
	}

	/**
	 * The clicked view may be the label, the edit field or the thumbnail, so the EditText is found
	 * through the shared tag. In insert and update mode a single option runs at once and several
	 * open a dialog; in view and delete mode a stored value is opened in an external viewer.
	 */
	private boolean handleFieldClick(final View view) {
		boolean done = false;
		final ColumnDef md = getColumnFromView(view);
		final EditText et = findEditText(mainLayout, md);
		if (et == null) {
			return false;
		}
		container = et; // View is actually an ImageView whereas EditText is needed.
		if (isUpdateMode() || isInsertMode()) {
			items = buildOptionList(md);
			final int ln = CommonUtils.sizeOf(items);
			if (ln != 0) {
				done = (ln == 1? dispatchOption(items, 0, container) : showOptionDialog(items));
			}
		} // Update or isInsertMode
		else {
			// View mode
			if (md.getDefaultValue() != null) {
				done = openDataExternally(et);
			}
		} // ! (Update or Insert)
		return done;
	} // handleFieldClick

	/**
	 * dispatchOption compares against these same strings, so an option's label must resolve the
	 * same way when the list is built and when it is clicked.
	 */
	private String selectVideoLabel() {return CommonUtils.resolveResource("Select Video");}
	private String updateDataLabel() {return CommonUtils.resolveResource("Update Data");}
	private String continueLabel() {return "[" + CommonUtils.resolveResource("Continue") + "]";}
	private String beginningLabel() {return "[" + CommonUtils.resolveResource("Beginning") + "]";}
	private String openDataLabel() {return CommonUtils.resolveResource("Open Data");}
	private String takePhotoLabel() {return CommonUtils.resolveResource("Take Photo");}
	private String selectImageLabel() {return CommonUtils.resolveResource("Select Image");}
	private String selectAudioLabel() {return CommonUtils.resolveResource("Select Audio");}

	/**
	 * The photo goes to a time-stamped JPEG in the camera directory; photoUri keeps that target
	 * for onActivityResult.
	 */
	private boolean takePhoto(final View view) {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String fileFullName = SqliteUtils.getCameraDirectory();
		final String slash = CommonUtils.findPathSeparator(fileFullName);
		final String shortFileName = "Photo_" + CommonUtils.getFileStamp() + ".jpg";
		fileFullName += slash + shortFileName;

		final File file = new File(fileFullName);
		// The target directory and filename are conveyed by photoUri.
		photoUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		final String shortLabel = takePhotoLabel();
		startActivityForResult(Intent.createChooser(intent, shortLabel), photoRequestCode);
		return true;
	}

	/**
	 * Picker results come back through onActivityResult under the photo, audio or video request
	 * code.
	 */
	private boolean pickImage(final View view) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String shortLabel = selectImageLabel();
		startActivityForResult(Intent.createChooser(intent, shortLabel), photoRequestCode);
		return true;
	}

	private boolean pickAudio(final View view) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		final String shortLabel = selectAudioLabel();
		startActivityForResult(Intent.createChooser(intent, shortLabel), audioRequestCode);
		return true;
	}

	private boolean pickVideo(final View view) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		final String shortLabel = selectVideoLabel();
		startActivityForResult(Intent.createChooser(intent, shortLabel), videoRequestCode);
		return true;
	}

	/**
	 * Opens the browser at the saved picture directory from its first file.
	 */
	private boolean browseDefaultFolder(final View view) {
		return buildFileBrowser(view, SqliteUtils.getPictureDirectory(), null);
	}

	/**
	 * The listener reads items and container when clicked, not when created, so one instance
	 * serves every column.
	 */
	private DialogInterface.OnClickListener getOptionListener() {
		if (optionClickListener != null) {
			return optionClickListener;
		}

		optionClickListener = new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				dispatchOption(items, which, container);
			}
		};
		return optionClickListener;
	}

	private boolean showOptionDialog(final ArrayList<Object> list) {
		final String title = SqliteUtils.getOptionsLabel();
		final DialogInterface.OnClickListener clickListener = getOptionListener();
		((new ListDialog(this, title, list, clickListener))).show();
		return true;
	}

	/**
	 * The date picker listener is attached only to editable date fields.
	 */
	private OnClickListener getDateClickListener() {
		if (dateClickListener != null) {
			return dateClickListener;
		}
		dateClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(v);		
			}
		};
		return dateClickListener;
	}

	private OnClickListener getDataClickListener() {
		if (dataClickListener != null) {
			return dataClickListener;
		}
		dataClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFieldClick(v);		
			}
		};
		return dataClickListener;
	}

	/**
	 * Fills the field with the current date and time and returns true so the long click goes no
	 * further; it is attached only to edit fields.
	 */
	private OnLongClickListener getLongClickListener() {
		if (longClickListener != null) {
			return longClickListener;
		}

		longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final EditText et = (EditText)v;
				final String s = CommonUtils.formatNowDateTime();
				et.setText(s);
				return true;
			}
		};
		return longClickListener;
	}

	/**
	 * Shows the format help once, when an empty time field gains focus and the app was installed
	 * recently; the setting is written before the dialog, so the help is not shown again.
	 */
	private boolean handleFocusChange(final View view, final boolean hasFocus) {
		if (! hasFocus) { 
			return false;
		}
		if (!(SqliteUtils.isInstalledRecently()) || view == null || ! (view instanceof EditText)) {
			return false;
		}
		final EditText et = (EditText)view;
		final String text = CommonUtils.toText(et.getText());
		if (CommonUtils.isNotEmpty(text)) { 
			return false;
		}
		final String keyName = "EnterTimestamp_UsageGeneric";

		if (SqliteUtils.getSetting(keyName) != null) {
			return false;
		}
		SqliteUtils.putSetting(keyName, "+"); 
		return showFormatHelp();
	}

	/**
	 * Also shown by clicking the label of an editable time column.
	 */
	private boolean showFormatHelp() {
		boolean done = true;
		String message = CommonUtils.getResourceOrDefault("Format") + ": " + CommonUtils.getDateTimePattern() + CommonUtils.repeatNewLine(2);
		message += CommonUtils.getResourceOrDefault("Long.click.on.editbox.for.current.datetime"); 
		Dialogs.showInfoDialog(this, message);
		return done;
	}

	private void showEditRowHelp() {
		String s = CommonUtils.getResourceOrDefault("advise.edit.row.generic.help"); 
		final String newLines = CommonUtils.repeatNewLine(2);
		s += newLines + CommonUtils.getResourceOrDefault("advise.diskette.iconed.button.for.saving.record"); 
		Dialogs.showInfoDialog(this, s);
	}

	/**
	 * Clears the form and builds one row per column, with a label, an edit field set up for the
	 * mode and type, and for blob values that decode, a second row with a thumbnail. Returns false
	 * and shows a toast when the column list is empty.
	 */
	private boolean populateRows(final LinearLayout mainTable, 
			final ArrayList<ColumnDef> columnMetadataList, final String tableName){
		if (mainTable == null) {
			return false;
		}
		final ArrayList<ColumnDef> list = columnMetadataList;
		int ln = CommonUtils.sizeOf(list);
		if (ln <= 0) {
			Dialogs.showLongToast(this, "No TableColumnMetadata!");
			return false;
		}
		mainTable.removeAllViews();
		inputFields = new EditText[ln];

		final boolean isViewMode = isViewMode();
		final boolean isDeleteMode = isDeleteMode();
		final boolean isInsertMode = isInsertMode();
		final boolean isUpdateMode = isUpdateMode();
		final boolean editable = (isInsertMode || isUpdateMode);
		// Column defaults are filled in before the values are read below, and only when the row
		// can be edited.
		if (editable) {
			SqliteUtils.fillColumnDefaults(this, tableName, list);
		}

		// The label width follows the longest name of 6 to 17 characters; other names are ignored
		// and the floor is 6. With a base width of 300 px and a longest name of 12, segLen is 360.
		final int min = CommonUtils.roundToInt(6.00);
		final int max = CommonUtils.roundToInt(18.00);
		int len = min;
		for (int i = 0; i < ln; i++) {
			final ColumnDef md = list.get(i);
			final String s = md.getName();
	
			final int k = CommonUtils.length(s);
			if (k >= max || k < min) {
				continue;
			}

			// The longest one
			len = (k > len? k : len);
		}

		final int totalLen = getBaseLabelWidth();
		final int segLen = CommonUtils.roundToInt(totalLen * len / 10.00);
		final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
				segLen, LayoutParams.WRAP_CONTENT); 
		final LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

		short rowCount = 0;
		for (int i = 0; i < ln; i++) {
			final ColumnDef md = list.get(i);

			String columnName = md.getName();
			final boolean notNull = md.isNotNull();
			// Label suffixes mark required columns "(*)", blob and editable date columns "[..]",
			// and editable time columns "[?]".
			if (notNull && editable) {
				columnName += "(*)";
			}
			final char typeCode = md.getType();
			final boolean isDateType = (ValueConverter.isDateCode(typeCode));
			final boolean isTimeType = (ValueConverter.isTimeCode(typeCode));
			final boolean isBlobType = ValueConverter.isBlobCode(typeCode);

			if (isBlobType || (isDateType && editable)) {
				columnName += "[..]";
			}

			final Object obj = md.getValue();
			// Copying the original value into the default value gives saveRecord and
			// buildOptionList the value to use until a picker replaces it.
			md.setDefaultValue(obj);

			String s = CommonUtils.toDisplayString(obj);
			int lineCount = 1;

			// Lines are the character size over 35, rounded and kept between 1 and 5, and never
			// below the current text length; a size of 80 gives 2 lines and a height of 70, and
			// clob columns always reach 5.
			if (ValueConverter.isClobCode(typeCode) || ValueConverter.isCharCode(typeCode)) {
				final int charCountInLine = 35;
				int charCount = CommonUtils.toInt(md.getSize(), charCountInLine);
				charCount = (ValueConverter.isClobCode(typeCode) ? 10000 : charCount);
				charCount = Math.max(charCount, CommonUtils.length(s));
				lineCount = Math.round(charCount/((float)charCountInLine)); 
				lineCount = (lineCount < 1? 1 : lineCount);
				lineCount = (lineCount > 5? 5 : lineCount);
			}
			int inputType;
			if (lineCount > 1) {
				inputType = SqliteUtils.typeMultiLineText();
			}
			else {
				inputType = SqliteUtils.getColumnTypeCode(md);
			}
			TextView labelView = createLabelView(notNull); // bold when not null
			if (isTimeType && editable) {
				columnName += "[?]";
				labelView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditRowActivity.this.showFormatHelp();
					}
				});
			}
			labelView.setText(columnName);
	
			EditText valueField = createEditText(s);
			valueField.setInputType(inputType); 
	
			if (lineCount > 1) {
				valueField.setHeight(lineCount * 35);
			}

			valueField.setTag(md);
			// Blob fields cannot be typed into; clicking the label or the field opens the data
			// options instead.
			if (isBlobType) {
				labelView.setTag(md);
				labelView.setOnClickListener(getDataClickListener());
				valueField.setOnClickListener(getDataClickListener());
				valueField.setFocusable(false);
			}
			else {
				// In view and delete mode non-blob fields are shown but cannot be edited.
				if (isViewMode || isDeleteMode) {
					valueField.setFocusable(false);
					valueField.setEnabled(false);
				}
				else if (editable) {
					// Date fields are filled only through the date dialog, so keyboard focus is
					// turned off.
					if (isDateType) {
						valueField.setOnClickListener(getDateClickListener());
						valueField.setFocusable(false);
					}
					else if (isTimeType){
						valueField.setOnLongClickListener(getLongClickListener());
						valueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								EditRowActivity.this.handleFocusChange(v, hasFocus);
							}
						});
						setupEditText(valueField);
					}
					else {
						setupEditText(valueField);
					}
				}
			}
	
			int rowColor = getRowColor(rowCount);
			// Index i here is the same index saveRecord uses to pair this field with
			// columnMetadata.
			inputFields[i] = valueField;
	
			LinearLayout rowLayout = createRowLayout(rowColor);
			mainTable.addView(rowLayout);
			rowCount++;
	
			labelView.setLayoutParams(labelParams);
			labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

			rowLayout.addView(labelView);
			valueField.setLayoutParams(editParams);
			rowLayout.addView(valueField);
	
			// The thumbnail row repeats the stripe color and has an empty label so the image lines
			// up under the value column; bytes that do not decode add no row.
			if (isBlobType && obj != null && obj instanceof byte[]) {
				final byte[] bytes = (byte[])obj;
				ImageView thumbnail = createImageView(bytes);
				if (thumbnail == null) {
					continue;
				}

				rowLayout = createRowLayout(rowColor);
				mainTable.addView(rowLayout);

				labelView = createLabelView(notNull); 
				labelView.setLayoutParams(labelParams);
				rowLayout.addView(labelView);

				thumbnail.setOnClickListener(getDataClickListener());
				thumbnail.setTag(md);
				rowLayout.addView(thumbnail); 
			}
		} // for(i 
		return true;
	} // populateRows
} // EditRowActivity
