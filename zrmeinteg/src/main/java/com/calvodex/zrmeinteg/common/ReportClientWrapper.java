/*
 * Builds the Analytics client from the current help desk's stored settings. getReportClient uses
 * OAuth when a CredentialID is set and the ATKey auth token otherwise, and both paths end in
 * pointTo, which sets the server and accounts URLs.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds the Analytics client from the current help desk's settings.
 */
public class ReportClientWrapper
{
	private static final ReportClientWrapper WRAPPER = new ReportClientWrapper();

	public static ReportClientWrapper getInstance()
	{
		return WRAPPER;
	}

	/**
	 * OAuth credentials when a CredentialID is configured, else the auth token.
	 */
	public ReportClient getReportClient() throws Exception
	{
		HashMap orgDet = ConfigurationInterface.getInstance().getConfiguredValues();
		// getConfiguredValues keeps only non-empty values, so an empty CredentialID falls back to
		// the auth token.
		if (orgDet.get("CredentialID") != null)
		{
			// The true flag limits the lookup to the current help desk's credential; a missing one
			// throws there.
			JSONObject credentials = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZROauthCredentials(orgDet.get("CredentialID"), true);
			// optString gives null for an absent refresh token, and that null is passed on as it
			// is.
			return initializeReportClient(credentials.getString("clientid"), credentials.getString("clientsecret"), credentials.optString("refreshtoken", null), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
		}
		return initializeReportClient((String) orgDet.get("ATKey"), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
	}

	public ReportClient initializeReportClient(String authToken, String url, String accountsUrl)
	{
		return pointTo(new ReportClient(authToken), url, accountsUrl);
	}

	public ReportClient initializeReportClient(String clientId, String clientSecret, String refreshToken, String url, String accountsUrl)
	{
		return pointTo(new ReportClient(clientId, clientSecret, refreshToken), url, accountsUrl);
	}

	private ReportClient pointTo(ReportClient reportClient, String url, String accountsUrl)
	{
		reportClient.setServerURL(url);
		reportClient.setAccountsURL(accountsUrl);
		return reportClient;
	}
}
