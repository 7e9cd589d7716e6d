/*
 * Checks how TableModeler edits the current help desk's working module definitions, reading the
 * result back through AQBManager. apply writes a modules document to update.xml in the help desk's
 * folder, merges it with writeNewXMLIntoWorkingXML and returns the working file's text. One test
 * adds, changes and deletes modules in a single document, one shows that a rejected table leaves
 * the new module undefined, and the last uses the single-change methods one after another.
 */
package com.calvodex.zrmeinteg.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.HelpDeskTestBase;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ModuleDefinitionsTest extends HelpDeskTestBase
{
	private static String apply(String modules) throws Exception
	{
		writeFile("/update.xml", "<modules>" + modules + "</modules>");
		TableModeler.getInstance().writeNewXMLIntoWorkingXML(helpdeskFile("/update.xml"));
		return Files.readString(new File(helpdeskFile(ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)).toPath());
	}

	@Test
	void appliesAModuleXmlToTheWorkingDefinitions() throws Exception
	{
		// The AdditionalField row gives Problems a Category field on UDF_CHAR1; the Problems XML
		// below has no such column, yet the assertions expect one.
		insert(row("AdditionalField", "MODULENAME", "Problems", "TABLENAME", "WorkOrder", "COLUMNNAME", "UDF_CHAR1", "ALIAS", "Category", "FIELDTYPE", "Single Line"));
		// Problems is new, with timeBound and lookup turned off; in Requests the description
		// changes, Subject is deleted, Category is added as a skip column, StatusDefinition is
		// dropped and AccountDefinition joins under the alias Account with WorkOrder as parent;
		// Tasks is deleted.
		apply("<module name=\"Problems\"><table name=\"WorkOrder\" pkColumn=\"Problem ID\" timeBound=\"false\"><column name=\"WORKORDERID\" alias=\"Problem ID\"/><column name=\"TITLE\" alias=\"Title\" lookup=\"false\"/></table></module>"
				+ "<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" description=\"Changed\"><column name=\"TITLE\" alias=\"Subject\" operation=\"delete\"/><column name=\"UDF_CHAR1\" alias=\"Category\" isSkipColumn=\"true\"/></table>"
				+ "<table name=\"StatusDefinition\" operation=\"delete\"/><table name=\"AccountDefinition\" alias=\"Account\" parenttable=\"WorkOrder\"><column name=\"ACCOUNTNAME\" alias=\"Account Name\"/></table></module>"
				+ "<module name=\"Tasks\" operation=\"delete\"/>");
		AQBManager aqb = AQBManager.getInstance();
		ModuleDetails problems = aqb.getModuleDetails("Problems");
		assertFalse(problems.tableDetails.get("WorkOrder").timeBound);
		assertFalse(problems.tableDetails.get("WorkOrder").columns.get("Title").lookup);
		assertEquals("UDF_CHAR1", problems.tableDetails.get("WorkOrder").columns.get("Category").name);
		assertTrue(TableModeler.getZRIntegModules().containsKey("Problems"));

		ModuleDetails requests = aqb.getModuleDetails("Requests");
		assertEquals("Changed", requests.tableDetails.get("WorkOrder").description);
		// Subject is gone and Category comes last, after the columns Requests already had.
		assertEquals("[Request ID, Created Time, Last Updated Time, Category]", requests.tableDetails.get("WorkOrder").columns.keySet().toString());
		assertEquals("[Category]", aqb.getSkipColumns("Requests").toString());
		// The added table is keyed by its alias, Account, while its name stays AccountDefinition.
		assertEquals("[WorkOrder, Account]", requests.tableDetails.keySet().toString());
		assertEquals("AccountDefinition", requests.tableDetails.get("Account").name);

		assertNull(aqb.getModuleDetails("Tasks"));
		assertFalse(TableModeler.getZRIntegModules().containsKey("Tasks"));
	}

	@Test
	void refusesANewTableWithoutKeyOrParent() throws Exception
	{
		// A new table with neither pkColumn nor parenttable makes the merge throw, and Problems is
		// then not defined at all.
		assertThrows(Exception.class, () -> apply("<module name=\"Problems\"><table name=\"WorkOrder\"><column name=\"TITLE\" alias=\"Title\"/></table></module>"));
		assertNull(AQBManager.getInstance().getModuleDetails("Problems"));
	}

	@Test
	void changesOneModuleAtATime() throws Exception
	{
		TableModeler tableModeler = TableModeler.getInstance();
		tableModeler.addNewTable("Requests", "AccountDefinition", "WorkOrder", null, null);
		// The alias holds double quotes; the lookup below finds it with single quotes in their
		// place.
		tableModeler.addNewColumn("Requests", "AccountDefinition", "Account \"Name\"", "ACCOUNTNAME");
		// With false the dependency is set to Tasks; with true Problems is appended after a space,
		// giving Tasks Problems.
		tableModeler.updateModuleAttributeValues("Requests", "WorkOrder", "dependency", "Tasks", false);
		tableModeler.updateModuleAttributeValues("Requests", "WorkOrder", "dependency", "Problems", true);
		// Both modules have a WorkOrder table; only the named module's one changes
		tableModeler.updateModuleAttributeValues("Tasks", "WorkOrder", "joinwith", "TaskDetails", false);
		TableDetails accounts = AQBManager.getInstance().getModuleDetails("Requests").tableDetails.get("AccountDefinition");
		assertEquals("ACCOUNTNAME", accounts.columns.get("Account 'Name'").name);
		assertEquals("Tasks Problems", AQBManager.getInstance().getValueOfAttribute("Requests", "dependency"));
		assertEquals("TaskDetails", AQBManager.getInstance().getModuleDetails("Tasks").tableDetails.get("WorkOrder").joinwith);
		assertNull(AQBManager.getInstance().getModuleDetails("Requests").tableDetails.get("WorkOrder").joinwith);

		// After its only column is removed the AccountDefinition table stays, empty; removing
		// StatusDefinition leaves WorkOrder and AccountDefinition, and removing Tasks leaves
		// Requests as the one module.
		tableModeler.removeColumn("Requests", "AccountDefinition", "Account \"Name\"", true);
		tableModeler.removeTable("Requests", "StatusDefinition");
		tableModeler.removeModule("Tasks");
		assertTrue(AQBManager.getInstance().getModuleDetails("Requests").tableDetails.get("AccountDefinition").columns.isEmpty());
		assertEquals("[WorkOrder, AccountDefinition]", AQBManager.getInstance().getModuleDetails("Requests").tableDetails.keySet().toString());
		assertEquals("[Requests]", AQBManager.getInstance().getModuleList().toString());
	}
}
