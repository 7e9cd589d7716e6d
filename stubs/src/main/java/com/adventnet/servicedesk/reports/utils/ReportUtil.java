package com.adventnet.servicedesk.reports.utils;

/**
 * Stand-in for the host's report helper: the active DB server ("postgres" or "mssql") comes from
 * the setting helpdesk.dbServer, "postgres" by default.
 */
public class ReportUtil
{
	private static final ReportUtil INSTANCE = new ReportUtil();

	public static ReportUtil getInstance()
	{
		return INSTANCE;
	}

	public String getActiveDBServer()
	{
		return System.getProperty("helpdesk.dbServer", "postgres");//No I18N
	}
}
