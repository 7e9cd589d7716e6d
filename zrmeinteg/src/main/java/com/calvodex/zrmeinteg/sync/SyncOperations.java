package com.calvodex.zrmeinteg.sync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The column aliases of each module's sync query, in select order, that the import sends.
 */
public class SyncOperations
{
	private static final SyncOperations SYNC_OPERATIONS = new SyncOperations();

	private final Map<String, List<String>> moduleColumns = new ConcurrentHashMap<>();

	public static SyncOperations getInstance()
	{
		return SYNC_OPERATIONS;
	}

	public void addModuleColumns(String moduleName, List<String> columns)
	{
		moduleColumns.put(moduleName, columns);
	}

	public List<String> getModuleColumns(String moduleName)
	{
		return moduleColumns.get(moduleName);
	}

	public void resetModuleColumns()
	{
		moduleColumns.clear();
	}
}
