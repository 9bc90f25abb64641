/*
 * Shows the query result held by SqliteUtils as a table split into pages of up to 100 rows, with a
 * header row, row numbers, alternating row colours, right-aligned numeric columns and shortened
 * text columns. onCreate reads the intent extras, takes the columns and rows, wires the return,
 * page and export buttons and then draws the first page. The page buttons move rowOffset and call
 * showPage again, which rebuilds the whole table for the new offset. columns, rows, exportButton
 * and the export dialog come from ExportActivity; this class only fills and shows them.
 */
package midavia.sqlite;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.app.ColumnDef;
import midavia.app.Dialogs;
import midavia.app.SqliteUtils;
import midavia.sqlitecommon.CommonUtils;
import midavia.sqltypes.ValueConverter;

public class QueryResultActivity extends ExportActivity{
	
	
	/**
	 * Text-column values longer than this are cut through CommonUtils.abbreviate; numeric columns
	 * are never cut.
	 */
	final private short cellMaxLength = 40;
	final private short textSize = 18;
	final private short paddingLeft = 8, paddingTop = 8, paddingRight = 5, paddingBottom = 8;
	/**
	 * ARGB colours; the header and the row-number cells share headerCellBgColor, and data rows
	 * alternate by their absolute row index.
	 */
	final private int cellTextColor = 0xFF000055, headerCellBgColor = 0xFFFFFFA9, evenRowColor = 0xFFFFFFFF
				, oddRowColor = 0xFFBCFFFF;
	/**
	 * Rows per page; read through getPageSize so that paging and drawing use the same value.
	 */
	final private short pageSize = 100;
	private String exportFileName = null;
	private TextView rowInfoView;
	private ImageButton pageDownButton, pageUpButton;
	private TableLayout tableLayout = null;
	/**
	 * Zero-based index of the first row on screen; only showNextPage and showPreviousPage change
	 * it.
	 */
	private int rowOffset = 0;
	
	private TextView createStyledCell(String str, float textSize, int bgColor, int textColor)
	  {
	    return createTextView(str
	      , textSize, bgColor, textColor, paddingLeft, paddingTop, paddingRight, paddingBottom);
	  }
	
	/**
	 * setMinLines(1) keeps a cell one line tall even when its value is empty.
	 */
	private TextView createTextView(String str, float textSize, int bgColor, int textColor
		, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom)
	  {
	    TextView textView = new TextView(this);
	    textView.setText(str);
	    textView.setBackgroundColor(bgColor);
	    textView.setTextSize(textSize);
	    textView.setTextColor(textColor);
	
	    textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	    textView.setMinLines(1);
	    return textView;
	  }
	
	private TextView createCell(String str, int bgColor)
	  {
	    return createStyledCell(str, textSize, bgColor, cellTextColor);
	  }
	
	@SuppressWarnings("unused")
	private boolean showPage(ArrayList<ColumnDef> columns, ArrayList<Object[]> rows, int offset) {
		boolean result = false;
		try{
			//Show number of rows
			int rowCount = CommonUtils.sizeOf(rows);
			// The export button is updated only on the first page and is shown only when there is
			// at least one row.
			if(exportButton != null && offset <= 0)
				exportButton.setVisibility(rowCount > 0 ? View.VISIBLE : View.INVISIBLE);
			
			if(pageUpButton == null) return result;
			pageUpButton.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);

			if(pageDownButton == null) return result;
			int pageSize = getPageSize();
			// Example: with 250 rows and offset 200, nextOffset is 300, which hides page-down; it
			// is then clamped to 250, so the label reads "201 - 250 / 250".
			int nextOffset = offset + pageSize;
			pageDownButton.setVisibility(nextOffset < rowCount ? View.VISIBLE : View.INVISIBLE);
			
			if(nextOffset > rowCount) nextOffset = rowCount;
			
			// Three cases: no rows, all rows fit on one page (the count alone), or a range with
			// the total.
			String rowInfo = rowCount <= 0
					? CommonUtils.getResourceOrDefault("No.row")
					: rowCount <= pageSize
					? CommonUtils.getResourceOrDefault("RowCount") + ": " + rowCount	
					: CommonUtils.getResourceOrDefault("Row") + ": "
					+ Integer.toString(offset + 1) + " - " + Integer.toString(nextOffset)
					+ " / " + rowCount;

			if(rowInfoView == null) return result;
			rowInfoView.setText(rowInfo);
			
		    //Check columns and rows
			int columnCount = CommonUtils.sizeOf(columns);
			// With no columns the row label is still updated, but the old table is left in place
			// because it is cleared only further down.
			if(columnCount <= 0) return result;
			
			TableRow headerRow = new TableRow(this);
			TextView cell = createCell(CommonUtils.getResourceOrDefault("RowShort"), headerCellBgColor);
		 	cell.setGravity(Gravity.RIGHT);
			headerRow.addView(cell);
			  
		  //Title of table
			boolean[] isStringTypes = new boolean[columnCount];
			for (int i = 0; i < columnCount; i++){
				ColumnDef column = columns.get(i);
				cell = createCell(column.getName(), headerCellBgColor);
				cell.setTypeface(Typeface.DEFAULT_BOLD);
				boolean isNumeric = ValueConverter.isNumericCode(column.getType());
				isStringTypes[i] = !isNumeric;
				if(isNumeric) cell.setGravity(Gravity.RIGHT);
				headerRow.addView(cell);
			}
			  
			if(tableLayout == null) return result;
			// The header and rows are built anew for each page, so the previous page must be
			// removed first.
			tableLayout.removeAllViews();
			tableLayout.addView(headerRow);
			
			// j is the absolute row index, so row numbers and colour parity carry on across pages;
			// the first row of the second page is labelled "101.".
			for(int j = offset; j < nextOffset; j++){
				  TableRow row = new TableRow(this);
				  TextView rowNumberCell = createCell(Integer.toString(j + 1) + ".", headerCellBgColor);
				  rowNumberCell.setGravity(Gravity.RIGHT);
				  row.addView(rowNumberCell);			
				  
				  int bgColor = j % 2 == 0 ? evenRowColor : oddRowColor;
				  Object[] rowValues = rows.get(j);
				  
				  for (short k = 0; k < columnCount; k++){
				   boolean isString = isStringTypes[k];
				   String value = CommonUtils.toDisplayString(rowValues[k]);
				   if(isString) value = CommonUtils.abbreviate(value, cellMaxLength);
				   TextView cellData = createCell(value, bgColor);
				   
				   if(!isString) cellData.setGravity(Gravity.RIGHT);
				   row.addView(cellData);
				  }
				  
				  // The tag holds the absolute row index, not the position within the page.
				  row.setTag(j);				  
				  tableLayout.addView(row);
			  }
			
			result = true;
		}catch(Exception e){
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
		}
		
		return result;
	}

	private int getPageSize() {
		return pageSize;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Without extras the activity closes at once.
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			Dialogs.showLongToast(this, "No bundle extras!");
			finish();
			return;
		}		
		
		setSql(bundle.getString("dbNameFull"));
		exportFileName = bundle.getString("queryFileName");	
		// Columns and rows are taken from SqliteUtils, not from the intent, so they must be stored
		// there before this activity starts.
		columns = SqliteUtils.getTableColumns();
		rows = SqliteUtils.getQueryRows();
		
		setContentView(R.layout.queryresult);
		String title = CommonUtils.getResourceOrDefault("Query.Database") + ":" + getEscapedSql();
		TextView textView = (TextView) findViewById(R.id.tvTitle);
		textView.setText(title);		
		
		tableLayout = (TableLayout) findViewById(R.id.tableLayoutQueryResult);
		rowInfoView = (TextView) findViewById(R.id.tvRowInfo);
		
		 ((ImageButton)findViewById(R.id.imgBtnReturn)).setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	finishCanceled();
			      }
			    });
		 
		 pageDownButton = (ImageButton)findViewById(R.id.imgBtnPgDn);
		 pageDownButton.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	showNextPage();
			      }
			    });
		 // Both page buttons start hidden; showPage then sets their real visibility.
		 pageDownButton.setVisibility(ImageButton.INVISIBLE);
		 
		 pageUpButton = (ImageButton)findViewById(R.id.imgBtnPgUp);
		 pageUpButton.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	showPreviousPage();
			      }
			    });
		 pageUpButton.setVisibility(ImageButton.INVISIBLE);
		 
		 exportButton = (ImageButton) findViewById(R.id.imgBtnExport);
		 exportButton.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	// Stores the export file name as the last-input setting before the export
			    	// choices are shown.
			    	SqliteUtils.putSetting("exportFileNameThatLastInput", exportFileName);
			    	showExportTypes();
			      }
			    });

		 showPage(columns, rows, rowOffset);
		 showAdBanner();
	}	
	
	  private boolean showNextPage()
	  {
	    // There is no upper-bound check here; showPage shows page-down only when a further page
	    // exists.
	    rowOffset += getPageSize();
	    return showPage(columns, rows, rowOffset);
	  }
	  
	  private boolean showPreviousPage()
	  {
		    rowOffset -= getPageSize();
		    // Clamps at the first page, so a press on the first page redraws offset 0.
		    if(rowOffset < 0) rowOffset = 0;
		    
		    return showPage(columns, rows, rowOffset);
		  }  
	
	  @Override
	  public boolean showAdBanner(){
		  return SqliteUtils.showAdBanner(this, (LinearLayout) findViewById(R.id.adLayout));
	  }
}
