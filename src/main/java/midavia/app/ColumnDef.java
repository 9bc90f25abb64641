/*
 * Holds one table column's metadata and an optional current value, and renders them as SQL column
 * text. toColumnDefinition puts the name before toSqlDefinition, which is built from sqlType, size
 * and notNull. toString adds an abbreviated value. The one-letter type code is used only by
 * getTypeName, which maps it to a type word and caches the result.
 */
package midavia.app;

import static midavia.sqlitecommon.CommonUtils.*;

public class ColumnDef
{
	private String name = null;
	private String description = null;
	private String typeName = null;
	/**
	 * One-letter code read by getTypeName; until setType is called it holds the char default,
	 * which maps to no type name.
	 */
	private char type;
	private Integer size = null;
	private Boolean notNull = null;
	private String sqlType = null;
	private Integer precision = null;
	private Integer scale = null;
	private String comment = null;
	private String constraint = null;
	private Object defaultValue = null;
	private Object value = null;
	
	public String getName()
	{
		return name;
	}
	
	public void setType(char type)
	{
		this.type = type;
	}
	
	public void setNotNull(Boolean notNull)
	{
		this.notNull = notNull;
	}
	
	public void setSize(Integer size)
	{
		this.size = size;
	}
	
	public void setValue(Object value)
	{
		this.value = value;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getSqlType()
	{
		return sqlType;
	}
	
	public void setDefaultValue(Object defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	public void setSqlType(String sqlType)
	{
		this.sqlType = sqlType;
	}
	
	/**
	 * The first mapped name is cached in typeName, so a later setType does not change what this
	 * returns. An unmapped code leaves typeName null, and the mapping is tried again on the next
	 * call.
	 */
	public String getTypeName()
	{
		if (typeName != null)
		{
			return typeName;
		}
		else if (this.type == 'i')
		{
			this.typeName = "INTEGER";
		}
		else if (this.type == 'c')
		{
			this.typeName = "VARCHAR";
		}
		else if (this.type == 's')
		{
			this.typeName = "SMALLINT";
		}
		else if (this.type == 'l')
		{
			this.typeName = "BIGINT";
		}
		else if (this.type == 'b')
		{
			this.typeName = "BYTE";
		}
		else if (this.type == 'n')
		{
			this.typeName = "DECIMAL";
		}
		else if (this.type == 'e')
		{
			this.typeName = "BIGDECIMAL";
		}
		else if (this.type == 'd')
		{
			this.typeName = "DATE";
		}
		else if (this.type == 't')
		{
			this.typeName = "TIMESTAMP";
		}
		else if (this.type == 'C')
		{
			this.typeName = "LONGCHAR";
		}
		else if (this.type == 'B')
		{
			this.typeName = "BLOB";
		}
		return this.typeName;
	}
	
	public char getType()
	{
		return this.type;
	}
	
	public Integer getSize()
	{
		return this.size;
	}
	
	public Boolean getNotNull()
	{
		return this.notNull;
	}
	
	public Object getValue()
	{
		return this.value;
	}
	
	public Object getDefaultValue()
	{
		return this.defaultValue;
	}
	
	/**
	 * A null notNull counts as nullable.
	 */
	public boolean isNotNull()
	{
		return notNull != null && notNull.booleanValue();
	}
	
	/**
	 * Uses sqlType, not getTypeName. Example: sqlType VARCHAR, size 20 and notNull true give
	 * VARCHAR(20) NOT NULL. With sqlType VARCHAR(10) the size is not appended, because the type
	 * already has a parenthesised part.
	 */
	public String toSqlDefinition()
	{
		StringBuilder sql = new StringBuilder();
		String sqlType = getSqlType();
		sql.append(sqlType);
		Integer size = getSize();
		if (toInt(size) > 0)
		{
			if (substringBetween(sqlType, "(", ")") == null)
			{
				sql.append("(" + size + ")");
			}
		}
		if (isNotNull())
		{
			sql.append(" NOT NULL"); 
		}
		return sql.toString();
	}
	
	public String toColumnDefinition()
	{
		return getName() + " " + toSqlDefinition();
	}
	
	@Override
	public String toString()
	{
		String definition = toColumnDefinition();
		Object value = getValue();
		if(value == null)
		{
			return definition;
		}
		// The value is turned to text and cut to 50 characters by abbreviate before it is
		// appended.
		value = toText(value);
		value = abbreviate((String)value, 50);
		return definition + ", value:" + value;
	}
}
