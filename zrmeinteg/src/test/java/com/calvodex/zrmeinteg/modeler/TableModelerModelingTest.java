/*
 * Drives TableModeler.startModeling against a test workspace, then checks the views, column types
 * and query file it leaves. Tests first prepare module XML, fix files or host rows, then call
 * model one or more times. They read each view's columns as a map from name to type; columnNames
 * copies the names into a TreeSet, so the expected strings are in alphabetical order. Several
 * tests check that a one-off fix file is used up, either deleted or moved to a processed folder.
 * The last tests cover modules built from ApiModule rows, and the pacing of API calls through
 * TableModeler's static counters.
 */
package com.calvodex.zrmeinteg.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.zrmeinteg.HelpDeskTestBase;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TableModelerModelingTest extends HelpDeskTestBase
{
	/**
	 * Opening of a Requests module keyed on Request ID; callers append more columns and the
	 * closing tags.
	 */
	private static final String REQUESTS = "<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\"><column name=\"WORKORDERID\" alias=\"Request ID\"/>";

	private Map<String, String> columns(String table)
	{
		return workspace().getView(table).getColumns();
	}

	private Set<String> columnNames(String table)
	{
		return new TreeSet<>(columns(table).keySet());
	}

	private static String queries() throws Exception
	{
		// The SQL queries XML that modeling writes next to the help desk files; tests search its
		// text for tablename entries.
		return Files.readString(new File(helpdeskFile(ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)).toPath());
	}

	private void model() throws Exception
	{
		TableModeler.getInstance().startModeling(false);
	}

	@Test
	void modelsTheModulesWithTheHostsAdditionalFields() throws Exception
	{
		createBlankWorkspace();
		// A Pick List additional field on WorkOrder is expected to appear in Requests as a
		// MULTI_LINE column named by its ALIAS.
		insert(row("AdditionalField", "MODULENAME", "Requests", "TABLENAME", "WorkOrder", "COLUMNNAME", "UDF_CHAR1", "ALIAS", "Category", "FIELDTYPE", "Pick List"));
		TableModeler.getInstance().startModeling(true);
		// Category joins the five columns that the default Requests module yields.
		assertEquals("[Category, Created Time, Last Updated Time, Request ID, Request Status, Subject]", columnNames("Requests").toString());
		assertEquals("MULTI_LINE", columns("Requests").get("Category"));
		// The Tasks view's Request ID column links to Requests as a LOOKUP.
		assertEquals("LOOKUP", columns("Tasks").get("Request ID"));
		assertTrue(queries().contains("tablename=\"Tasks\""));
		// The additional field is also written into the copy of the module file.
		assertTrue(Files.readString(new File(helpdeskFile(ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)).toPath()).contains("Category"));
	}

	@Test
	void createsAWideTableWith25ColumnsThenAddsTheRest() throws Exception
	{
		// The table is created straight in the database with ID and 30 VARCHAR columns, and the
		// module lists all 31. Modeling has to end with every one of them in the view, which the
		// size check proves.
		StringBuilder table = new StringBuilder("CREATE TABLE IF NOT EXISTS WideRecord (ID BIGINT PRIMARY KEY");
		StringBuilder module = new StringBuilder("<module name=\"Wide\"><table name=\"WideRecord\" pkColumn=\"ID\"><column name=\"ID\" alias=\"ID\"/>");
		for (int c = 1; c <= 30; c++)
		{
			table.append(", C").append(c).append(" VARCHAR(10)");
			module.append("<column name=\"C").append(c).append("\" alias=\"Field ").append(c).append("\"/>");
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			connection.createStatement().execute(table + ")");
		}
		createBlankWorkspace();
		writeModules(module + "</table></module>");
		model();
		assertEquals(31, columns("Wide").size());
	}

	@Test
	void followsTheModuleDiffOfTheXml() throws Exception
	{
		createBlankWorkspace();
		// The first layout: Requests with four columns, one of them static, plus a Tasks module.
		writeModules(REQUESTS + "<column name=\"TITLE\" alias=\"Subject\"/><column name=\"CREATEDTIME\" alias=\"Created Time\"/><column name=\"LASTUPDATEDTIME\" alias=\"Last Updated\" isStatic=\"true\"/></table></module>"
				+ "<module name=\"Tasks\"><table name=\"TaskDetails\" pkColumn=\"Task ID\"><column name=\"TASKID\" alias=\"Task ID\"/></table></module>");
		model();
		// A second entry of the module that goes, right after its first one
		Files.writeString(new File(helpdeskFile(ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH)).toPath(), queries().replace("</Queries>", "<Query tablename=\"tasks\"/></Queries>"));
		// The new layout renames Subject to Title, drops Created Time and the static Last Updated,
		// adds Category and removes Tasks.
		writeModules(REQUESTS + "<column name=\"TITLE\" alias=\"Title\"/><column name=\"UDF_CHAR1\" alias=\"Category\"/></table></module>");
		model();
		// Last Updated survives although it is gone from the XML, which fits its isStatic flag;
		// Created Time and Subject go.
		assertEquals("[Category, Last Updated, Request ID, Title]", columnNames("Requests").toString());
		assertNull(workspace().getView("Tasks"));
		assertFalse(queries().toLowerCase().contains("tasks"));
		assertTrue(queries().contains("tablename=\"Requests\""));
	}

	@Test
	void eachColumnLooksUpItsOwnParentModule() throws Exception
	{
		// The current modules file without its closing tag, so that further modules can be
		// appended.
		String modules = Files.readString(new File(helpdeskFile(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)).toPath()).replace("</modules>", "");
		// Notes is left open-ended, so each write below can add columns to it before closing it.
		String notes = "<module name=\"Notes\"><table name=\"AccountDefinition\" pkColumn=\"Note\"><column name=\"ACCOUNTNAME\" alias=\"Note\"/>";
		createBlankWorkspace();
		// A new module: "Task ID" finds the parent Tasks but is no lookup, and comes first
		writeFile(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME, modules + notes + "</table></module><module name=\"Links\"><table name=\"TaskDetails\" pkColumn=\"Link\"><column name=\"TITLE\" alias=\"Link\"/>"
				+ "<column name=\"TASKID\" alias=\"Task ID\" lookup=\"false\"/><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module></modules>");
		model();
		// Request ID in the new Links module still finds Requests and becomes a LOOKUP.
		assertEquals("LOOKUP", columns("Links").get("Request ID"));
		// New columns of a table that is already there
		writeFile(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME, modules + notes + "<column name=\"ISACTIVE\" alias=\"Request ID\" lookup=\"false\"/><column name=\"ACCOUNTID\" alias=\"Task ID\"/></table></module></modules>");
		model();
		// The new Task ID column of the existing Notes table becomes a LOOKUP.
		assertEquals("LOOKUP", columns("Notes").get("Task ID"));
	}

	@Test
	void dataMismatchFileCorrectsAColumnTypeAndGoes() throws Exception
	{
		createBlankWorkspace();
		model();
		// An entry for a column that the table lacks is skipped
		writeFile("/data_mismatch_fix/fix.xml", "<Fixes><Mismatch_data table_name=\"Requests\" issue_column_name=\"Owner\" correct_data_type=\"PLAIN\"/>"
				+ "<Mismatch_data table_name=\"Requests\" issue_column_name=\"Subject\" correct_data_type=\"PLAIN\"/></Fixes>");
		model();
		// Subject takes the corrected PLAIN type. The old MULTI_LINE column stays under a
		// Deprecated name, and the fix folder is deleted afterwards.
		assertEquals("PLAIN", columns("Requests").get("Subject"));
		assertEquals("MULTI_LINE", columns("Requests").get("Subject (Deprecated)"));
		assertFalse(new File(helpdeskFile("/data_mismatch_fix")).exists());
	}

	@Test
	void templateMigrationDeprecatesAChangedTableAndCopiesItFresh() throws Exception
	{
		createBlankWorkspace();
		model();
		// Requests carries the release tag r2; the Tasks entry has none.
		writeFile("/template_table_migration/fix.xml", "<Fixes><TemplateTableFix tableName=\"Requests\" releaseTag=\"r2\"><Column name=\"Request ID\" dataType=\"PLAIN\"/></TemplateTableFix>"
				+ "<TemplateTableFix tableName=\"Tasks\"><Column name=\"Task ID\" dataType=\"NUMBER\"/></TemplateTableFix></Fixes>");
		model();
		// Requests is rebuilt with only the column named in the fix, and the old table lives on as
		// Requests (Deprecated) with its Subject column.
		assertEquals("[Request ID]", columnNames("Requests").toString());
		assertTrue(columns("Requests (Deprecated)").containsKey("Subject"));
		// No deprecated copy of Tasks appears, so the entry without a releaseTag does not
		// deprecate its table.
		assertNull(workspace().getView("Tasks (Deprecated)"));
		// The fix file is moved into a processed subfolder rather than deleted.
		assertTrue(new File(helpdeskFile("/template_table_migration/processed/fix.xml")).exists());
	}

	@Test
	void unsupportedDetailsMarkTablesAndColumnsDeprecated() throws Exception
	{
		createBlankWorkspace();
		model();
		// The JSON names whole tables under "tables" and single columns per table under
		// "unsupported_col_details".
		writeFile("/aplus_migration/unsupported_details.json", "{\"tables\": [\"Tasks\"], \"unsupported_col_details\": [{\"table_name\": \"Requests\", \"columns\": [\"Subject\"]}]}");
		model();
		// Both listed items are renamed with the Deprecated suffix, and the file is moved to
		// processed.
		assertNotNull(workspace().getView("Tasks (Deprecated)"));
		assertTrue(columns("Requests").containsKey("Subject (Deprecated)"));
		assertTrue(new File(helpdeskFile("/aplus_migration/processed/unsupported_details.json")).exists());
	}

	@Test
	void apiBasedModulesFollowTheHostsModules() throws Exception
	{
		// Field metadata keyed by API field name, each with a display name, a type and an id; it
		// is kept so the test can edit it later.
		JSONObject fields = new JSONObject().put("name", new JSONObject().put("display_name", "Vendor Name").put("type", "string").put("id", 1))
				.put("rating", new JSONObject().put("display_name", "Rating").put("type", "long").put("id", 2));
		// Four host modules: vendor with two fields; releases, marked not custom and holding an
		// attachment field; and two CI modules, where ci_server names ci_computer as its parent.
		insert(row("ApiModule", "APINAME", "vendor", "DISPLAYNAME", "Vendors", "METAINFO", new JSONObject().put("fields", fields).toString()),
				row("ApiModule", "APINAME", "releases", "DISPLAYNAME", "Releases", "ISCUSTOM", false, "METAINFO", "{\"fields\": {\"title\": {\"display_name\": \"Release Title\", \"type\": \"string\", \"id\": 9}, \"files\": {\"display_name\": \"Attachments\", \"type\": \"attachment\", \"id\": 10}}}"),
				row("ApiModule", "APINAME", "ci_computer", "DISPLAYNAME", "Computers", "ISCI", true, "METAINFO", "{\"fields\": {}}"),
				row("ApiModule", "APINAME", "ci_server", "DISPLAYNAME", "Servers", "ISCI", true, "PARENTAPINAME", "ci_computer", "METAINFO", "{\"fields\": {}}"));
		createBlankWorkspace();
		model();
		// The child CI module gets a CI ID column linked to its parent as a LOOKUP.
		assertEquals("LOOKUP", columns("Servers").get("CI ID"));
		// Vendors gets an ID key plus the display names of its fields.
		assertEquals("[ID, Rating, Vendor Name]", columnNames("Vendors").toString());
		// Releases gets Release ID as its key, and its attachment field does not appear.
		assertEquals("[Release ID, Release Title]", columnNames("Releases").toString());
		// getAPIName maps a view's display name back to the host's API name.
		assertEquals("vendor", TableModeler.getInstance().getAPIName("Vendors"));

		// The host renames vendor to Suppliers and drops the rating field, and ci_server is
		// deleted below.
		fields.getJSONObject("name").put("display_name", "Supplier Name");
		fields.remove("rating");
		DataObject host = DataAccessUtil.getInstance().get("ApiModule", new Criteria(Column.getColumn("ApiModule", "APINAME"), "vendor", Criteria.EQUAL));
		host.getFirstRow("ApiModule").set("DISPLAYNAME", "Suppliers");
		host.getFirstRow("ApiModule").set("METAINFO", new JSONObject().put("fields", fields).toString());
		DataAccessUtil.getInstance().update(host);
		DataAccessUtil.getInstance().delete("ApiModule", new Criteria(Column.getColumn("ApiModule", "APINAME"), "ci_server", Criteria.EQUAL));
		model();
		// The rename leaves no view under the old name, and the deleted CI module loses both its
		// view and its entry in the module map.
		assertNull(workspace().getView("Vendors"));
		assertNull(workspace().getView("Servers"));
		assertFalse(TableModeler.getZRIntegModules().containsKey("Servers"));
		assertEquals("[ID, Supplier Name]", columnNames("Suppliers").toString());
		// The renamed view still maps to the same API name.
		assertEquals("vendor", TableModeler.getInstance().getAPIName("Suppliers"));
	}

	@Test
	void throttlesTheApiCalls() throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		// The limit is static and shared, so it is saved here and restored in finally.
		int limit = TableModeler.apiCallsCountLimit;
		try
		{
			// ZROP: the call past the limit waits for the rest of the minute that began 59.7 s ago
			TableModeler.apiCallsCountLimit = 2;
			TableModeler.apiCallsCount = 0;
			// The window began 59.7 s ago, so the third call waits out the remaining 300 ms or so.
			// The check allows 250 ms for timer slack, and the count is reset to 0 after the wait.
			TableModeler.apiCallsStartTime = System.currentTimeMillis() - 59700;
			long start = System.currentTimeMillis();
			for (int call = 0; call < 3; call++)
			{
				tableModeler.checkApiCallsCount();
			}
			assertTrue(System.currentTimeMillis() - start >= 250);
			assertEquals(0, TableModeler.apiCallsCount);
			// Other servers: a pause after every call
			setting("ZROP", "false");
			// The setting is in seconds, so 0.3 means a 300 ms pause after the single call.
			setting("SLEEP_TIME_PER_API", "0.3");
			start = System.currentTimeMillis();
			tableModeler.checkApiCallsCount();
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
		finally
		{
			TableModeler.apiCallsCountLimit = limit;
		}
	}
}
