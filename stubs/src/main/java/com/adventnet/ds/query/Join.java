package com.adventnet.ds.query;

/**
 * Stand-in for the host's query join: a LEFT JOIN of a table on a column of the base table
 * equal to a column of the joined table.
 */
public class Join
{
	private final Table baseTable;
	private final Table joinTable;
	private final String baseColumn;
	private final String joinColumn;

	public Join(Table baseTable, Table joinTable, String baseColumn, String joinColumn)
	{
		this.baseTable = baseTable;
		this.joinTable = joinTable;
		this.baseColumn = baseColumn;
		this.joinColumn = joinColumn;
	}

	/**
	 * The join as SQL, names plain or double-quoted.
	 */
	public String toSQL(boolean quoted)
	{
		return "LEFT JOIN " + joinTable.toSQL(quoted) + " ON " + new Column(baseTable.getTableAlias(), baseColumn).toSQL(quoted) + "=" + new Column(joinTable.getTableAlias(), joinColumn).toSQL(quoted);//No I18N
	}
}
