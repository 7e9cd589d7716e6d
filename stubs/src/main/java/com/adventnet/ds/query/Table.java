package com.adventnet.ds.query;

/**
 * Stand-in for the host's query table: a table name with an optional alias, as queries name it.
 */
public class Table
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName)
	{
		this(tableName, null);
	}

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias != null ? tableAlias : tableName;
	}

	/**
	 * The table as written in FROM or JOIN, names plain or double-quoted; the alias only when it
	 * differs from the name.
	 */
	public String toSQL(boolean quoted)
	{
		String sql = Column.quote(tableName, quoted);
		return getTableAlias().equals(tableName) ? sql : sql + " " + Column.quote(getTableAlias(), quoted);
	}
}
