package com.adventnet.zoho.client.report;

/**
 * Stand-in for the error the Analytics service's Java client throws when the service refuses a
 * call; the error code tells the cause (see the constants of ReportServer).
 */
public class ServerException extends Exception
{
	private final int errorCode;

	public ServerException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
