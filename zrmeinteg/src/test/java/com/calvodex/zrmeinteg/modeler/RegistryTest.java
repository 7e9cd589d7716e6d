/*
 * Checks TableModeler's lookups over the registered modules: the DONotificationModule and
 * ApiModule rows and, for sync times, hierarchy and enablement, the working definitions that
 * MODULES writes. Requests and Tasks are the two modules each test starts with; the last test maps
 * source types to Analytics types.
 */
package com.calvodex.zrmeinteg.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.zrmeinteg.HelpDeskTestBase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RegistryTest extends HelpDeskTestBase
{
	/**
	 * Tasks depends on Requests, Subtasks hangs from Tasks and Notes from Requests; only Requests
	 * carries a createdTime.
	 */
	private static final String MODULES = "<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" createdTime=\"123\"><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>"
			+ "<module name=\"Tasks\"><table name=\"TaskDetails\" pkColumn=\"Task ID\" dependency=\"Requests\"><column name=\"TASKID\" alias=\"Task ID\"/><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>"
			+ "<module name=\"Subtasks\"><table name=\"TaskDetails\" pkColumn=\"Task ID\" parentModule=\"Tasks\"><column name=\"TASKID\" alias=\"Task ID\"/></table></module>"
			+ "<module name=\"Notes\"><table name=\"TaskDetails\" pkColumn=\"Note ID\" parentModule=\"Requests\"><column name=\"TASKID\" alias=\"Note ID\"/></table></module>";

	@Test
	void looksUpTheRegisteredModules() throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		Map before = tableModeler.getZRIntegModulesKeyWithModuleID();
		// A row added after the registry was read is seen.
		insert(row("DONotificationModule", "NAME", "Vendors", "APINAME", "vendor"), row("DONotificationModule", "NAME", "Gone", "APINAME", "gone"), row("ApiModule", "APINAME", "vendor", "DISPLAYNAME", "Vendors"));
		Long requests = (Long) TableModeler.getZRIntegModules().get("Requests");
		// The map read before the insert holds just the two seeded modules, Requests and Tasks.
		assertEquals(2, before.size());
		assertEquals("Requests", tableModeler.getZRIntegModulesKeyWithModuleID().get(requests));
		assertEquals("Requests", tableModeler.getModuleName(requests));
		assertNull(tableModeler.getModuleName(-1L));
		// Every row with an API name maps its name to it, and the seeded rows have none; Vendors
		// alone has an ApiModule row, so Gone is left out of the API module lists.
		assertEquals(Map.of("Vendors", "vendor", "Gone", "gone"), tableModeler.getAllAPIModules());
		assertEquals(List.of("Vendors"), tableModeler.getApiModules());
		assertEquals(Set.of("Vendors"), tableModeler.getApiModulesWithId().keySet());
		assertEquals("gone", tableModeler.getAPIName("Gone"));
		assertNull(tableModeler.getAPIName("Requests"));
		writeModules(MODULES);
		// Only Requests sets createdTime, so it is the one entry, with 123 as a string.
		assertEquals(Map.of("Requests", "123"), tableModeler.getSyncTimeModuleList());
	}

	@Test
	void parentModuleIsEnabledOnlyWithItsDependenciesAndParent() throws Exception
	{
		writeModules(MODULES);
		TableModeler tableModeler = TableModeler.getInstance();
		assertTrue(tableModeler.isParentModuleEnabled("Tasks"));
		// A module not in the definitions counts as enabled.
		assertTrue(tableModeler.isParentModuleEnabled("Unknown"));
		DataObject tasks = DataAccessUtil.getInstance().get("DONotificationModule", new Criteria(Column.getColumn("DONotificationModule", "NAME"), "Tasks", Criteria.EQUAL));
		tasks.getFirstRow("DONotificationModule").set("ISENABLED", false);
		DataAccessUtil.getInstance().update(tasks);
		// With its own row disabled, Tasks makes Subtasks, its child, count as not enabled.
		assertFalse(tableModeler.isParentModuleEnabled("Subtasks"));
		// A disabled ModuleStatus row for requests, in lower case, is enough to make Tasks, which
		// depends on Requests, count as not enabled.
		insert(row("ModuleStatus", "MODULENAME", "requests", "ISENABLED", false));
		assertFalse(tableModeler.isParentModuleEnabled("Tasks"));
	}

	@Test
	void subModulesHangFromTheModuleByItsKey() throws Exception
	{
		writeModules(MODULES + "<module name=\"Details\"><table name=\"TaskDetails\" pkColumn=\"Task ID\" parentModule=\"Requests\"><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>");
		// Details and Notes both hang from Requests, but only Details has a Request ID column, so
		// Notes is not listed.
		assertEquals(List.of("Requests", "Details"), TableModeler.getInstance().getZRMEModuleAndSubModules("Requests", "Request ID"));
	}

	@Test
	void mapsDatabaseAndFieldTypesToAnalyticsTypes() throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		// Each pair is a source type and the expected Analytics type; BLOB has none and maps to
		// null, and the input type is the failure message.
		String[][] types = {{"CHAR", "MULTI_LINE"}, {"Pick List", "MULTI_LINE"}, {"BIGINT", "NUMBER"}, {"Date/Time Field", "DATE"}, {"DOUBLE", "DECIMAL_NUMBER"},
				{"BOOLEAN", "BOOLEAN"}, {"NCHAR", "PLAIN"}, {"Email", "EMAIL"}, {"Url", "URL"}, {"BLOB", null}};
		for (String[] type : types)
		{
			assertEquals(type[1], tableModeler.getZRDataType(type[0]), type[0]);
		}
	}
}
