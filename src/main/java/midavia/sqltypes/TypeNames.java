/*
 * Holds the SQL column type names as a shared, publicly writable array.
 */
package midavia.sqltypes;

public class TypeNames {

	public static final String[] typeNames = new String[] { "INTEGER", "VARCHAR", "SMALLINT", "BYTE", 
			"BIGINT", "DECIMAL", "BIGDECIMAL", "DATE", "TIMESTAMP", "LONGCHAR", "BLOB" };
}
