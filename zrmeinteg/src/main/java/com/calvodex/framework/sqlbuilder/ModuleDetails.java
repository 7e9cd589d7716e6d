package com.calvodex.framework.sqlbuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module of the definitions: its tables by alias (or name), and the key of its base table.
 */
public class ModuleDetails
{
	public String baseTable = null;
	public Map<String, TableDetails> tableDetails = new LinkedHashMap<>();
}
