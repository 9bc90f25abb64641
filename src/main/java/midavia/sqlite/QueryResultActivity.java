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
	
	
	final private short cellMaxLength = 40;
	final private short textSize = 18;
	final private short paddingLeft = 8, paddingTop = 8, paddingRight = 5, paddingBottom = 8;
	final private int headerBgColor = 0xFF000055, textColor = 0xFFFFFFA9, evenRowColor = 0xFFFFFFFF
				, oddRowColor = 0xFFBCFFFF;
	final private short pageSize = 100;
	private String exportFileName = null;
	private TextView rowInfoView;
	private ImageButton pageDownButton, pageUpButton;
	private TableLayout tableLayout = null;
	private int rowOffset = 0;
	
	private TextView createStyledCell(String str, float textSize, int bgColor, int textColor)
	  {
	    return createTextView(str
	      , textSize, bgColor, textColor, paddingLeft, paddingTop, paddingRight, paddingBottom);
	  }
	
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
	    return createStyledCell(str, textSize, bgColor, headerBgColor);
	  }
	
	@SuppressWarnings("unused")
	private boolean showPage(ArrayList<ColumnDef> columns, ArrayList<Object[]> rows, int offset) {
		boolean result = false;
		try{
			//Show number of rows
			int maxSize = CommonUtils.sizeOf(rows);
			if(actionButton != null && offset <= 0)
				actionButton.setVisibility(maxSize > 0 ? View.VISIBLE : View.INVISIBLE);
			
			if(pageUpButton == null) return result;
			pageUpButton.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);

			if(pageDownButton == null) return result;
			int pageSize = initStorage();
			int nextOffset = offset + pageSize;
			pageDownButton.setVisibility(nextOffset < maxSize ? View.VISIBLE : View.INVISIBLE);
			
			if(nextOffset > maxSize) nextOffset = maxSize;
			
			String rowInfo = maxSize <= 0
					? CommonUtils.getResourceOrDefault("No.row")
					: maxSize <= pageSize
					? CommonUtils.getResourceOrDefault("RowCount") + ": " + maxSize	
					: CommonUtils.getResourceOrDefault("Row") + ": "
					+ Integer.toString(offset + 1) + " - " + Integer.toString(nextOffset)
					+ " / " + maxSize;

			if(rowInfoView == null) return result;
			rowInfoView.setText(rowInfo);
			
		    //Check columns and rows
			int columnCount = CommonUtils.sizeOf(columns);
			if(columnCount <= 0) return result;
			
			TableRow tableRow = new TableRow(this);
			TextView cell = createCell(CommonUtils.getResourceOrDefault("RowShort"), textColor);
		 	cell.setGravity(Gravity.RIGHT);
			tableRow.addView(cell);
			  
		  //Title of table
			boolean[] isStringTypes = new boolean[columnCount];
			for (int i = 0; i < columnCount; i++){
				ColumnDef column = columns.get(i);
				cell = createCell(column.getName(), textColor);
				cell.setTypeface(Typeface.DEFAULT_BOLD);
				boolean isNumeric = ValueConverter.isNumericCode(column.getType());
				isStringTypes[i] = !isNumeric;
				if(isNumeric) cell.setGravity(Gravity.RIGHT);
				tableRow.addView(cell);
			}
			  
			if(tableLayout == null) return result;
			tableLayout.removeAllViews();
			tableLayout.addView(tableRow);
			
			for(int j = offset; j < nextOffset; j++){
				  TableRow row = new TableRow(this);
				  TextView cell2 = createCell(Integer.toString(j + 1) + ".", textColor);
				  cell2.setGravity(Gravity.RIGHT);
				  row.addView(cell2);			
				  
				  int bgColor = j % 2 == 0 ? evenRowColor : oddRowColor;
				  Object[] rowProperties = rows.get(j);
				  
				  for (short k = 0; k < columnCount; k++){
				   boolean isString = isStringTypes[k];
				   String value = CommonUtils.toDisplayString(rowProperties[k]);
				   if(isString) value = CommonUtils.abbreviate(value, cellMaxLength);
				   TextView cellData = createCell(value, bgColor);
				   
				   if(!isString) cellData.setGravity(Gravity.RIGHT);
				   row.addView(cellData);
				  }
				  
				  row.setTag(j);				  
				  tableLayout.addView(row);
			  }
			
			result = true;
		}catch(Exception e){
			Dialogs.showLongToast(this, CommonUtils.describeException(e));
		}
		
		return result;
	}

	private int initStorage() {
		return pageSize;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle == null){
			Dialogs.showLongToast(this, "No bundle extras!");
			finish();
			return;
		}		
		
		setSql(bundle.getString("dbNameFull"));
		exportFileName = bundle.getString("queryFileName");	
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
			    	checkUpgrade();
			      }
			    });
		 pageDownButton.setVisibility(ImageButton.INVISIBLE);
		 
		 pageUpButton = (ImageButton)findViewById(R.id.imgBtnPgUp);
		 pageUpButton.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	showFileNameDialog();
			      }
			    });
		 pageUpButton.setVisibility(ImageButton.INVISIBLE);
		 
		 actionButton = (ImageButton) findViewById(R.id.imgBtnExport);
		 actionButton.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View view)
			      {
			    	SqliteUtils.putSetting("exportFileNameThatLastInput", exportFileName);
			    	showExportTypes();
			      }
			    });

		 showPage(columns, rows, rowOffset);
		 hasUnsavedChanges();
	}	
	
	  private boolean checkUpgrade()
	  {
	    rowOffset += initStorage();
	    return showPage(columns, rows, rowOffset);
	  }
	  
	  private boolean showFileNameDialog()
	  {
		    rowOffset -= initStorage();
		    if(rowOffset < 0) rowOffset = 0;
		    
		    return showPage(columns, rows, rowOffset);
		  }  
	
	  @Override
	  public boolean hasUnsavedChanges(){
		  return SqliteUtils.showAdBanner(this, (LinearLayout) findViewById(R.id.adLayout));
	  }
}
