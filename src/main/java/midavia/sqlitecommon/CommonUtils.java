/*
 * Static helpers for strings, file paths, numbers, dates and localized text, all sharing
 * class-level caches instead of instance state. The current locale is resolved lazily from the JVM
 * default, Turkish or otherwise English. It then drives letter case, number formatting, the
 * resource bundle name and the cached date patterns, so resetCache must run after a locale change
 * for these to be rebuilt. Date parsing goes from text through detectPattern or
 * detectDateTimePattern, then convertSeparator and parseDate, into Date, Timestamp or Calendar
 * results. Most helpers treat null and empty text alike and return null or the input unchanged,
 * while parseDate and getResource pass failures on to the caller.
 */
package midavia.sqlitecommon;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class CommonUtils {

  public static byte defaultFlag = 1;
  /**
   * Only resetCache touches this value; it sets it back to -1 whenever it is 1 or below.
   */
  private static byte resetState = (byte) -1;
  public static final String lineSeparator = System.getProperty("line.separator");
  public static final String newLine = CommonUtils.lineSeparator;
  /**
   * Static initializers run top to bottom, so each pattern below may only use fields declared
   * above it; this one is "dd", and repeatChar is callable this early because it reads no static
   * state.
   */
  public static final String dayPattern = CommonUtils.repeatChar(2, 'd');
  public static final String monthPattern = CommonUtils.repeatChar(2, 'M');
  private static final String yearPattern = CommonUtils.repeatChar(2, 'y');
  /**
   * Doubling the two-letter year gives "yyyy".
   */
  public static final String fullYearPattern = CommonUtils.yearPattern + CommonUtils.yearPattern;
  /**
   * Compact form "yyyyMMdd", shared by getFileStamp, formatToday and parseCompactDate so stamps
   * written and read back agree.
   */
  public static final String datePattern = CommonUtils.fullYearPattern + CommonUtils.monthPattern + CommonUtils.dayPattern;
  /**
   * "yyyy-MM-dd"; detectDateTimePattern chooses it when the text has a dash at index 4.
   */
  public static final String isoDatePattern = CommonUtils.fullYearPattern + "-" + CommonUtils.monthPattern + "-" + CommonUtils.dayPattern;
  /**
   * "dd.MM.yyyy", used for the Turkish locale and as the fallback when initPatterns finds no
   * separator.
   */
  private static final String dottedDatePattern = CommonUtils.dayPattern + "." + CommonUtils.monthPattern + "." + CommonUtils.fullYearPattern;
  private static final String dottedDateTimePattern = CommonUtils.dottedDatePattern + " HH:mm:ss";
  /**
   * isImageFile lowercases the extension before a case-sensitive lookup, so entries here must stay
   * lowercase.
   */
  private static final String[] imageExtensions = new String[]{"png", "jpg", "bmp", "gif", "ico"};
  public static final Locale turkishLocale = new Locale("tr", "TR");
  public static final Locale englishLocale = Locale.ENGLISH;
  private static String websiteUrl = null;
  private static String appDirectory = null;
  private static String configFilePath = null;
  private static String pendingText = null;
  /**
   * Loaded once by getResource for the locale current at that moment; resetCache must clear it
   * before the other language's bundle can load.
   */
  private static ResourceBundle resourceBundle = null;
  /**
   * Filled lazily by getCurrentLocale and cleared by resetCache; locale-dependent helpers read it
   * only through that getter.
   */
  private static Locale currentLocale = null;
  private static String cachedValue = null;
  /**
   * Filled together with cachedDateTimePattern by initPatterns on first use and cleared by
   * resetCache.
   */
  private static String cachedDatePattern = null;
  private static String cachedDateTimePattern = null;
  private static String cachedDateSeparator = null;
  private static String cachedStamp = null;
  /**
   * resetCache clears neither this field nor appDirectory or configFilePath, so these keep their
   * first computed value for the life of the class.
   */
  private static String cachedBaseDirectory = null;
  private static int unusedCounter = 0;
  public static final BigDecimal zeroDecimal = new BigDecimal(0);

  /**
   * Picks a parse pattern by length. Text of up to 11 characters, including null, is treated as a
   * date only. Longer text is a date-time, and it gets the millisecond pattern only when a dot
   * follows its last colon, as in a value shaped like dd.MM.yyyy HH:mm:ss.SSS.
   */
  public static String detectPattern(String value){
    String result;
    if (CommonUtils.length(value) <= 11) {
      result = CommonUtils.getDatePattern();
    } else {
      int colonIndex = value.lastIndexOf(":");
      // colonIndex must be positive and the dot must lie after it, so a dot inside the date part
      // alone never selects milliseconds.
      if (colonIndex > 0 && value.indexOf(".", colonIndex + 1) > 0) {
        result = CommonUtils.getTimeMillisPattern();
      } else {
        result = CommonUtils.getDateTimePattern();
      }
    }
    return result;
  }

  /**
   * Null and empty input come back unchanged, so callers can chain this without a null check.
   */
  public static String trimNonEmpty(String text) {
    return !CommonUtils.isEmpty(text) ? text.trim() : text;
  }

  public static String toLowerLocale(String text) {
    return !CommonUtils.isEmpty(text) ? text.toLowerCase(CommonUtils.getCurrentLocale()) : text;
  }

  public static String toLowerEnglish(String text) {
    return !CommonUtils.isEmpty(text) ? text.toLowerCase(Locale.ENGLISH) : text;
  }

  public static String toUpperLocale(String text) {
    return !CommonUtils.isEmpty(text) ? text.toUpperCase(CommonUtils.getCurrentLocale()) : text;
  }

  public static String toUpperEnglish(String text) {
    return !CommonUtils.isEmpty(text) ? text.toUpperCase(Locale.ENGLISH) : text;
  }

  /**
   * Splitting goes through String.split with a regular expression, so trailing empty pieces are
   * dropped; every remaining piece is trimmed.
   */
  public static String[] splitByComma(String text) {
    return CommonUtils.splitTrimmed(text, ",");
  }

  /**
   * Unlike splitByComma, this splits literally and keeps empty pieces, including a trailing one;
   * null or empty text gives null.
   */
  public static ArrayList splitBySemicolon(String text) {
    return CommonUtils.splitByString(text, ";");
  }

  public static String wrapInBrackets(String text) {
    return "[" + text + "]";
  }

  public static String substringBeforeEquals(String text) {
    return CommonUtils.substringBefore(text, "=");
  }

  public static String substringAfterEquals(String text) {
    return CommonUtils.substringAfter(text, "=");
  }

  /**
   * A forward slash takes precedence when both kinds occur. A path with neither, or an empty path,
   * gives null, which getParentPath reads as having no parent.
   */
  public static String findPathSeparator(String path) {
    String separator = null;
    if (!CommonUtils.isEmpty(path)) {
      if (path.indexOf("/") >= 0) {
        separator = "/";
      } else if (path.indexOf("\\") >= 0) {
        separator = "\\";
      }
    }
    return separator;
  }

  /**
   * Cuts at the last separator of the detected kind, so "a/b/c.txt" gives "a/b". A path whose only
   * separator is its first character, like "/x", gives an empty string.
   */
  public static String getParentPath(String path) {
    String parent = null;
    if (!CommonUtils.isEmpty(path)) {
      String separator = CommonUtils.findPathSeparator(path);
      if (separator != null) {
        int separatorIndex = path.lastIndexOf(separator);
        if (separatorIndex >= 0) {
          parent = CommonUtils.substringRange(path, 0, separatorIndex);
        }
      }
    }
    return parent;
  }

  /**
   * Skips the parent plus one separator character. When the parent is null or empty, as for
   * "c.txt" or "/x", the path is returned whole.
   */
  public static String getFileName(String path){
    if (!CommonUtils.isEmpty(path)) {
      String parent = CommonUtils.getParentPath(path);
      if (CommonUtils.isNotEmpty(parent)){
        path = CommonUtils.substringFrom(path, CommonUtils.length(parent) + 1);
      }
    }
    return path;
  }

  /**
   * Expects a non-null path, because getFileName passes null through and lastIndexOf is then
   * called on the result. The dot search covers the file name only, so "dir.v2/report" gives
   * "report".
   */
  public static String getBaseName(String path){
    String fileName = CommonUtils.getFileName(path);
    int dotIndex = fileName.lastIndexOf(".");
    return dotIndex >= 0 ? CommonUtils.substringRange(fileName, 0, dotIndex) : fileName;
  }

  /**
   * Takes the text after the last dot of the whole path, not just of the file name, so "a.b/c"
   * gives "b/c". No dot gives null, and null or empty input is returned as is.
   */
  public static String getExtension(String path) {
    if (!CommonUtils.isEmpty(path)) {
      int dotIndex = path.lastIndexOf(".");
      if (dotIndex >= 0) {
        path = CommonUtils.substringFrom(path, dotIndex + 1);
      } else {
        path = null;
      }
    }
    return path;
  }

  public static String openTag(String tag) {
    return "<" + tag + ">";
  }

  public static String closeTag(String tag) {
    return "</" + tag + ">";
  }

  /**
   * Returns at the first character that isWordChar rejects, so only ASCII letters, digits and the
   * underscore are skipped; null when every character passes.
   */
  public static Character findFirstSpecialChar(String text) {
    Character found = null;
    int textLength = CommonUtils.length(text);
    if (textLength > 0) {
      for(int i = 0; i < textLength; ++i) {
        char ch = text.charAt(i);
        if (!CommonUtils.isWordChar(ch)) {
          return ch;
        }
      }
    }
    return found;
  }

  /**
   * Trims first, then keeps word characters and maps the listed letters to plain ASCII, dropping
   * everything else, spaces included. Null, empty or all-blank input gives null, while input made
   * only of dropped characters gives an empty string.
   */
  public static String toAsciiLetters(String text) {
    text = CommonUtils.trimNonEmpty(text);
    String result = null;
    int textLength = CommonUtils.length(text);
    if (textLength == 0) {
      result = null;
    } else {
      StringBuilder builder = new StringBuilder();
      for(int i = 0; i < textLength; ++i) {
        char ch = text.charAt(i);
        // Turkish letters are mapped to their ASCII counterparts, other characters are dropped
        if (CommonUtils.isWordChar(ch)) {
          builder.append(ch);
        } else if (ch == 305) {
          builder.append('i');
        } else if (ch == 304) {
          builder.append('I');
        } else if (ch == 231) {
          builder.append('c');
        } else if (ch == 199) {
          builder.append('C');
        } else if (ch == 351) {
          builder.append('s');
        } else if (ch == 350) {
          builder.append('S');
        } else if (ch == 287) {
          builder.append('g');
        } else if (ch == 286) {
          builder.append('G');
        } else if (ch == 252) {
          builder.append('u');
        } else if (ch == 220) {
          builder.append('U');
        } else if (ch == 246) {
          builder.append('o');
        } else if (ch == 214) {
          builder.append('O');
        }
      }
      result = builder.toString();
    }
    return result;
  }

  public static boolean isHtmlType(String contentType) {
    return CommonUtils.equalsNullSafe(contentType, "text/html");
  }

  public static boolean isPlainTextType(String contentType) {
    return CommonUtils.equalsNullSafe(contentType, "text/plain");
  }

  /**
   * The text must open at index 0 with the expected character. The first match of the searched
   * character must lie at index 1 or later and be followed by at least one more character. The
   * text between index 1 and that match is returned; in every other case the result is null.
   */
  public static String extractBracketSection(String text) {
    int textLength = CommonUtils.length(text);
    if (textLength >= 2 && text.charAt(0) == '[') {
      int closeIndex = text.indexOf(93);
      if (closeIndex >= 1 && textLength > closeIndex + 1) {
        return text.substring(1, closeIndex);
      }
    }
    return null;
  }

  /**
   * Falls back to the whole text whenever no section is found, including for null.
   */
  public static String bracketSectionOrSelf(String text) {
    String section = CommonUtils.extractBracketSection(text);
    return section != null ? section : text;
  }

  /**
   * A path without a dot has a null extension, which matches no array entry, so it is not treated
   * as an image.
   */
  public static boolean isImageFile(String path){
    String extension = CommonUtils.toLowerEnglish(CommonUtils.getExtension(path));
    return CommonUtils.indexOf(CommonUtils.imageExtensions, extension) >= 0;
  }

  /**
   * Scans at most the first ten characters and returns, as a one-character string, the first one
   * outside the accepted code ranges. convertSeparator treats that character as the separator of a
   * date value or pattern. For null text the length is zero and the loop does not run.
   */
  private static String findFirstUnusualChar(String text) {
    String found = null;
    byte limit = 10;
    int textLength = CommonUtils.length(text);
    if (textLength <= 10) {
      limit = (byte)textLength;
    }
    for(short i = 0; i < limit; ++i) {
      char ch = text.charAt(i);
      if (ch < 48 || ch > 57) {
        if (ch < 65 || ch > 90) {
          if (ch < 97 || ch > 122) {
            if (ch != 32 && ch != 58) {
              found = Character.toString(ch);
              break;
            }
          }
        }
      }
    }
    return found;
  }

  public static double round(double value) {
    return CommonUtils.round(value, 2);
  }

  /**
   * Zero skips the arithmetic. Otherwise the value is scaled by ten to the power of decimals,
   * rounded with Math.round and scaled back: 3.14159 at 3 decimals becomes 3141.59, then 3142,
   * then 3.142. A negative count rounds to tens or hundreds, so 1234 at -2 becomes 12.34, then 12,
   * then 1200.
   */
  public static double round(double value, int decimals) {
    double factor;
    if (value != 0.0D) {
      if (decimals == 0) {
        value = (double)Math.round(value);
      } else {
        // The common two-decimal case uses a literal factor and skips Math.pow.
        if (decimals == 2) {
          factor = 100.0D;
        } else {
          factor = Math.pow(10.0D, decimals);
        }
        value = (double)Math.round(value * factor) / factor;
      }
    }
    return value;
  }

  public static int sizeOf(ArrayList list) {
    return list == null ? 0 : list.size();
  }

  /**
   * Linear search. A null list has size zero and yields -1, and a null value matches the first
   * null element.
   */
  public static int indexOfIgnoreCase(ArrayList<String> list, String value) {
    int index;
    int count = CommonUtils.sizeOf(list);
    for(int i = 0; i < count; ++i) {
      index = i;
      if (CommonUtils.equalsIgnoreCaseNullSafe(value, list.get(i))) {
        return index;
      }
    }
    index = -1;
    return index;
  }

  /**
   * Calendar months are zero-based, so one is added to give 1 to 12.
   */
  public static int getMonth(Calendar calendar) {
    return calendar.get(Calendar.MONTH) + 1;
  }

  public static int indexOf(String[] array, String value) {
    return CommonUtils.indexOf(array, value, false);
  }

  /**
   * An empty or null array returns -1 through the reused count variable. Comparison is null-safe,
   * so a null value finds the first null entry.
   */
  public static int indexOf(String[] array, String value, boolean ignoreCase) {
    int count = CommonUtils.lengthOf(array);
    if (count == 0) {
      count = -1;
    } else {
      for(int i = 0; i < count; ++i) {
        String item = array[i];
        if (ignoreCase) {
          if (CommonUtils.equalsIgnoreCaseNullSafe(item, value)) {
            return i;
          }
        } else if (CommonUtils.equalsNullSafe(item, value)) {
          return i;
        }
      }
      count = -1;
    }
    return count;
  }

  /**
   * Numbers are truncated by longValue, so 3.9 gives 3. Strings must parse as a plain long; "3.9"
   * or " 7" fall back to defaultValue because the parse exception is swallowed. Other objects are
   * parsed from their toString.
   */
  public static long toLong(Object value, long defaultValue) {
    if (value != null) {
      try {
        if (value instanceof Number) {
          defaultValue = ((Number)value).longValue();
        } else if (value instanceof String) {
          defaultValue = Long.parseLong((String)value);
        } else {
          defaultValue = Long.parseLong(value.toString());
        }
      } catch (Exception e) {
      }
    }
    return defaultValue;
  }

  /**
   * A null bound stands for the current moment, so diffMillis(past, null) is the elapsed time. The
   * result is positive when to lies after from.
   */
  public static long diffMillis(Date from, Date to) {
    Date fromDate;
    if (from == null) {
      fromDate = CommonUtils.now();
    } else {
      fromDate = from;
    }

    Date toDate;
    if (to == null) {
      toDate = CommonUtils.now();
    } else {
      toDate = to;
    }

    return toDate.getTime() - fromDate.getTime();
  }

  /**
   * A count of one returns the separator directly; larger counts are built in a loop, and zero or
   * negative gives an empty string.
   */
  public static String repeatNewLine(int count) {
    String result;
    if (count <= 0) {
      result = "";
    } else if (count == 1) {
      result = CommonUtils.lineSeparator;
    } else {
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i < count; ++i) {
        buffer.append(CommonUtils.lineSeparator);
      }
      result = buffer.toString();
    }
    return result;
  }

  /**
   * Runs during static initialization to build the date pattern fields, so it must not read any
   * static state itself.
   */
  public static String repeatChar(int count, char ch) {
    String result;
    if (count <= 0) {
      result = "";
    } else if (count == 1) {
      result = String.valueOf(ch);
    } else {
      StringBuffer buffer = new StringBuffer();
      for(int i = 0; i < count; ++i) {
        buffer.append(ch);
      }
      result = buffer.toString();
    }
    return result;
  }

  /**
   * The month is one-based here and converted to Calendar's zero-based month. A default Calendar
   * is lenient, so out-of-range fields roll over: day 32 of month 1 lands on the first day of
   * month 2. The time is then cleared and the date formatted with the locale date pattern.
   */
  public static String buildDate(int day, int month, int year) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.YEAR, year);
    CommonUtils.clearTime(calendar);
    return formatCalendar(calendar);
  }

  /**
   * Null gives an empty string rather than "no".
   */
  public static String booleanToYesNo(Boolean value) {
    if (value == null) {
      return "";
    } else {
      return value ? "yes" : "no";
    }
  }

  public static String describeException(Exception exception) {
    return CommonUtils.describeException(exception, 0);
  }

  /**
   * A NullPointerException is labelled NPE and always gets stack frames, with any depth below 3
   * raised to 3. Other exceptions start from getMessage and add frames only when stackDepth is
   * positive.
   */
  public static String describeException(Exception exception, int stackDepth) {
    String description;
    if (exception == null) {
      description = null;
    } else if (exception instanceof NullPointerException) {
      description = "NPE, " + CommonUtils.getStackDescription(exception, stackDepth < 3 ? 3 : stackDepth);
    } else {
      description = exception.getMessage();
      if (stackDepth > 0) {
        description = description + CommonUtils.getStackDescription(exception, stackDepth);
      }
    }
    return description;
  }

  /**
   * Builds a DecimalFormat pattern with that many optional fraction digits: 3 gives "##0.###".
   * Trailing zeros are therefore omitted, and the decimal mark follows the current locale, a comma
   * under Turkish rules.
   */
  public static String formatNumber(Number number, int decimals) {
    String pattern;
    if (decimals > 0) {
      pattern = "##0." + CommonUtils.repeatChar(decimals, '#');
    } else {
      pattern = "##0";
    }
    return CommonUtils.getNumberFormatForLocale(CommonUtils.getCurrentLocale(), pattern).format(number);
  }

  public static String toText(Object value) {
    return CommonUtils.toText(value, 0);
  }

  /**
   * Strings are truncated, and so trimmed, only when maxLength is positive. Byte arrays go through
   * formatBytes, which falls back to a 100-character limit.
   */
  public static String toText(Object value, int maxLength) {
    String result;
    if (value == null) {
      result = null;
    } else if (value instanceof String) {
      result = maxLength <= 0 ? (String)value : CommonUtils.truncate((String)value, maxLength);
    } else if (value instanceof byte[]) {
      result = CommonUtils.formatBytes((byte[])value, maxLength);
    } else {
      result = value.toString();
    }

    return result;
  }

  /**
   * repeatChar yields an empty string for a non-positive count, so text already at or over width
   * is left alone. 7 at width 2 with '0' gives "07", 123 gives "123", and null gives padding only.
   */
  public static String padLeft(Object value, int width, char padChar) {
    String text = CommonUtils.toDisplayString(value);
    return CommonUtils.repeatChar(width - CommonUtils.length(text), padChar) + CommonUtils.nullToEmpty(text);
  }

  /**
   * Uppercases the first character with the current locale, so under Turkish rules a leading i
   * becomes a dotted capital I.
   */
  public static String capitalize(String text){
    return CommonUtils.toUpperLocale(CommonUtils.substringRange(text, 0, 1)) + CommonUtils.substringFrom(text, 1);
  }

  /**
   * A begin at or past the end gives an empty string, and the exception from a negative begin is
   * caught with the same result. Null or empty text is returned unchanged.
   */
  public static String substringFrom(String text, int beginIndex){
    int textLength = CommonUtils.length(text);
    if (textLength > 0) {
      if (beginIndex >= textLength) {
        text = "";
      } else {
        try {
          text = text.substring(beginIndex);
        } catch (Exception e) {
          text = "";
        }
      }
    }
    return text;
  }

  /**
   * The end is clamped to the length, so ("abc", 1, 10) gives "bc". A begin past the end, a
   * negative begin or an end before the begin all produce an empty string.
   */
  public static String substringRange(String text, int beginIndex, int endIndex) {
    int textLength = CommonUtils.length(text);
    if (textLength > 0) {
      if (beginIndex >= textLength) {
        text = "";
      } else {
        try {
          text = text.substring(beginIndex, endIndex > textLength ? textLength : endIndex);
        } catch (Exception e) {
          text = "";
        }
      }
    }
    return text;
  }

  /**
   * These overloads pass null for the unused arguments, which formatTemplate reads as the end of
   * the argument list.
   */
  public static String formatTemplate(String key, String arg0) {
    return CommonUtils.formatTemplate(key, arg0, null, null, null);
  }

  public static String getNthTagContent(String text, String tag, int occurrence) {
    return CommonUtils.getNthTagContent(text, tag, occurrence, true);
  }

  /**
   * Each loop pass finds the next opening tag and moves start just past it, so start ends up after
   * the occurrence-th opening tag. Fewer openings than requested return null. With tag "a", the
   * text "<a>1</a><a>2</a>" and occurrence 2 give "2".
   */
  public static String getNthTagContent(String text, String tag, int occurrence, boolean trim) {
    String content = null;
    if (!CommonUtils.isEmpty(text) && !CommonUtils.isEmpty(tag) && occurrence > 0) {
      String openTag = CommonUtils.openTag(tag);
      int openTagLength = openTag.length();
      int start = 0;

      for(short i = 1; i <= occurrence; ++i) {
        start = text.indexOf(openTag, start);
        if (start < 0) {
          return content;
        }

        start += openTagLength;
      }

      // closeTag never returns an empty string, so the indexOf branch is the one taken. A missing
      // closing tag gives -1, which is below start and leaves the result null.
      int end = CommonUtils.isNotEmpty(CommonUtils.closeTag(tag)) ? text.indexOf(CommonUtils.closeTag(tag), start) : text.length();
      if (end >= start) {
        content = text.substring(start, end);
        if (trim) {
          content = CommonUtils.trimNonEmpty(content);
        }
      }
    }
    return content;
  }

  public static String formatTemplate(String key, String arg0, String arg1) {
    return CommonUtils.formatTemplate(key, arg0, arg1, null, null);
  }

  /**
   * fromIndex applies only to the start-marker search; an empty start marker means the beginning
   * of the text and an empty end marker its end. Missing markers or an empty span give null, so
   * ("a[b]c", "[", "]") gives "b" and ("a[]c", "[", "]") gives null.
   */
  public static String substringBetween(String text, String startMarker, String endMarker, int fromIndex){
    String result;
    if (CommonUtils.isEmpty(text)) {
      result = null;
    } else {
      int start = 0;
      int index;
      if (CommonUtils.isNotEmpty(startMarker)) {
        index = text.indexOf(startMarker, fromIndex);
        if (index < 0) {
          return null;
        }

        start = index + startMarker.length();
      }

      if (CommonUtils.isNotEmpty(endMarker)) {
        index = text.indexOf(endMarker, start);
      } else {
        index = text.length();
      }

      result = index <= start ? null : text.substring(start, index);
    }
    return result;
  }

  public static String formatTemplate(String key, String arg0, String arg1, String arg2) {
    return CommonUtils.formatTemplate(key, arg0, arg1, arg2, null);
  }

  /**
   * The template comes from getResourceOrDefault, then {0} to {3} are filled in order. A null
   * argument stops the chain, so later placeholders stay literal even when later arguments are
   * set. A template "Row {0} of {1}" with "3" and "10" gives "Row 3 of 10".
   */
  public static String formatTemplate(String key, String arg0, String arg1, String arg2, String arg3) {
    String result = CommonUtils.getResourceOrDefault(key);
    if (arg0 != null) {
      result = CommonUtils.replaceAll(result, "{0}", arg0);
      if (arg1 != null) {
        result = CommonUtils.replaceAll(result, "{1}", arg1);
        if (arg2 != null) {
          result = CommonUtils.replaceAll(result, "{2}", arg2);
          if (arg3 != null) {
            result = CommonUtils.replaceAll(result, "{3}", arg3);
          }
        }
      }
    }
    return result;
  }

  /**
   * Reads only the first tag pair; getNthTagContent reaches later ones.
   */
  public static String getTaggedContent(String text, String tag, boolean trim) {
    String content = CommonUtils.substringBetween(text, CommonUtils.openTag(tag), CommonUtils.closeTag(tag));
    return trim ? CommonUtils.trimNonEmpty(content) : content;
  }

  /**
   * Writes signed decimal byte values separated by commas after an optional prefix that is
   * extended with the byte count. Prefix "[BLOB]" with bytes {1, -2} and a large limit gives
   * "[BLOB]Len:2/1,-2". Null or empty input gives null.
   */
  public static String describeBytes(String prefix, byte[] bytes, int maxLength) {
    int index = 0;
    int byteCount = bytes == null ? 0 : bytes.length;
    String result;
    if (byteCount == 0) {
      result = null;
    } else{
      StringBuffer buffer = new StringBuffer();
      int textLength;
      if (prefix != null) {
        prefix = prefix + "Len:" + byteCount + "/";
        buffer.append(prefix);
      }

      // textLength adds each value's length plus one for its comma and the check runs before each
      // append, so the text may pass maxLength by one entry; the final truncate cuts it back to
      // maxLength.
      for(textLength = CommonUtils.length(prefix); index < byteCount && textLength <= maxLength; ++index) {
        String byteText = Byte.toString(bytes[index]);
        if (index > 0) {
          buffer.append(",");
        }
        buffer.append(byteText);
        textLength += CommonUtils.length(byteText) + 1;
      }
      result = CommonUtils.truncate(buffer.toString(), maxLength);
    }
    return result;
  }

  /**
   * Opens with a line break and the throwable's toString, then adds up to stackDepth frames, each
   * on its own line. A depth larger than the trace is lowered to the trace length, and zero or
   * negative depth adds no frames.
   */
  public static String getStackDescription(Throwable throwable, int stackDepth) {
    String description;
    if (throwable == null) {
      description = null;
    } else {
      StringBuffer buffer = new StringBuffer();
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      int traceLength;
      if (stackTrace == null) {
        traceLength = 0;
      } else {
        traceLength = stackTrace.length;
      }

      if (traceLength <= stackDepth) {
        stackDepth = traceLength;
      }

      buffer.append(CommonUtils.lineSeparator + "ExceptionDesc:" + CommonUtils.lineSeparator + throwable.toString());

      for(short i = 0; i < stackDepth; ++i) {
        buffer.append(CommonUtils.lineSeparator + " at " + stackTrace[i]);
      }
      description = buffer.toString();
    }
    return description;
  }

  /**
   * Uses the locale date-time pattern with ".SSS" milliseconds appended.
   */
  public static String formatTimestamp(Timestamp timestamp) {
    return CommonUtils.formatTimestamp(timestamp, CommonUtils.getTimeMillisPattern());
  }

  public static String formatTimestamp(Timestamp timestamp, String pattern) {
    return CommonUtils.formatDate(timestamp, pattern);
  }

  public static String formatDate(Date date) {
    return CommonUtils.formatDate(date, CommonUtils.getDatePattern());
  }

  /**
   * A new SimpleDateFormat is created on every call, so no format object is shared between
   * callers. A null date gives null.
   */
  public static String formatDate(Date date, String pattern) {
    return date == null ? null : CommonUtils.newDateFormat(pattern).format(date);
  }

  public static String formatBlob(byte[] bytes, int maxLength) {
    return CommonUtils.describeBytes("[BLOB]", bytes, maxLength);
  }

  /**
   * A null or empty running result is replaced by the next item, so {"a", "b", "c"} gives "a,b,c".
   * A null array gives null.
   */
  public static String joinWithComma(String[] items) {
    String result = null;
    if (items != null) {
      for(int i = 0; i < items.length; ++i) {
        result = CommonUtils.appendWithComma(result, items[i]);
      }
    }
    return result;
  }

  /**
   * Doubles and floats convert through their double value, BigInteger through its own constructor
   * and other numbers through longValue. Anything else is parsed by parseNumber and converted
   * again. Any failure, a non-numeric string included, returns defaultValue.
   */
  public static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
    try {
      if (value != null && !(value instanceof BigDecimal)) {
        if (CommonUtils.isDecimal(value)) {
          // new BigDecimal(double) keeps the full binary expansion, so 0.1 arrives with many
          // digits; setScale cuts it to ten decimals.
          defaultValue = new BigDecimal(((Number)value).doubleValue()).setScale(10, 4);
        } else if (value instanceof BigInteger) {
          defaultValue = new BigDecimal((BigInteger)value);
        } else if (CommonUtils.isNumber(value)) {
          defaultValue = new BigDecimal(((Number)value).longValue());
        } else {
          // NumberFormat.parse returns a Long or a Double, so the recursive call ends in one of
          // the numeric branches.
          defaultValue = CommonUtils.toBigDecimal(CommonUtils.parseNumber(value.toString()), defaultValue);
        }
      } else if (value != null) {
        defaultValue = (BigDecimal)value;
      }
    } catch (Exception e) {
    }
    return defaultValue;
  }

  public static NumberFormat getNumberFormat(Locale locale) {
    return CommonUtils.getNumberFormat(locale, null);
  }

  /**
   * The cast to DecimalFormat happens only when a pattern is given.
   */
  private static NumberFormat getNumberFormat(Locale locale, String pattern) {
    NumberFormat format = NumberFormat.getInstance(locale);
    if (CommonUtils.isNotEmpty(pattern)) {
      ((DecimalFormat)format).applyPattern(pattern);
    }

    return format;
  }

  /**
   * A null locale falls back to the current locale, while getNumberFormat passes its locale
   * straight to NumberFormat.
   */
  private static NumberFormat getNumberFormatForLocale(Locale locale, String pattern) {
    NumberFormat format = NumberFormat.getInstance(locale == null ? CommonUtils.getCurrentLocale() : locale);
    if (CommonUtils.isNotEmpty(pattern)) {
      ((DecimalFormat)format).applyPattern(pattern);
    }

    return format;
  }

  /**
   * Insertion sort into a new list: each item goes in front of the first entry it is strictly less
   * than, ignoring case, so equal items keep their input order. Items must be non-null. Lists of
   * zero or one element come back as the same reference.
   */
  public static ArrayList<String> sortIgnoreCase(ArrayList<String> list) {
    int count = CommonUtils.sizeOf(list);
    if (count > 1) {
      ArrayList<String> sorted = new ArrayList<>();
      for (int i = 0; i < count; ++i) {
        String item = list.get(i);
        int insertIndex = -1;
        for (int k = 0; k < sorted.size(); ++k) {
          if (item.compareToIgnoreCase(sorted.get(k)) < 0) {
            insertIndex = k;
            break;
          }
        }
        if (insertIndex < 0) {
          sorted.add(item);
        } else {
          sorted.add(insertIndex, item);
        }
      }
      list = sorted;
    }
    return list;
  }

  /**
   * Returns the file names newest first by last-modified time, reading each file through FileUtil
   * at dir plus a separator. The separator is taken from dir, or from the platform when dir has
   * none. Missing or zero-length files are left out of the result.
   */
  public static ArrayList<String> sortByModifiedTime(String dir, ArrayList<String> files) {
    int filesCount = CommonUtils.sizeOf(files);
    if (filesCount > 1) {
      String pathSep = CommonUtils.findPathSeparator(dir);
      if (pathSep == null) {
        pathSep = File.separator;
      }
      ArrayList sorted = new ArrayList();
      FileUtil fileUtil = FileUtil.getInstance();

      for(int i = 0; i < filesCount; ++i) {
        String fileName = files.get(i);
        File file = fileUtil.getFileOrNull(dir + pathSep + fileName);
        long fileLength = file == null ? 0L : file.length();
        if (fileLength > 0L) {
          long fileTime = file.lastModified();

          int sortedCount = sizeOf(sorted);
          int insertIndex = -1;

          // newest first: insert before the first older entry
          for(int k = 0; k < sortedCount; ++k) {
            String sortedEntry = (String) sorted.get(k);
            // The time is read back from the stored entry string with getParameter and toLong on
            // every comparison.
            long sortedTime = toLong(CommonUtils.getParameter(sortedEntry, "timeMsn"));
            // The comparison is strict, so a file with the same time as an entry goes after it,
            // and ties keep their input order.
            if (fileTime > sortedTime) {
              insertIndex = k;
              break;
            }
          }
          // Each entry is a "name=value;name=value" string that getParameter can decode again
          // below.
          String entry = "fileName=" + fileName + ";timeMsn=" + fileTime;
          if (insertIndex < 0) {
            sorted.add(entry);
          } else {
            sorted.add(insertIndex, entry);
          }
        }
      }
      int sortedCount = CommonUtils.sizeOf(sorted);
      // A new list is returned whenever there are two or more names, and the caller's list is left
      // as it was.
      files = new ArrayList<>();

      for(int i = 0; i < sortedCount; ++i) {
        files.add(CommonUtils.getParameter((String) sorted.get(i), "fileName"));
      }
    }

    return files;
  }

  public static Date toDate(long timeMillis) {
    return new Date(timeMillis);
  }

  /**
   * Resolved once: a JVM default language of Turkish selects turkishLocale, any other selects the
   * English locale. The choice holds until resetCache clears it.
   */
  public static Locale getCurrentLocale() {
    Locale locale = null;
    if (currentLocale != null) {
      locale = currentLocale;
    } else {
      if (CommonUtils.equalsIgnoreCaseNullSafe(Locale.getDefault().getLanguage(), "tr")) {
        currentLocale = turkishLocale;
      } else {
        currentLocale = englishLocale;
      }
      locale = currentLocale;
    }
    return locale;
  }

  /**
   * The casts keep only the low bits, so 70000 becomes 4464 instead of falling back to
   * defaultValue.
   */
  public static short toShort(Object value, short defaultValue) {
    return (short)((int)CommonUtils.toLong(value, (long)defaultValue));
  }

  /**
   * Only ASCII letters, digits and the underscore count; accented letters do not.
   */
  public static boolean isWordChar(char ch) {
    return ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || ch == '_';
  }

  public static boolean equalsNullSafe(Object a, Object b) {
    if (a == null && b == null) {
      return true;
    } else {
      return a != null && b != null ? a.equals(b) : false;
    }
  }

  /**
   * Accepts digits, any number of '.' or ',' characters and one leading sign. A lone separator or
   * a lone sign fails the length checks, so "-1,5" passes while "-", "," and "1-" do not. Null or
   * empty text is not numeric.
   */
  private static boolean isNumeric(String text) {
    boolean numeric = false;
    int textLength = CommonUtils.length(text);
    if (textLength == 0) {
      numeric = false;
    } else {
      for(short i = 0; i < textLength; ++i) {
        char ch = text.charAt(i);
        if (ch >= '0' && ch <= '9')
          continue;
        if (ch == '.' || ch == ',') {
          if (textLength < 2)
            return false;
          continue;
        }
        if (ch == '-' || ch == '+') {
          // a sign is only allowed in front
          if (i != 0 || textLength < 2)
            return false;
          continue;
        }
        return false;
      }
      numeric = true;
    }
    return numeric;
  }

  /**
   * Narrowing from long keeps the low 32 bits, just as toShort keeps the low 16.
   */
  public static int toInt(Object value, int defaultValue) {
    return (int)CommonUtils.toLong(value, (long)defaultValue);
  }

  /**
   * Compares each element's display string, so numbers and dates match by their formatted text and
   * object arrays by their first element.
   */
  public static int indexOfIgnoreCase2(ArrayList<Object> list, String value) {
    int index;
    int count = CommonUtils.sizeOf(list);
    for(int i = 0; i < count; ++i) {
      index = i;
      if (CommonUtils.equalsIgnoreCaseNullSafe(value, CommonUtils.toStringValue(list.get(i)))) {
        return index;
      }
    }
    index = -1;
    return index;
  }

  /**
   * The cast truncates toward zero, so 1.5 × 8.64E7 milliseconds counts as 1 and any partial
   * amount is dropped in either direction.
   */
  public static int diffDays(Date from, Date to){
    return (int)(CommonUtils.diffMillis(from, to) / 8.64E7D);
  }

  public static int lengthOf(String[] array) {
    return array == null ? 0 : array.length;
  }

  /**
   * Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
   */
  public static long roundToLong(double value) {
    return Math.round(value);
  }

  public static int roundToInt(double value) {
    return (int)CommonUtils.roundToLong(value);
  }

  /**
   * Capitalizes the language code to form the resource bundle suffix, for example "En" from "en".
   */
  public static String getLanguageCode(){
    Locale locale = CommonUtils.getCurrentLocale();
    return locale == null ? null : CommonUtils.capitalize(locale.getLanguage());
  }

  public static String spaces(int count) {
    return CommonUtils.repeatChar(count, ' ');
  }

  /**
   * Double, Float and BigDecimal are formatted with up to six decimals in the current locale, and
   * other numbers use toString. Timestamps and Dates are formatted with zero tails stripped, and
   * anything else goes through toText.
   */
  public static String toDisplayString(Object value) {
    String result;
    if (value == null) {
      result = null;
    } else if (value instanceof String) {
      result = (String)value;
    } else if (!(value instanceof Double) && !(value instanceof Float) && !(value instanceof BigDecimal)) {
      if (value instanceof Number) {
        result = value.toString();
      } else if (value instanceof Timestamp) {
        result = CommonUtils.formatTimestampTrimmed((Timestamp)value);
      } else if (value instanceof Date) {
        result = CommonUtils.formatDateTrimmed((Date)value);
      } else {
        result = CommonUtils.toText(value);
      }
    } else {
      result = CommonUtils.formatNumber((Number)value, 6);
    }
    return result;
  }

  /**
   * Trims before measuring, so surrounding spaces never count toward maxLength; null stays null.
   */
  public static String truncate(String text, int maxLength) {
    text = CommonUtils.trimNonEmpty(text);
    return CommonUtils.length(text) > maxLength ? text.substring(0, maxLength) : text;
  }

  /**
   * Replaces the value's first unusual character with the pattern's, but only within the first ten
   * characters, where the date part sits. The rest is appended unchanged, so a matching character
   * in the time part, such as before milliseconds, is not replaced. When either side has no such
   * character, or both already agree, the value is returned unchanged.
   */
  public static String convertSeparator(String value, String pattern) {
    String valueSeparator = CommonUtils.findFirstUnusualChar(value);
    if (valueSeparator != null) {
      String patternSeparator = CommonUtils.findFirstUnusualChar(pattern);
      if (patternSeparator != null && !CommonUtils.equalsNullSafe(valueSeparator, patternSeparator)) {
        if (CommonUtils.length(value) <= 10) {
          value = CommonUtils.replaceAll(value, valueSeparator, patternSeparator);
        } else {
          value = CommonUtils.replaceAll(value.substring(0, 10), valueSeparator, patternSeparator) + value.substring(10);
        }
      }
    }

    return value;
  }

  /**
   * Finds "key=" and returns the text up to the next delimiter character or the end. Delimiters
   * must be non-null once a match is found past index 0.
   */
  public static String getKeyValue(String text, String key, String delimiters) {
    String result = null;
    if (!CommonUtils.isEmpty(text) && !CommonUtils.isEmpty(key)) {
      int index = text.indexOf(key + "=");
      if (index >= 0) {
        char previous;
        if (index >= 1) {
          previous = text.charAt(index - 1);
          // the key is only part of a longer key, search further
          if (delimiters.indexOf(previous) < 0 && previous != '\n' && previous != ' ') {
            // The recursive search starts one character after the rejected match, so
            // getKeyValue("xid=1;id=2", "id", ";&") skips "xid" and returns "2".
            return CommonUtils.getKeyValue(text.substring(index + 1), key, delimiters);
          }
        }

        index += key.length() + 1;
        int textLength = text.length();

        int end;
        // The empty body only advances end to the first delimiter or the end of the text.
        for(end = index; end < textLength && delimiters.indexOf(text.charAt(end)) < 0; ++end) {
        }

        result = text.substring(index, end);
      }
    }
    return result;
  }

  public static String formatTimestampTrimmed(Timestamp timestamp) {
    return CommonUtils.stripZeroSuffix(CommonUtils.formatTimestamp(timestamp));
  }

  /**
   * A non-positive limit becomes 100 characters.
   */
  public static String formatBytes(byte[] bytes, int maxLength) {
    return CommonUtils.formatBlob(bytes, maxLength <= 0 ? 100 : maxLength);
  }

  public static String formatCalendar(Calendar calendar){
    return CommonUtils.formatDate(CommonUtils.toDate(calendar));
  }

  /**
   * Pads single-digit months, so month 3 gives "03".
   */
  public static String getMonthPadded(Calendar calendar) {
    return CommonUtils.padTwoDigits(Integer.toString(CommonUtils.getMonth(calendar)));
  }

  /**
   * Uses the locale date pattern followed by " HH:mm:ss".
   */
  public static String formatDateDefault(Date date) {
    return CommonUtils.formatDate(date, CommonUtils.getDateTimePattern());
  }

  public static int getDayOfMonth(Calendar calendar){
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public static Object firstNonNull(Object first, Object second) {
    return first != null ? first : second;
  }

  /**
   * Keeps maxLength - 2 characters plus two dots, so "abcdefgh" with 5 gives "abc..". A limit of 2
   * or less leaves the trimmed text uncut.
   */
  public static String abbreviate(String text, int maxLength){
    text = CommonUtils.trimNonEmpty(text);
    return maxLength > 2 && CommonUtils.length(text) > maxLength ? text.substring(0, maxLength - 2) + ".." : text;
  }

  /**
   * Replaces only the first occurrence; empty or null text is returned as is.
   */
  public static String replaceFirst(String text, String target, String replacement) {
    if (!CommonUtils.isEmpty(text)) {
      int index = text.indexOf(target);
      if (index >= 0) {
        text = CommonUtils.substringRange(text, 0, index) + replacement + CommonUtils.substringFrom(text, index + target.length());
      }
    }
    return text;
  }

  /**
   * stripZeroSuffix removes both a ".000" millisecond tail and a midnight time, so a value at
   * exactly midnight collapses to the ISO date alone.
   */
  public static String formatTimestampMillis(Timestamp timestamp) {
    return CommonUtils.stripZeroSuffix(CommonUtils.formatTimestamp(timestamp, CommonUtils.isoDatePattern + " HH:mm:ss.SSS"));
  }

  public static String formatDateTrimmed(Date date) {
    return CommonUtils.stripZeroSuffix(CommonUtils.formatDateDefault(date));
  }

  /**
   * Copies into a new list; a null array gives null, not an empty list.
   */
  public static ArrayList<Object> toList(String[] array) {
    ArrayList<Object> list;
    if (array == null) {
      list = null;
    } else {
      int count = array.length;
      list = new ArrayList<>();
      for(int i = 0; i < count; ++i) {
        list.add(array[i]);
      }
    }
    return list;
  }

  /**
   * Unlike most helpers here, parse failures are rethrown wrapped in a RuntimeException; only a
   * null pattern gives null. SimpleDateFormat is lenient by default, so out-of-range fields roll
   * over instead of failing.
   */
  public static Date parseDate(String text, String pattern) {
    try {
      return pattern == null ? null : CommonUtils.newDateFormat(pattern).parse(text);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean isTurkishLocale() {
    // Reflects the cached choice made by getCurrentLocale, not the JVM default at the time of the
    // call.
    return CommonUtils.equalsNullSafe(CommonUtils.getCurrentLocale(), turkishLocale);
  }

  /**
   * Only null and the empty string are blank; whitespace text and any non-string object, even an
   * empty array, are not.
   */
  public static boolean isBlankValue(Object value){
    boolean result = true;
    if (value != null) {
      if (value instanceof String) {
        if (((String) value).length() != 0) {
          result = false;
        }
      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * Accepts the listed words in any case. Anything else, null included, is false here and also
   * false for isFalseValue, so the two are not simple negations of each other.
   */
  public static boolean isTrueValue(String text) {
    return !CommonUtils.isEmpty(text) && (text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("evet"));
  }

  public static boolean isFalseValue(String text) {
    return !CommonUtils.isEmpty(text) && (text.equalsIgnoreCase("no") || text.equalsIgnoreCase("false") || text.equalsIgnoreCase("hayir"));
  }

  public static boolean containsValue(String[] array, String value) {
    return CommonUtils.indexOf(array, value) >= 0;
  }

  public static boolean notEquals(Object a, Object b) {
    return !CommonUtils.equalsNullSafe(a, b);
  }

  public static int length(String value){
    return isEmpty(value)? 0: value.length();
  }

  /**
   * The first call builds both the date and the date-time pattern through initPatterns, and they
   * stay until resetCache.
   */
  public static String getDatePattern() {
    if (cachedDatePattern == null) {
      CommonUtils.initPatterns();
    }
    return cachedDatePattern;
  }

  /**
   * Values of two or more characters come back unchanged.
   */
  public static String padTwoDigits(Object value) {
    return CommonUtils.padLeft(value, 2, '0');
  }

  /**
   * A non-positive count gives null, and text no longer than count is returned whole.
   */
  public static String lastChars(String text, int count) {
    if (count <= 0) {
      text = null;
    } else {
      int textLength = CommonUtils.length(text);
      if (textLength > count) {
        text = text.substring(textLength - count);
      }
    }
    return text;
  }

  /**
   * Literal replacement, not regular expressions, capped at 32767 rounds. The search resumes after
   * the inserted text, so a replacement containing the target is not replaced again: "a" to "aa"
   * in "aa" gives "aaaa". A null replacement or an empty target leaves the text unchanged.
   */
  public static String replaceAll(String text, String target, String replacement) {
    if (!CommonUtils.isEmpty(text) && !CommonUtils.isEmpty(target) && replacement != null) {
      int fromIndex = 0;
      for(int i = 0; i < 32767; ++i) {
        int index = text.indexOf(target, fromIndex);
        if (index < 0) {
          break;
        }

        text = CommonUtils.substringRange(text, 0, index) + replacement + CommonUtils.substringFrom(text, index + target.length());
        fromIndex = index + replacement.length();
      }
    }
    return text;
  }

  public static String getDayTwoDigits(Calendar calendar) {
    return CommonUtils.padTwoDigits(Integer.toString(CommonUtils.getDayOfMonth(calendar)));
  }

  /**
   * ISO date with seconds; midnight collapses to the date alone.
   */
  public static String formatDateTime(Date date) {
    return CommonUtils.stripZeroSuffix(CommonUtils.formatDate(date, CommonUtils.isoDatePattern + " HH:mm:ss"));
  }

  public static Timestamp parseTimestamp(String text, String pattern) {
    return CommonUtils.toTimestamp(CommonUtils.parseDate(text, pattern));
  }

  public static int getYear(Calendar calendar) {
    return calendar.get(Calendar.YEAR);
  }

  public static String getDateTimePattern(){
    if (cachedDateTimePattern == null) {
      CommonUtils.initPatterns();
    }
    return cachedDateTimePattern;
  }

  /**
   * First removes a zero fraction ending in ".0", ".00" or ".000" by cutting at the last ".0", so
   * "5.0" and "1.000" become "5" and "1". Then it removes a midnight time, cutting at the first "
   * 00:00".
   */
  public static String stripZeroSuffix(String text) {
    if (!CommonUtils.isEmpty(text)) {
      if (text.endsWith(".0") || text.endsWith(".00") || text.endsWith(".000")) {
        int dotIndex = text.lastIndexOf(".0");
        if (dotIndex > 0) {
          text = text.substring(0, dotIndex);
        }
      }

      // This check runs on text already shortened above, so " 00:00:00.000" loses both its
      // fraction and its time.
      if (text.endsWith(" 00:00") || text.endsWith(" 00:00:00")) {
        int timeIndex = text.indexOf(" 00:00");
        if (timeIndex > 0) {
          text = text.substring(0, timeIndex);
        }
      }
    }
    return text;
  }

  public static String substringBetween(String text, String startMarker, String endMarker) {
    return CommonUtils.substringBetween(text, startMarker, endMarker, 0);
  }

  public static BigDecimal toBigDecimal(Object value) {
    return CommonUtils.toBigDecimal(value, null);
  }

  /**
   * Calendar.getInstance uses the default time zone and locale.
   */
  public static Calendar toCalendar(Date date) {
    Calendar calendar;
    if (date == null) {
      calendar = null;
    } else {
      calendar = Calendar.getInstance();
      calendar.setTime(date);
    }
    return calendar;
  }

  /**
   * Two nulls are equal; a single null never equals a value.
   */
  public static boolean equalsIgnoreCaseNullSafe(String a, String b) {
    if (a == null && b == null) {
      return true;
    } else {
      return a != null && b != null ? a.equalsIgnoreCase(b) : false;
    }
  }

  public static long toLong(Object value) {
    return CommonUtils.toLong(value, 0L);
  }

  /**
   * Appends milliseconds to the locale date-time pattern, which detectPattern relies on for values
   * with a fractional second.
   */
  public static String getTimeMillisPattern() {
    return CommonUtils.getDateTimePattern() + ".SSS";
  }

  public static String getYearString(Calendar calendar) {
    return Integer.toString(CommonUtils.getYear(calendar));
  }

  public static Timestamp toTimestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }

  /**
   * Removes one outer pair only when both ends carry brackets, so "[x]" gives "x" and "[]" gives
   * an empty string.
   */
  public static String stripBrackets(String text) {
    int textLength = CommonUtils.length(text);
    if (textLength >= 2 && text.startsWith("[") && text.endsWith("]")) {
      text = text.substring(1, --textLength);
    }
    return text;
  }

  public static boolean notEqualsIgnoreCase(String a, String b) {
    return !CommonUtils.equalsIgnoreCaseNullSafe(a, b);
  }

  /**
   * When first is null or empty, second is returned as it is, even null. Otherwise the separator
   * is added after first even when second is null, so ("a", ",", null) gives "a,".
   */
  public static String appendIfPresent(String first, String separator, String second){
    if (!CommonUtils.isEmpty(first)) {
      String joined;
      if (separator != null) {
        joined = first + separator;
      } else {
        joined = first;
      }

      second = second != null ? joined + second : joined;
    }
    return second;
  }

  public static int toInt(Object value) {
    return CommonUtils.toInt(value, 0);
  }

  /**
   * Whole days from date up to now; a future date gives a negative count.
   */
  public static int daysSince(Date date){
    return CommonUtils.diffDays(date, null);
  }

  /**
   * The bundle is looked up once, under a name ending in the current language code. A missing
   * bundle or key reaches the caller as an exception, which getResourceOrNull and
   * getResourceOrDefault catch.
   */
  public static String getResource(String key){
    try {
      if (CommonUtils.resourceBundle == null) {
        CommonUtils.resourceBundle = ResourceBundle.getBundle("midavia.sqliteres.Res" + CommonUtils.getLanguageCode());
      }
      return CommonUtils.resourceBundle.getString(key);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * An empty string is replaced too, not only null.
   */
  public static String defaultIfEmpty(String text, String defaultValue) {
    return !CommonUtils.isEmpty(text) ? text : defaultValue;
  }

  public static void noOp() {}

  public static int getHour(Calendar calendar) {
    return calendar.get(Calendar.HOUR_OF_DAY);
  }

  /**
   * Formats the current time as "yyyyMMdd_HHmmss", which sorts in time order as plain text.
   */
  public static String getFileStamp() {
    String pattern = CommonUtils.datePattern + "_HHmmss";
    return CommonUtils.formatDate(CommonUtils.now(), pattern);
  }

  public static String getResourceOrNull(String key) {
    String value = null;
    try {
      value = CommonUtils.getResource(key);
    } catch (Exception e) {
    }
    return value;
  }

  /**
   * Uses ';' and '&' as delimiters, matching the entry strings built in sortByModifiedTime.
   */
  public static String getParameter(String text, String key) {
    return CommonUtils.getKeyValue(text, key, ";&");
  }

  public static short toShort(Object value) {
    return CommonUtils.toShort(value, (short)0);
  }

  /**
   * Spaces become dots to form the key, so "File open" looks up "File.open". When no resource is
   * found the text is kept, and empty text becomes null.
   */
  public static String resolveResource(String text) {
    if (CommonUtils.isEmpty(text)) {
      text = null;
    } else{
      String resource = CommonUtils.getResourceOrNull(CommonUtils.replaceAll(text, " ", "."));
      if (resource != null) {
        text = resource;
      }
    }
    return text;
  }

  public static String getHourPadded(Calendar calendar) {
    return CommonUtils.padTwoDigits(Integer.toString(CommonUtils.getHour(calendar)));
  }

  /**
   * Uses the JVM default locale, not the cached current locale.
   */
  public static NumberFormat getDefaultNumberFormat() {
    return CommonUtils.getNumberFormat(Locale.getDefault());
  }

  public static boolean isNumber(Object value) {
    return value instanceof Number;
  }

  /**
   * regex goes to String.split, so characters with a regex meaning such as '.' or '|' must be
   * escaped by the caller. Null text or an empty regex gives null.
   */
  public static String[] splitTrimmed(String text, String regex){
    String[] parts;
    if (text != null && !CommonUtils.isEmpty(regex)) {
      parts = text.split(regex);
      int count;
      if (parts == null) {
        count = 0;
      } else {
        count = parts.length;
      }

      if (count != 0) {
        for(int i = 0; i < count; ++i) {
          parts[i] = CommonUtils.trimNonEmpty(parts[i]);
        }
      }
    } else {
      parts = null;
    }
    return parts;
  }

  public static int getMinute(Calendar calendar) {
    return calendar.get(Calendar.MINUTE);
  }

  public static String formatNow() {
    return CommonUtils.formatDate(CommonUtils.now());
  }

  /**
   * A missing key comes back as the key behind a marker prefix instead of an exception, so a gap
   * shows up in the returned text.
   */
  public static String getResourceOrDefault(String key){
    String value;
    try {
      value = CommonUtils.getResource(key);
    } catch (Exception e) {
      value = "(res.key?)" + key;
    }
    return value;
  }

  /**
   * Each delimiter found ends one part and moves start past it; when none is left the rest is
   * added and the loop stops. "a;;b;" with ";" gives "a", "", "b" and "". Null or empty text or
   * delimiter gives null.
   */
  public static ArrayList splitByString(String text, String delimiter){
    int textLength = CommonUtils.length(text);
    int delimiterLength = CommonUtils.length(delimiter);
    if (textLength != 0 && delimiterLength != 0) {
      ArrayList parts = new ArrayList();
      int index;
      for(int start = 0; start <= textLength; start = index + delimiterLength) {
        index = text.indexOf(delimiter, start);
        if (index < start) {
          parts.add(text.substring(start));
          break;
        }

        parts.add(text.substring(start, index));
      }
      return parts;
    } else {
      return null;
    }
  }

  public static boolean isDouble(Object value) {
    return value instanceof Double;
  }

  /**
   * Compact "yyyyMMdd" form, which parseCompactDate reads back.
   */
  public static String formatToday() {
    return CommonUtils.formatDate(CommonUtils.now(), CommonUtils.datePattern);
  }

  /**
   * Cuts at the first marker; a missing marker gives null rather than the whole text.
   */
  public static String substringBefore(String text, String marker){
    String result = null;
    if (!CommonUtils.isEmpty(text) && !CommonUtils.isEmpty(marker)) {
      int index = text.indexOf(marker);
      if (index >= 0) {
        result = CommonUtils.substringRange(text, 0, index);
      }
    }
    return result;
  }

  public static String getMinutePadded(Calendar calendar) {
    return CommonUtils.padTwoDigits(Integer.toString(CommonUtils.getMinute(calendar)));
  }

  /**
   * SimpleDateFormat holds mutable state, and every caller receives its own instance.
   */
  public static SimpleDateFormat newDateFormat(String pattern){
    return new SimpleDateFormat(pattern);
  }

  public static boolean isFloat(Object value) {
    return value instanceof Float;
  }

  public static int getSecond(Calendar calendar) {
    return calendar.get(Calendar.SECOND);
  }

  /**
   * The date part follows the locale date pattern, while the time is always 24-hour HH:mm:ss built
   * from padded fields.
   */
  public static String formatNowDateTime(){
    Calendar calendar = Calendar.getInstance();
    return CommonUtils.formatCalendar(calendar) + " " + CommonUtils.formatTime(calendar);
  }

  /**
   * Takes '.' as the decimal mark when it appears after index 0, otherwise ','. A single trailing
   * "0" after the mark is removed, so "12.0" gives "12" while "12.50" stays. Text with neither
   * mark is unchanged.
   */
  public static String trimTrailingZero(String text) {
    int textLength = CommonUtils.length(text);
    if (textLength > 0) {
      String suffix = ".";
      if (text.indexOf(".") <= 0) {
        suffix = ",";
        if (text.indexOf(",") <= 0) {
          return text;
        }
      }

      suffix = suffix + "0";
      if (text.endsWith(suffix)) {
        text = text.substring(0, textLength - CommonUtils.length(suffix));
      }
    }
    return text;
  }

  /**
   * Everything after the first marker; no marker gives null, and a marker at the very end gives an
   * empty string.
   */
  public static String substringAfter(String text, String marker){
    String result = null;
    if (!CommonUtils.isEmpty(text) && !CommonUtils.isEmpty(marker)) {
      int index = text.indexOf(marker);
      if (index >= 0) {
        result = CommonUtils.substringFrom(text, CommonUtils.length(marker) + index);
      }
    }
    return result;
  }

  public static boolean isDecimal(Object value) {
    return CommonUtils.isDouble(value) || CommonUtils.isFloat(value);
  }

  /**
   * Object arrays are represented by their first element, and an empty array gives null.
   */
  public static String toStringValue(Object value){
    String result = null;
    if (value != null) {
      if (value instanceof Object[]) {
        Object[] values = (Object[])value;
        if (values.length != 0) {
          result = CommonUtils.toDisplayString(values[0]);
        }
      } else {
        result = CommonUtils.toDisplayString(value);
      }
    }
    return result;
  }

  public static String getSecondPadded(Calendar calendar) {
    return CommonUtils.padTwoDigits(Integer.toString(CommonUtils.getSecond(calendar)));
  }

  /**
   * Null gives null; other parse failures surface from parseDate as a RuntimeException.
   */
  public static Calendar parseCalendar(String text) {
    return text == null ? null : CommonUtils.toCalendar(CommonUtils.parseDateTime(text));
  }

  public static Date now() {
    return new Date();
  }

  /**
   * A null or "*" extension matches any non-empty name, and a name without a dot matches only an
   * empty extension. Otherwise the comparison includes the dot and ignores case, so "txt" and
   * ".TXT" both match "a.txt".
   */
  public static boolean hasExtension(String fileName, String extension){
    boolean matches = false;
    if (!CommonUtils.isEmpty(fileName)) {
      if (extension != null && !extension.equals("*")) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0) {
          if (CommonUtils.isEmpty(extension)) {
            matches = true;
          }
        } else {
          matches = CommonUtils.substringFrom(fileName, dotIndex).equalsIgnoreCase(!extension.startsWith(".") ? "." + extension : extension);
        }
      } else {
        matches = true;
      }
    }
    return matches;
  }

  public static int getMillisecond(Calendar calendar) {
    return calendar.get(Calendar.MILLISECOND);
  }

  /**
   * Cached after the first success. A failure is swallowed and leaves the cache null, so the next
   * call asks FileUtil again.
   */
  public static String getBaseDirectory(){
    String baseDirectory;
    if (cachedBaseDirectory != null) {
      baseDirectory = cachedBaseDirectory;
    } else {
      try {
        cachedBaseDirectory = FileUtil.getInstance().getBaseDirectory();
      } catch (Exception e) {
      }

      baseDirectory = cachedBaseDirectory;
    }
    return baseDirectory;
  }

  public static String getTaggedContent(String text, String tag) {
    return CommonUtils.getTaggedContent(text, tag, true);
  }

  public static Date parseDateTime(String text){
    String pattern = detectPattern(text);
    return CommonUtils.parseDate(CommonUtils.convertSeparator(text, pattern), pattern);
  }

  /**
   * Appends a fixed subfolder name to the base directory, using the separator kind found in it,
   * and caches the result.
   */
  public static String getAppDirectory() {
    String directory;
    if (appDirectory != null) {
      directory = appDirectory;
    } else {
      appDirectory = CommonUtils.getBaseDirectory();
      if (isSupported()) {
        String separator = findPathSeparator(appDirectory);
        appDirectory = appDirectory + separator + "DbStudio";
      }

      directory = appDirectory;
    }
    return directory;
  }

  public static String appendWithComma(String first, String second) {
    return CommonUtils.appendIfPresent(first, ",", second);
  }

  public static Date parseCompactDate(String text) {
    return CommonUtils.parseDate(text, CommonUtils.datePattern);
  }

  public static String getMillisecondString(Calendar calendar) {
    return Integer.toString(CommonUtils.getMillisecond(calendar));
  }

  /**
   * Places a fixed subfolder and file name under the application directory, joined with that
   * directory's separator kind, and caches the path.
   */
  public static String getConfigFilePath(){
    String path;
    if (configFilePath != null) {
      path = configFilePath;
    } else {
      String directory = CommonUtils.getAppDirectory();
      String separator = findPathSeparator(directory);
      configFilePath = directory + separator + "confSSql" + separator + "sqliteDbMan.ini";
      path = configFilePath;
    }
    return path;
  }

  /**
   * An empty or null first part yields the second part alone, without " and ".
   */
  public static String appendWithAnd(String first, String second) {
    return CommonUtils.appendIfPresent(first, " and ", second);
  }

  public static String formatTime(Calendar calendar) {
    return CommonUtils.getHourPadded(calendar) + ":" + CommonUtils.getMinutePadded(calendar) + ":" + CommonUtils.getSecondPadded(calendar);
  }

  public static Timestamp parseTimestampDefault(String text) {
    return CommonUtils.toTimestamp(CommonUtils.parseDateTime(text));
  }

  public static String getWebsiteUrl() {
    if (CommonUtils.websiteUrl == null) {
      CommonUtils.websiteUrl = "http://www.dbstudio.example";
    }
    return CommonUtils.websiteUrl;
  }

  /**
   * Recognises ISO-style text by a dash at index 4 and a length of at least ten, then adds a time
   * pattern that matches the number of time fields. Any other text gives null, so callers fall
   * back to the locale patterns.
   */
  public static String detectDateTimePattern(String text){
    String pattern;
    if (CommonUtils.length(text) >= 10 && text.indexOf("-") == 4) {
      pattern = CommonUtils.isoDatePattern;
      String timePattern = detectTimePattern(text);
      if (timePattern != null) {
        pattern = pattern + " " + timePattern;
      }
    } else {
      pattern = null;
    }
    return pattern;
  }

  public static Date toDate(Calendar calendar){
    return calendar == null ? null : calendar.getTime();
  }

  /**
   * Reads the part after the first space and counts its colon-separated fields: one gives "HH",
   * two "HH:mm", three or more "HH:mm:ss". A dot in the third field adds ".SSS". Text under six
   * characters, or without a space, gives null.
   */
  public static String detectTimePattern(String text) {
    String pattern;
    if (CommonUtils.length(text) < 6) {
      pattern = null;
    } else{
      String timePart = CommonUtils.substringAfter(text, " ");
      if (!CommonUtils.isEmpty(timePart)) {
        String[] parts = CommonUtils.splitTrimmed(timePart, ":");
        int count = CommonUtils.lengthOf(parts);
        if (count > 0) {
          pattern = "HH";
          if (count >= 2) {
            pattern = pattern + ":mm";
          }

          if (count >= 3) {
            pattern = pattern + ":ss";
            if (CommonUtils.length(CommonUtils.substringAfter(parts[2], ".")) > 0) {
              pattern = pattern + ".SSS";
            }
          }

        } else {
          pattern = null;
        }
      } else {
        pattern = null;
      }
    }
    return pattern;
  }

  /**
   * Resets the time-of-day fields in place and returns the same calendar, so buildDate formats
   * midnight.
   */
  private static Calendar clearTime(Calendar calendar) {
    if (calendar == null) {
      calendar = null;
    } else{
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
    }
    return calendar;
  }

  /**
   * Clears the locale and everything derived from it. The next use then reads the JVM default
   * locale again, reloads the bundle and rebuilds the date patterns. The directory and path caches
   * are kept.
   */
  public static void resetCache() {
    currentLocale = null;
    resourceBundle = null;
    CommonUtils.cachedValue = null;
    CommonUtils.cachedDatePattern = null;
    CommonUtils.cachedDateTimePattern = null;
    cachedDateSeparator = null;
    CommonUtils.cachedStamp = null;
    if (resetState <= 1) {
      resetState = (byte)-1;
    }
    CommonUtils.noOp();
  }

  /**
   * Tries the ISO form first and otherwise parses with the locale patterns through parseDateTime.
   */
  public static Date parseDateAuto(String text) {
    String pattern = CommonUtils.detectDateTimePattern(text);
    return pattern == null ? CommonUtils.parseDateTime(text) : CommonUtils.parseDate(text, pattern);
  }

  public static boolean isSupported(){
    return true;
  }

  /**
   * Same detection as parseDateAuto, with the result returned as a Timestamp.
   */
  public static Timestamp parseTimestampAuto(String text) {
    String pattern = CommonUtils.detectDateTimePattern(text);
    return pattern == null ? CommonUtils.parseTimestampDefault(text) : CommonUtils.parseTimestamp(text, pattern);
  }

  /**
   * Turkish uses the fixed dotted patterns. Other locales start from the JVM short date format,
   * whose year letters are counted and whose first separator is found. Spaces are removed, or
   * turned into dots when there is no other separator. A short year is widened to four letters, so
   * "M/d/yy" becomes "M/d/yyyy", and the date-time pattern appends " HH:mm:ss". With no separator
   * at all, as when the format is not a SimpleDateFormat, the dotted patterns apply.
   */
  private static void initPatterns() {
    if (CommonUtils.isTurkishLocale()) {
      cachedDateSeparator = ".";
      CommonUtils.cachedDatePattern = CommonUtils.dottedDatePattern;
      CommonUtils.cachedDateTimePattern = CommonUtils.dottedDateTimePattern;
    } else {
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
      String pattern;
      if (dateFormat instanceof SimpleDateFormat) {
        pattern = ((SimpleDateFormat)dateFormat).toPattern();
      } else {
        pattern = null;
      }
      int length = CommonUtils.length(pattern);
      int spaceIndex = -1;
      int yearCount = 0;
      char separator = 0;

      // count year letters and find the first separator of the locale's short date pattern
      for (short i = 0; i < length; ++i){
        char ch = pattern.charAt(i);
        if (ch == 'y') {
          ++yearCount;
        } else if (ch == ' ') {
          spaceIndex = i;
        } else if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && separator == 0) {
          separator = ch;
        }
      }

      // A pattern such as "d MM yyyy" has no other separator, so its spaces become dots and it
      // yields "d.MM.yyyy" with '.' as separator.
      if (spaceIndex >= 0){
        String replacement;
        if (separator <= 0) {
          replacement = ".";
          separator = ".".charAt(0);
        } else {
          replacement = "";
        }
        pattern = CommonUtils.replaceAll(pattern, " ", replacement);
      }

      if (separator <= 0) {
        cachedDateSeparator = ".";
        CommonUtils.cachedDatePattern = CommonUtils.dottedDatePattern;
        CommonUtils.cachedDateTimePattern = CommonUtils.dottedDateTimePattern;
      } else {
        // Only the first run of y letters is replaced, and a count of exactly four, or none,
        // leaves the pattern as it is.
        if (yearCount != 4 && yearCount > 0) {
          pattern = CommonUtils.replaceFirst(pattern, CommonUtils.repeatChar(yearCount, 'y'), CommonUtils.repeatChar(4, 'y'));
        }
        cachedDateSeparator = Character.toString(separator);
        CommonUtils.cachedDatePattern = pattern;
        CommonUtils.cachedDateTimePattern = pattern + " HH:mm:ss";
      }
    }
  }

  /**
   * Whitespace-only text is not empty.
   */
  public static boolean isEmpty(String text){
    return text == null || text.length() == 0;
  }

  public static boolean isNotEmpty(String text) {
    return !CommonUtils.isEmpty(text);
  }

  public static String nullToEmpty(String str) {
    return str == null ? "" : str;
  }

  public static String quoteSingle(String text) {
    return "'" + text + "'";
  }

  public static String quoteDouble(String text) {
    return "\"" + text + "\"";
  }

  /**
   * isNumeric screens the characters first and throws NumberFormatException before any parse. The
   * parse itself uses the JVM default locale, not the cached current locale, so the meaning of ','
   * and '.' follows that default.
   */
  public static Number parseNumber(String value) throws ParseException {
    if (!isNumeric(value))
      throw new NumberFormatException(value + " is invalid number!");
    return CommonUtils.getDefaultNumberFormat().parse(value);
  }
}
