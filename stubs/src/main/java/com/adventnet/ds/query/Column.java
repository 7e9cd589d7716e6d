package com.adventnet.ds.query;

/**
 * Stand-in for the host's query column: a column of a table (by the table's alias in the query),
 * with an optional column alias, and the COUNT and DISTINCT forms of it. Equality is identity.
 */
public class Column
{
	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private boolean distinct;
	private boolean count;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public Column count()
	{
		Column column = derive();
		column.count = true;
		return column;
	}

	public Column distinct()
	{
		Column column = derive();
		column.distinct = true;
		return column;
	}

	// A new column, so the one it comes from stays as it is in the query
	private Column derive()
	{
		Column column = new Column(tableAlias, columnName);
		column.distinct = distinct;
		column.count = count;
		return column;
	}

	/**
	 * The column as written in SQL: alias.COLUMN, names plain or double-quoted, inside DISTINCT and
	 * COUNT when it is such a form. The column alias is left to the caller.
	 */
	public String toSQL(boolean quoted)
	{
		String sql = quote(tableAlias, quoted) + "." + ("*".equals(columnName) ? columnName : quote(columnName, quoted));//No I18N
		if (distinct)
		{
			sql = "DISTINCT " + sql;//No I18N
		}
		return count ? "COUNT(" + sql + ")" : sql;//No I18N
	}

	static String quote(String name, boolean quoted)
	{
		return quoted ? "\"" + name + "\"" : name;//No I18N
	}
}
