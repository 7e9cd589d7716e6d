package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the host's select query: a base table, LEFT JOINs, select columns and criteria.
 * Removing a column only marks it, so callers can remove while they iterate the select columns.
 */
public interface SelectQuery
{
	void addSelectColumn(Column column);

	List<Column> getSelectColumns();

	void removeSelectColumn(Column column);

	boolean isColumnRemoved(Column column);

	void processRemoveColumns();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List<Join> getJoins();

	Table getBaseTable();
}
