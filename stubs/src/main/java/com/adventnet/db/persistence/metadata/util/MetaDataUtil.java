package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host's metadata lookup: table definitions read from the stand-in database's
 * catalog.
 */
public class MetaDataUtil
{
	/**
	 * The table's definition, the name matched ignoring case, or null when there is no such table.
	 */
	public static TableDefinition getTableDefinitionByName(String tableName) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			DatabaseMetaData metaData = connection.getMetaData();
			String schema = connection.getSchema();
			// The catalog keeps names as created (unquoted ones upper-cased), so look for the stored spelling
			String name = null;
			try (ResultSet tables = metaData.getTables(null, schema, null, null))
			{
				while (name == null && tables.next())
				{
					if (tables.getString("TABLE_NAME").equalsIgnoreCase(tableName))//No I18N
					{
						name = tables.getString("TABLE_NAME");//No I18N
					}
				}
			}
			if (name == null)
			{
				return null;
			}
			Map<String, ColumnDefinition> columns = new HashMap<>();
			try (ResultSet result = metaData.getColumns(null, schema, name, null))
			{
				while (result.next())
				{
					// The name is a pattern there, where _ matches any character
					if (result.getString("TABLE_NAME").equals(name))//No I18N
					{
						columns.put(result.getString("COLUMN_NAME"), new ColumnDefinition(dataType(result.getInt("DATA_TYPE"), result.getString("TYPE_NAME"))));//No I18N
					}
				}
			}
			Map<Short, String> keyColumns = new TreeMap<>();
			try (ResultSet result = metaData.getPrimaryKeys(null, schema, name))
			{
				while (result.next())
				{
					keyColumns.put(result.getShort("KEY_SEQ"), result.getString("COLUMN_NAME"));//No I18N
				}
			}
			return new TableDefinition(columns, keyColumns.isEmpty() ? null : new PrimaryKeyDefinition(new ArrayList<>(keyColumns.values())));
		}
	}

	private static String dataType(int sqlType, String typeName)
	{
		return switch (sqlType)
		{
			case Types.VARCHAR, Types.CHAR -> "CHAR";//No I18N
			case Types.NVARCHAR, Types.NCHAR, Types.CLOB, Types.NCLOB, Types.LONGVARCHAR -> "NCHAR";//No I18N
			case Types.BIGINT -> "BIGINT";//No I18N
			case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> "INTEGER";//No I18N
			case Types.BOOLEAN, Types.BIT -> "BOOLEAN";//No I18N
			case Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC -> "DOUBLE";//No I18N
			case Types.DATE -> "DATE";//No I18N
			case Types.TIMESTAMP -> "DATETIME";//No I18N
			default -> typeName;
		};
	}
}
