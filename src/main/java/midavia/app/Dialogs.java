/*
 * Static helpers that build and show Android message, text-entry, date-picker and toast dialogs.
 * Most message variants call the nine-argument showMessageDialog, which sets an optional title, a
 * message, an OK button and optional neutral and negative buttons. Text-entry dialogs keep their
 * EditText in static fields. Callers read the result through getInputText or getMultiLineText
 * inside the OK listener, so only the most recently shown dialog of each kind can be read.
 * showDateDialog stores its target EditText in the static txtDate, and lazily created shared
 * listeners write the chosen date into it.
 */
package midavia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import midavia.sqlite.R;
import midavia.sqlitecommon.CommonUtils;

public class Dialogs {

	/**
	 * Edit box of the most recent single-line input dialog. getInputText reads it after the OK button
	 * is pressed.
	 */
	private static EditText inputEdit=null;
	/**
	 * Edit box of the most recent multi-line input dialog. getMultiLineText reads it after the OK button
	 * is pressed.
	 */
	private static EditText multiLineEdit=null;
	private static EditText aruser=null;
	private static EditText arpass=null;	
	/**
	 * Field that the shared date listeners write into. It is set by the latest showDateDialog
	 * call.
	 */
	private static EditText txtDate = null;

	/**
	 * Shared date-set callback for the picker path used when isModernSdk is false, created on
	 * first use by getOnDateSetListener.
	 */
	private static OnDateSetListener onDateSetListener = null;	
	/**
	 * Shared button callback for the picker path used when isModernSdk is true, created on first
	 * use by getOnDateListener.
	 */
	private static DialogInterface.OnClickListener onDateListener = null;

	/**
	 * Clear date listener.
	 */
	private static DialogInterface.OnClickListener onClearListener = null;


	/**
	 * The selected date.
	 */
	private static String selectedDate = null;

	/**
	 * Gets the onclick listener for the date picker.
	 */
	private static DialogInterface.OnClickListener getOnDateListener()
	{
		// Created once and reused. showDateDialog attaches this same instance to both the OK
		// button and the optional "Empty" button.
		if (onDateListener == null)
		{
			onDateListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					// The cast assumes the listener is attached to a DatePickerDialog; the date is
					// read from its picker, not from a date-set callback.
					DatePickerDialog pickerDialog = ((DatePickerDialog) dialog);
					DatePicker picker = pickerDialog == null ? null : pickerDialog.getDatePicker();

					// Only the positive (OK) button stores a date. The neutral "Empty" button
					// shares this listener and lands in the else branch, which clears the value.
					if (picker != null && which == DialogInterface.BUTTON_POSITIVE)
					{
						// DatePicker months are zero-based, so a picker on day 5 of its month
						// index 2 produces buildDate(5, 3, year).
						selectedDate = CommonUtils.buildDate(picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear());
					}
					else
					{
						selectedDate = null;
					}

					// Writes into whichever field the latest showDateDialog call registered; a
					// null selectedDate empties the field.
					if (txtDate != null) txtDate.setText(selectedDate);
				}
			};
		} 

		return onDateListener;
	}

	/**
	 * Gets the onclear listener for the date picker.
	 */
	private static DialogInterface.OnClickListener getOnClearListener()
	{
		if (onClearListener == null)
		{
			onClearListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					// Attached as the "Empty" button on the older picker path; it clears both the
					// stored date and the target field.
					selectedDate = null;

					if (txtDate != null) txtDate.setText(selectedDate);
				}
			};
		} 

		return onClearListener;
	}

	private static OnDateSetListener getOnDateSetListener()
	{
		if (onDateSetListener == null)
		{
			onDateSetListener = new OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based here as well, so one is added before the date text
					// is built.
					selectedDate = CommonUtils.buildDate(dayOfMonth, monthOfYear + 1, year);
					if (txtDate != null) txtDate.setText(selectedDate);
				}
			};
		}
		return onDateSetListener;
	}


	public static String getInputText()
	{
		// Returns null until a text input dialog has been shown; afterwards it reflects the latest
		// such dialog's edit box.
		return (inputEdit == null ? null : CommonUtils.toText(inputEdit.getText()));
	}

	public static String getMultiLineText()
	{
		// Returns null until showMultiLineInputDialog has run at least once.
		return (multiLineEdit == null ? null : CommonUtils.toText(multiLineEdit.getText()));
	}

	/**
	 * Shows a date picker dialog to select date.
	 */
	public static void showDateDialog(Context context, EditText txtDate, boolean allowEmpty) 
	{
		// Overwrites the previous target, so an earlier picker still open would now write into
		// this field.
		Dialogs.txtDate = txtDate;

		// The field's current text seeds the picker; an empty field makes the picker start on
		// today's date.
		String defaultDate = txtDate == null ? null : CommonUtils.toText(txtDate.getText());

		if (SqliteUtils.isModernSdk()) 
		{
			// The same listener serves OK and Empty and tells them apart by the which value.
			DialogInterface.OnClickListener onDateListener = getOnDateListener();
			
			Dialogs.showOptionalInputDialog(
				context,
				null, defaultDate, 
				allowEmpty,
				onDateListener, (allowEmpty ? onDateListener : null));
		}
		else
		{
			// The older path reports the date through onDateSet and clears it through a separate
			// listener on the "Empty" button.
			Dialogs.showDatePickerDialog(
				context, 
				null, defaultDate, 
				allowEmpty, 
				getOnDateSetListener(), (allowEmpty ? getOnClearListener() : null));
		}
	}

	public static void showToast(Context context, String message)
	{
		// Defaults to Toast.LENGTH_LONG.
		showToast(context, message, Toast.LENGTH_LONG);
	}

	public static void showToast(Context context, String message, int length)
	{
		Toast.makeText(context, message, length).show();
	}	

	public static void showInputDialog(Context context, String header, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onCancelListener)
	{
		// Despite the name, no edit box is shown. message is the message text, and
		// getInputText is not updated.
		Dialogs.showMessageDialog(context, header, message, SqliteUtils.getOkLabel(), onClickListener, SqliteUtils.getCancelLabel(), onCancelListener);
	}

	public static void showInputDialog(Context context, String header, String message, DialogInterface.OnClickListener onClickListener)
	{
		Dialogs.showInputDialog(context, header, message, onClickListener, null);
	}

	public static void showTextInputDialog(Context context, String header, String defaultInputValue, DialogInterface.OnClickListener onClickListener)
	{
		// Text-entry dialog. The entered value is read afterwards through getInputText.
		Dialogs.showInputDialog(context, header, defaultInputValue, SqliteUtils.typeText(), onClickListener);
	}


	public static void showMultiLineInputDialog(Context context, String header, String defaultInputValue, DialogInterface.OnClickListener onClickListener)
	{
		// Multi-line entry. Cancel only dismisses, and the value is read through getMultiLineText.
		Dialogs.showMultiLineInputDialog(context, header, defaultInputValue, SqliteUtils.getOkLabel(), onClickListener, SqliteUtils.getCancelLabel());
	}

	public static void showErrorDialog(Context context, String message)
	{
		// Titled with the error label and showing only an OK button.
		Dialogs.showMessage(context, message, false);
	}

	public static void showLongToast(Context context, String message)
	{
		// Same as showErrorDialog, because isLongMode is ignored.
		Dialogs.showMessage(context, message, true);
	}	

	public static void showStatus(Context context, String message)
	{
		// Short toast, unlike the long default of showToast.
		Dialogs.showToast(context, message, Toast.LENGTH_SHORT);
	}	

	public static void showWarningDialog(Context context, String message)
	{
		// OK-only message dialog titled with the warning label.
		Dialogs.showInputDialog(context, SqliteUtils.getWarningLabel(), message);
	}

	public static void showInfoDialog(Context context, String message)
	{
		// OK-only message dialog titled with the message label.
		Dialogs.showInputDialog(context, SqliteUtils.getMessageLabel(), message);
	}

	/**
	 * Shows the message in a dialog titled with the error label.
	 * @param context		The context.
	 * @param message		The message.
	 * @param isLongMode	Not used.
	 */
	public static void showMessage(Context context, String message, boolean isLongMode)
	{
		Dialogs.showInputDialog(context, SqliteUtils.getErrorLabel(), message);
	}

	public static void showAlert(Context context, String message, DialogInterface.OnClickListener onClickListener)
	{
		// No title is set because the header passed on is null.
		Dialogs.showAlert(context, null, message, onClickListener);
	}
	
	public static void showAlert(Context context, String header, String message, DialogInterface.OnClickListener onClickListener)
	{
		// The No button gets a null listener, so it only closes the dialog.
		Dialogs.showYesNoDialog(context, header, message, onClickListener, null);
	}	

	public static void showYesNoDialog(Context context, String header, String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener noListener)
	{
		// Yes is the positive button and No the negative one; both close the dialog after their
		// listener runs.
		Dialogs.showMessageDialog(context, header, message, SqliteUtils.getYesLabel(), onClickListener, SqliteUtils.getNoLabel(), noListener);
	} 

	private static View inflateView(Context context, int layout)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null parent gives a view not attached to any container, ready to be
		// passed to setView.
		View dialogView = inflater.inflate(layout, null);
		return dialogView;
	}

	public static void showInputDialog(Context context, String message, DialogInterface.OnClickListener onClickListener)
	{
		// Warning-titled dialog whose single OK button runs onClickListener.
		Dialogs.showMessageDialog(context, SqliteUtils.getWarningLabel(), message, SqliteUtils.getOkLabel(), onClickListener, null, null);
	}

	public static void showInputDialog(Context context, String header, String message)
	{
		Dialogs.showMessageDialog(context, header, message, SqliteUtils.getOkLabel(), null, null, null);
	}


	public static void showDatePickerDialog(Context context, String header, String defaultDate, OnDateSetListener onDateSetListener, String positiveText, DialogInterface.OnClickListener onClickListener, String negativeText, DialogInterface.OnClickListener negativeListener)
	{
		int year;
		int monthOfYear;
		int dayOfMonth;
		
		Calendar calendar;

		// An empty text starts the picker on the current date; otherwise the text is parsed.
		if (CommonUtils.isEmpty(defaultDate))
		{
			// Use the current date as the default date in the picker
			calendar = Calendar.getInstance();		
		}
		else
		{
			calendar = CommonUtils.parseCalendar(defaultDate);
		}

		year = CommonUtils.getYear(calendar);
		monthOfYear= CommonUtils.getMonth(calendar);
		dayOfMonth = CommonUtils.getDayOfMonth(calendar);

		// DatePickerDialog takes a zero-based month, so the month from getMonth, treated as
		// one-based here, is reduced by one.
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, year, monthOfYear - 1, dayOfMonth);
		
		if (header != null)
		{
			datePickerDialog.setTitle(header);
		} 

		datePickerDialog.setCancelable(true);

		if (positiveText != null)
		{
			// positiveText goes on the neutral button; the picker's own positive button keeps
			// reporting through onDateSetListener.
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, positiveText, onClickListener);
		}

		if (negativeText != null)
		{
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
		}
		
		datePickerDialog.show();
	}	

	public static void showInputDialog(Context context, String header, String  defaultInputValue, int inputType, DialogInterface.OnClickListener onClickListener)
	{
		showInputDialog(context, header, defaultInputValue, inputType, onClickListener, null);		
	}

	public static void showInputDialog(Context context, String header, String  defaultInputValue, int inputType, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener cancelListener)
	{
		showInputDialog(context, header, defaultInputValue, inputType, SqliteUtils.getOkLabel(), onClickListener, SqliteUtils.getCancelLabel(), cancelListener);
	}


	public static void showDatePickerDialog(Context context, String title, String defaultDate, String positiveLabel,
			DialogInterface.OnClickListener positiveListener, String neutralLabel, DialogInterface.OnClickListener neutralListener,
			String negativeLabel, DialogInterface.OnClickListener negativeListener)
	{
		int year;
		int monthOfYear;
		int dayOfMonth;
		
		Calendar calendar;

		if (CommonUtils.isEmpty(defaultDate))
		{
			// Use the current date as the default date in the picker
			calendar = Calendar.getInstance();		
		}
		else
		{
			calendar = CommonUtils.parseCalendar(defaultDate);
		}

		year = CommonUtils.getYear(calendar);
		monthOfYear= CommonUtils.getMonth(calendar);
		dayOfMonth = CommonUtils.getDayOfMonth(calendar);

		// No date-set listener is given, so the result reaches the caller only through the button
		// listeners, which must read the picker themselves.
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, null, year, monthOfYear - 1, dayOfMonth);
		
		if (title != null)
		{
			datePickerDialog.setTitle(title);
		} 

		datePickerDialog.setCancelable(true);

		if (positiveLabel != null)
		{
			// Replaces the picker's default positive button and its handler.
			datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, positiveListener);
		}

		if (neutralLabel != null)
		{
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralLabel, neutralListener);
		}

		if (negativeLabel != null)
		{
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, negativeListener);
		}
		
		datePickerDialog.show();
	}

	public static void showDatePickerDialog(Context context, String title, String defaultDate, boolean optional,
			OnDateSetListener dateSetListener, DialogInterface.OnClickListener buttonClickListener)
	{
		showDatePickerDialog(
			context, title, defaultDate,
			dateSetListener,
			optional ? CommonUtils.getResourceOrDefault("Empty") : null, buttonClickListener,
			SqliteUtils.getCancelLabel(), null);
	}

	public static void showOptionalInputDialog(Context context, String title, String defaultDate, boolean optional,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener emptyListener)
	{
		// Despite its name this shows a date picker with OK, an optional "Empty" and Cancel
		// buttons.
		showDatePickerDialog(
			context, title, defaultDate,
			SqliteUtils.getOkLabel(), okListener,
			optional ? CommonUtils.getResourceOrDefault("Empty") : null, emptyListener,
			SqliteUtils.getCancelLabel(), null);
	}

	private static AlertDialog.Builder createAlertBuilder(Context context, String header)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);   	
    	// Back and touches outside close the dialog.
    	builder.setCancelable(true);

    	if (header != null)
    	{
    		builder.setTitle(header);
    	}

    	return builder;
	}

	public static void showMultiLineInputDialog(Context context, String header, String defaultInputValue, String okLabel, DialogInterface.OnClickListener onClickListener, String cancelLabel)
	{
		AlertDialog.Builder builder;
	    
    	View dialogView;

    	dialogView = inflateView(context, R.layout.dialogtextmulti);
    	
    	if (header == null)
    	{
    		// A null header falls back to the resource text.
    		header = CommonUtils.getResourceOrDefault("Type.Your.Message");
    	}

    	TextView tvHeader = (TextView) dialogView.findViewById(R.id.tvHeaderMulti);
    	tvHeader.setText(header);
    	
    	// Replaced on each call, so getMultiLineText reads only the newest multi-line dialog.
    	multiLineEdit = (EditText)dialogView.findViewById(R.id.editTextMulti);  
    	multiLineEdit.setText(defaultInputValue);    	

    	builder = new AlertDialog.Builder(context);

    	builder.setView(dialogView);	    
    	builder.setPositiveButton(okLabel, onClickListener);

    	// Cancel only closes the dialog; no caller listener runs.
    	builder.setNegativeButton(cancelLabel,
		new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();		
	}		
    
	public static void showInputDialog(Context context, String header, String  defaultInputValue, int inputType, String okLabel, DialogInterface.OnClickListener onClickListener, String cancelLabel, DialogInterface.OnClickListener cancelListener)
	{		
		AlertDialog.Builder builder;
	    
    	View dialogView;
    	
    	// Uses the single-line layout, whose header keeps its layout text when header is null.
    	dialogView = inflateView(context, R.layout.dialogtext);
    	
    	if (header != null)
    	{
    		TextView tvHeader = (TextView) dialogView.findViewById(R.id.tvHeader);
    		
    		tvHeader.setText(header);
    	}
    	
    	// Replaced on every call, so getInputText always refers to the latest input dialog.
    	inputEdit = (EditText)dialogView.findViewById(R.id.editText);    	  
    	// The input type is applied before the default text is set.
    	inputEdit.setInputType(inputType);
    	inputEdit.setText(defaultInputValue);

		
    	builder = new AlertDialog.Builder(context);

    	builder.setView(dialogView);
	    
    	builder.setPositiveButton(okLabel, onClickListener);

    	// The custom cancel listener is used only when both a label and a listener are given;
    	// otherwise Cancel just cancels the dialog.
    	if (cancelLabel == null || cancelListener == null)
    	{	
    		builder.setNegativeButton(cancelLabel,
    		new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					dialog.cancel();
    				}
    			});
    	}	
    	else
		{
			builder.setNegativeButton(cancelLabel, cancelListener);
		}
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();		
			
	}

	public static void showMessageDialog(Context context, String header, String message, String okLabel, DialogInterface.OnClickListener onClickListener, String cancelLabel, DialogInterface.OnClickListener cancelListener)
	{
		// Passes no neutral button.
		showMessageDialog(context, header, message, 
			okLabel, onClickListener, 
			null, null, 
			cancelLabel, cancelListener);			
	}
			
	public static void showMessageDialog(Context context, String header, String message, String okLabel, DialogInterface.OnClickListener onClickListener, String neutralLabel, DialogInterface.OnClickListener neutralListener, String cancelLabel, DialogInterface.OnClickListener cancelListener)
	{
		AlertDialog.Builder builder = createAlertBuilder(context, header); 
    	
    	builder.setMessage(message);
    	// The positive button is always set, even when okLabel is null.
    	builder.setPositiveButton(okLabel, onClickListener);
    	
    	// The neutral and negative buttons are added only when their labels are non-null; their
    	// listeners may be null, which just closes the dialog.
    	if (neutralLabel != null)
    	{
    		builder.setNeutralButton(neutralLabel, neutralListener);
    	}

    	if (cancelLabel != null)
    	{	
    		builder.setNegativeButton(cancelLabel, cancelListener);
    	}
    	
    	AlertDialog dialog = builder.create();
    	
		dialog.show();	   
	}

} // Dialogs
