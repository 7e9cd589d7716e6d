package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

/**
 * Stand-in for the host's data access: reads rows into data objects and writes them back, on the
 * stand-in database (see RelationalAPI). Every write drops the cache entries read from the table.
 */
public class DataAccessUtil
{
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(tableName, "*"));//No I18N
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * The rows a single-table query selects, under the base table's name.
	 */
	public DataObject get(SelectQuery query) throws Exception
	{
		StringJoiner columns = new StringJoiner(", ");//No I18N
		for (Column column : query.getSelectColumns())
		{
			if (!query.isColumnRemoved(column))
			{
				columns.add(column.toSQL(false));
			}
		}
		List<Object> values = new ArrayList<>();
		String sql = "SELECT " + columns + " FROM " + query.getBaseTable().toSQL(false);//No I18N
		if (query.getCriteria() != null)
		{
			sql += " WHERE " + query.getCriteria().toSQL(false, values);//No I18N
		}
		DataObject dataObject = new DataObject();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = prepare(connection, sql, values); ResultSet result = statement.executeQuery())
		{
			ResultSetMetaData metaData = result.getMetaData();
			while (result.next())
			{
				Row row = new Row(query.getBaseTable().getTableName());
				for (int i = 1; i <= metaData.getColumnCount(); i++)
				{
					Object value = result.getObject(i);
					// A CLOB is only readable while the result set is open, so it is kept as text
					row.set(metaData.getColumnLabel(i), value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value);
				}
				row.markStored();
				dataObject.addRow(row);
			}
		}
		return dataObject;
	}

	/**
	 * Inserts the rows not read from the database; columns not set get their defaults.
	 */
	public void add(DataObject dataObject) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			for (Iterator<Row> rows = dataObject.getRows(); rows.hasNext();)
			{
				Row row = rows.next();
				if (!row.isFromDatabase())
				{
					StringJoiner columns = new StringJoiner(", ");//No I18N
					StringJoiner placeholders = new StringJoiner(", ");//No I18N
					List<Object> values = new ArrayList<>();
					for (String column : row.getChangedColumns())
					{
						columns.add(column);
						placeholders.add("?");//No I18N
						values.add(row.get(column));
					}
					execute(connection, "INSERT INTO " + row.getTableName() + " (" + columns + ") VALUES (" + placeholders + ")", values);//No I18N
					CacheManager.getCacheRepository().tableChanged(row.getTableName());
				}
			}
		}
	}

	/**
	 * Writes the columns set since each row was read, found by the table's primary key.
	 */
	public void update(DataObject dataObject) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			for (Iterator<Row> rows = dataObject.getRows(); rows.hasNext();)
			{
				Row row = rows.next();
				if (row.isFromDatabase() && !row.getChangedColumns().isEmpty())
				{
					StringJoiner assignments = new StringJoiner(", ");//No I18N
					StringJoiner key = new StringJoiner(" AND ");//No I18N
					List<Object> values = new ArrayList<>();
					for (String column : row.getChangedColumns())
					{
						assignments.add(column + " = ?");//No I18N
						values.add(row.get(column));
					}
					for (String column : MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey().getColumnList())
					{
						key.add(column + " = ?");//No I18N
						values.add(row.get(column));
					}
					execute(connection, "UPDATE " + row.getTableName() + " SET " + assignments + " WHERE " + key, values);//No I18N
					row.markStored();
					CacheManager.getCacheRepository().tableChanged(row.getTableName());
				}
			}
		}
	}

	public int delete(String tableName, Criteria criteria) throws Exception
	{
		List<Object> values = new ArrayList<>();
		String sql = "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(false, values));//No I18N
		int count;
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			count = execute(connection, sql, values);
		}
		CacheManager.getCacheRepository().tableChanged(tableName);
		return count;
	}

	private static int execute(Connection connection, String sql, List<Object> values) throws SQLException
	{
		try (PreparedStatement statement = prepare(connection, sql, values))
		{
			return statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++)
		{
			statement.setObject(i + 1, values.get(i));
		}
		return statement;
	}
}
