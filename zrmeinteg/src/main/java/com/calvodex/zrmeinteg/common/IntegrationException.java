package com.calvodex.zrmeinteg.common;

/**
 * A failure of the integration that the admin is told about; the code picks the message.
 */
public class IntegrationException extends Exception
{
	private final int errorCode;

	public IntegrationException(int errorCode)
	{
		super("Integration error " + errorCode);//No I18N
		this.errorCode = errorCode;
	}

	/**
	 * The key of the message bundle entry for this error; it takes {productName, supportMail}.
	 */
	public String getErrorMessage()
	{
		return "zr.integ.error." + errorCode;//No I18N
	}
}
