package com.calvodex.zrmeinteg.config;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * The integration's settings. Each help desk has its own settings file, laid out from the shipped
 * defaults on first use; an empty value counts as not set.
 */
public class ConfigurationInterface
{
	private static final String SETTINGS_FILE = File.separator + "zrsettings.properties";//No I18N
	// The org details handed out by getConfiguredValues.
	private static final String[] ORG_DETAILS = {"EmailID", "ZRDatabaseName", "URL", "ACCOUNTSURL", "ATKey", "CredentialID", "TPLT_EmailID", "TPLT_DBKey", "CreatedByService", "AECreatedByService", "APLUSCompactVersion"};//No I18N

	private String zrDatabaseName = null;
	// The help desk whose setting zrDatabaseName holds
	private Long zrDatabaseHelpdesk = null;

	public static ConfigurationInterface getInstance()
	{
		return ZRConfigurator.getInstance();
	}

	private static Path settingsPath() throws Exception
	{
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		return new File(zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, SETTINGS_FILE)).toPath();
	}

	private static Properties getSettings() throws Exception
	{
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(settingsPath()))
		{
			settings.load(reader);
		}
		return settings;
	}

	public static String getConfigDetails(String key) throws Exception
	{
		String value = getSettings().getProperty(key);
		return (value == null || value.isEmpty()) ? null : value;
	}

	public synchronized void setConfigDetails(String key, String value) throws Exception
	{
		Properties settings = getSettings();
		settings.setProperty(key, value);
		try (Writer writer = Files.newBufferedWriter(settingsPath()))
		{
			settings.store(writer, null);
		}
	}

	public HashMap getConfiguredValues() throws Exception
	{
		HashMap orgDet = new HashMap();
		Properties settings = getSettings();
		for (String key : ORG_DETAILS)
		{
			String value = settings.getProperty(key);
			if (value != null && !value.isEmpty())
			{
				orgDet.put(key, value);
			}
		}
		return orgDet;
	}

	public String getPropertyValue(String key) throws Exception
	{
		return getConfigDetails(key);
	}

	/**
	 * True when the Analytics server is the on-premise one (ZROP), whose API is throttled per minute.
	 */
	public boolean isZROP() throws Exception
	{
		return Boolean.parseBoolean(getConfigDetails("ZROP"));
	}

	/**
	 * Kept once read for a help desk; another help desk, or resetZRDatabasename, makes the next call
	 * read the current help desk's setting.
	 */
	public String getZRDatabaseName() throws Exception
	{
		if (zrDatabaseName == null || !Objects.equals(zrDatabaseHelpdesk, MDHThreadLocal.getHelpdesk()))
		{
			zrDatabaseHelpdesk = MDHThreadLocal.getHelpdesk();
			zrDatabaseName = getConfigDetails("ZRDatabaseName");
		}
		return zrDatabaseName;
	}

	public void resetZRDatabasename()
	{
		zrDatabaseName = null;
	}

	/**
	 * The workspace's tables and columns; a missing workspace raises ServerException 7103.
	 */
	public Document getWorkspaceMetadata(ReportClient reportClient) throws Exception
	{
		return reportClient.getDatabaseMetaData(reportClient.getURI(getConfigDetails("EmailID"), getZRDatabaseName()), "ZOHO_CATALOG_INFO", null);//No I18N
	}
}
