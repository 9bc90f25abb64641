/*
 * Holds the app's process-wide state in static fields and offers static helpers around it: one
 * current DatabaseHelper, per-database metadata caches, ini-backed settings, ad banner handling,
 * bitmap decoding with thumbnail sizing, and paths for dated SQL and report folders. Query and
 * metadata calls go through requireConnection, so openDb or connectDb must succeed first or they
 * throw SQLException. Opening, connecting and closing all pass through closeCurrentDb, which drops
 * the column and index caches so the next database builds its own. The static initializer runs
 * releaseAll, which creates the settings map before any putSetting or getSetting call.
 * refreshPaidState sets or clears adUnitId, and that one field decides whether showAdBanner shows
 * a banner and whether scaleSize enlarges sizes.
 */
package midavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import midavia.b.ActivityResultHandler;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;
import midavia.sqlitecommon.IniFile;
import midavia.sqltypes.ValueConverter;

public class SqliteUtils {

	/**
	 * Read by getSetting and written by putSetting; resetOthers replaces it with an empty map, and
	 * the static initializer reaches resetOthers through releaseAll, so it is non-null from class
	 * load on.
	 */
	private static HashMap<String, Object> settings;

	public static final String buildStamp = CommonUtils.buildDate(16, 8, 2018);

	public static final String versionName = "1.34, " + buildStamp;

	/**
	 * Null means ads are off: refreshPaidState sets it to null for a paid state and back to the
	 * fixed unit otherwise, and scaleSize and showAdBanner both test it.
	 */
	public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Follows the paid state: refreshPaidState sets it false when paid and true otherwise.
	 */
	public static boolean adsEnabled = true;
	/**
	 * Height chosen by showAdBanner on its first call; null means not chosen yet, and resetFlags
	 * and refreshPaidState set it back to null so the next call decides again.
	 */
	public static Short adBannerHeight = null;

	/**
	 * Set by openDb and connectDb only after a successful open, and cleared by resetOthers.
	 */
	private static String dbPath;

	/**
	 * Lazy caches that stay null until their getter computes them once; resetOthers clears the
	 * install values and sdkInt, resetFlags clears networkConnected, and resetCaches clears the
	 * thumbnail sizes.
	 */
	private static Integer installDate = null;
	private static Boolean isNewInstall = null;
	private static Boolean isRecentInstall = null;
	private static Boolean networkConnected = null;
	private static Integer sdkInt = null;
	private static Integer thumbnailWidth = null;
	private static Integer thumbnailHeight = null;
	/**
	 * Built once by getCameraDirectory; none of the reset methods here clear it.
	 */
	private static String cameraDirectory = null;
	/**
	 * Plain holders set and read through their setters and getters, and cleared by resetCaches.
	 */
	private static ArrayList<ColumnDef> tableColumns;
	private static ArrayList<Object[]> queryRows;
	/**
	 * The connection used by every overload that takes no DatabaseHelper argument; replaced by
	 * setCurrentDb and set to null by closeCurrentDb.
	 */
	private static DatabaseHelper currentDb = null;
	/**
	 * Keyed by lowercased database path, table name and a suffix; the index cache holds three
	 * lists per table, kept apart by the suffixes used in getIndexMetadata, getUniqueIndexes and
	 * getFirstUniqueIndexes.
	 */
	private static HashMap<String, ArrayList<ColumnDef>> columnCache;
	private static HashMap<String, ArrayList<IndexInfo>> indexCache;
	/**
	 * Released and set to null by releaseAds.
	 */
	public static ActivityResultHandler adLoader = null;
	private static DocumentBuilderFactory xmlFactory;
	private static DocumentBuilder xmlBuilder;

	static {
		// Static initializers run in textual order, so this runs before emailPattern and adRequest
		// are assigned. With a null context no toast is shown, and closing the still-null current
		// database counts as success.
		releaseAll(null);
	}

	private static final Pattern emailPattern = Pattern.compile("^(.+)@(.+)$");

	/**
	 * Built on the first createAdView call and shared by every banner created later.
	 */
	private static AdRequest adRequest = null;
	
	/**
	 * Creates a banner-size AdView with wrap-content layout and starts loading it at once, reusing
	 * the shared AdRequest.
	 */
	private static AdView createAdView(Activity activity) {

		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (adRequest == null) {
			adRequest = new AdRequest.Builder().build();
		}
		adView.loadAd(adRequest);
		return adView;
	}

	public static void setQueryRows(ArrayList<Object[]> queryRows) {
		SqliteUtils.queryRows = queryRows;
	}
	
	public static ArrayList<Object[]> getQueryRows() {
		return SqliteUtils.queryRows;
	}
	

	/**
	 * Only replaces the reference. Closing the previous connection is left to closeCurrentDb,
	 * which openDb and connectDb call before they get here.
	 */
	public static void setCurrentDb(Context context, DatabaseHelper query) {
		currentDb = query;
	}

	/**
	 * Tests the one-letter type with ValueConverter checks in this order, and the first match
	 * wins. Blob codes give 0, and a code that no check accepts falls back to the text code.
	 */
	public static int getTypeCode(char type) {
		int ret;

		if(ValueConverter.isTextCode(type)) {
			ret = SqliteUtils.typeText();
		}
		else if(ValueConverter.isIntegralCode(type)) {
			ret = SqliteUtils.typeNumber();
		}
		else if(ValueConverter.isBigDecimalCode(type)) {
			ret = SqliteUtils.typeDecimal();
		}
		else if(ValueConverter.isDateCode(type)) {
			ret = SqliteUtils.typeDate();
		}
		else if(ValueConverter.isTimeCode(type)) {
			ret = SqliteUtils.typeDateTime();
		}
		else if(ValueConverter.isBlobCode(type)) {
			ret = 0;
		}
		else {
			ret = SqliteUtils.typeText();
		}

		return ret;
	}

	/**
	 * The type methods return fixed integer codes; getTypeCode and getColumnTypeCode pick one of
	 * them for their callers.
	 */
	public static int typeText() {
		return 16385;
	}
	
	public static int typeNumber() {
		return 4098;
	}
	
	public static int typeDecimal() {
		return 12290;
	}
	
	public static int typeDate() {
		return 20;
	}

	public static int typeBoolean() {
		return 2;
	}

	public static int typeDateTime() {
		return 4;
	}

	public static int typeEmail() {
		return 33;
	}
	
	public static int typeCapWordsText() {
		return 8193;
	}
	
	public static int typeMultiLineText() {
		return 147457;
	}
	
	/**
	 * Reads the install stamp from the ini, parses it as a compact date and converts the days
	 * since then to int. It is computed once and kept until resetOthers.
	 */
	public static int getInstallDate() {
		if(installDate == null) {
			installDate = CommonUtils.toInt(CommonUtils.daysSince(CommonUtils.parseCompactDate(IniFile.getValue("SQLite_Install_YearMonthDay"))));
		}

		return installDate;
	}
	
	/**
	 * True when getInstallDate gives 0 or less; cached until resetOthers.
	 */
	public static boolean isInstalledToday() {
		if(isNewInstall == null) {
			isNewInstall = getInstallDate() <= 0;
		}

		return isNewInstall; 
	}
	
	/**
	 * Ten days is still recent: day 10 gives true and day 11 gives false. Cached until
	 * resetOthers.
	 */
	public static boolean isInstalledRecently() {
		if(isRecentInstall == null) {
			isRecentInstall = getInstallDate() <= 10;
		}

		return isRecentInstall; 
	}

	// Prefers the first single-column unique index, then the first column of a multi-column unique index, then the first plain index
	public static String findIndexColumn(String tableName) {
		String indexedColumn = null;
		
		ArrayList<IndexInfo> indexes = SqliteUtils.getIndexMetadata(tableName);
		
		int length = CommonUtils.sizeOf(indexes);
		IndexInfo indexInfo;
		String[] indexColumns;
		String indexColumn;
		String primaryColumn = null;

		// Example: indexes [plain on name, unique on (a, b), unique on id] give id, because a
		// single-column unique index returns at once. Without the last one the result is a, and
		// with only the plain index it is name.
		for(short i=0; i<length; i++) {
			indexInfo = indexes.get(i);
			
			indexColumns = indexInfo.getColumnNames();
			int columnCount = CommonUtils.lengthOf(indexColumns);
			indexColumn = columnCount > 0 ? indexColumns[0] : null;

			if(indexInfo.isUnique()) {
				if(columnCount == 1) {
					return indexColumn;
				}
				else {
					if(primaryColumn == null) {
						primaryColumn = indexColumn;
					}
				}
			}
			else {
				if(indexedColumn == null) {
					indexedColumn = indexColumn;
				}
			}

		}

		// The multi-column unique choice replaces any plain-index column, whichever came first in
		// the list.
		if(primaryColumn != null) {
			indexedColumn = primaryColumn;
		}

		return indexedColumn;
		
	}

	/**
	 * Falls back to the first declared column when no index column is found; listColumns throws
	 * SQLException when no database is current.
	 */
	public static String getDefaultColumnName(String tableName) throws SQLException {
		String column = findIndexColumn(tableName);
		return column == null ? getFirstColumnName(tableName) : column;
	}

	/**
	 * Errors become a long toast when a context is given and the result is null, so callers get
	 * null both on failure and when the helper itself returns null.
	 */
	public static ArrayList<ColumnDef> listColumns(Context context, DatabaseHelper query, String tableName) {
		ArrayList<ColumnDef> columns = null;
		
		try {
			columns = listColumns(query, tableName);
		} catch (Exception e) {
			if(context != null) {
				Dialogs.showLongToast(context, CommonUtils.describeException(e));
			}
		}

		return columns;
	}
	
	/**
	 * Scans every network the ConnectivityManager reports and stops at the first one in CONNECTED
	 * state; false when the service or the list is missing.
	 */
	public static boolean hasNetwork(Context context) {
		boolean ret = false;

		Context applicationContext = context.getApplicationContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager != null) {
			NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			
			if(networkInfo != null) {
				for(int i=0; i<networkInfo.length; i++) {
					if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						ret = true;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * The first answer is kept until resetFlags, so later connectivity changes are not seen before
	 * that.
	 */
	public static boolean hasNetworkCached(Context context) {
		if(networkConnected == null) {
			networkConnected = hasNetwork(context);
		}

		return networkConnected;
	}

	/**
	 * These getters pass fixed base sizes to scaleSize with ratio 1 offline and 2 online. For
	 * example, getMediumSize gives 50 with ads off, 50 with ads on and no network, and 100 with
	 * ads on and a network.
	 */
	public static short getSmallSize(Activity activity) {
		return scaleSize(activity, (short)5, 1F, 2F);
	}

	public static short getMediumSize(Activity activity) {
		return scaleSize(activity, (short)50, 1F, 2F);
	}

	public static short getCompactSize(Activity activity) {
		return scaleSize(activity, (short)7, 1F, 2F);
	}
	
	/**
	 * Example: 1080 px at 480 dpi is 2.25 inches, so a sizeRatio of 2 gives 2.25 * 323 / 2 =
	 * 363.375.
	 */
	public static float computeSizeRatio(Activity activity, float sizeRatio) {
		float inches = getScreenWidthInches(activity);
		return inches * 323 / sizeRatio;
	}

	public static short getDensityDpiShort(Activity activity) {
		return scaleSize(activity, (short)70, 1F, 2F);
	}
	
	// Sizes are only scaled while ads are enabled; the ratio depends on network availability
	private static short scaleSize(Activity activity, short baseSize, float ratioWithoutNetwork, float ratioWithNetwork) {
		short ret = baseSize;
		
		if(SqliteUtils.adUnitId != null) {
			if(!SqliteUtils.hasNetworkCached(activity)) {
				// The float product is truncated to int and then narrowed to short, so base 5 with
				// a ratio of 1.5 gives 7, not 7.5.
				ret = (short)(int)(baseSize * ratioWithoutNetwork);
			}
			else {
				ret = (short)(int)(baseSize * ratioWithNetwork);
			}
		}

		return ret;
	}

	/**
	 * With inJustDecodeBounds set, BitmapFactory fills outWidth, outHeight and outMimeType and
	 * returns null instead of allocating pixels.
	 */
	public static BitmapFactory.Options newBoundsOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		return options;
	}

	/**
	 * The decode result is discarded because bounds mode returns no bitmap; the returned options
	 * carry the image size for calcSampleSize.
	 */
	public static BitmapFactory.Options readBoundsFromFile(String filePath) throws Exception {
		BitmapFactory.Options boundsOptions = newBoundsOptions();
		decodeFile(filePath, boundsOptions);

		return boundsOptions;
	}

	public static BitmapFactory.Options readBoundsFromBytes(byte[] bytes) throws Exception {
		BitmapFactory.Options boundsOptions = newBoundsOptions();
		decodeBytes(bytes, boundsOptions);

		return boundsOptions;
	}

	/**
	 * A sample size of 1 or less yields null options, and the file is decoded at full size.
	 */
	public static Bitmap decodeFileScaled(String filePath, int sampleSize) throws Exception {
		BitmapFactory.Options options = createSampleOptions(sampleSize);
		return decodeFile(filePath, options);
	}

	// Maps the declared SQL type to a one-letter type code and keeps the size of character columns
	public static void applyColumnType(ColumnDef column, String tableName) throws Exception {
		String columnName = column == null ? null : column.getName();
		String columnType = column == null ? null : column.getSqlType();

		// Checking the name and type first also covers a null column, so the setters at the end
		// never run on null.
		if(CommonUtils.isEmpty(columnName) || CommonUtils.isEmpty(columnType)) {
			throw new Exception(CommonUtils.formatTemplate("Column.type.is.unknown.for.TableNameX.and.ColumnNameY", tableName, columnName));
		}

		char encodedType = 0;
		Integer columnSize = null;
		String columnTypeUpper = CommonUtils.toUpperEnglish(columnType);
		String sizeExpression = "(";
		int size = 0;
		boolean unsigned = false;

		// The number between the first '(' and the next ')' becomes the size, and the type name is
		// cut before the '(': "NVARCHAR(40)" becomes NVARCHAR with size 40.
		if(columnTypeUpper.indexOf(sizeExpression) >= 0) {
			size = CommonUtils.toInt(CommonUtils.substringBetween(columnTypeUpper, sizeExpression, ")"));
			columnTypeUpper = CommonUtils.substringBefore(columnTypeUpper, sizeExpression);
		}

		String unsignedPrefix = "UNSIGNED ";

		// The type is already uppercased, so the prefix match ignores input case. Everything after
		// the first space is kept: "unsigned int(10)" becomes INT with size 10 and the unsigned
		// flag set.
		if(columnTypeUpper.startsWith(unsignedPrefix)) {
			unsigned = true;
			columnTypeUpper = CommonUtils.substringAfter(columnTypeUpper, " ");
		}

		// Branches are tried top to bottom, so a name accepted by an earlier ValueConverter check
		// never reaches a later branch. Unsigned moves a type to the next wider code: INT to 'l',
		// SMALLINT or SHORT to 'i', and TINYINT or byte types to 's'.
		if(ValueConverter.isInteger(columnTypeUpper) || columnTypeUpper.equals("INT") || columnTypeUpper.equals("INT2") || columnTypeUpper.equals("INT4") || columnTypeUpper.equals("INT8") || columnTypeUpper.equals("MEDIUMINT")) {
			encodedType = unsigned ? 'l' : 'i';
		}
		else if(ValueConverter.isStringType(columnTypeUpper) || columnTypeUpper.equals("STRING") || columnTypeUpper.equals("CHARACTER") || columnTypeUpper.equals("NCHAR") || columnTypeUpper.equals("NVARCHAR") || columnTypeUpper.equals("NATIVE CHARACTER")) {
			encodedType = 'c';
		}
		else if(ValueConverter.isSmallInt(columnTypeUpper) || columnTypeUpper.equals("SHORT")) {
			encodedType = !unsigned ? 's' : 'i';
		}
		else if(ValueConverter.isByte(columnTypeUpper) || columnTypeUpper.equals("TINYINT")) {
			encodedType = unsigned ? 's' : 'b';
		}
		else if(columnTypeUpper.equals("BOOLEAN")) {
			encodedType = 'b';
		}
		else if(ValueConverter.isBigInt(columnTypeUpper) || columnTypeUpper.equals("LONG")) {
			encodedType = 'l';
		}
		else if(columnTypeUpper.equals("DOUBLE") || columnTypeUpper.equals("FLOAT") || columnTypeUpper.equals("DECIMAL")) {
			encodedType = 'n';
		}
		else if(columnTypeUpper.equals("REAL") || columnTypeUpper.equals("NUMERIC") || columnTypeUpper.equals("BIGDECIMAL")) {
			encodedType = 'e';
		}
		else if(ValueConverter.isDate(columnTypeUpper) || columnTypeUpper.equals("DATETIME")) {
			encodedType = 'd';
		}
		else if(columnTypeUpper.equals("TIME") || columnTypeUpper.equals("TIMESTAMP")) {
			encodedType = 't';
		}
		else if(ValueConverter.isLongString(columnTypeUpper) || ValueConverter.isClob(columnTypeUpper)) {
			encodedType = 'C';
		}
		else if(ValueConverter.isBinary(columnTypeUpper) || columnTypeUpper.equals("BINARY")) {
			encodedType = 'B';
		}
		else {
			// The message names the type text as declared, before uppercasing and before the size
			// was cut off.
			throw new Exception(CommonUtils.formatTemplate("ColumnTypeX.is.not.supported.for.TableNameX.and.ColumnNameY", columnType, tableName, columnName));
		}

		column.setType(encodedType);
		// The size is kept only for 'c' columns with a positive size; every other column gets
		// null, so "INT(11)" keeps 'i' but loses 11.
		column.setSize((size > 0 && encodedType == 'c') ? Integer.valueOf(size) : columnSize);
	}

	public static boolean showAdBanner(Activity activity, LinearLayout adApp) {
		boolean adMode = false;

		if(adApp != null) {
			short height;

			// With ads off the height is fixed at 0 and no ad is created.
			if(SqliteUtils.adUnitId == null) {
				SqliteUtils.adBannerHeight = 0;
				height = 0;
			}
			else if(SqliteUtils.adBannerHeight == null) {
				// Chosen on the first call after a reset: 50 when a network was seen, else 0. The
				// container height is applied here only if it already carries a tag from an
				// earlier call.
				height = (short)(hasNetworkCached(activity) ? 50 : 0);
				SqliteUtils.adBannerHeight = height;

				if(adApp.getTag() != null) {
					adApp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
				}
			}
			else {
				height = SqliteUtils.adBannerHeight;
			}

			adMode = height > 0;

			// The tag records the height last applied to this container. A container without a tag
			// is read with a default of 1, so its first call with no ad collapses it to 0 height,
			// and later calls skip that branch because the tag then holds 0.
			if(adMode) {
				MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");

				adApp.addView(createAdView(activity));
				adApp.setTag(SqliteUtils.adBannerHeight);
			}
			else if(CommonUtils.toInt(adApp.getTag(), 1) > 0){
				adApp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				adApp.setTag(SqliteUtils.adBannerHeight);
			}
		}

		return adMode;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the main thread. It returns false when the runnable could not be
	 * queued.
	 */
	public static boolean postDelayed(Runnable runnable, long delayMillis) {
		return new Handler().postDelayed(runnable, delayMillis);
	}
	
	/**
	 * Created lazily because resetCaches sets the field back to null.
	 */
	private static HashMap<String, ArrayList<ColumnDef>> getColumnCache() {
		if(columnCache == null) {
			columnCache = new HashMap<String, ArrayList<ColumnDef>>();
		}
		return columnCache;
	}


	private static HashMap<String, ArrayList<IndexInfo>> getIndexCache() {
		if(indexCache == null) {
			indexCache = new HashMap<String, ArrayList<IndexInfo>>();
		}
		return indexCache;
	}

	/**
	 * The column must not be null. Example: a character column named "UserEmail" with size 100
	 * gets the e-mail code; the same column with size 10, or one named "notes" with a null size
	 * read as 50, goes to getTypeCode.
	 */
	public static int getColumnTypeCode(ColumnDef column) {
		int ret;

		char typeId = column.getType();

		if(!ValueConverter.isCharCode(typeId)) {
			ret = SqliteUtils.getTypeCode(typeId);
		}
		else {
			int columnSize = CommonUtils.toInt(column.getSize(), 50);

			// Longer text columns whose name mentions "email" are treated as e-mail fields
			if(columnSize > 15) {
				String columnName = column.getName();
				if(columnName != null && CommonUtils.toLowerEnglish(columnName).indexOf("email") >= 0) {
					return SqliteUtils.typeEmail();
				}
			}

			ret = SqliteUtils.getTypeCode(typeId);
		}
		return ret;
	}

	/**
	 * Fills a new DisplayMetrics from the activity's default display on every call; nothing is
	 * cached.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		getDisplay(activity).getMetrics(metrics);
		return metrics;
	}

	private static Display getDisplay(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay();
	}

	/**
	 * Example: 1080 px wide at 480 dpi gives 2.25. The +0f forces float division; integer division
	 * would give 2.
	 */
	public static float getScreenWidthInches(Activity activity) {
		DisplayMetrics displayMetrics = getDisplayMetrics(activity);
		int densityDpi = displayMetrics.densityDpi;
		int screenWidth = displayMetrics.widthPixels;
		return (screenWidth + 0f) / densityDpi;
	}

	public static int getDensityDpi(Activity activity) {
		DisplayMetrics displayMetrics = getDisplayMetrics(activity);
		return displayMetrics.densityDpi;
	}

	// Converts millimeters to pixels (1 inch = 25.4 millimeters)
	public static int mmToPx(Activity activity, double millimeters) {
		int dotsPerInch = getDensityDpi(activity);
		// Example: 480 dpi and 30 mm give 480 * 30 / 25.4 ≈ 566.93, which CommonUtils.round turns
		// into about 567 pixels.
		int valueInPixels = (int)CommonUtils.round(dotsPerInch * millimeters / 25.4);

		return valueInPixels;
	}

	/**
	 * Finds the power-of-two sample size that brings the image within 110% of the thumbnail box.
	 * Example: a 150 x 200 thumbnail gives limits 165 and 220, and a 1000 x 800 image halves to
	 * 500 x 400, 250 x 200, then 125 x 100, so the result is 8.
	 */
	public static int calcSampleSize(Activity activity, int width, int height) {
		int thumbWidth = getThumbnailWidth(activity);
		int thumbHeight = getThumbnailHeight(activity);

		int widthLimit = thumbWidth * 11 / 10;
		int heightLimit = thumbHeight * 11 / 10;

		int sampledWidth = width;
		int sampledHeight = height;
		int sampleSize = 1;

		while((sampledWidth > widthLimit) || (sampledHeight > heightLimit)) {
			sampledWidth /= 2;
			sampledHeight /= 2;
			sampleSize *= 2;

			// Stops at 256 even if the sampled size is still above the limits.
			if(sampleSize >= 256) {
				break;
			}
		}
		return sampleSize;
	}
	
	/**
	 * Relies on settings being non-null, which the static initializer guarantees through
	 * releaseAll.
	 */
	public static void putSetting(String key, Object value) {
		settings.put(key, value);
	}

	/**
	 * The stream comes from FileUtil; if it is null, decodeStream returns null without decoding.
	 */
	public static Bitmap decodeFile(String filePath, BitmapFactory.Options options) throws Exception {
		InputStream inputStream = FileUtil.getInstance().openFileStream(filePath);
		return decodeStream(inputStream, options);
	}

	/**
	 * A null or empty array returns null without calling BitmapFactory. Running out of memory and
	 * a rejected argument both become plain Exceptions with a message, so callers catch only
	 * Exception.
	 */
	public static Bitmap decodeBytes(byte[] bytes, BitmapFactory.Options options) throws Exception {
		int length = 0;

		if(bytes != null) {
			length = bytes.length;
		}

		Bitmap newBitmap = null;

		try {
			newBitmap = length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, length, options);
		} catch (OutOfMemoryError e) {
			throw new Exception(CommonUtils.getResourceOrDefault("OutOfMemoryError") + ", " + "NewBitmap.Bytes");
		}
		catch(IllegalArgumentException e) {
			throw new Exception("Invalid image file!");
		}

		return newBitmap;
	}

	/**
	 * The stream is closed in the finally block whether decoding succeeds, fails or runs out of
	 * memory, so the caller must not reuse it; errors on close are ignored.
	 */
	public static Bitmap decodeStream(InputStream inputStream, BitmapFactory.Options options) throws Exception {
		Bitmap newBitmap = null;

		if(inputStream != null) {
			try {
				newBitmap = BitmapFactory.decodeStream(inputStream, null, options);
			} catch (OutOfMemoryError e) {
				throw new Exception(CommonUtils.getResourceOrDefault("OutOfMemoryError") + ", " + "NewBitmap.InputStream");
			}
			catch(IllegalArgumentException e) {
				throw new Exception("Invalid image file!");
			}
			finally {
				try { inputStream.close(); } catch(IOException ignored) { }
			}
		}
		return newBitmap;
	}

	/**
	 * Returns null for sizes of 1 or less; BitmapFactory treats null options as a full-size
	 * decode.
	 */
	public static BitmapFactory.Options createSampleOptions(int sampleSize) {
		BitmapFactory.Options options = null;

		if(sampleSize > 1) {
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
		}

		return options;
	}

	public static Object getSetting(String key) {
		return settings.get(key);
	}

	/**
	 * Converts the stored value to text through CommonUtils.toText, so non-string settings come
	 * back in text form.
	 */
	public static String getSettingString(String key) {
		return CommonUtils.toText(getSetting(key));
	}

	/**
	 * Scales the bitmap to fit the thumbnail box while keeping its aspect ratio. Example: a 400 x
	 * 300 bitmap in a 216 x 288 box has ratios 0.54 and 0.96; the smaller one gives a 216 x 162
	 * view.
	 */
	public static ImageView createThumbnailView(Activity activity, Bitmap bitmap) {
		ImageView imageView = new ImageView(activity);

		double thumbnailWidth = getThumbnailWidth(activity);
		double thumbnailHeight = getThumbnailHeight(activity);

		double widthRatio = thumbnailWidth / bitmap.getWidth();
		double heightRatio = thumbnailHeight / bitmap.getHeight();

		double ratio = Math.min(widthRatio, heightRatio);

		int viewWidth = CommonUtils.roundToInt(bitmap.getWidth() * ratio);
		// Each side is at least 30 px, so a very thin bitmap still gets a visible view.
		viewWidth = viewWidth < 30 ? 30 : viewWidth;

		int viewHeight = CommonUtils.roundToInt(bitmap.getHeight() * ratio);
		viewHeight = viewHeight < 30 ? 30 : viewHeight;

		imageView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));

		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(2, 2, 2, 2);

		imageView.setImageBitmap(bitmap);

		return imageView;
	}

	// A fifth of the screen width, kept between 8 mm and 30 mm
	public static int getThumbnailWidth(Activity activity) {
		int ret = 0;

		if(SqliteUtils.thumbnailWidth != null) {
			ret = SqliteUtils.thumbnailWidth;
		}
		else {
			// Example: 1080 px at 480 dpi gives a fifth of 216, below 30 mm (about 567) and above
			// 8 mm (about 151), so 216 is kept. A fifth above 30 mm is capped at 30 mm, and one
			// below 8 mm is raised to 8 mm.
			int thumbWidth = SqliteUtils.getScreenWidth(activity) / 5;
			ret = SqliteUtils.mmToPx(activity, 30.0);

			if(thumbWidth <= ret) {
				ret = SqliteUtils.mmToPx(activity, 8.0);
				if(thumbWidth >= ret) {
					ret = thumbWidth;
				}
			}

			SqliteUtils.thumbnailWidth = ret;
			// Clearing the height makes getThumbnailHeight recompute it from this new width.
			SqliteUtils.thumbnailHeight = null;
		}

		return ret;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics displayMetrics = getDisplayMetrics(activity);
		return displayMetrics.widthPixels;
	}

	public static int getThumbnailHeight(Activity activity) {
		int ret = 0;

		if(SqliteUtils.thumbnailHeight != null) {
			ret = SqliteUtils.thumbnailHeight;
		}
		else {
			// Integer arithmetic: a width of 216 gives 216 * 4 / 3 = 288.
			ret = SqliteUtils.getThumbnailWidth(activity) * 4 / 3;

			SqliteUtils.thumbnailHeight = ret;
		}
		return ret;
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics displayMetrics = getDisplayMetrics(activity);
		return displayMetrics.heightPixels;
	}

	/**
	 * The listener must be attached only to EditText views, because onClick casts the view. It
	 * makes the field focusable in both touch and non-touch modes, takes focus, and asks the input
	 * method to show the keyboard implicitly.
	 */
	public static View.OnClickListener createFocusListener(final Context context) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EditText editText = (EditText)view;

				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				editText.requestFocusFromTouch();

				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputMethodManager != null) {
					inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};

	}

	/**
	 * The database path serves as the name, and it is also the first part of every metadata cache
	 * key.
	 */
	public static String getCurrentDbName(DatabaseHelper query) {
		return query == null ? null : query.getDbPath();
	}

	public static DatabaseHelper getCurrentDb() {
		return currentDb;
	}

	/**
	 * Throws SQLException with the localized "connect first" message when the helper is null,
	 * before any database call.
	 */
	public static ArrayList<ColumnDef> listColumns(DatabaseHelper query, String tableName) throws SQLException {
		requireConnection(query);
		return query.listColumns(tableName);
	}


	public static ArrayList<ColumnDef> listColumns(String tableName) throws SQLException {
		return listColumns(getCurrentDb(), tableName);
	}

	private static ArrayList<Object> listTableNames(DatabaseHelper query) throws SQLException {
		requireConnection(query);
		return query.listTableNames();
	}

	private static ArrayList<Object> listTableNamesSafely(Context context, DatabaseHelper query) {
		ArrayList<Object> tableNames = null;

		try {
			tableNames = listTableNames(query);
		} catch (Exception e) {
			if(context != null) {
				Dialogs.showLongToast(context, CommonUtils.describeException(e));
			}
		}

		return tableNames;
	}

	public static ArrayList<Object> listCurrentTableNames(Context context) {
		return listTableNamesSafely(context, getCurrentDb());
	}

	/**
	 * On failure the result is a TableData built from the error message instead of a thrown
	 * exception; a toast is shown only when a context is given.
	 */
	public static TableData queryTableSafely(Context context, String tableName) {
		TableData tableData;

		try {
			tableData = selectRowsDefault(tableName);
		} catch (Exception e) {
			String message = CommonUtils.describeException(e);
			if(context != null) {
				Dialogs.showLongToast(context, message);
			}
			tableData = new TableData(message);
		}

		return tableData;
	}

	/**
	 * Returns the count from executeSql after the connection check.
	 */
	public static int executeUpdate(DatabaseHelper query, String update, int timeoutMilliseconds) throws SQLException {
		requireConnection(query);

		return query.executeSql(update);
	}

	/**
	 * Every query path calls this first, so a missing connection always ends as an SQLException
	 * with the localized "connect first" message.
	 */
	public static void requireConnection(DatabaseHelper query) throws SQLException {
		if(query == null) {
			throw new SQLException(CommonUtils.getResourceOrDefault("First,connect.to.database"));
		}
	}

	public static ArrayList<ColumnDef> getColumnMetadata(String tableName) throws SQLException {
		DatabaseHelper query = getCurrentDb();

		String dbName = getCurrentDbName(query);

		// Example: path "/data/a.db" and table "Users" give
		// "/data/a.db_users_listtablecolumnmetadata", so table names differing only in case share
		// one entry.
		String cacheKey = dbName + "_" + tableName;
		cacheKey = CommonUtils.toLowerEnglish(cacheKey) + "_listTableColumnMetadata";

		HashMap<String, ArrayList<ColumnDef>> cacheMap = getColumnCache();
		ArrayList<ColumnDef> columns = cacheMap.get(cacheKey);

		// A null result is stored too, but it reads back as a miss, so it is fetched again next
		// time. With no current database, listColumns throws here.
		if(columns == null) {
			columns = listColumns(query, tableName);
			cacheMap.put(cacheKey, columns);
		}

		return columns;
	}

	public static HashMap<String, Object> getTableInfo(String tableName) {
		DatabaseHelper query = getCurrentDb();
		// Null when no database is current; otherwise whatever getTableDefinition returns for the
		// table.
		return query == null ? null : query.getTableDefinition(tableName);
	}

	/**
	 * Reads the "listIndexMetadata" entry of the table definition map. A null definition is not
	 * cached, so it is requested again on the next call; a null helper returns null.
	 */
	public static ArrayList<IndexInfo> getIndexMetadata(DatabaseHelper query, String tableName) {
		ArrayList<IndexInfo> indexes = null;	
		if(query != null) {
			String dbName = query.getDbPath();
			String cacheKey = dbName + "_" + tableName;
			cacheKey = CommonUtils.toLowerEnglish(cacheKey) + "_listTableIndexMetadata";
		
			HashMap<String, ArrayList<IndexInfo>> cacheMap = getIndexCache();
			indexes = cacheMap.get(cacheKey);
			
			if(indexes == null) {
				HashMap<String, Object> tableDefinition = query.getTableDefinition(tableName);
			
				if(tableDefinition != null) {
					indexes = (ArrayList<IndexInfo>)tableDefinition.get("listIndexMetadata");
					cacheMap.put(cacheKey, indexes);
				}
			}
		}
		return indexes;
	}

	/**
	 * Builds a new list of the unique entries from getIndexMetadata. The list is cached even when
	 * empty, so a table with no unique index is not scanned again until resetCaches.
	 */
	public static ArrayList<IndexInfo> getUniqueIndexes(DatabaseHelper query, String tableName) {
		ArrayList<IndexInfo> indexes = null;	
		if(query != null) {
			String dbName = query.getDbPath();
			String cacheKey = dbName + "_" + tableName;
			cacheKey = CommonUtils.toLowerEnglish(cacheKey) + "_listTableUniqueIndexMetadata";
		
			HashMap<String, ArrayList<IndexInfo>> cacheMap = getIndexCache();
			indexes = cacheMap.get(cacheKey);
			
			if(indexes == null) {
				indexes = new ArrayList<IndexInfo>();
				
				ArrayList<IndexInfo> allIndexInfo = SqliteUtils.getIndexMetadata(query, tableName);

				int allIndexSize = CommonUtils.sizeOf(allIndexInfo);
				IndexInfo indexInfo;
				
				for(short i=0; i<allIndexSize; i++) {
					indexInfo = allIndexInfo.get(i);
					
					if(indexInfo.isUnique()) {
						indexes.add(indexInfo);
					}
				}

				cacheMap.put(cacheKey, indexes);
			}
		}
		return indexes;
	}

	public static ArrayList<IndexInfo> getIndexMetadata(String tableName) {
		return getIndexMetadata(getCurrentDb(), tableName);
	}

	public static ArrayList<IndexInfo> getFirstUniqueIndexes(String tableName) {
		return getFirstUniqueIndexes(getCurrentDb(), tableName);
	}
	
	// Keeps only the entries that belong to the first unique index
	public static ArrayList<IndexInfo> getFirstUniqueIndexes(DatabaseHelper query, String tableName) {
		ArrayList<IndexInfo> indexes = null;
		String previousIndexName = null;
		
		if(query != null) {
			String dbName = query.getDbPath();
			String cacheKey = dbName + "_" + tableName;
			cacheKey = CommonUtils.toLowerEnglish(cacheKey) + "_listTableFirstUniqueIndexMetadata";
		
			HashMap<String, ArrayList<IndexInfo>> cacheMap = getIndexCache();
			indexes = cacheMap.get(cacheKey);
			
			if(indexes == null) {
				indexes = new ArrayList<IndexInfo>();
				ArrayList<IndexInfo> allIndexInfo = SqliteUtils.getUniqueIndexes(query, tableName);
				int indexSize = CommonUtils.sizeOf(allIndexInfo);

				for(short i=0; i<indexSize; i++) {
					IndexInfo indexInfo = allIndexInfo.get(i);
					String currentIndexName = indexInfo.getIndexName();
					
					// Every name is compared with the first kept name. Example: unique entries
					// [pk/id, pk/ver, ux/code] give the two pk entries, and a later pk entry would
					// be kept too.
					if(previousIndexName == null || CommonUtils.equalsNullSafe(previousIndexName, currentIndexName)) {
						previousIndexName = currentIndexName;
						
						indexes.add(indexInfo);
					}
				}
				
				cacheMap.put(cacheKey, indexes);
			}
		}
		return indexes;
	}

	public static String getFirstColumnName(String tableName) throws SQLException {
		ArrayList<ColumnDef> columns = listColumns(tableName);

		// Null when the table lists no columns.
		return CommonUtils.sizeOf(columns) == 0 ? null : columns.get(0).getName();
	}
	
	/**
	 * Uses a fixed timeout of 10000 ms on the current database.
	 */
	public static TableData selectRowsDefault(String tableName) throws Exception {
		return selectTable(tableName, 10000);
	}

	public static TableData selectTable(String tableName, int timeoutMilliseconds) throws Exception {
		return listData(getCurrentDb(), tableName, timeoutMilliseconds);
	}

	/**
	 * Passes a null format, which leaves the choice of row format to DatabaseHelper.listData.
	 */
	public static TableData listData(DatabaseHelper query, String tableNameOrSqlText, int timeoutMilliseconds) throws Exception {
		return listData(query, tableNameOrSqlText, timeoutMilliseconds, null);
	}

	public static TableData selectBlobRowsDefault(String tableNameOrSqlText) throws Exception {
		return listBytesData(tableNameOrSqlText, 10000);
	}

	public static TableData listBytesData(String tableNameOrSqlText, int timeoutMilliseconds) throws Exception {
		return listBytesData(getCurrentDb(), tableNameOrSqlText, timeoutMilliseconds);
	}

	/**
	 * The "Bytes" format is the only difference from the plain listData overload.
	 */
	public static TableData listBytesData(DatabaseHelper query, String tableNameOrSqlText, int timeoutMilliseconds) throws Exception {
		return listData(query, tableNameOrSqlText, timeoutMilliseconds, "Bytes");
	}

	private static TableData listData(DatabaseHelper query, String tableNameOrSqlText, int timeoutMilliseconds, String returnedDataFormat) throws Exception {
		requireConnection(query);

		ArrayList<ColumnDef> columns = null;
		
		ArrayList<String> tableNames = ValueConverter.parseTableNames(tableNameOrSqlText);
		
		int tableSize = CommonUtils.sizeOf(tableNames);

		ArrayList<ColumnDef> columnInfoContent;
		
		// With one table name, its cached column list is passed as is; with several, their lists
		// are joined in name order into a new list. Names without metadata are skipped, and
		// columns stays null if none has any. Metadata always comes from getColumnMetadata, which
		// reads the current database.
		for(short i=0; i<tableSize; i++) {
			columnInfoContent = getColumnMetadata(CommonUtils.stripBrackets(tableNames.get(i)));
			
			if(columnInfoContent != null) {
				if(tableSize == 1) {
					columns = columnInfoContent;
					break;
				}
				else {
					if(columns == null) {
						columns = new ArrayList<ColumnDef>();
					}
					columns.addAll(columnInfoContent);
				}
			}
			
		}
		
		return query.listData(columns, tableNameOrSqlText, timeoutMilliseconds, returnedDataFormat);
	}

	// Returns the first value of the first row, or null when there is no row
	public static Object getScalarValue(String sqlText, int timeoutMilliseconds, boolean singleRecord) throws Exception {
		ArrayList rows = listBytesData(sqlText, timeoutMilliseconds).getRows();
		int rowSize = CommonUtils.sizeOf(rows);
		Object ret;

		if(rowSize == 0) {
			ret = null;
		}
		else {
			// With singleRecord set, two or more rows throw; without it the first row is used and
			// the rest are ignored.
			if(singleRecord && rowSize >= 2) {
				throw new Exception(CommonUtils.getResourceOrDefault("More.than.one.record.found") + CommonUtils.newLine
						+ CommonUtils.getResourceOrDefault("Check.your.query.expression"));
			}
			Object[] values = (Object[])rows.get(0);
			// A null or empty first row gives null, just as no rows at all does.
			ret = (values == null ? 0 : values.length) == 0 ? null : values[0];
		}

		return ret;
	}

	/**
	 * Requires at most one row; more than one throws the "more than one record" message.
	 */
	public static Object queryFirstValue(String sqlText, int timeoutMilliseconds) throws Exception {
		return getScalarValue(sqlText, timeoutMilliseconds, true);
	}

	// Fills the flag of the given columns from the table's column metadata when it is not set yet
	public static short fillColumnDefaults(Context context, String tableName, ArrayList<ColumnDef> columns) {
		int count = 0;
		int columnSize = CommonUtils.sizeOf(columns);

		// Only the first column's flag is checked: if it is already set, nothing is filled.
		// Example: three columns of which the table metadata knows two give those two their flag
		// and return 2; unmatched columns keep null.
		if(columnSize > 0 && columns.get(0).getNotNull() == null) {
			ArrayList<ColumnDef> tableColumns = getColumnsFor(context, tableName);

			for(short i=0; i<columnSize; i++) {
				ColumnDef column = columns.get(i);
				ColumnDef tableColumn = findColumn(tableColumns, column.getName());
				Boolean notNull = tableColumn == null ? null : tableColumn.getNotNull();

				if(notNull != null) {
					count++;
					column.setNotNull(notNull);
				}
			}
		}

		return (short)count;
	}

	/**
	 * The next hasNetworkCached and showAdBanner calls then decide again from the current state.
	 */
	public static void resetFlags() {
		SqliteUtils.networkConnected = null;
		SqliteUtils.adBannerHeight = null;
	}
	
	/**
	 * Replacing the settings map discards every stored setting, including the first-load flag.
	 */
	public static void resetOthers() {
		SqliteUtils.dbPath = null;
		
		SqliteUtils.installDate = null;
		SqliteUtils.isNewInstall = null;		
		SqliteUtils.isRecentInstall = null;
		
		SqliteUtils.sdkInt = null;
		SqliteUtils.resetFlags();
		
		SqliteUtils.settings = new HashMap<String, Object>();
	}

	/**
	 * Dropping both metadata maps means the next lookups query the database again.
	 */
	public static void resetCaches() {
		SqliteUtils.tableColumns = null;
		SqliteUtils.queryRows = null;

		SqliteUtils.columnCache = null;
		SqliteUtils.indexCache = null;

		SqliteUtils.thumbnailWidth = null;
		SqliteUtils.thumbnailHeight = null;
	}

	/**
	 * A null helper counts as closed. An exception from close is swallowed and reported only as
	 * false.
	 */
	public static boolean closeDb(DatabaseHelper query) {
		boolean ret = false;
		
		if(query != null) {
			ret = false;

			try {
				query.close();
				ret = true;
			}
			catch(Exception e) { }
		}
		else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Closing goes through closeCurrentDb, so the caches are reset as well, and then the XML
	 * parser fields are cleared.
	 */
	public static void releaseResources(Context context) {
		SqliteUtils.closeCurrentDb(context);

		SqliteUtils.xmlFactory = null;
		SqliteUtils.xmlBuilder = null;
	}

	/**
	 * A failed release shows a short toast when a context is given; the reference is cleared
	 * either way.
	 */
	public static void releaseAds(Context context) {
		if(SqliteUtils.adLoader != null) {
			try {
				SqliteUtils.adLoader.release();
			}
			catch(Exception e) {
				if(context != null) {
					Dialogs.showToast(context, CommonUtils.describeException(e));
				}
			}
		}

		SqliteUtils.adLoader = null;
	}

	/**
	 * Order: the database is closed and caches dropped first, then the other state and settings
	 * are reset, then the ad loader is released.
	 */
	public static void releaseAll(Context context) {
		releaseResources(context);

		resetOthers();
		releaseAds(context);
	}

	/**
	 * The current database is set to null and the caches are dropped even when close failed; the
	 * return value only tells whether close went through.
	 */
	public static boolean closeCurrentDb(Context context) {
		DatabaseHelper query = getCurrentDb();

		boolean disconnected = closeDb(query);
		query = null;

		setCurrentDb(context, query);
		
		SqliteUtils.resetCaches();

		return disconnected;
	}


	/**
	 * Nothing is opened if closing the previous database failed. If opening fails, no database is
	 * current afterwards, and dbPath is set only on success.
	 */
	public static boolean openDb(Context context, String wholeDbFileName) {
			boolean ret = closeCurrentDb(context);
		
			if(ret) {
				DatabaseHelper query = new DatabaseHelper(context, wholeDbFileName);
				ret = query.open();

				if(ret) {
					setCurrentDb(context, query);
					setDbPath(context, wholeDbFileName);
				}
			}

			return ret;
	}


	
	/**
	 * Same flow as openDb, but the helper is opened with openWritable.
	 */
	public static boolean connectDb(Context context, String wholeDbFileName) {
		boolean ret = closeCurrentDb(context);
		
		if(ret) {
			DatabaseHelper query = new DatabaseHelper(context, wholeDbFileName);
			ret = query.openWritable();

			if(ret) {
				setCurrentDb(context, query);
				setDbPath(context, wholeDbFileName);
			}
		}
		
		return ret;
	}

	/**
	 * Stored in the settings map, so resetOthers discards it.
	 */
	public static void setFirstLoad(Boolean firstLoad) {
		SqliteUtils.putSetting("application_firstLoad", firstLoad);
	}

	public static void setTableColumns(ArrayList<ColumnDef> tableColumns) {
		SqliteUtils.tableColumns = tableColumns;
	}

	public static ArrayList<ColumnDef> getTableColumns() {
		return SqliteUtils.tableColumns;
	}
	
	public static String getAppLongName() {
		return CommonUtils.getResourceOrDefault("SQLite.app.long.name");
	}


	/**
	 * Only stores and persists the value; the ad fields follow it only after refreshPaidState
	 * runs.
	 */
	public static boolean savePaidState(Context context, String value) {
		IniFile ini = IniFile.getInstance();
		ini.putValue("SQLiteDBManPaid", value);
		// refreshIni calls ini.refresh() and reports failure as false plus a toast when a context
		// is given.
		return refreshIni(context, ini);
	}

	/**
	 * Reads the paid flag from the ini and switches adsEnabled and adUnitId. The banner height is
	 * cleared so the next showAdBanner call recomputes it for the new state.
	 */
	public static boolean refreshPaidState() {
		boolean isPaid = CommonUtils.isTrueValue(IniFile.getValue("SQLiteDBManPaid"));

		if(isPaid) {
			SqliteUtils.adsEnabled = false;
			SqliteUtils.adUnitId = null;
		}
		else {
			SqliteUtils.adsEnabled = true;
			SqliteUtils.adUnitId = "ca-app-pub-0000000000000000/0000000000";
		}
		SqliteUtils.adBannerHeight = null;

		return isPaid;
	}

	/**
	 * Build.VERSION.SDK_INT is read once and kept until resetOthers.
	 */
	public static int getSdkVersion() {
		if(SqliteUtils.sdkInt == null) {
			SqliteUtils.sdkInt = Build.VERSION.SDK_INT;
		}
		return SqliteUtils.sdkInt;
	}

	/**
	 * True for API level 15 and above.
	 */
	public static boolean isModernSdk() {
		return SqliteUtils.getSdkVersion() >= 15;
	}

	/**
	 * Returns false if ini.refresh throws, with a long toast when a context is given.
	 */
	public static boolean refreshIni(Context context, IniFile ini) {
		boolean ret = false;

		try {
			ini.refresh();
			ret = true;
		}
		catch (Exception e) {
			if(context != null) {
				Dialogs.showLongToast(context, CommonUtils.describeException(e));
			}
		}

		return ret;
	}

	/**
	 * An empty ini value falls back to the camera folder.
	 */
	public static String getPictureDirectory() {
		String ret = IniFile.getValue("PictureDirectory");
		return CommonUtils.isEmpty(ret) ? getCameraDirectory() : ret;
	}

	public static Object setPictureDirectory(String value) {
		return IniFile.setValue("PictureDirectory", value);
	}

	public static boolean savePictureDirectory(Context context, String value) {
		SqliteUtils.setPictureDirectory(value);
		return refreshIni(context, IniFile.getInstance());
	}

	public static String getCameraDirectory() {
		String ret;

		if(SqliteUtils.cameraDirectory == null) {
			// Example: a base directory "/storage/x" with "/" as separator gives
			// "/storage/x/DCIM/Camera".
			String currentDirectory = CommonUtils.getBaseDirectory();
			String sep = CommonUtils.findPathSeparator(currentDirectory);
			ret = currentDirectory + sep + "DCIM" + sep + "Camera";
			SqliteUtils.cameraDirectory = ret;
		}
		else {
			ret = SqliteUtils.cameraDirectory;
		}

		return ret;
	}

	public static String getDbDirectory() {
		String ret = IniFile.getValue("SQLiteDbDirectory");
		// An empty ini value falls back to the base directory.
		return CommonUtils.isEmpty(ret) ? CommonUtils.getBaseDirectory() : ret;
	}

	public static String getDbFileTypes() {
		String ret = IniFile.getValue("SQLiteDbFileTypes");
		// An empty ini value gives the fixed list "db,sqlite".
		return CommonUtils.isEmpty(ret) ? "db,sqlite" : ret;
	}

	public static String getDownloadDir() {
		// Replaces only the first "DbStudio" in the app directory path with "Download".
		return CommonUtils.replaceFirst(CommonUtils.getAppDirectory(), "DbStudio", "Download");
	}

	/**
	 * Puts the value into the shared ini instance and persists it through refreshIni; false on
	 * failure.
	 */
	public static boolean saveDbDirectory(Context context, String value) {
		IniFile ini = IniFile.getInstance();
		ini.putValue("SQLiteDbDirectory", value);
		return refreshIni(context, ini);
	}

	public static boolean saveFileTypes(Context context, String value) {
		IniFile ini = IniFile.getInstance();
		ini.putValue("SQLiteDbFileTypes", value);
		return refreshIni(context, ini);
	}

	/**
	 * Only refreshes the shared ini instance, with the same failure handling as refreshIni.
	 */
	public static boolean runDefaultCommand(Context context) {
		return refreshIni(context, IniFile.getInstance());
	}

	/**
	 * The target activity reads these three extras under the keys "requestId", "dbNameFull" and
	 * "tableName".
	 */
	public static Intent buildRequestIntent(Activity activity, Class target, int requestID, String dbName, String tableName) {
		Intent intent = new Intent(activity, target);
		intent.putExtra("requestId", requestID);
		intent.putExtra("dbNameFull", dbName);
		intent.putExtra("tableName", tableName);

		return intent;
	}

	/**
	 * Sorts ignoring case and joins with ';'. Example: ["b.db", "A.db"] is stored as "A.db;b.db".
	 * Returns the number of entries stored.
	 */
	public static int saveRecentDbs(ArrayList<String> recentlyOpenedSQLiteDbList) {
		ArrayList<String> sortedList = CommonUtils.sortIgnoreCase(recentlyOpenedSQLiteDbList);
		
		int recentlyOpenedSQLiteDbSize = CommonUtils.sizeOf(sortedList);
		String dbFileName;
		StringBuilder appliedContent = new StringBuilder();
		
		for(short i=0; i<recentlyOpenedSQLiteDbSize; i++) {
			dbFileName = sortedList.get(i);
			if(i == 0) {
				appliedContent.append(dbFileName);
			}
			else {
				appliedContent.append(";" + dbFileName);
			}
		}	

		IniFile.setValue("RecentlyOpenedSQLiteDbList", appliedContent.toString());

		return recentlyOpenedSQLiteDbSize;
	}

	public static ArrayList<String> getRecentDbs() {
		// Splits the stored list at ';', the separator saveRecentDbs writes.
		return CommonUtils.splitBySemicolon(IniFile.getValue("RecentlyOpenedSQLiteDbList"));
	}

	/**
	 * Each label getter resolves its resource key on every call, so nothing is cached here.
	 */
	public static String getLaterLabel() {
		return CommonUtils.resolveResource("Later");
	}

	public static String getNoLabel() {
		return CommonUtils.resolveResource("No");
	}

	public static String getYesLabel() {
		return CommonUtils.resolveResource("Yes");
	}

	public static String getCancelLabel() {
		return CommonUtils.resolveResource("Cancel");
	}

	public static String getOkLabel() {
		return CommonUtils.resolveResource("OK");
	}

	public static String getNewCommandLabel() {
		return CommonUtils.resolveResource("NewCommand");
	}

	public static String getEmptyCommandLabel() {
		return CommonUtils.resolveResource("EmptyCommand");
	}

	public static String getChooseCommandLabel() {
		return CommonUtils.resolveResource("ChooseCommand");
	}

	public static String getOptionsLabel() {
		return CommonUtils.resolveResource("Options");
	}

	public static String getOperationsLabel() {
		return CommonUtils.resolveResource("Operations");
	}

	public static String getDatabaseLabel() {
		return CommonUtils.resolveResource("Database");
	}

	public static String getDbTableLabel() {
		return CommonUtils.resolveResource("DbTable");
	}

	public static String getMessageLabel() {
		return CommonUtils.resolveResource("Info");
	}

	public static String getWarningLabel() {
		return CommonUtils.resolveResource("Warning");
	}

	public static String getErrorLabel() {
		return CommonUtils.resolveResource("Error");
	}
	
	/**
	 * Empty input gives false before the pattern is tried.
	 */
	public static boolean isEmailAddress(String value) {
		if(CommonUtils.isEmpty(value)) {
			return false;
		}
		else {
			return emailPattern.matcher(value).find();
		}
	}
	
	/**
	 * Null when there is no package manager or the package has no launch intent, which is the case
	 * when it is not installed.
	 */
	public static Intent getLaunchIntent(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager == null ? null : packageManager.getLaunchIntentForPackage(packageName);
	}
	
	/**
	 * Each of these returns the launch intent of one fixed browser package through
	 * getLaunchIntent, or null when that package is not installed.
	 */
	public static Intent getChromeIntent(Context context) {
		return getLaunchIntent(context, "com.android.chrome");
	}

	public static Intent getYandexBrowserIntent(Context context) {
		return getLaunchIntent(context, "com.yandex.browser");
	}

	public static Intent getSecondBrowserIntent(Context context) {
		return getLaunchIntent(context, "com.opera.browser");
	}

	public static Intent getThirdBrowserIntent(Context context) {
		return getLaunchIntent(context, "com.opera.mini.native");
	}

	public static Intent getFourthBrowserIntent(Context context) {
		return getLaunchIntent(context, "com.UCMobile.intl");
	}

	public static Intent getFifthBrowserIntent(Context context) {
		return getLaunchIntent(context, "org.mozilla.firefox");
	}


	public static Intent getBrowserIntent(Context context) {
		return getLaunchIntent(context, "explore.web.browser");
	}

	/**
	 * Null when no special character is found; otherwise a formatted message naming the first one
	 * found.
	 */
	public static String getInvalidCharError(String name) {
		String error = null;
		Character invalidChar = CommonUtils.findFirstSpecialChar(name);
		
		if(invalidChar != null) {
			error = CommonUtils.formatTemplate("Invalid.char.exist.in.name", name, String.valueOf(invalidChar));
		}

		return error;
	}

	public static boolean isSystemTable(String tableName) {
		// A case-insensitive match against three fixed system table names.
		return CommonUtils.equalsIgnoreCaseNullSafe(tableName, "android_metadata") || CommonUtils.equalsIgnoreCaseNullSafe(tableName, "sqlite_master") || CommonUtils.equalsIgnoreCaseNullSafe(tableName, "sqlite_sequence");
	}

	/**
	 * Shows a warning dialog and returns true for a system table; false otherwise, with no dialog.
	 */
	public static boolean warnSystemTable(Context context, String tableName) {
		boolean ret = false;

		if(SqliteUtils.isSystemTable(tableName)) {
			Dialogs.showWarningDialog(context, CommonUtils.formatTemplate("TableX.is.for.system.use", tableName));
			ret = true;
		}

		return ret;
	}

	public static String getDbPath() {
		return dbPath;
	}

	public static void setDbPath(Context context, String dbPath) {
		SqliteUtils.dbPath = dbPath;
	}

	public static void logError(Context context, Exception e, String errorSql) {
		String message = CommonUtils.describeException(e);	
		boolean isSqlException = e instanceof SQLException;
	
		// For an SQLException whose message contains the localized key-violation text, a localized
		// hint about a duplicate row is appended.
		if(isSqlException && message != null && message.indexOf(CommonUtils.resolveResource("record key violation")) >= 0) {
			message = message + CommonUtils.repeatNewLine(2) + CommonUtils.resolveResource("This row has already been added");
		}

		// With no SQL text, or for any SQLException, the message goes to an error dialog.
		// Otherwise a long toast adds the executed SQL, abbreviated to 250 characters.
		if(errorSql == null || isSqlException) {
			Dialogs.showErrorDialog(context, message);
		}
		else {
			message = message + CommonUtils.repeatNewLine(2) + CommonUtils.getResourceOrDefault("ExecutedSql") + ": " + CommonUtils.abbreviate(errorSql, 250);
			Dialogs.showLongToast(context, message);
		}
	}

	public static void log(Context context, String message, char messageLevel) {
		// The tag is the simple class name of the context; a null context gives a null tag and no
		// dialog.
		logWithLevel(context, context == null ? null : context.getClass().getSimpleName(), message, messageLevel);
	}

	// Level '-' only logs; 't', 'i', 'w' and 'e' also show the message
	public static void logWithLevel(Context context, String tagName, String message, char messageLevel) {
		// Always written at verbose level, whatever the level argument.
		Log.v(tagName, message);

		if(context != null && messageLevel != '-') {
			if(messageLevel == 't') {
				Dialogs.showToast(context, message);
			}
			else if(messageLevel == 'i') {
				Dialogs.showInfoDialog(context, message);
			}
			else if(messageLevel == 'w') {
				Dialogs.showWarningDialog(context, message);
			}
			else if(messageLevel == 'e') {
				Dialogs.showLongToast(context, message);
			}
		}
	}
	

	/**
	 * Compares names ignoring case and returns the position of the first match, or -1 when none
	 * matches.
	 */
	public static int indexOfColumn(ArrayList<ColumnDef> columns, String columnName) {
		int ret = -1;

		int columnSize = CommonUtils.sizeOf(columns);
		ColumnDef column;

		for(short i=0; i < columnSize; i++) {
			column = columns.get(i);
			if(CommonUtils.equalsIgnoreCaseNullSafe(columnName, column.getName())) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Same case-insensitive search as indexOfColumn, but returns the column itself, or null.
	 */
	public static ColumnDef findColumn(ArrayList<ColumnDef> columns, String columnName) {
		ColumnDef ret = null;

		int columnSize = CommonUtils.sizeOf(columns);
		ColumnDef column;

		for(short i=0; i < columnSize; i++) {
			column = columns.get(i);
			if(CommonUtils.equalsIgnoreCaseNullSafe(columnName, column.getName())) {
				ret = column;
				break;
			}
		}

		return ret;
	}

	public static ColumnDef getColumn(String tableName, String columnName) throws SQLException {
		return findColumn(listColumns(tableName), columnName);
	}

	/**
	 * Returns '\0' when the column is not found; listColumns throws when no database is current.
	 */
	public static char getColumnTypeChar(String tableName, String columnName) throws SQLException {
		ColumnDef column = getColumn(tableName, columnName);
		return column == null ? '\0' : column.getType();
	}

	/**
	 * Uses a fixed timeout of 10000 ms on the current database.
	 */
	public static int executeUpdateDefault(String update) throws SQLException {
		return executeUpdate(update, 10000);
	}

	public static int executeUpdate(String update, int timeoutMilliseconds) throws SQLException {
		return executeUpdate(getCurrentDb(), update, timeoutMilliseconds);
	}

	public static String getCurrentDbName() {
		return SqliteUtils.getCurrentDbName(getCurrentDb());
	}

	/**
	 * Any failure gives -1, with a long toast when a context is given.
	 */
	public static int executeUpdateSafely(Context context, String update) {
		int recordCount;
		
		try {
			recordCount = SqliteUtils.executeUpdateDefault(update);
		}
		catch (Exception e) {
			if(context != null) {
				Dialogs.showLongToast(context, CommonUtils.describeException(e));
			}
			recordCount = -1;
		}
		
		return recordCount;
	}

	public static int executeUpdate(String update, ArrayList<Object> parameters) throws Exception {
		return executeUpdate(update, parameters, 10000);
	}
	

	public static int executeUpdate(String update, ArrayList<Object> parameters, int timeoutMilliseconds) throws Exception {
		return executeUpdate(getCurrentDb(), update, parameters, timeoutMilliseconds);
	}

	/**
	 * Stream parameters are replaced in the caller's own list, so after the call it holds their
	 * byte arrays in their place.
	 */
	public static int executeUpdate(DatabaseHelper query, String update, ArrayList<Object> parameters, int timeoutMilliseconds) throws Exception {
		requireConnection(query);

		int parameterSize = CommonUtils.sizeOf(parameters);
		Object parameter;
		InputStream stream;

		// Stream parameters are read through the file helper with a limit of 50000000 bytes, and
		// their bytes take the stream's place
		for(int i=0; i < parameterSize; i++) {
			parameter = parameters.get(i);

			if(parameter != null && parameter instanceof InputStream) {
				stream = (InputStream)parameter;
				parameters.set(i, FileUtil.getInstance().readBytes(stream, Integer.valueOf(50000000)));
			}
		}

		return query.executeUpdate(update, parameters);
	}

	public static ArrayList<ColumnDef> getColumnsFor(Context context, String tableName) {
		return listColumns(context, getCurrentDb(), tableName);
	}

    public static String getSqlFilePath(String dateStamp, String fileNameWithoutExt) {
    	return getSqlFileName(SqliteUtils.getSqlDir(dateStamp), fileNameWithoutExt);
    }

    /**
     * Example: date stamp "S" under app directory "D" gives "D" + separator + "S_Sqls".
     */
    public static String getSqlDir(String dateStamp) {
    	String folder = CommonUtils.getAppDirectory();
    	return folder + CommonUtils.findPathSeparator(folder) + dateStamp + "_Sqls";
    }

    public static String getSqlFileName(String sqlDir, String fileNameWithoutExt) {
    	return buildFilePath(sqlDir, fileNameWithoutExt, "sql");
    }

    /**
     * Null when the date stamp is null; otherwise the matching file names, sorted ignoring case.
     */
    private static ArrayList<String> listReportFiles(String dateStamp, String extension) {
    	ArrayList<String> reportFiles = null;

    	if(dateStamp != null) {
    		String reportDir = getReportsDir(dateStamp);
    		reportFiles = CommonUtils.sortIgnoreCase(FileUtil.getInstance().listFilesMatching(reportDir, extension));
    	}

    	return reportFiles;
    }

    /**
     * Lists the files with the "lrs" extension in the dated reports folder.
     */
    public static ArrayList<String> readLrs(String dateStamp) {
    	return listReportFiles(dateStamp, "lrs");
    }

    public static ArrayList<String> listSqlFiles(String dateStamp) {
    	ArrayList<String> sqlFiles = null;

    	if(dateStamp != null) {
    		String sqlDir = getSqlDir(dateStamp);
    		sqlFiles = CommonUtils.sortIgnoreCase(FileUtil.getInstance().listFilesMatching(sqlDir, "sql"));
    	}

    	return sqlFiles;
    }

    public static ArrayList<String> filterLrsByTable(String dateStamp, String appTableName) {
    	return filterByTable(dateStamp, appTableName, SqliteUtils.readLrs(dateStamp));
    }

    // Keeps the report files whose "tableName" tag matches; "*" keeps all
    public static ArrayList<String> filterByTable(String dateStamp, String appTableName, ArrayList<String> lrsFiles) {
    	// A null date stamp always gives null; a null table name or a null list returns the list
    	// unchanged.
    	if(dateStamp == null) {
    		lrsFiles = null;
    	}
		else if(appTableName != null && lrsFiles != null && !appTableName.equals("*")) {
			int length = CommonUtils.sizeOf(lrsFiles);
			String fileName, fileContent, fileTableName;
			ArrayList<String> filteredContent = new ArrayList<String>();

			for(int i=0; i< length; i++) {
				fileName = lrsFiles.get(i);
				// Each file is read with a null context, so read errors produce no toast. Every
				// file is read in full just to get its tag.
				fileContent = SqliteUtils.readTextSafely(null, dateStamp, fileName);
				fileTableName = CommonUtils.getTaggedContent(fileContent, "tableName");

				if(CommonUtils.equalsIgnoreCaseNullSafe(fileTableName, appTableName)) {
					filteredContent.add(fileName);
				}
			}
			lrsFiles = filteredContent;
		}
		return lrsFiles;
    }

    /**
     * Returns null on failure; the error becomes a long toast only when a context is given.
     */
    public static String readTextSafely(Context context, String dateStamp, String fileNameWithoutExt) {
    	String ret = null;

    	try {
    		ret = readReportText(dateStamp, fileNameWithoutExt);
    	} catch (Exception e) {
    		if(context != null) {
				Dialogs.showLongToast(context, CommonUtils.describeException(e));
    		}
    	}

    	return ret;
    }

    /**
     * Creates the dated SQL folder first, then returns the written file's path, or null when
     * writeFile reports failure.
     */
    public static String saveSqlText(String dateStamp, String fileNameWithoutExt, String sqlText) throws IOException {
		String sqlDir = getSqlDir(dateStamp);
		FileUtil fileUtil = FileUtil.getInstance();

		fileUtil.ensureDirectory(sqlDir);

		String sqlFileName = getSqlFileName(sqlDir, fileNameWithoutExt);

		return !fileUtil.writeFile(sqlFileName, sqlText) ? null : sqlFileName;
    }

    /**
     * Same flow as saveSqlText, but writes into the dated reports folder with the "lrs" extension.
     */
    public static String saveReportText(String dateStamp, String fileNameWithoutExt, String reportText) throws IOException {
    	String ret = null;
		String reportDir = getReportsDir(dateStamp);
		FileUtil fileUtil = FileUtil.getInstance();

		fileUtil.ensureDirectory(reportDir);

		String reportFileName = getLrsPath(reportDir, fileNameWithoutExt);
		boolean writeResult = fileUtil.writeFile(reportFileName, reportText);

		ret = !writeResult ? null : reportFileName;

    	return ret;
    }

    public static String writeExportFile(String fileName, Object content) throws IOException {
		String exportDir = getExportDir();
		FileUtil fileUtil = FileUtil.getInstance();

		fileUtil.ensureDirectory(exportDir);

		String exportFileName = exportDir + CommonUtils.findPathSeparator(exportDir) + fileName;
		// Strings are written as text, byte arrays as raw bytes, and any other object through
		// writeObject.
		boolean writeResult = content instanceof String ? fileUtil.writeFile(exportFileName, (String)content)
				: content instanceof byte[] ? fileUtil.writeBytes((byte[])content, exportFileName)
				: fileUtil.writeObject(content, exportFileName);

		return !writeResult ? null : exportFileName;
    }

    /**
     * Reads the SQL file for this date stamp and name, converts it to text and capitalizes it.
     */
    public static String readTextFile(String dateStamp, String fileNameWithoutExt) throws IOException {
		String fileName = getSqlFilePath(dateStamp, fileNameWithoutExt);
		return CommonUtils.capitalize(CommonUtils.toText(FileUtil.getInstance().readFile(fileName)));
    }

    /**
     * Same as readTextFile, but reads the report file from the dated reports folder.
     */
    public static String readReportText(String dateStamp, String fileNameWithoutExt) throws IOException {
		String fileName = getReportPath(dateStamp, fileNameWithoutExt);
		return CommonUtils.capitalize(CommonUtils.toText(FileUtil.getInstance().readFile(fileName)));
    }

    /**
     * Appends the extension only when the name lacks it: ("dir", "q", "sql") gives "dir" +
     * separator + "q.sql", and "q.sql" stays as it is.
     */
    public static String buildFilePath(String folder, String fileName, String extension) {
    	extension = "." + extension;
    	if(fileName != null && !fileName.endsWith(extension)) {
    		fileName = fileName + extension;
    	}

    	return folder + CommonUtils.findPathSeparator(folder) + fileName;
    }

    public static String buildReportFilePath(String folder, String fileName, String extension) {
    	extension = "." + extension;
    	if(fileName != null && !fileName.endsWith(extension)) {
    		fileName = fileName + extension;
    	}

    	return folder + CommonUtils.findPathSeparator(folder) + fileName;
    }

    public static String getLrsPath(String folder, String fileName) {
    	return buildReportFilePath(folder, fileName, "lrs");
    }

    /**
     * Example: date stamp "S" gives the app directory + separator + "S_Reports".
     */
    public static String getReportsDir(String dateStamp) {
    	return buildDatedFolder(dateStamp, "_Reports");
    }

    public static String getReportPath(String dateStamp, String fileName) {
    	return getLrsPath(getReportsDir(dateStamp), fileName);
    }

    public static String getExportDir() {
    	String folder = CommonUtils.getAppDirectory();
    	return folder + CommonUtils.findPathSeparator(folder) + "Export";
    }

    /**
     * Joins the export folder and the given file name without adding an extension.
     */
    public static String getExportPath(String fileName) {
    	String exportDir = getExportDir();
    	return exportDir + CommonUtils.findPathSeparator(exportDir) + fileName;
    }

	private static String buildDatedFolder(String dateStamp, String additionalInfo) {
		String folder = CommonUtils.getAppDirectory();
		String sep = CommonUtils.findPathSeparator(folder);
		String name = dateStamp + additionalInfo;
		return folder + sep + name;
	}

	/**
	 * Wraps each clause in its own tag inside an outer SQL tag, each followed by
	 * CommonUtils.newLine. WHERE, GROUP BY and ORDER BY are left out when empty, so "a" from "t"
	 * gives SQL, SELECT a and FROM t tags only.
	 */
	public static String buildSelectSql(String selectPart, String fromPart, String wherePart, String groupByPart, String orderByPart) {
		StringBuilder builder = new StringBuilder();
		builder.append(openTag("SQL") + CommonUtils.newLine);
		builder.append(openTag("SELECT"));
		builder.append(selectPart);
		builder.append(closeTag("SELECT") + CommonUtils.newLine);
		builder.append(openTag("FROM"));
		builder.append(fromPart);
		builder.append(closeTag("FROM") + CommonUtils.newLine);

		if(CommonUtils.isNotEmpty(wherePart)) {
			builder.append(openTag("WHERE"));
			builder.append(wherePart);
			builder.append(closeTag("WHERE") + CommonUtils.newLine);
		}

		if(CommonUtils.isNotEmpty(groupByPart)) {
			builder.append(openTag("GROUP BY"));
			builder.append(groupByPart);
			builder.append(closeTag("GROUP BY") + CommonUtils.newLine);
		}

		if(CommonUtils.isNotEmpty(orderByPart)) {
			builder.append(openTag("ORDER BY"));
			builder.append(orderByPart);
			builder.append(closeTag("ORDER BY") + CommonUtils.newLine);
		}

		return builder.append(closeTag("SQL")).toString();
	}

	public static String openTag(String tagName) {
		return "<" + tagName + ">";
	}

	public static String closeTag(String tagName) {
		return "</" + tagName + ">";
	}

	/**
	 * Returns the key alone when no resource exists or the resource equals the key; otherwise it
	 * returns a two-element array of the key and its resource text.
	 */
	public static Object getAliasPair(String key) {
		String aliasValue = CommonUtils.getResourceOrNull(key);

		Object ret;

		if(aliasValue == null || aliasValue.equals(key)) {
			ret = key; 
		}
		else {
			ret = new Object[] {key, aliasValue};
		}

		return ret;
	}

	/**
	 * Opens a fixed store page through openUrl.
	 */
	public static boolean openDeveloperPage(Context context) {
		return openUrl(context, "https://play.google.com/store/apps/developer?id=ExampleVendor");
	}

	public static boolean openChrome(Context context) {
			return openMarket(context, "com.android.chrome");
	}

	public static boolean openMarket(Context context, String packageName) {
		return openUrl(context, "market://details?id=" + packageName);
	}

	/**
	 * Any exception from parsing or starting the view activity, such as no activity handling the
	 * URI, becomes a long toast and false.
	 */
	public static boolean openUrl(Context context, String url) {
		boolean ret;

		try {
			Uri uri = Uri.parse(url);
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			ret = true;
		}
		catch(Exception e) {
			Dialogs.showLongToast(context, CommonUtils.describeException(e));
			ret = false;
		}

		return ret;
	}

}
