/*
 * Exchanges an OAuth refresh token for an access token. The grant parameters are URL-encoded into
 * the query string of a POST sent through the framework handler's getResponseObject, and the JSON
 * reply must carry access_token.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Helpers of the Analytics quick setup.
 */
public class AplusQSUtil
{
	private static final AplusQSUtil QS_UTIL = new AplusQSUtil();

	public static AplusQSUtil getInstance()
	{
		return QS_UTIL;
	}

	/**
	 * Exchanges the refresh token for an access token at the accounts server.
	 */
	public String getZohoAccessToken(String accountsUrl, String clientId, String clientSecret, String refreshToken, String scope) throws Exception
	{
		HashMap config = new HashMap();
		config.put("requestType", "POST");
		// Every parameter goes in the query string and the request has no body; encode turns a
		// null value, such as a missing refresh token, into an empty parameter.
		config.put("url", accountsUrl + "/oauth/v2/token?grant_type=refresh_token&refresh_token=" + encode(refreshToken) + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret) + "&scope=" + encode(scope));//No I18N
		JSONObject response = new JSONObject((String) ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getResponseObject(config));
		// A reply without access_token, such as an error object, fails here with the whole reply
		// in the message.
		if (!response.has("access_token"))
		{
			throw new Exception("No access token from the accounts server: " + response);//No I18N
		}
		return response.getString("access_token");
	}

	private static String encode(String value)
	{
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
