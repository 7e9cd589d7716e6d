package com.adventnet.servicedesk.utils;

/**
 * Stand-in for the host's factory of multi-account helpers: hands out the one AccountUtil.
 */
public class MSPFactory
{
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}
}
