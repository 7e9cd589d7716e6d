package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the select query of a module: the asked columns (aliases, or "*" for all) of its tables
 * under their aliases, each table joined to the table it hangs from.
 */
public class QueryGenerator
{
	private final String moduleName;
	private List<String> fields = List.of();

	public QueryGenerator(String moduleName)
	{
		this.moduleName = moduleName;
	}

	public void addFields(String[] fieldAliases)
	{
		fields = Arrays.asList(fieldAliases);
	}

	public SelectQuery getSelectQuery() throws Exception
	{
		ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
		Map<String, Table> tables = new HashMap<>();
		for (Map.Entry<String, TableDetails> table : module.tableDetails.entrySet())
		{
			tables.put(table.getKey(), new Table(table.getValue().name, table.getKey()));
		}
		SelectQuery query = new SelectQueryImpl(tables.get(module.baseTable));
		for (Map.Entry<String, TableDetails> entry : module.tableDetails.entrySet())
		{
			TableDetails table = entry.getValue();
			if (!entry.getKey().equals(module.baseTable))
			{
				String parentKey = (table.joinwith != null) ? table.joinwith : table.parenttable;
				String joinColumn = joinColumn(module.tableDetails.get(parentKey).name, table.name);
				query.addJoin(new Join(tables.get(parentKey), tables.get(entry.getKey()), joinColumn, joinColumn));
			}
			for (ColumnDetails columnDetails : table.columns.values())
			{
				if (fields.contains("*") || fields.contains(columnDetails.alias))
				{
					Column column = new Column(entry.getKey(), columnDetails.name);
					column.setColumnAlias(columnDetails.alias);
					query.addSelectColumn(column);
				}
			}
		}
		return query;
	}

	/**
	 * Tables hang together by a key column of one name: the joined table's key held by its parent,
	 * else the parent's key held by the joined table.
	 */
	private static String joinColumn(String parentTable, String joinedTable) throws Exception
	{
		TableDefinition parent = MetaDataUtil.getTableDefinitionByName(parentTable);
		String joinedKey = MetaDataUtil.getTableDefinitionByName(joinedTable).getPrimaryKey().getColumnList().get(0);
		return parent.hasColumn(joinedKey) ? joinedKey : parent.getPrimaryKey().getColumnList().get(0);
	}
}
