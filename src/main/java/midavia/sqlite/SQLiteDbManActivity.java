/*
 * Start screen of the app, showing a title and Database and Settings entries, with an ad banner
 * shown through SqliteUtils. onCreate relaxes StrictMode, requires mounted external storage and
 * builds the menu. It then runs startupChecks at once or, if storage permission is missing, asks
 * for it; onRequestPermissionsResult either resumes startupChecks or closes. startupChecks records
 * install data in IniFile on first run, refreshes the paid state, banner and menu padding, and on
 * later runs may offer support. A long click on the title opens a key dialog whose input
 * verifyCode compares with codes built from the current date, to switch the paid state or open
 * in-app purchase options.
 */
package midavia.sqlite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import midavia.app.Dialogs;
import midavia.app.ListDialog;
import midavia.app.PurchaseManager;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.IniFile;
import midavia.sqlitecommon.LogUtil;

public class SQLiteDbManActivity extends BaseSqlActivity {

	/**
	 * The three parts are only joined to form unlockCode.
	 */
	final private String keyPartNinetyNine = "99"
	, keyPartSixtySix = "66"
	, keyPartThirtyThree = "33" ;
	/**
	 * Input equal to this makes verifyCode show the currently accepted codes instead of changing
	 * the paid state.
	 */
	final private String unlockCode = keyPartThirtyThree + keyPartSixtySix
				+ keyPartNinetyNine + keyPartSixtySix + keyPartThirtyThree;
	
	final private String unlockSuffix = "p11";
	
  /**
   * Lets onRequestPermissionsResult tell the storage request apart from others.
   */
  private final int permissionRequestCode = 3001;
    
  private void startupChecks(){
  	
  	try{
  		// The first run is detected by a missing version key, which storeInstallInfo writes.
  		boolean firstLoad = CommonUtils.isEmpty(IniFile.getValue("SQLiteDBManVersion"));
  		SqliteUtils.setFirstLoad(firstLoad);
  		
  		if(firstLoad)
  			recordInstallDate();

		  SqliteUtils.refreshPaidState();
		  showAdBanner();
		  adjustMenuPadding() 
		  ;
		  // The support offer is skipped on first run.
		  if(!firstLoad)
			  checkProposeSupport();
  	}catch(Exception e){
  		Dialogs.showLongToast(this, CommonUtils.describeException(e));
  	}    
	
  }

	/**
	 * Sets the top padding of both menu layouts to a quarter of the screen height above 450,
	 * capped at 100. Example: height 850 gives (850 - 450) / 4 = 100; 1250 gives 200, capped to
	 * 100; 450 or less leaves padding unchanged and returns false. Left, right and bottom padding
	 * are kept.
	 */
	private boolean adjustMenuPadding() {
		boolean result = false;
		int height = SqliteUtils.getScreenHeight(this);
		if(height <= 450) return result;		
		height -= 450;
		height = height / 4;
		if(height > 100) height = 100;
		
		ArrayList<LinearLayout> linearLayouts = new ArrayList<LinearLayout>();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu1); 
		if(linearLayout != null) linearLayouts.add(linearLayout);
		
		linearLayout = (LinearLayout) findViewById(R.id.linearLayoutMenu2);
		if(linearLayout != null) linearLayouts.add(linearLayout);
		
		int count = CommonUtils.sizeOf(linearLayouts);
		for(int i = 0; i < count; i++){
			linearLayout = linearLayouts.get(i);
			int paddingLeft = linearLayout.getPaddingLeft();
			int paddingRight = linearLayout.getPaddingRight();
			int paddingBottom = linearLayout.getPaddingBottom();
			linearLayout.setPadding(paddingLeft, height, paddingRight, paddingBottom);
		}
		
		result = true;
		return result;
	}

	private void exitApp() {
		// Calls the superclass directly, skipping this class's onBackPressed, which would ask for
		// confirmation again.
		super.onBackPressed();
		SqliteUtils.releaseAll(this);
		LogUtil.clearLogHandlers();
		finish();		
	}

	/**
	 * Runs only when ads are enabled and the banner height is above zero. A missing or unparsable
	 * stored date is replaced with today and no dialog is shown. If the last offer was 0 or 1 days
	 * ago nothing happens; otherwise today is stored first and the upgrade dialog is shown, so the
	 * offer comes at most about once every two days.
	 */
	private boolean checkProposeSupport() {
		boolean result = false;
		if(!SqliteUtils.adsEnabled) return result;
		int bannerHeight = (int) CommonUtils.toShort(SqliteUtils.adBannerHeight);
		if(bannerHeight <= 0) return result;		
		
		IniFile iniFile = IniFile.getInstance();
		String dateStr = iniFile.readValue("SQLiteDBManProposeSupportDate");
		Date dateLast = null;
		try{
			dateLast = CommonUtils.parseCompactDate(dateStr);			
		}catch(Exception e){
			dateStr = null;
		}
		
		if(CommonUtils.isEmpty(dateStr)){
			iniFile.putValue("SQLiteDBManProposeSupportDate", CommonUtils.formatToday());
			SqliteUtils.refreshIni(this, iniFile);
			return result;
		}
		
		int daysDiff = CommonUtils.daysSince(dateLast);
		if(daysDiff >= 0 && daysDiff <= 1)
			return result; 
		
		iniFile.putValue("SQLiteDBManProposeSupportDate", CommonUtils.formatToday());
		SqliteUtils.refreshIni(this, iniFile);
		
		String laterLabel = SqliteUtils.getLaterLabel(); 		
		result = showUpgradeDialog(laterLabel, null);
		
		return result;
	}

	/**
	 * Shows the reason as a toast, then schedules requestStoragePermission through
	 * SqliteUtils.postDelayed rather than asking at once.
	 */
	private void requestStoragePermissionDelayed() {
		Dialogs.showToast(this, CommonUtils.getResourceOrDefault("Database.read/write.permission.is.required"));
		Runnable runnable = new Runnable(){

			public void run() {
				requestStoragePermission();				
			}			
		};
		
		SqliteUtils.postDelayed(runnable, 3000);
	}

	/**
	 * Joins the last two digits of the year with the month and day strings from CommonUtils.
	 */
	private String buildDateCodeA() {
		Calendar cal = Calendar.getInstance();
		String yearStr = CommonUtils.getYearString(cal);
		yearStr = CommonUtils.lastChars(yearStr, 2);
		String monthPadded = CommonUtils.getMonthPadded(cal);
		String dayPadded = CommonUtils.getDayTwoDigits(cal);		
		String result = yearStr + monthPadded + dayPadded;
		return result;
	}
	
	  /**
	   * Joins the last digit of the year, of the month and of the day, then appends the hour
	   * string.
	   */
	  private String buildDateCodeB(){
	    String result = null;
	    Calendar cal = Calendar.getInstance();
	    String yearStr = CommonUtils.getYearString(cal);
	    yearStr = CommonUtils.lastChars(yearStr, 1);
	    String monthPadded = CommonUtils.getMonthPadded(cal);
	    monthPadded = CommonUtils.lastChars(monthPadded, 1);
	    String dayPadded = CommonUtils.getDayTwoDigits(cal);
	    dayPadded = CommonUtils.lastChars(dayPadded, 1);
	    result = yearStr + monthPadded + dayPadded;
	    String hourPadded = CommonUtils.getHourPadded(cal);
	    
	    result += hourPadded;
	    
	    return result;
	  }

		/**
		 * Acts only when ads are off, that is in the paid state: it stores "no", refreshes the
		 * state and shows the banner again.
		 */
		private boolean markUnpaid(){
			boolean result = false;
			if(SqliteUtils.adsEnabled) return result;			
			SqliteUtils.savePaidState(this, "no");
			
			SqliteUtils.refreshPaidState();
			showAdBanner();
			Dialogs.showInfoDialog(this, "AppPAID-NOT OKAY");
			
			result = true;
			return result;
		}

		// The accepted codes are derived from squares of the current date codes
		private boolean verifyCode(String operation, String inputVal) {
		// Outcomes: input equal to unlockCode shows the current codes and returns false; equal to
		// either code sets the paid state; one less than either code calls markUnpaid; gCode plus
		// 11 opens the purchase option list; anything else shows an invalid-code toast and returns
		// false.
		boolean result = true;
		
		String dateCodeA = buildDateCodeA();
		String dateCodeB = buildDateCodeB();
		
		long dateACodeLong = CommonUtils.toLong(dateCodeA);
		long dateBCodeLong = CommonUtils.toLong(dateCodeB);
		
		// Both codes keep only the low digits of a square: 8 for gCode, 7 for sCode. Example: a
		// code of 1234 squares to 1522756, and its last 7 digits give 1522756.
		String gStr = Long.toString(dateACodeLong * dateACodeLong);
			gStr = CommonUtils.lastChars(gStr, 8);
		long gCode = CommonUtils.toLong(gStr);
		
		String sStr = Long.toString(dateBCodeLong * dateBCodeLong);
		sStr = CommonUtils.lastChars(sStr, 7);
		long sCode = CommonUtils.toLong(sStr);		
		
		if(CommonUtils.equalsNullSafe(inputVal, unlockCode)){
			  String str = "K" + dateACodeLong + ".G" + gCode + unlockSuffix
				        + "./K" + dateBCodeLong + ".S" + sCode;
				  
			  Dialogs.showInfoDialog(this, str);			  
			  result = false;
			  return result;
		}
		
		long val = CommonUtils.toLong(inputVal);
		// The minus-one and plus-eleven checks are reached only when the value matches neither
		// code itself.
		if(val != gCode && val != sCode){
			if (val == gCode - 1 || val == sCode - 1)
				result = markUnpaid();
			
			else if (val == gCode + 11){
				ArrayList<Object> items = new ArrayList<Object>();
				items.add("Transit to Limited");
				items.add("Query In-App Item");
				items.add("Consume In-App Item");
				items.add("Purchase In-App Item");

				DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int i) {
						handlePurchaseOption(i);				
					}				
				};

				String title = "App. Comments";
				ListDialog listDialog = new ListDialog(this, title, items, menuListener);
				listDialog.show();
			}
			
			else{
				Dialogs.showToast(this, CommonUtils.getResourceOrDefault("Entered.code.invalid"));
				
				result = false;
				return result;
			}
		}
		else{
			// When already paid nothing is saved and false is returned.
			if(!SqliteUtils.adsEnabled) return result = false;
			SqliteUtils.savePaidState(this, "yes");
			
			SqliteUtils.refreshPaidState();
			showAdBanner();			
			Dialogs.showInfoDialog(this, "AppPAID+OKAY");

			result = true;
			return result;
		}		
		
		return result;
	}

	private String getSettingsTitle() {
		return CommonUtils.getResourceOrDefault("SettingsExtras");
	}

	private String getAppInfoTitle() {		
		return CommonUtils.resolveResource("Application Info");
	}

	private String getOtherAppsTitle() {
		return CommonUtils.getResourceOrDefault("Our.Other.Applications");
	}


	private String getRequestsTitle() {
		return CommonUtils.getResourceOrDefault("Your.Requests.and.Proposals");
	}


	private String getExitTitle() {
		return CommonUtils.getResourceOrDefault("Exit.The.Application");
	}
	
	private String getSupportTitle() {
		return CommonUtils.getResourceOrDefault("Support.For.Application");
	}

	/**
	 * Dispatches by comparing the clicked text with the same titles showSettingsMenu used, so both
	 * must come from the same getters. A position outside the list returns false, and the support
	 * entry counts only while ads are enabled.
	 */
	private boolean handleMenuItem(ArrayList<Object> items, int position) {
		boolean result = false;
		int count = CommonUtils.sizeOf(items);
		if(count <= 0 || position >= count) return result;
		
		String item = CommonUtils.toText(items.get(position))
				, appInfoTitle = getAppInfoTitle()
				, otherAppsTitle = getOtherAppsTitle()
				, requestsTitle = getRequestsTitle();
		
		String exitTitle = getExitTitle();
		
		String supportTitle = getSupportTitle();

		if(CommonUtils.equalsNullSafe(item, appInfoTitle)){
			result = showAppInfo();
		}else if(CommonUtils.equalsNullSafe(item, otherAppsTitle)){
			result = SqliteUtils.openDeveloperPage(this);
		}else if(CommonUtils.equalsNullSafe(item, requestsTitle)){
			result = sendFeedbackEmail();
		}else if(CommonUtils.equalsNullSafe(item, exitTitle)){
			result = true;
			exitApp();
		}else if(SqliteUtils.adsEnabled && CommonUtils.equalsNullSafe(item, supportTitle)){
			result = finishWithDefault();
		}
	
		return result;
	}
	
	/**
	 * Built once and reused; it reads the items field when clicked, so it always works on the list
	 * last stored by showSettingsMenu.
	 */
	private DialogInterface.OnClickListener menuListener = null;
	private DialogInterface.OnClickListener getMenuListener() {
		if(menuListener != null)
			return menuListener;
		
		menuListener = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int i) {
				handleMenuItem(items, i);
			}			
		};
		
		return menuListener;
	}	

	private boolean showSettingsMenu() {
		boolean result = false;

		String title = getSettingsTitle();
		ArrayList<Object> items = new ArrayList<Object>(); 
		items.add(getAppInfoTitle());
		items.add(getOtherAppsTitle());
		items.add(getRequestsTitle());
		items.add(getExitTitle());
		if(SqliteUtils.adsEnabled)
			items.add(getSupportTitle());
		
		// Stored in the field so that the cached listener sees this list.
		this.items = items;
		
		DialogInterface.OnClickListener menuListener = getMenuListener();

		ListDialog listDialog = new ListDialog(this, title, items, menuListener);
		listDialog.show();

		return result = true;
	}	
	
	
	/**
	 * Positions follow the order of the list built in verifyCode; any other position returns
	 * false.
	 */
	private boolean handlePurchaseOption(int pos) {
		boolean result = false;
		
		switch(pos){
			case 0:
				result = markUnpaid();
				break;
			case 1:
				result = PurchaseManager.restorePurchase(this);
				break;
			case 2:
				result = PurchaseManager.consumeAdvanced(this);
				break;
			case 3:
				result = PurchaseManager.purchaseAdvanced(this);
				break;
				
			default:
				break;
		}
		
		return result;
	}

	/**
	 * The subject gets a "+" after the app name when ads are off and has all spaces removed. The
	 * body is a prompt, four new lines and device details. An ActivityNotFoundException gets a
	 * hint added to the warning, and any failure returns false.
	 */
	private boolean sendFeedbackEmail() {
		boolean result = false;
		Intent emailIntent = null;
		try{
			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("text/plain");
			String appName = SqliteUtils.getAppLongName();
		    String subject = (SqliteUtils.adsEnabled ? appName 
		    		: appName + "+")
		    	+ "_" + CommonUtils.getResourceOrDefault("RequestProposal");

		    subject = CommonUtils.replaceAll(subject, " ", "");
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);		   			    
			      
		    String feedbackAddress = "feedback@mail.example";
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{feedbackAddress});
			
			String text = CommonUtils.getResourceOrDefault("Please.write.your.message.here")
					+ CommonUtils.repeatNewLine(4);
			
			text += "Device System Info" + CommonUtils.lineSeparator;
			text += "AppVersion:" + 1.34 + CommonUtils.lineSeparator;
			text += "Manufacturer:" + Build.MANUFACTURER + CommonUtils.lineSeparator;
			text += "Product:" + Build.PRODUCT + CommonUtils.lineSeparator;
			text += "Model:" + Build.MODEL + CommonUtils.lineSeparator;
			text += "Device:" + Build.DEVICE + CommonUtils.lineSeparator;
			text += "ApiVersion:" + SqliteUtils.getSdkVersion() + CommonUtils.lineSeparator;
			text += "ScreenWidth:" + SqliteUtils.getScreenWidth(this) + CommonUtils.lineSeparator; 
			text += "ScreenHeight:" + SqliteUtils.getScreenHeight(this) + CommonUtils.lineSeparator;
			text += "DisplayDensityDpi:" + SqliteUtils.getDensityDpi(this) + CommonUtils.lineSeparator;			
			
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);	
		    
			Intent chooserEmailIntent = Intent.createChooser(emailIntent, CommonUtils.resolveResource("Send Email"));
			startActivity(chooserEmailIntent);
			result = true;			     			     
			      		  
		 }catch (Exception e) {
			 	String errText = CommonUtils.describeException(e);
			    if(e instanceof ActivityNotFoundException){
			      errText += CommonUtils.lineSeparator 
			      + CommonUtils.getResourceOrDefault("You.must.have.an.application.to.view.this.file.content");
			    }
			    
			    Dialogs.showWarningDialog(this, errText);
		    }
		return result;
	}

	
	/**
	 * Always returns true after showing the dialog.
	 */
	private boolean showAppInfo() {
		String text = SqliteUtils.getAppLongName() 
				+ CommonUtils.repeatNewLine(2)
				+ CommonUtils.getResourceOrDefault("Version") 
			    + ": " + SqliteUtils.versionName 
			    + CommonUtils.newLine
			    + CommonUtils.getResourceOrDefault("Locale.Current") 
			    + ": " + CommonUtils.getLanguageCode()
			    + CommonUtils.repeatNewLine(2)
			    + "API "
			    + CommonUtils.getResourceOrDefault("Version") 
			    + ": " + android.os.Build.VERSION.SDK_INT
			    + CommonUtils.newLine
			    + "ScreenWidth: " + SqliteUtils.getScreenWidth(this)
			    + CommonUtils.newLine
			    + "ScreenHeight: " + SqliteUtils.getScreenHeight(this)
			    + CommonUtils.newLine 
			    + "DisplayDensityDpi: " + SqliteUtils.getDensityDpi(this)
			    + CommonUtils.repeatNewLine(2)
			    + CommonUtils.getResourceOrDefault("Web.Address") 
			    + ": " + CommonUtils.getWebsiteUrl();
		
		Dialogs.showInfoDialog(this, text);
		return true;
	}

	private boolean openDatabaseManager() {
		boolean result = true;
	    Intent intent = new Intent(this, TableAdminActivity.class);
	    // The same id is sent as an extra and used as the request code.
	    int requestId = 1001;
	    intent.putExtra("requestId", requestId);
	    startActivityForResult(intent, requestId);
	    
	    return result;
	}
	
	/**
	 * Writing the version key makes later launches count as not first. An install date already
	 * stored is kept; otherwise today is written.
	 */
	private boolean storeInstallInfo(String yearMonthDay){
    boolean result = false;
    
    IniFile iniFile = IniFile.getInstance();
    iniFile.putValue("SQLiteDBManVersion", Double.toString(1.34));
    String yearMonthDayNow = CommonUtils.isEmpty(yearMonthDay)
      ? CommonUtils.formatToday() : yearMonthDay;    
    iniFile.putValue("SQLite_Install_YearMonthDay", yearMonthDayNow);                                                      
    result = SqliteUtils.refreshIni(this, iniFile);
        
    return result;
	}
	
	private boolean recordInstallDate() {
		String installDate = IniFile.getValue("SQLite_Install_YearMonthDay");
		return storeInstallInfo(installDate);		
	}

	private View.OnLongClickListener createLongClickListener(String operation){
		return new View.OnLongClickListener(){

			// Returns true so the long click is consumed.
			public boolean onLongClick(View v) {
				showKeyDialog(operation);				
				return true;
			}			
		};
	}

	/**
	 * Only "G" and "S" are accepted; any other operation returns false with no dialog. The key
	 * shown joins the milliseconds, the date code for that operation, the minute and the second,
	 * all read from one Calendar; the confirmed input goes to verifyCode.
	 */
	private boolean showKeyDialog(final String operation) {
		boolean result = false;
		
			Calendar cal = Calendar.getInstance();
	    String milliSecond = CommonUtils.getMillisecondString(cal);
	    String codeStr = null;		
			
		if(CommonUtils.equalsNullSafe((Object) operation,(Object) "G"))
			codeStr = buildDateCodeA();
		
		else if(CommonUtils.equalsNullSafe((Object) operation,(Object) "S"))
			codeStr = buildDateCodeB();
		
		else return result;
		
		String minuteP = CommonUtils.getMinutePadded(cal);
		String secondP = CommonUtils.getSecondPadded(cal);
		
		String keyCode = milliSecond + codeStr + minuteP + secondP;
		String opName = CommonUtils.getResourceOrDefault("Operation");
		String keyName = CommonUtils.getResourceOrDefault("Key");
		String messageBody = opName + operation + ", " + keyName + ":" + keyCode;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int i) {
				String inputVal = Dialogs.getInputText();
				verifyCode(operation, inputVal);				
			}			
		};
		
		Dialogs.showInputDialog(this, messageBody, null, SqliteUtils.typeBoolean(), listener);
		
		return result = true;
	}	

	@SuppressLint("NewApi")
	private boolean permitAllThreadPolicy() {
		// StrictMode.ThreadPolicy needs an SDK above 9; permitAll lifts the thread checks for the
		// calling thread.
		boolean result = SqliteUtils.getSdkVersion() > 9;
		if (result) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		return result;
	}

	private boolean hasStoragePermission() {
		// Below API 23 permissions are granted at install time, so they count as held.
		boolean result = Build.VERSION.SDK_INT < 23;
		if (!result) {			
			result = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		}
		
		return result;
	}

	private boolean requestStoragePermission() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequestCode);
			
			result = true;
		}
		
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionRequestCode) {
			// If the permission is refused the activity closes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startupChecks();			
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean showAdBanner(){
		return SqliteUtils.showAdBanner(this, (LinearLayout) findViewById(R.id.adLayout));
	}
	
	@Override
	public void onBackPressed() {
		// The app exits only when the alert is confirmed.
		Dialogs.showAlert(this, CommonUtils.getResourceOrDefault("Do.you.want.to.exit.the.application"),new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int i) {
				exitApp();
			}});
	}
	
	public SQLiteDbManActivity() {
		// Runs before onCreate, so each new instance starts with reset SqliteUtils flags.
		SqliteUtils.resetFlags();
		SqliteUtils.releaseResources(this);
	}

	  @Override
	  protected void onCreate(Bundle savedInstanceState)
	  {
		try{
			// Set before super.onCreate so that the policy is already in force during the rest of
			// start-up.
			permitAllThreadPolicy();
	        super.onCreate(savedInstanceState);
	        
	        String extStorageState = Environment.getExternalStorageState();
	        // Without mounted external storage the activity warns and closes.
	        if(extStorageState == null || !extStorageState.equalsIgnoreCase("mounted")){
	          Dialogs.showWarningDialog(this, "ExternalStorageState:" + extStorageState + " can not be used!");
	          finish();
	          return;
	        }
	        
	        
	      setContentView(R.layout.main_entrance);
	      
	      String titleText = SqliteUtils.getAppLongName()
	      		+ ", V" + 1.34		        
	      		+ ", " + CommonUtils.getResourceOrDefault("Date")		        
	      		+ ": " + CommonUtils.formatNow();
	      
	      TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
	      tvTitle.setText(titleText);
	      tvTitle.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view)
	        {
	          showAppInfo();
	        }
	      });
	      tvTitle.setOnLongClickListener(createLongClickListener("G"));
	      
	      View.OnClickListener databaseOnClickListener = new View.OnClickListener() {
	          public void onClick(View view)
	          {
	        	  openDatabaseManager();
	          }
        };
	      
	      ((ImageButton)findViewById(R.id.imgBtnDatabase)).setOnClickListener(databaseOnClickListener);
	      
	      TextView tvDatabase = (TextView) findViewById(R.id.tvDatabase);
	      tvDatabase.setText(SqliteUtils.getDatabaseLabel());
	      tvDatabase.setOnClickListener(databaseOnClickListener);

	      View.OnClickListener settingsOnClickListener = new View.OnClickListener() {
	          public void onClick(View view)
	          {
	            showSettingsMenu();
	          }
	        };	      
	      
	      ((ImageButton)findViewById(R.id.imgBtnSettings)).setOnClickListener(settingsOnClickListener);
	      
	      TextView tvSettings = (TextView) findViewById(R.id.tvSettings);
	      tvSettings.setText(getSettingsTitle());
	      tvSettings.setOnClickListener(settingsOnClickListener);
	      
	      // Otherwise startupChecks waits for the permission result.
	      if(hasStoragePermission())
	    	  startupChecks();
	      
	      else{
	    	  requestStoragePermissionDelayed();
	      }
		}catch(Exception e){
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
		}

	  }
}
