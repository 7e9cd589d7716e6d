package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uploads the current help desk's records to its Analytics workspace: every module that has an
 * entry in database_sql_queries.xml. The upload state (UploadStatus, UploadType, LastSyncTime,
 * AdminMessage) is kept in the help desk's settings.
 */
public class DataSyncer
{
	private static final DataSyncer DATA_SYNCER = new DataSyncer();

	// Modules that upload in full the next time, whatever the upload type
	private final Set fullSyncModules = Collections.synchronizedSet(new HashSet());

	public static DataSyncer getInstance()
	{
		return DATA_SYNCER;
	}

	/**
	 * The host schedules each help desk's upload under this name.
	 */
	public static String getUploadScheduleName()
	{
		return "ZRDataUpload_" + MDHThreadLocal.getHelpdesk();//No I18N
	}

	public String getUploadStatus() throws Exception
	{
		String status = ConfigurationInterface.getConfigDetails("UploadStatus");
		return (status == null) ? "Idle" : status;//No I18N
	}

	/**
	 * "Regular" once an upload to the workspace completed; null when it can't be read.
	 */
	public String getUploadType()
	{
		try
		{
			return ConfigurationInterface.getConfigDetails("UploadType");
		}
		catch (Exception e)
		{
			ZRLogger.log(Level.INFO, "Upload type could not be read", e);
			return null;
		}
	}

	public void setFullSyncModules(Set modules)
	{
		fullSyncModules.addAll(modules);
	}

	/**
	 * Reads the workspace first, so that a missing one raises ServerException 7103 to the task;
	 * then models it and uploads the records changed since the last upload (all, the first time).
	 */
	public void startUploadData(HashMap userObject) throws Exception
	{
		ConfigurationInterface zrConfigurator = ConfigurationInterface.getInstance();
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
		zrConfigurator.getWorkspaceMetadata(reportClient);
		zrConfigurator.setConfigDetails("UploadStatus", "Running");
		try
		{
			boolean isInitial = !"Regular".equalsIgnoreCase(getUploadType());
			String lastSyncTime = ConfigurationInterface.getConfigDetails("LastSyncTime");
			long fromDate = (isInitial || lastSyncTime == null) ? 0 : Long.parseLong(lastSyncTime);
			long startTime = System.currentTimeMillis();
			TableModeler tableModeler = TableModeler.getInstance();
			tableModeler.startModeling(isInitial);
			NodeList queries = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)).getElementsByTagName("Query");
			for (int i = 0; i < queries.getLength(); i++)
			{
				Element entry = (Element) queries.item(i);
				boolean isFullSync = fullSyncModules.remove(entry.getAttribute("tablename")) || isInitial;
				String query = tableModeler.getSyncQuery(entry.getAttribute("tablename"), isFullSync ? 0 : fromDate, isFullSync, false);
				if (query != null)
				{
					upload(reportClient, entry, query, isFullSync);
				}
			}
			zrConfigurator.setConfigDetails("LastSyncTime", String.valueOf(startTime));
			zrConfigurator.setConfigDetails("UploadType", "Regular");
		}
		finally
		{
			zrConfigurator.setConfigDetails("UploadStatus", "Idle");
		}
	}

	/**
	 * A full upload imports as the entry says (replacing the table); a regular one updates the rows
	 * that match on the entry's matching columns and adds the others.
	 */
	private void upload(ReportClient reportClient, Element entry, String query, boolean isFullSync) throws Exception
	{
		String moduleName = entry.getAttribute("tablename");
		List<String> htmlFields = Arrays.asList(entry.getAttribute("htmlField").split(","));
		List<String> columns = SyncOperations.getInstance().getModuleColumns(moduleName);
		List<List<Object>> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query))
		{
			// A module's own query registers no columns; its result names them.
			if (columns == null)
			{
				columns = new ArrayList<>();
				for (int c = 1; c <= result.getMetaData().getColumnCount(); c++)
				{
					columns.add(result.getMetaData().getColumnLabel(c));
				}
			}
			while (result.next())
			{
				List<Object> row = new ArrayList<>();
				for (int c = 1; c <= columns.size(); c++)
				{
					Object value = result.getObject(c);
					// HTML fields go up as their text.
					row.add((value instanceof String && htmlFields.contains(columns.get(c - 1))) ? ((String) value).replaceAll("<[^>]*>", "") : value);
				}
				rows.add(row);
			}
		}
		HashMap config = new HashMap();
		config.put("MATCHING_COLUMNS", entry.getAttribute("matchingcols"));
		ConfigurationInterface zrConfigurator = ConfigurationInterface.getInstance();
		reportClient.importData(reportClient.getURI(ConfigurationInterface.getConfigDetails("EmailID"), zrConfigurator.getZRDatabaseName(), moduleName), isFullSync ? entry.getAttribute("importtype") : "UPDATEADD", columns, rows, config);//No I18N
		ZRLogger.log(Level.INFO, "Uploaded {0} rows of {1}", new Object[]{rows.size(), moduleName});
	}

	/**
	 * The workspace is gone: creates it again as setup does (for the asset build a blank one with
	 * the allowed template tables, else a copy of the template) and uploads from scratch. The
	 * API-based modules and the modeled state start over, since the new workspace holds none of them.
	 */
	public void reInitiateSync(HashMap userObject) throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		HashMap orgDet = ConfigurationInterface.getInstance().getConfiguredValues();
		if (ServiceDeskUtil.getInstance().isAssetBuild())
		{
			tableModeler.createBlankDatabaseAndCopyOnlyAllowedModules(orgDet);
		}
		else
		{
			tableModeler.copyDatabase(orgDet);
		}
		DataAccessUtil.getInstance().delete("DONotificationModule", new Criteria(Column.getColumn("DONotificationModule", "APINAME"), null, Criteria.NOT_EQUAL));//No I18N
		new File(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH)).delete();
		zrHandler.resetToDefault(ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH);
		tableModeler.resetZRModulesXMLLastModifiedTime(0);
		ConfigurationInterface.getInstance().setConfigDetails("UploadType", "");
		startUploadData(userObject);
	}

	/**
	 * Stops the help desk's upload schedule and leaves the message for the admin.
	 */
	public void stopUploadActivities(boolean isInitialDataUpload, String message, String errorMessage) throws Exception
	{
		Scheduler.getInstance().stopSchedule(getUploadScheduleName());
		ConfigurationInterface zrConfigurator = ConfigurationInterface.getInstance();
		zrConfigurator.setConfigDetails("UploadStatus", isInitialDataUpload ? "Stopped in the first upload" : "Stopped");//No I18N
		zrConfigurator.setConfigDetails("AdminMessage", (message != null) ? message : String.valueOf(errorMessage));
	}
}
