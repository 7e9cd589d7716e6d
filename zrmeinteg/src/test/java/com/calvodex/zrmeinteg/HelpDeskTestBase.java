/*
 * Builds the shared fixture for the integration tests. A static block runs once: it points
 * helpdesk.home at a new temporary directory, silences the integration log, starts the report
 * server and gives a template account the template workspace with three tables and one Holidays
 * row. Before each test, newHelpDesk takes the next help desk id, empties the shared tables,
 * resets the modeler's last-modified time and the stored workspace name, writes the admin's
 * settings and seeds records. Subclasses then use the helpers to add rows, write help-desk files,
 * inspect the admin's workspace on the server and run the upload task.
 */
package com.calvodex.zrmeinteg;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ReportServer;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.ZRScheduleDataUploader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;

/**
 * Each test works for a help desk of its own, set up as the host would: its records in the
 * help-desk database, the Analytics template, and the admin's settings.
 */
public abstract class HelpDeskTestBase
{
	protected static final String TEMPLATE_OWNER = "template@example.com";
	protected static final String TEMPLATE = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
	protected static final String WORKSPACE = "Reports";
	protected static final ReportServer SERVER;
	/**
	 * Starts at 100 and is only incremented, so the first test gets help desk 101, the next 102,
	 * and no two tests in one run share an id.
	 */
	private static final AtomicLong HELPDESKS = new AtomicLong(100);
	// Held, so that the level set on it stays
	private static final Logger INTEGRATION_LOG = Logger.getLogger("zrmeinteg");
	/**
	 * Emptied before each test, so rows one test adds are not seen by the next; a table left out
	 * of this list would keep them.
	 */
	private static final String[] TABLES = {"WorkOrder", "StatusDefinition", "TaskDetails", "ApiModule", "ModuleStatus", "AdditionalField", "AccountModuleColumn", "AccountDefinition", "MigrationStatus", "OAuthCredential", "ZRPendingRecords", "DONotificationModule"};

	protected long helpdesk;
	protected String admin;

	static
	{
		try
		{
			// Set first, before the server starts or any help-desk file is written, so each run
			// gets a directory of its own under target.
			System.setProperty("helpdesk.home", Files.createTempDirectory(Path.of("target"), "helpdesk").toString());
			INTEGRATION_LOG.setLevel(Level.OFF);
			SERVER = ReportServer.start(0);
			ReportClient owner = client(SERVER.issueAuthToken(TEMPLATE_OWNER));
			owner.createHelpDeskIntegDatabase(owner.getURI(TEMPLATE_OWNER), TEMPLATE, new HashMap());
			for (String table : new String[] {"Requests", "Releases", "Holidays"})
			{
				// The key column is the table name with its final s replaced, e.g. Requests gives
				// Request ID, Releases gives Release ID and Holidays gives Holiday ID.
				JSONArray columns = new JSONArray().put(new JSONObject().put("COLUMNNAME", table.replaceAll("s$", " ID")).put("DATATYPE", "NUMBER"));
				owner.createTable(owner.getURI(TEMPLATE_OWNER, TEMPLATE), new JSONObject().put("TABLENAME", table).put("FOLDERNAME", "ServiceDesk").put("COLUMNS", columns).toString(), new HashMap());
			}
			owner.importData(owner.getURI(TEMPLATE_OWNER, TEMPLATE, "Holidays"), "APPEND", List.of("Holiday ID"), List.of(List.of(1L)), new HashMap());
		}
		catch (Exception e)
		{
			// Any failure here makes the class fail to initialise, so each subclass's tests error
			// out instead of running against a half-built server.
			throw new ExceptionInInitializerError(e);
		}
	}

	protected static ReportClient client(String authToken)
	{
		ReportClient client = new ReportClient(authToken);
		client.setServerURL(SERVER.getURL());
		return client;
	}

	@BeforeEach
	void newHelpDesk() throws Exception
	{
		helpdesk = HELPDESKS.incrementAndGet();
		admin = "admin" + helpdesk + "@example.com";
		ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails(helpdesk);
		for (String table : TABLES)
		{
			DataAccessUtil.getInstance().delete(table, null);
		}
		TableModeler.getInstance().resetZRModulesXMLLastModifiedTime(0);
		ConfigurationInterface.getInstance().resetZRDatabasename();
		configure(WORKSPACE);
		// Seeds two notification modules without API names, statuses 1 Open and 2 Closed, requests
		// 1 and 2 of this help desk, request 3 of the id plus 1000 (1101 when the test's is 101)
		// so it belongs to another help desk, and task 10 under request 2 with both times at 5.
		insert(row("DONotificationModule", "NAME", "Requests"), row("DONotificationModule", "NAME", "Tasks"),
				row("StatusDefinition", "STATUSID", 1L, "STATUSNAME", "Open"), row("StatusDefinition", "STATUSID", 2L, "STATUSNAME", "Closed"),
				request(1L, "Printer jam", 1L, helpdesk), request(2L, "New laptop", 2L, helpdesk), request(3L, "Other help desk", 1L, helpdesk + 1000),
				row("TaskDetails", "TASKID", 10L, "WORKORDERID", 2L, "TITLE", "Order it", "HELPDESKID", helpdesk, "CREATEDTIME", 5L, "LASTUPDATEDTIME", 5L));
	}

	/** The admin's settings of the current help desk, for its workspace. */
	protected void configure(String workspace) throws Exception
	{
		// Can be called again with another name to point the current help desk at a different
		// workspace; the admin's token and the template's copy key both come from the started
		// server.
		setting("EmailID", admin);
		setting("ZRDatabaseName", workspace);
		setting("URL", SERVER.getURL());
		setting("ACCOUNTSURL", SERVER.getURL());
		setting("ATKey", SERVER.issueAuthToken(admin));
		setting("TPLT_EmailID", TEMPLATE_OWNER);
		setting("TPLT_DBKey", SERVER.getCopyKey(TEMPLATE_OWNER, TEMPLATE));
		setting("CreatedByService", "HelpDesk");
	}

	protected static Row request(long id, String title, long status, long helpdeskId)
	{
		// Both timestamps are taken at call time, so a request's created and last updated times
		// are later than 0 and than any time recorded before it was made.
		return row("WorkOrder", "WORKORDERID", id, "TITLE", title, "STATUSID", status, "HELPDESKID", helpdeskId, "CREATEDTIME", System.currentTimeMillis(), "LASTUPDATEDTIME", System.currentTimeMillis());
	}

	protected static Row row(String table, Object... columnsAndValues)
	{
		Row row = new Row(table);
		// Arguments alternate column name and value, e.g. row("StatusDefinition", "STATUSID", 1L,
		// "STATUSNAME", "Open") sets two columns; an odd count makes the last value lookup throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	protected static void insert(Row... rows) throws Exception
	{
		DataObject dataObject = new DataObject();
		for (Row row : rows)
		{
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}

	protected static void setting(String key, String value) throws Exception
	{
		ConfigurationInterface.getInstance().setConfigDetails(key, value);
	}

	protected static String setting(String key) throws Exception
	{
		return ConfigurationInterface.getConfigDetails(key);
	}

	/** The path of one of the current help desk's files (file starts with a separator). */
	protected static String helpdeskFile(String file) throws Exception
	{
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		return zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, file);
	}

	protected static void writeFile(String file, String content) throws Exception
	{
		File target = new File(helpdeskFile(file));
		// Creates the help desk's directories on the first write, when they don't exist yet.
		target.getParentFile().mkdirs();
		Files.writeString(target.toPath(), content);
	}

	protected static void writeModules(String modules) throws Exception
	{
		// Replaces the working module definitions file with the given module elements wrapped in a
		// modules root.
		writeFile(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME, "<modules>" + modules + "</modules>");
	}

	protected ReportClient adminClient() throws Exception
	{
		return ReportClientWrapper.getInstance().getReportClient();
	}

	/** A blank workspace for the admin, as the service makes it. */
	protected void createBlankWorkspace() throws Exception
	{
		adminClient().createHelpDeskIntegDatabase(adminClient().getURI(admin), WORKSPACE, new HashMap());
	}

	protected ReportServer.Workspace workspace()
	{
		return SERVER.getWorkspace(admin, WORKSPACE);
	}

	protected List<Map<String, Object>> rows(String table)
	{
		return workspace().getView(table).getRows();
	}

	/** Runs the upload as the host's task engine does. */
	protected void runTask() throws Exception
	{
		HashMap userObject = new HashMap();
		userObject.put("Current_Helpdesk", helpdesk);
		new ZRScheduleDataUploader().executeTask(new TaskContext(userObject, null));
	}
}
