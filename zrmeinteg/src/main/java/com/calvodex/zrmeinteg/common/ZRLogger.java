package com.calvodex.zrmeinteg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The one logger of the Analytics integration.
 */
public class ZRLogger
{
	private static final Logger LOGGER = Logger.getLogger("zrmeinteg");//No I18N

	public static void log(Level level, String message)
	{
		LOGGER.log(level, message);
	}

	/**
	 * A Throwable is logged as the cause; any other value fills the {0} of the message.
	 */
	public static void log(Level level, String message, Object param)
	{
		if (param instanceof Throwable)
		{
			LOGGER.log(level, message, (Throwable) param);
		}
		else
		{
			LOGGER.log(level, message, param);
		}
	}

	public static void log(Level level, String message, Object[] params)
	{
		LOGGER.log(level, message, params);
	}
}
