/*
 * Folder picker that shows one directory level at a time in a ListDialog. Each browse call builds
 * a display list and a matching list of values at the same positions: choose this folder, an
 * optional up entry, create a new folder, then one entry per subfolder. A click maps its position
 * into the stored values in handleSelection, which either browses another folder, asks for a new
 * folder name, or records the current folder in selectedPath and runs onSelected. Callers read the
 * chosen folder through getSelectedPath from that callback.
 */
package midavia.app;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;

public class DirectoryBrowser {
	
	/**
	 * The context.
	 */
	private Context context;
	private String title;
	private Runnable onSelected;
	private String selectedPath;
	private ArrayList<Object> currentEntries;

	public DirectoryBrowser(Context context, String title, Runnable onSelected)
	{
		this.context = context;
		// title is used only as the first title line.
		this.title = title == null ? defaultTitle() : title;
		this.onSelected = onSelected;
		this.selectedPath = null;
		this.currentEntries = null;
	}

	public String getSelectedPath()
	{
		// Null until the choose entry has been clicked.
		return selectedPath;
	}

	public boolean browse(String initialFolder)
	{
		boolean handled = false;

		String newCommand = SqliteUtils.getNewCommandLabel();
		String chooseCommand = SqliteUtils.getChooseCommandLabel();
		// A folder path without a separator is rejected and no dialog is shown.
		String separator = CommonUtils.findPathSeparator(initialFolder);

		if (separator == null)
		{
			return handled;
		}

		try
		{
			// The second title line shows the folder abbreviated to 60 characters.
			String extendedTitle = this.title + CommonUtils.lineSeparator + "[" + CommonUtils.abbreviate(initialFolder, 60) + "]";

			FileUtil fileUtil = FileUtil.getInstance();
			// Subfolders are sorted case-insensitively so they appear in a stable order.
			ArrayList<String> subfolders = CommonUtils.sortIgnoreCase(fileUtil.listSubdirectories(initialFolder));
			int count = CommonUtils.sizeOf(subfolders);

			// Select this folder.
			ArrayList<Object> items = new ArrayList<Object>();
			ArrayList<Object> itemValues = new ArrayList<Object>();

			String basename;			

			basename = CommonUtils.getBaseName(initialFolder);

			// Use this folder.
			items.add(chooseCommand + basename);
			// The value is the base name; handleSelection treats any value that is not "[..]", the
			// new-folder label or "=>"-prefixed as this entry.
			itemValues.add(basename);

			// Allow to navigate up.
			boolean hasParent = (initialFolder.indexOf(separator) != initialFolder.lastIndexOf(separator));
			
			if (hasParent)
			{
				items.add("[..]");
				itemValues.add("[..]");
			}

			// Allow to create a new folder
			items.add(newCommand);
			itemValues.add(newCommand);

			String folderPath;

			for (int i = 0; i < count; i++)
			{
				folderPath = CommonUtils.toText(subfolders.get(i));

				items.add("=>[" + CommonUtils.abbreviate(folderPath, 55) + "]");
				// The display text is abbreviated to 55 characters, but the value keeps the full
				// name so the path can be rebuilt.
				itemValues.add("=>" + folderPath);
			}

			// Replaced on every browse; the click listener reads this field when the click
			// happens, so positions match the list now shown.
			this.currentEntries = itemValues;

			final String currentFolder = initialFolder;

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
			{				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DirectoryBrowser.this.handleSelection(currentFolder, DirectoryBrowser.this.currentEntries,  which);
				}
			};

			ListDialog selectDialog = new ListDialog(context, extendedTitle, items, onClickListener);

			selectDialog.show();
			// true means a dialog was shown, not that a folder was chosen.
			handled = true;
		} 
		catch (Exception e) 
		{
			String errorMessage = CommonUtils.describeException(e);
			Dialogs.showWarningDialog(context, errorMessage);
		}

		return handled;
	}

	private String defaultTitle()
	{
		return CommonUtils.resolveResource("Select Directory");
	}	

	private boolean joinAndOpen(String path, String dirName)
	{
		final boolean result;

		// An empty name returns false without reopening any list.
		if (CommonUtils.isEmpty(dirName))
		{
			result = false;
		}
		else
		{
			// Joined with "/" rather than the separator found in the path.
			String nextDir = path + "/" + dirName;

			try
			{
				FileUtil fileUtil = FileUtil.getInstance();
				fileUtil.ensureDirectory(nextDir);

				// path advances only after ensureDirectory succeeds.
				path = nextDir;
			}
			catch (Exception ex)
			{
				String errorMessage = CommonUtils.describeException(ex);
				Dialogs.showWarningDialog(context, errorMessage);
			}

			// On failure the current folder is shown again.
			result = browse(path);
		}

		return result;
	}

	private boolean handleSelection(String path, ArrayList<Object> previousValues, int which)
	{
		boolean handled = false;
		String currentDir;
		String nextDir;		
						
		int lastFolderIndex;		
		String tagValue;

		int count = CommonUtils.sizeOf(previousValues);
		String separator = CommonUtils.findPathSeparator(path);

		// Guards against empty values, positions past the end and paths without a separator.
		if (count > 0 && which < count && separator != null)
		{
			currentDir = path;
			tagValue = CommonUtils.toStringValue(previousValues.get(which));

			if (!CommonUtils.isEmpty(tagValue))
			{
				if (tagValue.equals("[..]")) 
				{
					// Navigate up						
					lastFolderIndex = currentDir.lastIndexOf(separator);

					if (lastFolderIndex >= 0)
					{
						// Cuts at the last separator, so "/sdcard/db" goes up to "/sdcard".
						nextDir = CommonUtils.substringRange(currentDir, 0, lastFolderIndex);		
						handled = browse(nextDir);
					}
				}
				else
				{
					if (tagValue.equals(SqliteUtils.getNewCommandLabel()))
					{	
						handled = createNewFolder(currentDir);
					}
					else 
					{
						if (tagValue.startsWith("=>"))
						{
							// Strips the "=>" prefix and appends the full subfolder name to the
							// current path.
							nextDir = currentDir + separator + CommonUtils.substringFrom(tagValue, "=>".length());							
							handled = browse(nextDir);						
						}
						else
						{
							// The current folder is selected
							this.selectedPath = currentDir;

							if (onSelected != null)
							{
								onSelected.run();
							}

							handled = true;
						}
					}	 // Not a create new operation since the tag does not equal new					
				}	 // Not navigating up
			}
		}

		return handled;
	}

	private boolean createNewFolder(final String parentDir)
	{
		// The default name "MySqlite" is offered in the input box.
		String header = CommonUtils.resolveResource("New Database Folder");

		// Create new folder
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Read inside the OK callback, while the shared edit box still belongs to this
				// dialog.
				String text = Dialogs.getInputText();

				DirectoryBrowser.this.joinAndOpen(parentDir, text);
			}
		};

		Dialogs.showTextInputDialog(context, header, "MySqlite", onClickListener);

		// Returns true as soon as the prompt is shown; the folder is created only when OK is
		// pressed.
		return true;
	}

} // DirectoryBrowser
