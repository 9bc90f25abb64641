/*
 * Keeps one shared set of key=value settings loaded from a configuration file, which callers read
 * and change through static helpers. Lines wrapped in braces are decoded on load. A save rebuilds
 * the file from the old lines so that comments and key order are kept, and new keys are appended
 * at the end. refresh writes pending changes first and then reloads the file, so the in-memory map
 * matches the file after each call.
 */
package midavia.sqlitecommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class IniFile {

	/**
	 * Created lazily by initInstance; getInstance reads this field without locking and falls back
	 * to the synchronized path only while it is still null.
	 */
	private static IniFile instance = null;

    private String filePath = null;
    private File file = null;
    private long lastModified;
    private Properties properties = null;
    private boolean modified = false;
    /**
     * Key whose value, read by isEncodingEnabled, can switch off line encoding when the file is
     * saved.
     */
    private final String encodeFlagKey = "iniFileEncode";

    private IniFile() {
    	try {
        this.modified = false;
        this.refresh();
    	}
    	catch (Exception exc) {
    		throw new RuntimeException(exc);
    	}
    }

    /**
     * Drops the first line that starts with key followed by '=', and returns its index, or -1 when
     * there is no such line or the list is null.
     */
    private int removeKeyLine(ArrayList lines, String key) {
        int count, i, removedIndex = -1;
        count = (lines == null) ? 0 : lines.size();
        for (i = 0; i < count; i++) {
            String line = CommonUtils.toText(lines.get(i));
            if (line != null) {
                if (line.startsWith(key + "=")) {
                    lines.remove(i);
                    removedIndex = i;
                    break;
                }
            }
        } // for i
        return removedIndex;
    }

	public static Object setValue(String key, String value) {
        return getInstance().putValue(key, value);
	}

	public static String getValue(String key) {
        return getInstance().readValue(key);
	}

	public static IniFile getInstance() {
		IniFile rv = (instance != null) ? instance : initInstance();
		return rv;
	}

	private static synchronized IniFile initInstance() {
		IniFile rv = null;
		if (instance != null) {
			rv = instance;
		}
		else {
			instance = new IniFile();
			instance.initCache();
			rv = instance;
		}
		return rv;
	}

	
    /**
     * Clears the map before reading, so keys that were removed from the file do not remain.
     * Returns true only when the file exists.
     */
    private boolean loadProperties() throws IOException {
        boolean retVal = false;
        if (this.properties == null) {
            this.properties = new Properties();
        }
        else {
            this.properties.clear();
        }
        if ( (this.filePath != null) && (this.file != null) ) {
            if (this.file.exists()) {
                ArrayList lines = FileUtil.getInstance().readLineListFromFile(this.filePath);
                int len = (lines == null) ? 0 : lines.size();
                for (int i = 0; i < len; i++) {
                	String line = (String) lines.get(i);
                	line = Base64DecodingInputStream.decodeBraced(line);
                    if (!CommonUtils.isEmpty(line)) {
                        if (!line.startsWith("#")) {
                            int pos = line.indexOf('=');
                            // The text is split at the first '=', so "a=b=c" gives key "a" and
                            // value "b=c"; a leading '=' means an empty key, and that line is
                            // skipped.
                            if (pos > 0) {
                                String key = CommonUtils.trimNonEmpty(line.substring(0, pos));
                                String value = CommonUtils.trimNonEmpty(line.substring(pos + 1));
                                this.properties.put(key, value);
                            }
                        }
                    }
                } // for i
                retVal = true;
            }
        }
        return retVal;
    }

    private void initCache()
    {
    	CommonUtils.resetCache();
    }

    /**
     * Does nothing and returns false unless there are unsaved changes.
     */
    private boolean saveProperties() throws IOException {
        boolean retVal = true;
        boolean canProceed = (this.modified && (this.properties != null));
        if (canProceed) {
            FileUtil fileUtil = FileUtil.getInstance();
            ArrayList oldLines;
            if (fileUtil.fileExists(this.filePath)) {
                oldLines = fileUtil.readLineListFromFile(this.filePath);
            }
            else {
                fileUtil.ensureDirectory(CommonUtils.getParentPath(this.filePath));
                oldLines = null;
            }
            ArrayList lines = new ArrayList();
            int oldLineCount = (oldLines == null) ? 0 : oldLines.size();
            // Starts from the global flag; once false it stays false, because it is only
            // re-evaluated while still true.
            boolean encodeLines = (CommonUtils.defaultFlag != 0);
            ArrayList usedKeys = new ArrayList();
            for (int i = 0; i < oldLineCount; i++) {
            	String line = (String) oldLines.get(i);
            	line = Base64DecodingInputStream.decodeBraced(line);
            	if (CommonUtils.isEmpty(line)) {
                    lines.add(line);
                }
                else if (line.startsWith("#")) {
                    lines.add(line);
                }
                else {
                    int pos = line.indexOf("=");
                    if (pos < 0) {
                        // Lines that cannot be parsed are kept as comments with a marker rather
                        // than being dropped.
                        lines.add("#!!!" + line);
                    }
                    else {
                        String key = CommonUtils.trimNonEmpty(line.substring(0, pos));
                        if (CommonUtils.isEmpty(key)) {
                            lines.add("#!!!" + line);
                        }
                        else {
                            // When a key appears twice, its earlier line is removed, so only the
                            // last occurrence is written.
                            if (usedKeys.contains(key))
                            {
                                this.removeKeyLine(lines, key);
                            }
                            else
                            {
                                usedKeys.add(key);
                            }
                            // A key that is absent from the map keeps the value already in the
                            // file.
                            String val = this.properties.getProperty(key);
                            if (val == null) {
                                if (this.properties.containsKey(key)) {
                                    continue; // for i
                                }
                                val = CommonUtils.trimNonEmpty(line.substring(pos + 1));
                            }
                            String keyLine = key + "=" + val;
                            lines.add(keyLine);
                            if (encodeLines) {
                                encodeLines = CommonUtils.equalsNullSafe(key, encodeFlagKey) ? this.isEncodingEnabled(val) : true;
                            }
                        }
                    }
                }
            } // for i
            // Keys already written in place are removed from the map so that the next loop appends
            // only new keys; refresh reloads the map after the save.
            for (int i = 0; i < usedKeys.size(); i++)
            {
                this.properties.remove(usedKeys.get(i));
            }
            // Adds one blank separator line before the appended keys when the old file did not end
            // with an empty line.
            if ( (oldLineCount >= 1) && (this.properties.size() >= 1) ) {
                String lastLine = (String) oldLines.get(oldLineCount - 1);
                if (CommonUtils.isNotEmpty(lastLine)) {
                    lines.add(null);
                }
            }
            Set keySet = this.properties.keySet();
            for (Iterator iter = keySet.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = this.properties.getProperty(key);
                String keyLine = key + "=" + CommonUtils.nullToEmpty(val);
                lines.add(keyLine);
                if (encodeLines) {
                    encodeLines = CommonUtils.equalsNullSafe(key, encodeFlagKey) ? this.isEncodingEnabled(val) : true;
                }
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.get(i);
                // Empty or null lines are written as a bare line break and are never encoded.
                if (CommonUtils.isNotEmpty(line)) {
                    if (encodeLines) {
                        line = LineEncoder.encodeLine(line);
                    }
                    sb.append(line);
                }
                sb.append(CommonUtils.newLine);
            }
            fileUtil.writeFile(this.filePath, sb.toString());
            this.modified = false;
        }
        else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Returns the key when the stored value changed, or null when the key is empty, nothing is
     * loaded, or the value is unchanged; calling putValue("k", "v") twice returns "k" and then
     * null.
     */
    public Object putValue(String key, String value) {
        boolean canProceed = !((this.properties == null) || CommonUtils.isEmpty(key));
        if (canProceed) {
            String oldValue = this.properties.getProperty(key);
            canProceed = !CommonUtils.equalsNullSafe(oldValue, value);
            if (canProceed) {
                this.modified = true;
                this.properties.setProperty(key, value);
            }
            else {
                key = null;
            }
        }
        else {
            key = null;
        }
        return key;
    }

    public String readValue(String key) {
        String rv = null;
        if (!CommonUtils.isEmpty(key)) {
            if (this.properties != null) {
                rv = this.properties.getProperty(key);
            }
        }
        return rv;
    }

    /**
     * The path is resolved only once. Pending edits are saved before the reload, because loading
     * replaces the whole map.
     */
    public void refresh() throws IOException {
        if (this.file == null) {
            this.filePath = CommonUtils.getConfigFilePath();
            this.file = new File(this.filePath);
        }
        if (this.modified) {
            this.saveProperties();
        }
        this.loadProperties();
        this.lastModified = this.file.lastModified();
    }

    public boolean isModified() {
        return this.modified;
    }

    /**
     * A flag of 0 disables encoding and 1 or more enables it; only a negative flag lets the given
     * setting value decide.
     */
    public boolean isEncodingEnabled(String str) {
        if (CommonUtils.defaultFlag >= 0) {
            return (CommonUtils.defaultFlag >= 1);
        }
        else {
            return !CommonUtils.isFalseValue(str);
        }
    }

} // class
