/*
 * Base dialog for choosing one entry from a list. It keeps the items, an optional preselected
 * index and two click listeners, and gives subclasses helpers that build TextViews from fixed
 * colours, text sizes and padding. A row click passed to onItemClicked reads the item index from
 * the view's tag, stores it in selectedIndex, notifies itemListener and closes the dialog.
 * onCancelClicked clears the selection, notifies cancelListener and cancels the dialog.
 */
package midavia.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.sqlitecommon.CommonUtils;

/**
 * A custom dialog which holds a list of items for the user.
 */
public class ChoiceDialog extends Dialog {

	protected final int secondaryTextColor = Color.DKGRAY;
	protected final int backgroundColor = Color.WHITE;
	/**
	 * Hex literals are ARGB with an FF alpha byte, so these colours are fully opaque.
	 */
	protected final int accentColor = 0xFF000088;
	protected final int primaryTextColor = Color.BLACK;
	protected final int dividerColor = 0xFF880000;
	protected final int errorColor = Color.RED;
	protected final int titleColor = Color.WHITE;
	protected final int buttonColor = 0xFFDDEEDE;

	/**
	 * Passed straight to TextView.setTextSize, which reads them as scaled pixels.
	 */
	protected final float titleTextSize = 19;
	protected final float bodyTextSize = 18;
	
	/**
	 * Default padding for the short createTextView overload, in raw pixels because setPadding
	 * takes pixels.
	 */
	private final short paddingStart = 7;
	private final short paddingEnd = 7;
	private final short paddingTop = 13;
	private final short paddingBottom = 13;
	
	protected Context context;
	protected String title;
	protected ArrayList<Object> items;
	/**
	 * Null means nothing is selected; both click handlers overwrite it.
	 */
	protected Integer selectedIndex;
	protected OnClickListener itemListener;
	protected OnClickListener cancelListener;

	/**
	 * Constructs a ChoiceDialog.
	 *
	 * @param	context	  		The context.
	 * @param	title	  		The dialog title.	
	 * @param	items	  		The items to be displayed to the user.
	 * @param	selectedIndex	The selected index by the user.
	 * @param	itemListener	Event listener.
	 * @param	cancelListener	Event listener.
	 */
	public ChoiceDialog(Context context, String title, 
				ArrayList<Object> items,
				Integer selectedIndex,
				OnClickListener itemListener,
				OnClickListener cancelListener
	) 
	{
		super(context);

		this.context = context;
		this.title = title;
		this.items = items;
		this.selectedIndex = selectedIndex;

		this.itemListener = itemListener;
		this.cancelListener = cancelListener;
	}

	/**
	 * Uses the class's default padding of 7 on the sides and 13 above and below.
	 */
	protected TextView createTextView(String text, float textSize, int textColor)
	{
		return createTextView(text, textSize, textColor, 
			paddingStart, paddingTop, paddingEnd, paddingBottom);
	}

	protected TextView createTextView(String text, float textSize, int textColor, 
			int paddingStart,
			int paddingTop,
			int paddingEnd,
			int paddingBottom)
	{
		TextView result = new TextView(context);
		result.setText(text);
		
		result.setTextSize(textSize);
		result.setTextColor(textColor);
		result.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
		// At least one line is always reserved, so a row with empty text keeps some height.
		result.setMinLines(1);

		return result;
	}

	protected void onItemClicked(View view)
	{
		Object tag;

		try
		{
			tag = view == null ? null : view.getTag();

			// -1 is the fallback passed to the conversion, so a row tagged 3 gives index 3 and a
			// null view or missing tag ends up negative.
			int index = CommonUtils.toInt(tag, -1);

			// A negative index clears the selection instead of storing it.
			this.selectedIndex = (index < 0) ? null : index;

			if (itemListener != null && this.selectedIndex != null)
			{
				itemListener.onClick(this, index);
			}

			// The dialog closes even when no index was found, but the item listener is skipped in
			// that case.
			this.dismiss();
		}
		catch (Exception e)
		{
			// If the listener throws, dismiss is never reached, so the dialog stays open behind
			// the warning.
			String errorMessage = CommonUtils.describeException(e);
			Dialogs.showWarningDialog(context, errorMessage);
		}
	}

	protected void onCancelClicked()
	{
		this.selectedIndex = null;

		if (cancelListener != null)
		{
			// The cancel listener always receives 0 as its which value and sees selectedIndex
			// already cleared.
			cancelListener.onClick(this, 0);
		}

		// cancel, unlike dismiss, also fires any cancel listener registered on the Dialog itself.
		this.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the window's title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
} // ChoiceDialog
