package com.adventnet.servicedesk.utils;

/**
 * Stand-in for the host's answer about the installed edition and build. The edition comes from
 * the setting helpdesk.edition ("msp", "scp", anything else: the plain help desk) and the build
 * from helpdesk.assetBuild (true for the asset build).
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	public static boolean isMSPLicense()
	{
		return "msp".equalsIgnoreCase(System.getProperty("helpdesk.edition"));//No I18N
	}

	public static boolean isSCPLicense()
	{
		return "scp".equalsIgnoreCase(System.getProperty("helpdesk.edition"));//No I18N
	}

	public static boolean isMSPOrSCP()
	{
		return isMSPLicense() || isSCPLicense();
	}

	public boolean isAssetBuild()
	{
		return Boolean.getBoolean("helpdesk.assetBuild");//No I18N
	}
}
