package com.calvodex.zrmeinteg.config;

/**
 * The configuration that ConfigurationInterface.getInstance hands out, with the server the REST calls go to.
 */
public class ZRConfigurator extends ConfigurationInterface
{
	private static final ZRConfigurator CONFIGURATOR = new ZRConfigurator();

	public static ZRConfigurator getInstance()
	{
		return CONFIGURATOR;
	}

	public String getServerURL() throws Exception
	{
		return getConfigDetails("URL");
	}
}
