/*
 * Checks how TableModeler sets up the reporting workspace of a help desk. The tests cover copying
 * the template workspace whole, creating a blank one with only the allowed template tables, moving
 * tables between folders, and copying single template tables. orgDet supplies the configured
 * values that each setup call takes. assertFoldersChanged is the shared check that setup left one
 * default folder, which holds the copied tables.
 */
package com.calvodex.zrmeinteg.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.client.report.ReportServer;
import com.calvodex.zrmeinteg.HelpDeskTestBase;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WorkspaceSetupTest extends HelpDeskTestBase
{
	private static HashMap orgDet() throws Exception
	{
		return ConfigurationInterface.getInstance().getConfiguredValues();
	}

	/** The template tables now sit in the one folder left, which is the default. */
	private void assertFoldersChanged()
	{
		List<ReportServer.Folder> folders = workspace().getFolders();
		assertEquals(1, folders.size());
		assertTrue(folders.get(0).isDefault());
		// Releases stands for the copied tables: its folder has to be the one that is left.
		assertEquals(folders.get(0).getName(), workspace().getView("Releases").getFolderName());
	}

	@Test
	void copiesTheTemplateWorkspaceWithItsData() throws Exception
	{
		// copyDatabase returns the new workspace's id as text, which has to match the id of the
		// workspace now on the server.
		String id = TableModeler.getInstance().copyDatabase(orgDet());
		assertEquals(String.valueOf(workspace().getId()), id);
		// The template data is copied with the tables: Holidays arrives with its one row.
		assertEquals(1, rows("Holidays").size());
		assertEquals("Reports on the help desk data.", workspace().getDescription());
		assertEquals("HelpDesk", workspace().getCreatedByService());
	}

	@Test
	void blankWorkspaceGetsTheAllowedTemplateTablesAndItsFoldersSorted() throws Exception
	{
		// The extra module file marks Holidays with nonAppTables. After setup Holidays keeps its
		// one row, Releases is copied empty, and Requests is not copied at all.
		writeFile(ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + "/r2.xml", "<modules><module name=\"Holidays\"><table name=\"Holidays\" nonAppTables=\"true\"/></module></modules>");
		TableModeler.getInstance().createBlankDatabaseAndCopyOnlyAllowedModules(orgDet());
		assertEquals(0, rows("Releases").size());
		assertEquals(1, rows("Holidays").size());
		assertNull(workspace().getView("Requests"));
		assertFoldersChanged();
	}

	@Test
	void folderChangesGoOverRestWithOAuthOnOtherServers() throws Exception
	{
		// The issued client is read as an id, a secret and a refresh token, in that order.
		String[] client = SERVER.issueOAuthClient(admin);
		insert(row("OAuthCredential", "CREDENTIALID", "c" + helpdesk, "HELPDESKID", helpdesk, "CLIENTID", client[0], "CLIENTSECRET", client[1], "REFRESHTOKEN", client[2]));
		setting("CredentialID", "c" + helpdesk);
		// With ZROP off, folder changes go through REST calls using the stored OAuth credential; a
		// sleep of 0 keeps the calls from pausing.
		setting("ZROP", "false");
		setting("SLEEP_TIME_PER_API", "0");
		createBlankWorkspace();
		JSONArray columns = new JSONArray().put(new JSONObject().put("COLUMNNAME", "Release ID").put("DATATYPE", "NUMBER"));
		// Releases is created in a separate ServiceDesk folder, which the folder changes must fold
		// into the default one.
		adminClient().createTable(adminClient().getURI(admin, WORKSPACE), new JSONObject().put("TABLENAME", "Releases").put("FOLDERNAME", "ServiceDesk").put("COLUMNS", columns).toString(), new HashMap());
		TableModeler.getInstance().doFolderRelatedChanges(String.valueOf(workspace().getId()), orgDet());
		assertFoldersChanged();
	}

	@Test
	void aFailedFolderCallDeletesTheNewWorkspace() throws Exception
	{
		// Nothing is copied, so the blank workspace's default folder is the one to delete, which the service refuses.
		writeFile(ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + "/base.xml", "<modules/>");
		assertThrows(Exception.class, () -> TableModeler.getInstance().createBlankDatabaseAndCopyOnlyAllowedModules(orgDet()));
		// After the failure no workspace is left under the configured name.
		assertNull(workspace());
	}

	@Test
	void copiesOnlyTheTemplateTablesThatAreNew() throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		createBlankWorkspace();
		// Requests is never expected in the workspace, and repeating Releases in the second call
		// does not fail.
		tableModeler.copyTableWithViews(List.of("Releases", "Requests"), null, false);
		tableModeler.copyTableWithViews(List.of("Releases"), null, false);
		assertNotNull(workspace().getView("Releases"));
		assertNull(workspace().getView("Requests"));
		// The admin's own table of a template table's name is not a system table, so the copy meets it.
		JSONArray columns = new JSONArray().put(new JSONObject().put("COLUMNNAME", "Day").put("DATATYPE", "DATE"));
		adminClient().createTable(adminClient().getURI(admin, WORKSPACE), new JSONObject().put("TABLENAME", "Holidays").put("COLUMNS", columns).toString(), new HashMap());
		// The copy stops on a name clash with a non-system table, and the message names the clash.
		Exception exists = assertThrows(Exception.class, () -> tableModeler.copyTableWithViews(List.of("Holidays"), null, false));
		assertTrue(exists.getMessage().startsWith("Exception Found, some tables are already exists"));
		IntegrationException missing = assertThrows(IntegrationException.class, () -> tableModeler.copyTableWithViews(List.of("Unknown"), null, false));
		// An unknown template table fails with the error key 6007.
		assertEquals("zr.integ.error.6007", missing.getErrorMessage());
	}
}
