/*
 * Runs the scheduled upload task end to end against the test server, then checks the workspace
 * rows, the stored upload state and the admin message that each outcome leaves. runTask from the
 * base class drives ZRScheduleDataUploader. After the first run the upload type is Regular, so
 * later runs add what changed. Failure tests break one input, such as a setting, the module XML or
 * a host row, and read back the UploadStatus and AdminMessage settings.
 */
package com.calvodex.zrmeinteg.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.zrmeinteg.HelpDeskTestBase;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ZRScheduleDataUploaderTest extends HelpDeskTestBase
{
	private static Object value(List<Map<String, Object>> rows, String column, Object id)
	{
		// Finds the row whose Request ID equals id and returns one of its columns. get throws if
		// no row matches, so a missing request fails the test.
		return rows.stream().filter(row -> id.equals(row.get("Request ID"))).findFirst().get().get(column);
	}

	@Test
	void uploadsTheHelpDesksRecordsThenWhatChanged() throws Exception
	{
		runTask();
		assertEquals(2, rows("Requests").size());
		assertEquals("Closed", value(rows("Requests"), "Request Status", 2L));
		assertEquals("Order it", rows("Tasks").get(0).get("Task Title"));
		// The first run leaves the upload type at Regular and the Request Status column filled
		// from the status name.
		assertEquals("Regular", DataSyncer.getInstance().getUploadType());
		// Once the run ends, no module columns are held for Requests.
		assertNull(SyncOperations.getInstance().getModuleColumns("Requests"));

		insert(request(4L, "VPN down", 1L, helpdesk));
		runTask();
		// The second run adds only the new request 4, bringing Requests to three rows, and leaves
		// the status Idle.
		assertEquals(3, rows("Requests").size());
		assertEquals("VPN down", value(rows("Requests"), "Subject", 4L));
		assertEquals("Idle", DataSyncer.getInstance().getUploadStatus());
	}

	@Test
	void eachHelpDeskUploadsToItsOwnWorkspace() throws Exception
	{
		// The first run names its help desk in the task input
		DataObject taskInput = new DataObject();
		// The task input carries the HELPDESKID, so this run uploads for the current help desk.
		taskInput.addRow(row("TaskInput", "HELPDESKID", helpdesk));
		new ZRScheduleDataUploader().executeTask(new TaskContext(null, taskInput));
		// Request 3 belongs to this other help desk of the same admin
		helpdesk += 1000;
		// The switched help desk is loaded and configured with its own workspace before the next
		// run.
		ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().loadMDHDetails(helpdesk);
		configure("Other Reports");
		runTask();
		// The first workspace keeps its two rows, while the other workspace holds request 3 only.
		assertEquals(2, rows("Requests").size());
		assertEquals(3L, SERVER.getWorkspace(admin, "Other Reports").getView("Requests").getRows().get(0).get("Request ID"));
	}

	@Test
	void recreatesAndFillsAWorkspaceThatIsGone() throws Exception
	{
		runTask();
		// The workspace is deleted on the server between runs. The next run has to recreate it
		// with its rows and its LOOKUP columns.
		adminClient().deleteDatabase(adminClient().getURI(admin), WORKSPACE, new HashMap());
		runTask();
		assertEquals(2, rows("Requests").size());
		assertEquals("LOOKUP", workspace().getView("Tasks").getColumns().get("Request ID"));
	}

	@Test
	void skipsTheRunWhileAnUploadRuns() throws Exception
	{
		// While the stored status says Running, the run does nothing, so no workspace is created.
		setting("UploadStatus", "Running");
		runTask();
		assertNull(workspace());
	}

	@Test
	void holdsTheRunUntilRequestMigrationIsDone() throws Exception
	{
		// An incomplete Request migration holds the run back, so no workspace is created.
		insert(row("MigrationStatus", "NAME", "Request", "ISCOMPLETED", false));
		runTask();
		assertNull(workspace());
	}

	@Test
	void badAuthTokenStopsTheSyncWithTheCredentialsMessage() throws Exception
	{
		// The upload is scheduled first, so the test can see the bad token remove it.
		Scheduler.getInstance().scheduleTask(DataSyncer.getUploadScheduleName(), new ZRScheduleDataUploader(), new TaskContext(null, null), 3600000L);
		setting("ATKey", "not-issued");
		runTask();
		assertFalse(Scheduler.getInstance().isScheduled(DataSyncer.getUploadScheduleName()));
		assertEquals("Stopped in the first upload", setting("UploadStatus"));
		// The run also records where it stopped and tells the admin to check the email and auth
		// token.
		assertTrue(setting("AdminMessage").contains("Could not connect to Analytics. Please check the Email and the Auth Token"));
	}

	@Test
	void unknownHostGivesTheNetworkMessage() throws Exception
	{
		// The host name cannot resolve, so the connection fails and the network message is stored.
		setting("URL", "http://no-such-host.invalid:1");
		runTask();
		assertTrue(setting("AdminMessage").startsWith("There is a problem with the network connection"));
	}

	@Test
	void modelingFailureGivesTheIntegrationMessage() throws Exception
	{
		// A module that is not registered yet, so no schema check drops the column the database lacks
		writeModules("<module name=\"Problems\"><table name=\"WorkOrder\" pkColumn=\"Problem ID\"><column name=\"WORKORDERID\" alias=\"Problem ID\"/><column name=\"NO_SUCH_COLUMN\" alias=\"Gone\"/></table></module>");
		runTask();
		// A failure while modeling stores the integration message rather than the upload one.
		assertEquals("Bringing the Analytics workspace of Help Desk in line with its modules failed. Please contact helpdesk-support@example.com.", setting("AdminMessage"));
	}

	@Test
	void otherFailuresGiveTheUploadMessage() throws Exception
	{
		// The full sync criteria names a column WorkOrder lacks, so the query fails during the
		// upload itself. The generic upload message and the stopped status are stored.
		writeModules("<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" fullSyncCriteria=\"WorkOrder.NO_SUCH_COLUMN\"><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>");
		runTask();
		assertEquals("The upload to Analytics failed. Please try again later.", setting("AdminMessage"));
		assertEquals("Stopped in the first upload", setting("UploadStatus"));
	}
}
