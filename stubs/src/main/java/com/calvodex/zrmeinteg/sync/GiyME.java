package com.calvodex.zrmeinteg.sync;

/**
 * Stand-in for the code's decoder of hidden strings. This stand-in decodes nothing and hands the
 * value on as it came.
 */
public class GiyME
{
	public static String revGiy(String value)
	{
		return value;
	}
}
