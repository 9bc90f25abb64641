/*
 * Shows a scrollable list of items as a dialog in which tapping a row picks it. There are no OK or
 * Cancel buttons; only the header cancels. The constructors hand the title, items and an optional
 * selected index to ChoiceDialog, and onCreate turns those fields into views. Each row carries its
 * index as its tag and shares one listener that passes the row to onItemClicked. Rows may be plain
 * values or Object[] arrays spread across cells, and Bitmap cells become thumbnails.
 */
package midavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.sqlitecommon.CommonUtils;

public class ListDialog extends ChoiceDialog {

	/**
	 * Without a selected index, no row is highlighted.
	 */
	public ListDialog(Context context, String title, ArrayList<Object> items, DialogInterface.OnClickListener itemListener) {
		super(context, title, items, null, itemListener, null);
	}

	public ListDialog(Context context, String title, ArrayList<Object> items, Integer selectedIndex, DialogInterface.OnClickListener itemListener) {
		super(context, title, items, selectedIndex, itemListener, null);
	}

	/**
	 * A Bitmap becomes a thumbnail view, which requires context to be an Activity; otherwise the
	 * cast throws ClassCastException. Anything else becomes a text cell.
	 */
	private View createCell(Object cellObject, boolean selected, int cellIndex) {
		View view;
		if (cellObject != null && cellObject instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) cellObject;
			view = SqliteUtils.createThumbnailView((Activity) context, bitmap);
		} else {
			String cellText = CommonUtils.toDisplayString(cellObject);
			// Colour depends on selection and column. The first cell is dark red when selected and
			// dark blue otherwise; later cells are red or black. Selected text is also bold.
			int textColor = selected ?
					(cellIndex == 0 ?
							0xff880000:
							Color.RED):
					(cellIndex == 0 ?
							0xff000088:
							Color.BLACK);
			float textSize = bodyTextSize;
			TextView lblLine = createTextView(cellText, textSize, textColor);
			if (selected) {
				lblLine.setTypeface(Typeface.DEFAULT_BOLD);
			}
			view = lblLine;
		}
		return view;
	}

	/**
	 * Builds a header whose tap cancels, then, for a non-empty list, a scrolling column of row
	 * layouts. An empty or null items list shows only the header, with the resolved "Absent" text
	 * appended to the title.
	 */
	private View createListView(String title, ArrayList<Object> items, Integer selectionIndex) {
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
			{
				//Title
				LinearLayout headLayout = new LinearLayout(context);
				screenLayout.addView(headLayout);
				headLayout.setLayoutParams(layoutParamsNoExpand);
				headLayout.setOrientation(LinearLayout.HORIZONTAL);
				headLayout.setBackgroundColor(0xff444444);

				int rowCount = CommonUtils.sizeOf(items);
				String titleDetail = rowCount == 0 ? title + "(" +
						CommonUtils.resolveResource("Absent") + ")" : title;
				TextView lblHeader = createTextView(titleDetail, titleTextSize, titleColor);
				{
					lblHeader.setLayoutParams(layoutParamsExpand);
					lblHeader.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					View.OnClickListener titleClickListener = new View.OnClickListener() {
						public void onClick(View view) {
							onCancelClicked();
						}
					};
					headLayout.addView(lblHeader);
					headLayout.setOnClickListener(titleClickListener);
				}

				TextView lblCancel = createTextView("[X]", titleTextSize, titleColor);
				{
					lblCancel.setLayoutParams(layoutParamsWrap);
					lblCancel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					headLayout.addView(lblCancel);
				}
			}
			if (CommonUtils.sizeOf(items) != 0) {
				//Event Handlers
				View.OnClickListener itemClickListener = new View.OnClickListener() {
					public void onClick(View view) {
						onItemClicked(view);
					}
				};

				ScrollView scrollView = new ScrollView(context);
				{
					scrollView.setLayoutParams(layoutParamsExpand);
					scrollView.setPadding(2, 0, 2, 0);
					screenLayout.addView(scrollView);

					LinearLayout vLayout = new LinearLayout(context);
					{
						vLayout.setOrientation(LinearLayout.VERTICAL);
						vLayout.setLayoutParams(layoutParamsNoExpand);
						scrollView.addView(vLayout);

						// items.size() is safe here because the guard above has already ruled out
						// null and empty lists.
						for (int rowIndex = 0; rowIndex < items.size(); ++rowIndex) {
							Object rowObject = items.get(rowIndex);
							//Create TableRow
							LinearLayout rowLayout = new LinearLayout(context);
							{
								rowLayout.setOrientation(LinearLayout.HORIZONTAL);
								rowLayout.setLayoutParams(layoutParamsNoExpand);
								// Rows alternate in colour: even rows white, odd rows light
								// grey-green.
								int rowColor = rowIndex % 2 == 0 ? Color.WHITE : 0xffddeede;
								rowLayout.setBackgroundColor(rowColor);
								// The row index stored as tag, plus the single shared listener,
								// lets one handler serve every row.
								rowLayout.setTag(rowIndex);
								rowLayout.setOnClickListener(itemClickListener);
								vLayout.addView(rowLayout);
							}
							//Array OR Scalar, Create All Cell For Row
							boolean selected = selectionIndex != null && selectionIndex == rowIndex;
							if (rowObject instanceof Object[]) {
								Object[] rowData = (Object[]) rowObject;
								int cellCount = rowData == null ? 0 : rowData.length;
								for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
									Object cellObject = rowData[cellIndex];
									View view = createCell(cellObject, selected, cellIndex);
									rowLayout.addView(view);
								}
							} else {//Scalar Object
								Object cellObject = rowObject;
								// A scalar item is rendered as one cell with index 0, so it takes
								// first-cell colours.
								View view = createCell(cellObject, selected, 0);
								rowLayout.addView(view);
							}
						}
					}//vLayout
				}//scrollView
			}//if any item
		}//screenLayout
		return screenLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title, items and selectedIndex are fields set by the ChoiceDialog constructor.
		View view = createListView(title, items, selectedIndex);
		setContentView(view);
	}
}
