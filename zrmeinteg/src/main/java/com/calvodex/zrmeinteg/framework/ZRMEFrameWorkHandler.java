package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * What the integration asks of the help desk: the current help desk and its folder, messages,
 * persistence, and the host's modules, fields and credentials.
 */
public class ZRMEFrameWorkHandler
{
	private static final ZRMEFrameWorkHandler ZR_HANDLER = new ZRMEFrameWorkHandler();
	private static final String MESSAGES = "ZRMEMessages";//No I18N
	// The shipped defaults of a help desk's folder, under zreports/ on the class path.
	private static final String[] DEFAULT_FILES = {"ZRMEModules.xml", "ZRMEModulesCopy.xml", "database_sql_queries.xml", "zrsettings.properties", "api_based_modules.json", "newmodules/base.xml"};//No I18N

	public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL()
	{
		return ZR_HANDLER;
	}

	public void loadMDHDetails(Long helpdeskId)
	{
		MDHThreadLocal.setHelpdesk(helpdeskId);
	}

	/**
	 * The host names the help desk of a scheduled run in the task's input.
	 */
	public Long getHelpDeskIDForTask(DataObject taskInputDO) throws Exception
	{
		Row input = (taskInputDO == null) ? null : taskInputDO.getFirstRow("TaskInput");//No I18N
		return (input == null) ? null : input.getLong("HELPDESKID");//No I18N
	}

	/**
	 * A host that never ran the request migration has nothing to migrate.
	 */
	public boolean isRequestMigrationCompleted() throws Exception
	{
		Row migration = DataAccessUtil.getInstance().get("MigrationStatus", new Criteria(Column.getColumn("MigrationStatus", "NAME"), "Request", Criteria.EQUAL)).getFirstRow("MigrationStatus");//No I18N
		return migration == null || Boolean.TRUE.equals(migration.get("ISCOMPLETED"));//No I18N
	}

	public String getResourceBuldleString(String key)
	{
		return ResourceBundle.getBundle(MESSAGES).getString(key);
	}

	public String getResourceBuldleString(String key, Object[] args)
	{
		return MessageFormat.format(getResourceBuldleString(key), args);
	}

	public String getUSResourceBuldleString(String key)
	{
		return ResourceBundle.getBundle(MESSAGES, Locale.US).getString(key);
	}

	public void resetcolumnAliasCache()
	{
		SyncOperations.getInstance().resetModuleColumns();
	}

	public String getRootDir()
	{
		return System.getProperty("helpdesk.home", System.getProperty("user.dir"));//No I18N
	}

	/**
	 * dir, then the current help desk's folder, then file (which starts with a separator). The
	 * folder gets the shipped defaults when it is first used.
	 */
	public synchronized String getESMDir(String dir, String file) throws Exception
	{
		String helpdeskDir = dir + File.separator + MDHThreadLocal.getHelpdesk();
		if (!new File(helpdeskDir).exists())
		{
			for (String name : DEFAULT_FILES)
			{
				copyDefault(helpdeskDir, name);
			}
		}
		return helpdeskDir + file;
	}

	/**
	 * Puts the shipped default of one of the current help desk's files back.
	 */
	public void resetToDefault(String file) throws Exception
	{
		copyDefault(getESMDir(getRootDir() + ZRMEHandlerConstant.ZREPORTS, ""), file.substring(1).replace(File.separatorChar, '/'));
	}

	private void copyDefault(String helpdeskDir, String name) throws Exception
	{
		File target = new File(helpdeskDir, name);
		target.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/zreports/" + name))//No I18N
		{
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public DataObject constructDataObject()
	{
		return new DataObject();
	}

	public void addDataObject(DataObject dataObject) throws Exception
	{
		DataAccessUtil.getInstance().add(dataObject);
	}

	public void deleteData(Criteria criteria) throws Exception
	{
		DataAccessUtil.getInstance().delete(criteria.getColumn().getTableAlias(), criteria);
	}

	public DataObject getDataObject(SelectQuery query) throws Exception
	{
		return DataAccessUtil.getInstance().get(query);
	}

	public void updateDataObject(DataObject dataObject) throws Exception
	{
		DataAccessUtil.getInstance().update(dataObject);
	}

	/**
	 * Adds the host's additional fields of a module ("AllModules": of every module) to the module
	 * definitions. Fields of tables the definitions lack, or already hold, are left alone.
	 */
	public void populateModuleAdditionalFields(String moduleName) throws Exception
	{
		Criteria criteria = "AllModules".equals(moduleName) ? null : new Criteria(Column.getColumn("AdditionalField", "MODULENAME"), moduleName, Criteria.EQUAL);//No I18N
		Iterator<Row> fields = DataAccessUtil.getInstance().get("AdditionalField", criteria).getRows("AdditionalField");//No I18N
		while (fields.hasNext())
		{
			Row field = fields.next();
			ModuleDetails module = AQBManager.getInstance().getModuleDetails(field.getString("MODULENAME"));
			TableDetails table = (module == null) ? null : module.tableDetails.get(field.getString("TABLENAME"));
			if (table != null && (table.columns == null || !table.columns.containsKey(field.getString("ALIAS"))))
			{
				TableModeler.getInstance().addNewColumn(field.getString("MODULENAME"), field.getString("TABLENAME"), field.getString("ALIAS"), field.getString("COLUMNNAME"), field.getString("FIELDTYPE"));
			}
		}
	}

	/**
	 * The help desks share their tables (rows carry HELPDESKID), so no table is named per help desk.
	 */
	public String getMDHDynamicTableName(String tableName)
	{
		return tableName;
	}

	/**
	 * The host's custom modules: API name to display name.
	 */
	public LinkedHashMap getApiBasedModulesList() throws Exception
	{
		LinkedHashMap modules = new LinkedHashMap();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ApiModule", new Criteria(Column.getColumn("ApiModule", "ISCUSTOM"), Boolean.TRUE, Criteria.EQUAL)).getRows("ApiModule");//No I18N
		while (rows.hasNext())
		{
			Row row = rows.next();
			modules.put(row.getString("APINAME"), row.getString("DISPLAYNAME"));
		}
		return modules;
	}

	public String getActiveDatabase()
	{
		return ReportUtil.getInstance().getActiveDBServer();
	}

	public int getDBVersion() throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			return connection.getMetaData().getDatabaseMajorVersion();
		}
	}

	private Row getApiModule(String apiName) throws Exception
	{
		return DataAccessUtil.getInstance().get("ApiModule", new Criteria(Column.getColumn("ApiModule", "APINAME"), apiName, Criteria.EQUAL)).getFirstRow("ApiModule");//No I18N
	}

	public boolean isModuleExist(String apiName) throws Exception
	{
		return getApiModule(apiName) != null;
	}

	public String getApiModuleName(String apiName) throws Exception
	{
		Row module = getApiModule(apiName);
		return (module == null) ? null : module.getString("DISPLAYNAME");
	}

	/**
	 * The module's fields as the host describes them: {"fields": {name: {"display_name", "type", "id"}}}.
	 */
	public JSONObject getMetaInfo(String apiName) throws Exception
	{
		return new JSONObject(getApiModule(apiName).getString("METAINFO"));
	}

	public boolean isCIModule(String apiName) throws Exception
	{
		Row module = getApiModule(apiName);
		return module != null && Boolean.TRUE.equals(module.get("ISCI"));
	}

	/**
	 * The display name of the module's parent, or null.
	 */
	public String getParentModule(String apiName) throws Exception
	{
		Row module = getApiModule(apiName);
		return (module == null || module.getString("PARENTAPINAME") == null) ? null : getApiModuleName(module.getString("PARENTAPINAME"));
	}

	/**
	 * The host can switch a module off; a module it says nothing of is enabled.
	 */
	public boolean isModuleEnabled(String moduleName) throws Exception
	{
		Row status = DataAccessUtil.getInstance().get("ModuleStatus", new Criteria(Column.getColumn("ModuleStatus", "MODULENAME"), moduleName, Criteria.LIKE)).getFirstRow("ModuleStatus");//No I18N
		return status == null || !Boolean.FALSE.equals(status.get("ISENABLED"));
	}

	/**
	 * The host's stored OAuth client: the current help desk's own, or (false) the one of whichever
	 * help desk holds it. A credential that is not found throws NullPointerException.
	 */
	public JSONObject getZROauthCredentials(Object credentialId, boolean ofCurrentHelpdesk) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("OAuthCredential", "CREDENTIALID"), credentialId, Criteria.EQUAL);//No I18N
		if (ofCurrentHelpdesk)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("OAuthCredential", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));//No I18N
		}
		Row credential = DataAccessUtil.getInstance().get("OAuthCredential", criteria).getFirstRow("OAuthCredential");//No I18N
		JSONObject credentials = new JSONObject();
		credentials.put("clientid", credential.getString("CLIENTID"));
		credentials.put("clientsecret", credential.getString("CLIENTSECRET"));
		credentials.put("refreshtoken", credential.getString("REFRESHTOKEN"));
		return credentials;
	}

	/**
	 * Sends the request that the config describes (requestType, url, headers) and returns the body.
	 */
	public Object getResponseObject(HashMap config) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((String) config.get("url"))).method((String) config.get("requestType"), HttpRequest.BodyPublishers.noBody());
		JSONObject headers = (JSONObject) config.get("headers");
		if (headers != null)
		{
			for (String name : headers.keySet())
			{
				request.header(name, headers.getString(name));
			}
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
