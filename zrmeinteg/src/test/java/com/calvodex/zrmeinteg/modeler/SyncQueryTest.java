/*
 * Checks the SQL that TableModeler builds for syncing a module by running it on the host database
 * and comparing the rows it returns. Each test first sets up module XML or host rows through the
 * base class helpers. It then asks getSyncQuery or getRegularSyncQuery for the query text and
 * hands it to run, which turns each row into a pipe-joined string; ids keeps only the first column
 * of each. Two tests set a system property, helpdesk.dbServer or helpdesk.edition, and clear it in
 * a finally block so that later tests do not inherit it.
 */
package com.calvodex.zrmeinteg.modeler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.zrmeinteg.HelpDeskTestBase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SyncQueryTest extends HelpDeskTestBase
{
	/**
	 * Attribute text spliced into module XML so that a table gets both criteria. The full sync
	 * uses WorkOrder.CREATEDTIME and the regular sync uses WorkOrder.LASTUPDATEDTIME, which the
	 * time argument of getSyncQuery is checked against in the first test.
	 */
	private static final String TIMES = "fullSyncCriteria=\"WorkOrder.CREATEDTIME\" regularSyncCriteria=\"WorkOrder.LASTUPDATEDTIME\"";

	/** The rows of the query, each as its columns joined by "|". */
	private static List<String> run(String query) throws Exception
	{
		List<String> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); ResultSet result = connection.createStatement().executeQuery(query))
		{
			while (result.next())
			{
				List<String> values = new ArrayList<>();
				// JDBC columns are 1-based, so c runs from 1 up to and including the column count.
				// String.valueOf turns a SQL null into the text "null", which expected rows such
				// as "11|null|Standalone" rely on.
				for (int c = 1; c <= result.getMetaData().getColumnCount(); c++)
				{
					values.add(String.valueOf(result.getObject(c)));
				}
				rows.add(String.join("|", values));
			}
		}
		// Sorting makes the expected lists independent of the database's row order. The order is
		// by text, so "11" would sort before "2".
		rows.sort(null);
		return rows;
	}

	private static TableModeler modeler() throws Exception
	{
		return TableModeler.getInstance();
	}

	private static List<String> ids(List<String> rows)
	{
		// split takes a regular expression, so the pipe is escaped; the row "2|New
		// laptop|...|Closed" gives "2".
		return rows.stream().map(row -> row.split("\\|")[0]).toList();
	}

	@Test
	void fullRegularAndCountQueriesOfAModule() throws Exception
	{
		// Request 4 was created at 1 but last updated at 5000000000000. It therefore falls in the
		// full sync and is the only row newer than the 4000000000000 passed to the regular query
		// below.
		insert(row("WorkOrder", "WORKORDERID", 4L, "TITLE", "Later", "STATUSID", 2L, "HELPDESKID", helpdesk, "CREATEDTIME", 1L, "LASTUPDATEDTIME", 5000000000000L));
		List<String> full = run(modeler().getSyncQuery("Requests", 0, true, false));
		// The other help desk's request 3 is left out.
		assertEquals(List.of("1", "2", "4"), ids(full));
		// After sorting, the second row is request 2: its title follows the id, and its status
		// name Closed is the last column.
		assertTrue(full.get(1).startsWith("2|New laptop|") && full.get(1).endsWith("|Closed"));
		assertEquals(List.of("4"), ids(run(modeler().getSyncQuery("Requests", 4000000000000L, false, false))));
		// With the last flag set, the query yields one row holding a count, here 3 for requests 1,
		// 2 and 4. The raw row is compared because there are no ids to take.
		assertEquals(List.of("3"), run(modeler().getSyncQuery("Requests", 0, true, true)));
	}

	@Test
	void mssqlQueriesQuoteTheirColumns() throws Exception
	{
		// The module keeps two columns and replaces the title "Printer jam" with "Printer", so
		// request 1 is expected as "1|Printer".
		writeModules("<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" " + TIMES + "><column name=\"WORKORDERID\" alias=\"Request ID\"/><column name=\"TITLE\" alias=\"Subject\" replace=\"Printer jam\" with=\"Printer\"/></table></module>");
		// Under this property the query quotes table and column names in double quotes, as the
		// startsWith check shows.
		System.setProperty("helpdesk.dbServer", "mssql");
		try
		{
			String query = modeler().getSyncQuery("Requests", 0, true, false);
			assertTrue(query.startsWith("SELECT \"WorkOrder\".\"WORKORDERID\""));
			assertEquals(List.of("1|Printer", "2|New laptop"), run(query));
		}
		finally
		{
			System.clearProperty("helpdesk.dbServer");
		}
	}

	@Test
	void replacementsAndFormulaColumnsChangeTheValues() throws Exception
	{
		// TITLE is read through the formula, which prefixes $ and upper-cases the title. The
		// joined StatusDefinition column maps both a null status name and Closed to Done, through
		// the comma-separated replace list.
		writeModules("<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" " + TIMES + "><column name=\"WORKORDERID\" alias=\"Request ID\"/><column name=\"TITLE\" alias=\"Subject\" formulaColumn=\"'$' || UPPER(WorkOrder.TITLE)\"/></table>"
				+ "<table name=\"StatusDefinition\" parenttable=\"WorkOrder\"><column name=\"STATUSNAME\" alias=\"Status\" replace=\"null,Closed\" with=\"Done\"/></table></module>");
		// Status id 9 yields no status name, as the expected "4|$NO STATUS|Done" shows, so this
		// row exercises the null entry of the replace list.
		insert(request(4L, "No status", 9L, helpdesk));
		assertEquals(List.of("1|$PRINTER JAM|Open", "2|$NEW LAPTOP|Done", "4|$NO STATUS|Done"), run(modeler().getSyncQuery("Requests", 0, true, false)));
	}

	@Test
	void disabledModulesAndDependenciesLeaveTheirRowsOut() throws Exception
	{
		// The ModuleStatus row disables Requests, so its query returns nothing. From Tasks, only
		// the standalone task 11, whose request id is null, is still expected.
		insert(row("TaskDetails", "TASKID", 11L, "TITLE", "Standalone", "HELPDESKID", helpdesk, "CREATEDTIME", 5L, "LASTUPDATEDTIME", 5L),
				row("ModuleStatus", "MODULENAME", "Requests", "ISENABLED", false));
		assertEquals(List.of(), run(modeler().getSyncQuery("Requests", 0, true, false)));
		assertEquals(List.of("11|null|Standalone"), run(modeler().getSyncQuery("Tasks", 0, true, false)));
	}

	@Test
	void mspLeavesInactiveAccountsOut() throws Exception
	{
		// Account 7 is inactive and account 8 sets no ISACTIVE. The AccountModuleColumn row names
		// WorkOrder.ACCOUNTID as the column that ties Requests to an account.
		insert(row("AccountDefinition", "ACCOUNTID", 7L, "ACCOUNTNAME", "Gone", "ISACTIVE", false), row("AccountDefinition", "ACCOUNTID", 8L, "ACCOUNTNAME", "Live"),
				row("AccountModuleColumn", "MODULENAME", "Requests", "ACCOUNTCOLUMN", "WorkOrder.ACCOUNTID"),
				row("WorkOrder", "WORKORDERID", 5L, "TITLE", "Of Gone", "ACCOUNTID", 7L, "HELPDESKID", helpdesk, "CREATEDTIME", 1L),
				row("WorkOrder", "WORKORDERID", 6L, "TITLE", "Of Live", "ACCOUNTID", 8L, "HELPDESKID", helpdesk, "CREATEDTIME", 1L));
		// Under the msp edition only request 6 is expected, so request 5 of the inactive account
		// drops out, and so do the fixture requests 1 and 2.
		System.setProperty("helpdesk.edition", "msp");
		try
		{
			assertEquals(List.of("6"), ids(run(modeler().getSyncQuery("Requests", 0, true, false))));
		}
		finally
		{
			System.clearProperty("helpdesk.edition");
		}
	}

	@Test
	void regularQueryTakesTheChangedAndThePendingRecords() throws Exception
	{
		// The criteria ends in "in", so the modeler has to complete it with a list of ids. &gt; is
		// the XML escape of >.
		writeModules("<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" regularSyncCriteria=\"WorkOrder.STATUSID&gt;0 and WorkOrder.WORKORDERID in\"><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>");
		SelectQuery changed = new SelectQueryImpl(new Table("WorkOrder"));
		changed.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		changed.setCriteria(new Criteria(Column.getColumn("WorkOrder", "TITLE"), "Printer jam", Criteria.EQUAL));
		Long moduleId = (Long) TableModeler.getZRIntegModules().get("Requests");
		// Only request 1 has the title Printer jam, so before any pending records exist the
		// changed query alone gives 1.
		assertEquals(List.of("1"), run(modeler().getRegularSyncQuery("Requests", moduleId, changed, 100L)));
		// The expected result gains 2 but not 3, whose OPERATIONTIME of 500 lies past the 100
		// passed as the last argument.
		insert(row("ZRPendingRecords", "MODULEID", moduleId, "RECORDID", 2L, "OPERATIONTIME", 50L), row("ZRPendingRecords", "MODULEID", moduleId, "RECORDID", 3L, "OPERATIONTIME", 500L));
		assertEquals(List.of("1", "2"), run(modeler().getRegularSyncQuery("Requests", moduleId, changed, 100L)));
		// Criteria without "and"
		writeModules("<module name=\"Requests\"><table name=\"WorkOrder\" pkColumn=\"Request ID\" regularSyncCriteria=\"WorkOrder.WORKORDERID in\"><column name=\"WORKORDERID\" alias=\"Request ID\"/></table></module>");
		// Criteria that is only the in clause gives the same ids as the form with a leading
		// condition.
		assertEquals(List.of("1", "2"), run(modeler().getRegularSyncQuery("Requests", moduleId, changed, 100L)));
	}
}
