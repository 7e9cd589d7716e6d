package com.adventnet.persistence.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's cache repository: values cached with the tables they were read from,
 * dropped as soon as one of those tables is written.
 */
public class CacheRepository
{
	private record Entry(Object value, List<?> tableNames)
	{
	}

	private final Map<Object, Entry> entries = new HashMap<>();

	public synchronized Object getFromCache(Object key)
	{
		Entry entry = entries.get(key);
		return entry == null ? null : entry.value();
	}

	public synchronized void addToCache(Object key, Object value, List tableNames)
	{
		entries.put(key, new Entry(value, tableNames));
	}

	/**
	 * Drops every entry read from the table; called after each write to it.
	 */
	public synchronized void tableChanged(String tableName)
	{
		entries.values().removeIf(entry -> entry.tableNames().stream().anyMatch(name -> tableName.equalsIgnoreCase(String.valueOf(name))));
	}
}
