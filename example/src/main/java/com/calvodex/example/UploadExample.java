package com.calvodex.example;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ReportServer;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.ZRScheduleDataUploader;

import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the host's part for help desk 1 (its records, the Analytics template, the admin's settings),
 * runs the scheduled upload twice as the task engine would, with a new request between, and asks
 * for the edition's feature status.
 */
public class UploadExample
{
	private static final String TEMPLATE_OWNER = "template@example.com";//No I18N
	private static final String ADMIN = "admin@example.com";//No I18N
	private static final String WORKSPACE = "Help Desk Reports";//No I18N

	public static void main(String[] args) throws Exception
	{
		System.setProperty("helpdesk.home", Files.createTempDirectory("helpdesk").toString());//No I18N
		ReportServer server = ReportServer.start(0);
		try
		{
			DataObject records = new DataObject();
			records.addRow(row("StatusDefinition", "STATUSID", 1L, "STATUSNAME", "Open"));//No I18N
			records.addRow(row("StatusDefinition", "STATUSID", 2L, "STATUSNAME", "Closed"));//No I18N
			records.addRow(request(1L, "Printer out of toner", 1L));//No I18N
			records.addRow(request(2L, "New laptop", 2L));//No I18N
			records.addRow(row("TaskDetails", "TASKID", 10L, "WORKORDERID", 2L, "TITLE", "Order the laptop", "HELPDESKID", 1L, "CREATEDTIME", System.currentTimeMillis(), "LASTUPDATEDTIME", System.currentTimeMillis()));//No I18N
			records.addRow(row("AdditionalField", "MODULENAME", "Requests", "TABLENAME", "WorkOrder", "COLUMNNAME", "UDF_CHAR1", "ALIAS", "Category", "FIELDTYPE", "Single Line"));//No I18N
			DataAccessUtil.getInstance().add(records);

			// The template workspace that the help desk's workspace is copied from
			ReportClient templateClient = new ReportClient(server.issueAuthToken(TEMPLATE_OWNER));
			templateClient.setServerURL(server.getURL());
			templateClient.createHelpDeskIntegDatabase(templateClient.getURI(TEMPLATE_OWNER), ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS, new HashMap());
			JSONArray columns = new JSONArray().put(new JSONObject().put("COLUMNNAME", "Request ID").put("DATATYPE", "NUMBER")).put(new JSONObject().put("COLUMNNAME", "Subject").put("DATATYPE", "MULTI_LINE"));//No I18N
			templateClient.createTable(templateClient.getURI(TEMPLATE_OWNER, ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS), new JSONObject().put("TABLENAME", "Requests").put("FOLDERNAME", "Help Desk Data").put("COLUMNS", columns).toString(), new HashMap());//No I18N

			// The admin's settings for help desk 1
			ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails(1L);
			ConfigurationInterface settings = ConfigurationInterface.getInstance();
			settings.setConfigDetails("EmailID", ADMIN);
			settings.setConfigDetails("ZRDatabaseName", WORKSPACE);
			settings.setConfigDetails("URL", server.getURL());
			settings.setConfigDetails("ACCOUNTSURL", server.getURL());
			settings.setConfigDetails("ATKey", server.issueAuthToken(ADMIN));
			settings.setConfigDetails("TPLT_EmailID", TEMPLATE_OWNER);
			settings.setConfigDetails("TPLT_DBKey", server.getCopyKey(TEMPLATE_OWNER, ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS));
			settings.setConfigDetails("CreatedByService", "HelpDesk");//No I18N

			// The task engine runs the upload with the help desk in the task's input.
			DataObject taskInput = new DataObject();
			taskInput.addRow(row("TaskInput", "HELPDESKID", 1L));//No I18N
			TaskContext context = new TaskContext(null, taskInput);
			new ZRScheduleDataUploader().executeTask(context);
			print("After the first upload", server);//No I18N

			DataObject newRequest = new DataObject();
			newRequest.addRow(request(3L, "VPN does not connect", 1L));//No I18N
			DataAccessUtil.getInstance().add(newRequest);
			new ZRScheduleDataUploader().executeTask(context);
			print("After a new request and the second upload", server);//No I18N

			System.out.println("Feature status: " + FeatureConfigurator.getInstance().getFeaturesStatus().toString(2));//No I18N
		}
		finally
		{
			server.stop();
		}
	}

	private static Row request(long id, String title, long status)
	{
		long now = System.currentTimeMillis();
		return row("WorkOrder", "WORKORDERID", id, "TITLE", title, "STATUSID", status, "HELPDESKID", 1L, "CREATEDTIME", now, "LASTUPDATEDTIME", now, "UDF_CHAR1", "Hardware");//No I18N
	}

	private static Row row(String table, Object... columnsAndValues)
	{
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	private static void print(String title, ReportServer server) throws Exception
	{
		System.out.println("== " + title + ": upload " + DataSyncer.getInstance().getUploadStatus() + ", " + DataSyncer.getInstance().getUploadType() + ", message for the admin: " + ConfigurationInterface.getConfigDetails("AdminMessage"));//No I18N
		for (ReportServer.View view : server.getWorkspace(ADMIN, WORKSPACE).getViews())
		{
			System.out.println(view.getName() + " " + view.getColumns() + ": " + view.getRows().size() + " rows");//No I18N
			for (Object values : view.getRows())
			{
				System.out.println("    " + values);//No I18N
			}
		}
	}
}
