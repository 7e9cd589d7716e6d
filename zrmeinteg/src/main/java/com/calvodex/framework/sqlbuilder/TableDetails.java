package com.calvodex.framework.sqlbuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of a module. Each field is the table attribute of the same name (matchingCols is
 * "matchingcols"); otherDetails holds every attribute as written, columns are keyed by alias.
 */
public class TableDetails
{
	public String name, alias, pkColumn, parenttable, joinwith, matchingCols, regularSyncCriteria, fullSyncCriteria, concatQuery, query;
	public String description, parentModule, createdTime, dependency, isTemplateTable, nonAppTables, uniqueColumns;
	public boolean isMultiSelectTable, esmCriteriaAllTables, isUniquePK, hugeDataDump;
	public boolean timeBound = true;
	public Map<String, String> otherDetails = new HashMap<>();
	public Map<String, ColumnDetails> columns = null;
}
