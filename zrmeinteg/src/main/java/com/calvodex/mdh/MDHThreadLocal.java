package com.calvodex.mdh;

/**
 * The help desk that the current thread works for.
 */
public class MDHThreadLocal
{
	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	public static Long getHelpdesk()
	{
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskId)
	{
		HELPDESK.set(helpdeskId);
	}
}
