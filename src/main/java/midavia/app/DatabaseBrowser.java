/*
 * Shows Android list dialogs that let the user pick a file and stores the chosen path in
 * selectedPath before running the callback. browse lists one directory at a time, and its clicks
 * go to openChoice, which either opens the file or calls browse again for a parent or
 * subdirectory. searchDirectory posts showDatabaseChooser, which lists every matching file below a
 * directory using collectMatches; its clicks go to chooseEntry. Each dialog pairs a display list
 * with a choices list at the same indexes. The choices field holds the list of the dialog on
 * screen.
 */
package midavia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import midavia.sqlitecommon.FileUtil;

import static midavia.sqlitecommon.CommonUtils.*;

public class DatabaseBrowser
{
	private Context context;
	private String title;
	private String selectedPath; 
	/**
	 * Values for the dialog on screen, index-aligned with its display lines. The click listeners
	 * read this field at click time to map a position to an entry.
	 */
	private ArrayList<Object> choices;
	private Runnable callback;
	/**
	 * When false and an extension filter is set, browse also lists the files that do not match,
	 * after the ones that do.
	 */
	private boolean matchesOnly;
	private String extensionFilter;
	public DatabaseBrowser(Context context, String title,
		String extensionFilter, boolean matchesOnly, Runnable callback)
	{
		super();
		this.context = context;
		this.title = title == null ? defaultTitle() : title;
		this.extensionFilter = extensionFilter;
		this.matchesOnly = matchesOnly;
		this.callback = callback;
		this.selectedPath = null;
		this.choices = null;
	}

	private String buildLabel(String path, short lengthLimit)
	{
		return title + lineSeparator + "[" + abbreviate(path, lengthLimit) + "]";
	}

	/**
	 * Keeps the names whose extension is in the comma-separated list, so "db, sqlite" keeps a.db
	 * and b.sqlite. When the split gives null or the input is empty, the input list is returned
	 * unfiltered.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> filterByExtensions(ArrayList<String> list, String extensions)
	{
		String[] extensionList = splitTrimmed(extensions, ",");
		if (extensionList != null)
		{
			int size = sizeOf(list);
			if (size != 0)
			{
				ArrayList<String> resultList = new ArrayList<String>();
				String element;
				for(int i = 0; i < size; i++)
				{
					element = list.get(i);
					if (indexOf(extensionList, getExtension(element), true) >= 0)
					{
						resultList.add(element);
					}
				}
				return resultList;
			}
		}
		return list;
	}

	/**
	 * Returns null for an empty list and the same list when remove is empty. Otherwise it returns
	 * a new list without the names in remove. browse uses it to find the files that failed the
	 * extension filter.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> excludeNames(ArrayList<String> list, ArrayList<String> remove)
	{
		int size = sizeOf(list);
		if (size == 0)
		{
			list = null;
		}
		else if (sizeOf(remove) != 0)
		{
			ArrayList<String> result = new ArrayList<String>();
			String element;
			for(int i=0; i < size; i++)
			{
				element = list.get(i);
				if (!remove.contains(element))
				{
					result.add(element);
				}
			}
			list = result;
		}
		return list;
	}

	/**
	 * Walks depth-first. It appends the sorted full paths of matching files in this directory,
	 * then recurses into each subdirectory in sorted order. When no separator is found or
	 * extensions is empty it adds nothing and returns false, so a null extensionFilter leaves the
	 * chooser empty.
	 */
	@SuppressWarnings("unchecked")
	private boolean collectMatches(final String directory, String extensions,
		ArrayList<Object> list)
	{
		String separator = findPathSeparator(directory);
		if (separator != null)
		{
			if (!isEmpty(extensions))
			{
				FileUtil fileUtil = FileUtil.getInstance();
				ArrayList<String> names = fileUtil.listFilesMatching(directory, (String) null);
				String element; 
				names = filterByExtensions(names, extensions);
				names = sortIgnoreCase(names);
				int size = sizeOf(names);
				for(int i=0; i < size; i++)
				{
					element = directory + separator + toText(names.get(i));
					list.add(element);
				}
				names = fileUtil.listSubdirectories(directory);
				names = sortIgnoreCase(names);
				size = sizeOf(names);
				for(int i=0; i < size; i++)
				{
					element = toText(names.get(i));
					collectMatches(directory + separator + element, extensions, list);
				}
				return true;
			}
		}
		return false;
	}

	// "[..]" goes up one level, entries starting with "=>" are subdirectories
	@SuppressWarnings("unchecked")
	private boolean openChoice(final String directory, ArrayList<Object> list, int index)
	{
		int size = sizeOf(list);
		if (size > 0 && index < size)
		{
			String separator = findPathSeparator(directory);
			if (separator != null)
			{
				String selected = toStringValue(list.get(index));
				if (!isEmpty(selected))
				{
					if (selected.equals("[..]"))
					{
						// The parent is the text before the last separator, so /sdcard/db becomes
						// /sdcard.
						int position = directory.lastIndexOf(separator);
						if (position >= 0)
						{
							return browse(substringRange(directory, 0, position));
						}
					}
					else if (selected.startsWith("=>"))
					{
						return browse(directory + separator + 
							substringFrom(selected, "=>".length()));
					}
					else
					{
						selectedPath = directory + separator + selected;
						if (callback != null)
						{
							callback.run();
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	private String defaultTitle()
	{
		return resolveResource("Select File");
	}

	/**
	 * When one input is empty the other is returned as is, so the result can be the caller's own
	 * list rather than a copy. Otherwise the list1 entries come before the list2 entries.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> mergeLists(final ArrayList<String> list1,
		final ArrayList<String> list2)
	{
		int size = sizeOf(list1);
		if (size == 0)
		{
			return list2;
		}
		else if (sizeOf(list2) == 0)
		{
			return list1;
		}
		else
		{
			ArrayList<String> result = new ArrayList<String>();
			result.addAll(list1);
			result.addAll(list2);
			return result;
		}
	}

	/**
	 * Chooser entries already hold full paths, so selectedPath takes the entry unchanged. [..]
	 * starts the recursive search again one level up.
	 */
	@SuppressWarnings("unchecked")
	private boolean chooseEntry(final String directory, ArrayList<Object> list, int index)
	{
		int size = sizeOf(list);
		if(size > 0 && index < size)
		{
			String separator = findPathSeparator(directory);
			if (separator != null)
			{
				String selected = toText(list.get(index));
				if (!isEmpty(selected))
				{
					if (selected.equals("[..]"))
					{
						int position = directory.lastIndexOf(separator);
						if(position >= 0)
						{
							return searchDirectory(substringRange(directory, 0, position));
						}
					}
					else
					{
						selectedPath = selected;
						if (callback != null)
						{
							callback.run();
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for a missing or empty file, and browse then drops the entry. Size is bytes /
	 * 1024, rounded, so 2048 bytes give 2.0 before trimTrailingZero. Above 50000000 bytes a
	 * too-big warning is added on a new line.
	 */
	private String describeFile(String fullPath)
	{
		FileUtil fileUtil = FileUtil.getInstance();
		File file = fileUtil.getFileOrNull(fullPath);
		long fileSize = file == null ? 0 : file.length();
		if (fileSize <= 0)
		{
			return null;
		}
		else
		{
			String result = "(" + resolveResource("Size") + ":";
				double floatFileSize = (double)fileSize / 1024.0;
				floatFileSize = round(floatFileSize);
				result = result + trimTrailingZero( Double.toString(floatFileSize) ) + 
					"KB";
			Date lastModified = toDate(file.lastModified());
			result = result + ", " + resolveResource("Time") + ":" +
				formatDateTrimmed(lastModified);
			if (fileSize > 50000000)
			{
				result = result + lineSeparator + ",";
				result = result + getResourceOrDefault("Too.Big") + "!!!";
			}
			result = result + ")";
			return result;
		}
	}

	/**
	 * choices and choiceViews stay index-aligned: each file path gets one display line. [..] is
	 * appended last to both when directory is longer than the base directory.
	 */
	private boolean showDatabaseChooser(final String directory)
	{
		ArrayList<Object> choices = new ArrayList<Object>();
		ArrayList<Object> choiceViews = new ArrayList<Object>();
		collectMatches(directory, extensionFilter, choices);
		int size = sizeOf(choices);
		String item, subText;
		int arrangeCount;
		for(int i=0; i < size; i++)
		{
			item = toText(choices.get(i));
			subText = describeFile(item);
			arrangeCount = length(item);
			// Long paths keep their end. A 70-character path gives arrangeCount 10 and shows ..
			// followed by the text from index 12, 60 characters in all.
			if (arrangeCount > 60)
			{
				arrangeCount = arrangeCount - 60;
				item = ".." + substringFrom(item, (arrangeCount + 2));
			}
			if (isNotEmpty(subText))
			{
				item = item + lineSeparator + subText;
			}
			choiceViews.add(item);
		}
		String startPath = getBaseDirectory();
		boolean hasParent = length(directory) > length(startPath);
		if (hasParent)
		{
			choiceViews.add("[..]");
			choices.add("[..]");
		}
		// With no matches at the top level, a warning is shown and no dialog opens. Below the top
		// level a toast is shown and the dialog still offers [..].
		if (size == 0)
		{
			String message = resolveResource("No database file found in the directory");
			if (!hasParent)
			{
				Dialogs.showWarningDialog(context, message);
				return false;
			}
			else
			{
				Dialogs.showToast(context, message);
			}
		}
		this.choices = choices;
		OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int position)
			{
				chooseEntry(directory, DatabaseBrowser.this.choices, position);
			}
		};
		String currentTitle = buildLabel(directory, (short)60);
		new ListDialog(context, currentTitle, choiceViews, clickListener).show();
		return true;
	}

	public String getSelectedPath()
	{
		return selectedPath;
	}

	/**
	 * Lists files first, filtered and sorted with non-matches after matches unless matchesOnly is
	 * set, then subdirectories as => entries. Returns true only when a dialog is shown. Any
	 * exception is reported in a warning dialog and false is returned.
	 */
	@SuppressWarnings("unchecked")
	public boolean browse(final String directory)
	{
		boolean result = false;
		String separator = findPathSeparator(directory);
		if (separator != null)
		{
			try
			{
				ArrayList<String> names, files, directories;
				ArrayList<Object> views, choices;
				FileUtil fileUtil = FileUtil.getInstance();
				files = fileUtil.listFilesMatching(directory, (String) null);
				String element;
				if (extensionFilter == null)
				{
					names = files;
					names = sortIgnoreCase(names);
				}
				else
				{
					names = filterByExtensions(files, extensionFilter);
					ArrayList<String> others = null;
					if (!matchesOnly)
					{
						others = excludeNames(files, names);
					}
					names = mergeLists(sortIgnoreCase(names),
						sortIgnoreCase(others));
				}
				int itemCount = sizeOf(names);
				directories = fileUtil.listSubdirectories(directory);
				directories = sortIgnoreCase(directories);
				int dirCount = sizeOf(directories);
				views = new ArrayList<Object>();
				choices = new ArrayList<Object>();
				// [..] is offered only when the path has more than one separator, so /sdcard/db
				// gets it but /sdcard does not.
				boolean hasTree = directory.indexOf(separator) != 
					directory.lastIndexOf(separator);
				if (hasTree)
				{
					views.add("[..]");
					choices.add("[..]");
				}
				String info;
				for(int i = 0; i < itemCount; i++)
				{
					element = toText(names.get(i));
					info = describeFile(directory + separator + element);
					// Files with no description, being empty or not found, are skipped in both
					// lists so that the positions stay aligned.
					if (isEmpty(info))
					{
						continue;
					}
					views.add(abbreviate(element, 60) + lineSeparator + info);
					choices.add(element);
				}
				for(int i = 0; i < dirCount; i++)
				{
					element = toText(directories.get(i));
					views.add("=>[" + abbreviate(element, 55) + "]");
					choices.add("=>" + element);
				}
				if (sizeOf(views) != 0)
				{
					this.choices = choices;
					OnClickListener clickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int position)
						{
							openChoice(directory, DatabaseBrowser.this.choices, position);
						}
					};
					String title = buildLabel(directory, (short)60);
					new ListDialog(context, title, views, clickListener).show();
					result = true;
				}
			}
			catch(Exception e)
			{
				String message = describeException(e);
				Dialogs.showWarningDialog(context, message);
			}
		}
		return result;
	}

	/**
	 * Shows a please-wait toast, then runs showDatabaseChooser 1000 ms later through
	 * SqliteUtils.postDelayed and returns that call's result.
	 */
	public boolean searchDirectory(final String directory)
	{
		String text = resolveResource("Search Directory");
		text = text + ": " + directory + lineSeparator;
		text = text + resolveResource("Please wait");
		Dialogs.showToast(context, text);
		Runnable showChooser = new Runnable()
		{
			@Override
			public void run()
			{
				showDatabaseChooser(directory);
			}
		};
		return SqliteUtils.postDelayed(showChooser, 1000l);
	}
}
