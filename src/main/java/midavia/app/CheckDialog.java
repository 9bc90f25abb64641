/*
 * Shows a modal list of items, each with a checkbox, and reports the user's choices back through a
 * listener. The constructor only stores the initial states, and onCreate builds the view. Building
 * the view fills the checkBoxes array, which toggleRow, the OK handler and getCheckedStates all
 * read. The listener fires on OK before dismiss, so it can call getCheckedStates while the boxes
 * still hold the user's picks. The incoming checkedStates array is only read, never written.
 */
package midavia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.sqlitecommon.CommonUtils;

public class CheckDialog extends ChoiceDialog {

	/**
	 * Initial check state per item, read once when the view is built. It must hold exactly one
	 * entry per item, or no checkboxes are created at all.
	 */
	private boolean[] checkedStates;
	/**
	 * Stays null until onCreate builds the rows. After that, index i holds the checkbox for item
	 * i, which is also the tag stored on row i.
	 */
	private CheckBox[] checkBoxes;

	/**
	 * Convenience form that passes no negative listener.
	 */
	public CheckDialog(Context context, String title, ArrayList<Object> items, boolean[] checkedStates,
									 DialogInterface.OnClickListener positiveListener) {
		this(context, title, items, checkedStates, positiveListener, null);
	}

	public CheckDialog(Context context, String title, ArrayList<Object> items, boolean[] checkedStates,
									 DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		// Passes null as the selected index, because a check list has no single selection.
		super(context, title, items, null, positiveListener, negativeListener);
		this.checkedStates = checkedStates;
		checkBoxes = null;
	}

	/**
	 * Builds a vertical layout with a header holding the title and [X]. Only when items and states
	 * match in count does it add a scrolling table of checkbox rows followed by an OK/Cancel bar.
	 * On a mismatch or an empty list only the header appears, so checkBoxes stays null and there
	 * is no OK button.
	 */
	private View createCheckView(String title, ArrayList<Object> items, boolean[] checkedStates) {
		LinearLayout screenLayout = new LinearLayout(context);
		{
			screenLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			screenLayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams layoutParamsExpand = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			LinearLayout.LayoutParams layoutParamsNoExpand = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParamsWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Shared by the header and the Cancel button, so both leave the dialog through the
			// same cancel path.
			View.OnClickListener cancelClickListener = new View.OnClickListener() {
				public void onClick(View view) {
					onCancelClicked();
				}
			};
			{
				//Title
				LinearLayout headLayout = new LinearLayout(context);
				screenLayout.addView(headLayout);
				headLayout.setLayoutParams(layoutParamsNoExpand);
				headLayout.setOrientation(LinearLayout.HORIZONTAL);
				headLayout.setBackgroundColor(0xff444444);

				// An empty or null list appends the resolved "Absent" text in parentheses to the
				// title, e.g. "Tables" becomes "Tables(" + that text + ")".
				String titleDetail = CommonUtils.sizeOf(items) == 0 ? title + "(" +
						CommonUtils.resolveResource("Absent") + ")" : title;
				TextView lblHeader = createTextView(titleDetail, titleTextSize, titleColor);
				{
					lblHeader.setLayoutParams(layoutParamsExpand);
					lblHeader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					headLayout.addView(lblHeader);
					// The listener is set on the whole header layout, so tapping either the title
					// or the [X] label cancels.
					headLayout.setOnClickListener(cancelClickListener);
				}

				TextView lblCancel = createTextView("[X]", titleTextSize, titleColor);
				{
					lblCancel.setLayoutParams(layoutParamsWrap);
					lblCancel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					headLayout.addView(lblCancel);
				}
			}
			int numberOfItems = CommonUtils.sizeOf(items);
			int numberOfStates = checkedStates == null ? 0 : checkedStates.length;
			// Guards the checkedStates[rowIndex] read below. With 3 items and 2 states nothing is
			// built, so no index can run out of range.
			if (numberOfItems != 0 && numberOfItems == numberOfStates) {
				//Event Handlers
				View.OnClickListener itemClickListener = new View.OnClickListener() {
					public void onClick(View view) {
						onItemClicked(view);
					}
				};
				View.OnClickListener rowClickListener = new View.OnClickListener() {
					public void onClick(View view) {
						toggleRow(view);
					}
				};

				ScrollView scrollView = new ScrollView(context);
				{
					scrollView.setLayoutParams(layoutParamsExpand);
					scrollView.setPadding(2, 0, 2, 0);
					screenLayout.addView(scrollView);

					TableLayout table = new TableLayout(context);
					{
						table.setLayoutParams(layoutParamsNoExpand);
						// Sized before the loop so each row can store its checkbox at its own
						// index.
						checkBoxes = new CheckBox[numberOfItems];
						scrollView.addView(table);
						for (int rowIndex = 0; rowIndex < numberOfItems; ++rowIndex) {
							Object rowObject = items.get(rowIndex);
							//Create TableRow
							TableRow tableRow = new TableRow(context);
							{
								// Even rows are white and odd rows light grey-green, so row 0 is
								// white and row 1 is tinted.
								int rowColor = rowIndex % 2 == 0 ? Color.WHITE : 0xffddeede;
								tableRow.setBackgroundColor(rowColor);
								// The row index stored as tag is what toggleRow reads to find the
								// matching checkbox.
								tableRow.setTag(rowIndex);
								tableRow.setOnClickListener(rowClickListener);
								table.addView(tableRow);
							}
							CheckBox checkBox = new CheckBox(context);
							{
								checkBox.setChecked(checkedStates[rowIndex]);
								checkBox.setPadding(10, 0, 5, 0);
								checkBoxes[rowIndex] = checkBox;
								tableRow.addView(checkBox);
							}
							//Array OR Scalar, Create All Cell For Row
							if (rowObject instanceof Object[]) {
								Object[] rowData = (Object[]) rowObject;
								int cellCount = rowData == null ? 0 : rowData.length;
								for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
									Object cellObject = rowData[cellIndex];
									String cellText = CommonUtils.toDisplayString(cellObject);
									int textColor = cellIndex == 0 ? 0xff000088 : Color.BLACK;
									float textSize = bodyTextSize;
									TextView lblLine = createTextView(cellText, textSize, textColor);
									tableRow.addView(lblLine);
								}
							} else {//Scalar Object
								Object cellObject = rowObject;
								String text = CommonUtils.toDisplayString(cellObject);
								int textColor = 0xff000088;
								float textSize = bodyTextSize;
								TextView lblLine = createTextView(text, textSize, textColor);
								tableRow.addView(lblLine);
							}
						}
					}//table

					// Created inside the branch that built rows, so the OK/Cancel bar appears only
					// when there are checkboxes to confirm.
					LinearLayout buttonLayout = new LinearLayout(context);
					{    //buttonLayout
						screenLayout.addView(buttonLayout);
						buttonLayout.setLayoutParams(layoutParamsNoExpand);
						buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

						buttonLayout.setBackgroundColor(0xff444444);
						buttonLayout.setGravity(Gravity.CENTER);

						Button btnOk = new Button(context);
						{//btnOk
							String resourceName = "OK";
							String buttonText = CommonUtils.getResourceOrDefault(resourceName);
							btnOk.setText(buttonText);
							btnOk.setTextSize(19f);
							btnOk.setTextColor(0xff000088);
							btnOk.setLayoutParams(layoutParamsWrap);
							btnOk.setOnClickListener(itemClickListener);
							buttonLayout.addView(btnOk);
						}

						// Three spaces of text act as the gap between the two buttons.
						TextView lblSpace1 = createTextView(CommonUtils.spaces(3), 18, 0xff000088);
						{    //lblSpace1
							buttonLayout.addView(lblSpace1);
						}

						Button btnCancel = new Button(context);
						{//btnCancel
							String resourceName = "Cancel";
							String buttonText = CommonUtils.getResourceOrDefault(resourceName);
							btnCancel.setText(buttonText);
							btnCancel.setTextSize(19f);
							btnCancel.setTextColor(0xff000088);
							btnCancel.setLayoutParams(layoutParamsWrap);
							btnCancel.setOnClickListener(cancelClickListener);
							buttonLayout.addView(btnCancel);
						}
					}//buttonLayout
				}//scrollView
			}//if any item
		}//screenLayout
		return screenLayout;
	}

	/**
	 * Flips the checkbox of the tapped row, so the whole row works as a toggle target. The tag is
	 * converted with a default of -1. A missing or non-numeric tag, or an index outside
	 * checkBoxes, returns false and changes nothing. For example, tag 2 with five boxes flips box
	 * 2 and returns true.
	 */
	private boolean toggleRow(View view) {
		boolean success;
		Object rowTagObject = view == null ? null : view.getTag();
		int rowIndex = CommonUtils.toInt(rowTagObject, -1);
		int checkBoxesLength = checkBoxes == null ? 0 : checkBoxes.length;
		if (rowIndex >= 0 && rowIndex < checkBoxesLength) {
			CheckBox checkBox = checkBoxes[rowIndex];
			boolean checked = checkBox.isChecked();
			checkBox.setChecked(!checked);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * itemListener runs before dismiss, while the checkboxes still hold the user's choices.
	 */
	@Override
	protected void onItemClicked(View view) {
		//Notify Caller.
		if (itemListener != null)
			itemListener.onClick(this, 0);
		//Close Window.
		this.dismiss();
	}

	/**
	 * Copies the live checkbox states into a new array that lines up index for index with the
	 * items. Returns null when no checkboxes were built, which includes any call before onCreate.
	 */
	public boolean[] getCheckedStates() {
		int checkBoxesLength = checkBoxes == null ? 0 : checkBoxes.length;
		boolean[] checkStates;
		if (checkBoxesLength == 0) {
			checkStates = null;
		} else {
			checkStates = new boolean[checkBoxesLength];
			for (int index = 0; index < checkBoxesLength; ++index) {
				CheckBox checkBox = checkBoxes[index];
				boolean checked = checkBox.isChecked();
				checkStates[index] = checked;
			}
		}
		return checkStates;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built here rather than in the constructor, so checkBoxes is filled only once
		// the dialog is created.
		View view = createCheckView(title, items, checkedStates);
		setContentView(view);
	}
}
