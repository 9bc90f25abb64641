/*
 * Converts between raw text, typed Java values and SQL literal text for a small set of column
 * types. Each type is identified either by a type name such as VARCHAR or by a one-character code.
 * The code predicates drive formatValue, which turns raw text into literal text, and parseValue,
 * which turns it into a typed Java value; toSqlLiteral does the same starting from an already
 * typed object. The name predicates and the LIKE/AND/OR token checks are standalone tests, and
 * parseTableNames pulls table names out of a SELECT statement's FROM section. All members are
 * static and keep no state.
 */
package midavia.sqltypes;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import midavia.sqlitecommon.CommonUtils;
import midavia.sqlitecommon.FileUtil;

public class ValueConverter {

	/**
	 * Chooses the literal form by runtime class: strings and dates are quoted, numbers are written
	 * bare, and a blank value becomes the unquoted word null.
	 */
	public static String toSqlLiteral(final Object value) {
		String str;

		if (CommonUtils.isBlankValue(value)) {
			str = "null";
		} else if (value instanceof String) {
			str = CommonUtils.quoteSingle((String) value);
		} else if (value instanceof Integer) {
			str = value.toString();
		} else if (value instanceof BigDecimal) {
			str = value.toString();
		} else if (value instanceof Double || value instanceof Float) {
			str = value.toString();
		} else if (value instanceof Timestamp) {
			str = CommonUtils.quoteSingle(CommonUtils.formatTimestampMillis((Timestamp) value));
		} else if (value instanceof Date) {
			//date must be checked after timestamp
			str = CommonUtils.quoteSingle(CommonUtils.formatDateTime((Date) value));
		} else {
			// Any other class, for example Long or Boolean, falls back to toString without quotes,
			// so Boolean.TRUE is written as true.
			str = value.toString();
		}
		return str;
	}

	public static boolean isTimeCode(char c) {
		return c == 't';
	}

	public static boolean isDateCode(char c) {
		return c == 'd';
	}

	public static boolean isBlobCode(char c) {
		return c == 'B';
	}

	public static boolean isLongTextCode(char c) {
		return c == 'e';
	}

	/**
	 * Blank text always yields null whatever the code. Integral codes i, s, l, b and any unknown
	 * code return the text unchanged, so the caller must already pass text that is a valid SQL
	 * number.
	 */
	public static String formatValue(String value, char typeChar) {
		// Codes n and e both reach the decimal branch, so 12,5 comes out as 12.5.
		if (CommonUtils.isEmpty(value)) value = "null";
		else if (isTextCode(typeChar)) value = CommonUtils.quoteSingle(value);
		else if (isBigDecimalCode(typeChar)) value = CommonUtils.replaceFirst(value, ",", ".");
		else if (isDateCode(typeChar)) value = CommonUtils.quoteSingle(CommonUtils.formatDateTime(CommonUtils.parseDateTime(value)));
		else if (isTimeCode(typeChar)) value = CommonUtils.quoteSingle(CommonUtils.formatTimestampMillis(CommonUtils.parseTimestampDefault(value)));
		else if (isBlobCode(typeChar)) value = "null";
		
		return value;
	}

	public static boolean isCharCode(char c) {
		return c == 'c';
	}

	/**
	 * Counts the long text code e as decimal, so this method, isNumericCode, formatValue and
	 * parseValue all treat e as a number.
	 */
	public static boolean isBigDecimalCode(char c) {
		return isDecimalCode(c) || isLongTextCode(c);
	}

	public static boolean isClobCode(char c) {
		return c == 'C';
	}

	public static boolean isStringType(String typeStr) {
		return isVarchar(typeStr) || isText(typeStr) || isChar(typeStr);
	}

	public static boolean isNumericCode(char c) {
		return isIntegralCode(c) || isBigDecimalCode(c);
	}

	public static boolean isBinary(String typeStr) {
		return isBlob(typeStr) || isLongBinary(typeStr);
	}

	public static boolean isIntegralCode(char c) {
		return isIntCode(c) || isShortCode(c) || isByteCode(c) || isLongCode(c);
	}

	public static boolean isLongString(String typeStr) {
		return isLongChar(typeStr) || isLongText(typeStr);
	}

	public static boolean isTextCode(char c) {
		return isCharCode(c) || isClobCode(c);
	}

	public static boolean isLike(String token) {
		return token != null && "LIKE".equalsIgnoreCase(token);
	}

	/**
	 * Matches only the two words joined by a single space, passed in as one token.
	 */
	public static boolean isNotLike(String token) {
		return token != null && "NOT LIKE".equalsIgnoreCase(token);
	}

	public static boolean isNull(String token) {
		return token != null && "NULL".equalsIgnoreCase(token);
	}

	public static boolean isOr(String token) {
		return token != null && "OR".equalsIgnoreCase(token);
	}

	public static boolean isAnd(String token) {
		return token != null && "AND".equalsIgnoreCase(token);
	}

	public static boolean isDecimalCode(char c) {
		return c == 'n';
	}

	public static boolean isIntCode(char c) {
		return c == 'i';
	}

	public static boolean isShortCode(char c) {
		return c == 's';
	}

	public static boolean isByteCode(char c) {
		return c == 'b';
	}

	public static boolean isLongCode(char c) {
		return c == 'l';
	}

	/**
	 * Name predicates compare exactly and case-sensitively, so varchar or VARCHAR(20) does not
	 * match; the token checks above ignore case instead.
	 */
	public static boolean isClob(final String typeStr) {
		return typeStr != null && typeStr.equals("CLOB");
	}

	public static boolean isInteger(final String typeStr) {
		return typeStr != null && typeStr.equals("INTEGER");
	}

	public static boolean isDate(final String typeStr) {
		return typeStr != null && typeStr.equals("DATE");
	}

	public static boolean isLongBinary(final String typeStr) {
		return typeStr != null && typeStr.equals("LONGBINARY");
	}

	public static boolean isBigInt(final String typeStr) {
		return typeStr != null && typeStr.equals("BIGINT");
	}

	public static boolean isLongText(final String typeStr) {
		return typeStr != null && typeStr.equals("LONGTEXT");
	}

	public static boolean isLongChar(final String typeStr) {
		return typeStr != null && typeStr.equals("LONGCHAR");
	}

	public static boolean isText(final String typeStr) {
		return typeStr != null && typeStr.equals("TEXT");
	}

	public static boolean isChar(final String typeStr) {
		return typeStr != null && typeStr.equals("CHAR");
	}

	public static boolean isBlob(final String typeStr) {
		return typeStr != null && typeStr.equals("BLOB");
	}

	public static boolean isSmallInt(final String typeStr) {
		return typeStr != null && typeStr.equals("SMALLINT");
	}

	public static boolean isByte(final String typeStr) {
		return typeStr != null && typeStr.equals("BYTE");
	}

	public static boolean isVarchar(final String typeStr) {
		return typeStr != null && typeStr.equals("VARCHAR");
	}

	/**
	 * Returns null for blank text and the text itself for codes c and C. Otherwise the result's
	 * class follows the code, and a number that fails to parse throws out of this method.
	 */
	public static Object parseValue(String textValue, final char typeChar) throws Exception {
		if (CommonUtils.isEmpty(textValue)) return null;
		if (isTextCode(typeChar)) return textValue;
		
		final Object value;
		if (isIntCode(typeChar)) value = Integer.valueOf(textValue);
		else if (isShortCode(typeChar)) value = Short.valueOf(textValue);
		else if (isLongCode(typeChar)) value = Long.valueOf(textValue);
		else if (isByteCode(typeChar)) value = Byte.valueOf(textValue);
		else if (isBigDecimalCode(typeChar)) {
			String converted = CommonUtils.replaceFirst(textValue, ",", ".");
			value = new BigDecimal(converted);
		} else if (isDateCode(typeChar)) {
			// Dates and times come back as normalised strings, not as Date or Timestamp objects.
			textValue = CommonUtils.formatDateTime(CommonUtils.parseDateTime(textValue));
			value = textValue;
		}
		else if (isTimeCode(typeChar)) {
			textValue = CommonUtils.formatTimestampMillis(CommonUtils.parseTimestampDefault(textValue));
			value = textValue;
		}
		else if (isBlobCode(typeChar)) {
			//BLOB content is read from the file named by the value
			FileUtil fileUtil = FileUtil.getInstance();
			int blobMaxSize = 50000000; 
			value = fileUtil.readBytesFrom(textValue, Integer.valueOf(blobMaxSize));
		} else {
			value = textValue;
		}
		return value;
	}

	/**
	 * Returns null when there is no FROM or no tokens after it. The table section ends at the
	 * first WHERE, else the first GROUP BY, else the first ORDER BY, else the end of the string.
	 * For example, select a from T1 x, T2 where b=1 gives the section T1 x, T2 and the result [T1,
	 * T2].
	 */
	public static ArrayList<String> parseTableNames(final String selectSql) {
		String sqlUpper = CommonUtils.toUpperEnglish(selectSql);
		int fromPos = sqlUpper.indexOf("FROM");
		if (fromPos < 0) return null;

		int tableSectionStartPos = fromPos + "FROM".length();
		
		int tableSectionEndPos = sqlUpper.indexOf("WHERE", tableSectionStartPos);
		if (0 > tableSectionEndPos) tableSectionEndPos = sqlUpper.indexOf("GROUP BY", tableSectionStartPos);
		if (0 > tableSectionEndPos) tableSectionEndPos = sqlUpper.indexOf("ORDER BY", tableSectionStartPos);
		final String tableSection;
		// Positions found in the upper-cased copy index into the original string, so this needs
		// toUpperEnglish to keep the length unchanged.
		if (0 <= tableSectionEndPos) tableSection = selectSql.substring(tableSectionStartPos, tableSectionEndPos);
		else tableSection = selectSql.substring(tableSectionStartPos);

		ArrayList<String> tokens = CommonUtils.splitByString(tableSection, ",");
		int tokenCount = CommonUtils.sizeOf(tokens);
		if (tokenCount == 0) return null;
		ArrayList<String> tableNames = new ArrayList<String>();
		for (short i = 0; i < tokenCount; i++) {
			String currentTableTokenPlusAlias = CommonUtils.trimNonEmpty(CommonUtils.toText(tokens.get(i)));
			//strip the table alias after the first space
			int spacePos = currentTableTokenPlusAlias.indexOf(' ');
			// Cutting at the first space drops the alias, and also drops an AS keyword together
			// with the alias.
			if (spacePos > 0) currentTableTokenPlusAlias = currentTableTokenPlusAlias.substring(0, spacePos);
			tableNames.add(currentTableTokenPlusAlias);
		}
		return tableNames;
	}
}
