package com.calvodex.zrmeinteg.sdputils;

import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API-based modules (the host's own and custom modules that Analytics gets from their field
 * meta-info). Their definitions, with the "custom_module" and "CI" templates and the modules and
 * columns that are not renamed in Analytics, are a help desk's api_based_modules.json.
 */
public class APIBasedModuleManager
{
	private static final APIBasedModuleManager API_BASED_MODULE_MANAGER = new APIBasedModuleManager();
	private static final String DEFINITIONS_FILE = File.separator + "api_based_modules.json";//No I18N

	// API name -> module name, as of the last modeling run
	private JSONObject instanceMapping = new JSONObject();

	public static APIBasedModuleManager getInstance()
	{
		return API_BASED_MODULE_MANAGER;
	}

	private static String definitionsFile() throws Exception
	{
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		return zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, DEFINITIONS_FILE);
	}

	private static JSONObject definitions() throws Exception
	{
		return IntegCommonUtil.getInstance().getJsonObject(definitionsFile());
	}

	/**
	 * Module -> its details: apiName, baseTable, pkcolumn, isDefault and parentObject (a List).
	 */
	public HashMap getApiBasedTablesDetails() throws Exception
	{
		HashMap details = new HashMap();
		JSONObject modules = definitions().getJSONObject("modules");
		for (String moduleName : modules.keySet())
		{
			details.put(moduleName, new HashMap(modules.getJSONObject(moduleName).toMap()));
		}
		return details;
	}

	/**
	 * A module without details of its own takes those of the CI or the custom-module template.
	 */
	public Object getParamValueForApiBased(String moduleName, String key) throws Exception
	{
		HashMap details = getApiBasedTablesDetails();
		HashMap module = (HashMap) details.get(moduleName);
		if (module == null)
		{
			String apiName = getApiName(moduleName);
			module = (HashMap) details.get((apiName != null && ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isCIModule(apiName)) ? "CI" : "custom_module");
		}
		return module.get(key);
	}

	/**
	 * From the definitions, else from the last run's mapping, else from the host's custom modules.
	 */
	public String getApiName(String moduleName) throws Exception
	{
		HashMap module = (HashMap) getApiBasedTablesDetails().get(moduleName);
		if (module != null)
		{
			return (String) module.get("apiName");
		}
		for (Map<?, ?> mapping : List.of(instanceMapping.toMap(), ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getApiBasedModulesList()))
		{
			for (Map.Entry<?, ?> entry : mapping.entrySet())
			{
				if (moduleName.equals(entry.getValue()))
				{
					return (String) entry.getKey();
				}
			}
		}
		return null;
	}

	private JSONObject fields(String moduleName, JSONObject metaInfo) throws Exception
	{
		String parentObject = (String) ((List) getParamValueForApiBased(moduleName, "parentObject")).get(0);
		return (parentObject != null && !parentObject.equals("")) ? metaInfo.getJSONObject("fields").getJSONObject(parentObject).getJSONObject("fields") : metaInfo.getJSONObject("fields");
	}

	/**
	 * The module's Analytics columns: its key column, then each field's display name, with their types.
	 */
	public HashMap<String, String> customColumnDetail(String moduleName, JSONObject metaInfo) throws Exception
	{
		HashMap<String, String> columns = new LinkedHashMap<>();
		columns.put((String) getParamValueForApiBased(moduleName, "pkcolumn"), "long");//No I18N
		JSONObject fields = fields(moduleName, metaInfo);
		for (String fieldName : fields.keySet())
		{
			JSONObject field = fields.getJSONObject(fieldName);
			columns.put(field.getString("display_name"), field.getString("type"));
		}
		return columns;
	}

	public HashMap<String, Long> displayNamesIDs(JSONObject fields)
	{
		HashMap<String, Long> ids = new HashMap<>();
		for (String fieldName : fields.keySet())
		{
			ids.put(fields.getJSONObject(fieldName).getString("display_name"), fields.getJSONObject(fieldName).getLong("id"));
		}
		return ids;
	}

	/**
	 * Old -> new display name of each field (by id) whose display name changed.
	 */
	public HashMap<String, String> renameColumnDetail(JSONObject oldFields, JSONObject newFields, String moduleName)
	{
		HashMap<String, String> renamed = new HashMap<>();
		HashMap<Long, String> newNames = new HashMap<>();
		for (Map.Entry<String, Long> newField : displayNamesIDs(newFields).entrySet())
		{
			newNames.put(newField.getValue(), newField.getKey());
		}
		for (Map.Entry<String, Long> oldField : displayNamesIDs(oldFields).entrySet())
		{
			String newName = newNames.get(oldField.getValue());
			if (newName != null && !newName.equals(oldField.getKey()))
			{
				ZRLogger.log(Level.INFO, "Field of module {0} renamed from {1} to {2}", new Object[]{moduleName, oldField.getKey(), newName});
				renamed.put(oldField.getKey(), newName);
			}
		}
		return renamed;
	}

	public Map getIgnoredColumnDetails() throws Exception
	{
		return definitions().getJSONObject("ignoredColumns").toMap();
	}

	public List getIgnoredModulesDetails() throws Exception
	{
		return definitions().getJSONArray("ignoredModules").toList();
	}

	/**
	 * The saved modules file, or null before the first run.
	 */
	public JSONObject readModulesFile(String path) throws Exception
	{
		return new File(path).exists() ? IntegCommonUtil.getInstance().getJsonObject(path) : null;
	}

	public void writeModulesFile(JSONObject modules, String path) throws Exception
	{
		Files.writeString(new File(path).toPath(), modules.toString());
	}

	public void setInstanceMapping(JSONObject mapping)
	{
		instanceMapping = mapping;
	}

	/**
	 * Ignored modules and columns that were renamed stay ignored under their new names.
	 */
	public void updatingRenamedColAndModules(Map renamedModules, Map renamedColumns) throws Exception
	{
		JSONObject definitions = definitions();
		JSONArray ignoredModules = definitions.getJSONArray("ignoredModules");
		JSONObject ignoredColumns = definitions.getJSONObject("ignoredColumns");
		for (int i = 0; i < ignoredModules.length(); i++)
		{
			if (renamedModules.containsKey(ignoredModules.getString(i)))
			{
				ignoredModules.put(i, renamedModules.get(ignoredModules.getString(i)));
			}
		}
		for (Object oldName : renamedModules.keySet())
		{
			if (ignoredColumns.has((String) oldName))
			{
				ignoredColumns.put((String) renamedModules.get(oldName), ignoredColumns.remove((String) oldName));
			}
		}
		for (Object moduleName : renamedColumns.keySet())
		{
			JSONArray columns = ignoredColumns.optJSONArray((String) moduleName);
			Map renamed = (Map) renamedColumns.get(moduleName);
			for (int i = 0; columns != null && i < columns.length(); i++)
			{
				if (renamed.containsKey(columns.getString(i)))
				{
					columns.put(i, renamed.get(columns.getString(i)));
				}
			}
		}
		writeModulesFile(definitions, definitionsFile());
	}
}
