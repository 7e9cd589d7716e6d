package com.calvodex.zrmeinteg.common;

import java.io.File;

public class ZRMEHandlerConstant
{
	// The folder under the server root that holds one folder per help desk.
	public static final String ZREPORTS = File.separator + "zreports";//No I18N

	// Files of a help desk's folder; each starts with a separator because getESMDir appends it.
	public static final String ZRMEMODULES_XML_FILE_NAME = File.separator + "ZRMEModules.xml";//No I18N
	public static final String ZRMEMODULE_COPY_PATH = File.separator + "ZRMEModulesCopy.xml";//No I18N
	public static final String ZRMEMODULE_COPY_TEMP_PATH = File.separator + "ZRMEModulesCopy_temp.xml";//No I18N
	public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator + "database_sql_queries.xml";//No I18N
	public static final String CUSTOMMODULE_JSON_PATH = File.separator + "custom_modules.json";//No I18N
	public static final String ZRME_NEWMODULES_PATH = File.separator + "newmodules";//No I18N

	// The window, in milliseconds, that API_CALLS_LIMIT calls may take on ZROP setups.
	public static final long API_CALLS_WAIT_TIME = 60000L;

	// The template workspace that new workspaces are copied from.
	public static final String ME_SERVICEDESK_PLUS_ANALYTICS = "Help Desk Analytics Template";//No I18N

	// Filled into the credentials message.
	public static final String report_server_product_name = "Analytics";
	public static final String zr_email_label = "Email";
	public static final String zr_atkey_label = "Auth Token";
}
