/*
 * Calls the in-process ReportServer directly, after resolving the host of the server URL, where
 * the real client sends HTTPS requests to the Analytics service. Before each call, the auth token,
 * or an access token fetched from the accounts server, is turned into the caller's email.
 */
package com.adventnet.zoho.client.report;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the Analytics service's Java client. Each call finds the ReportServer started on
 * the port of the server URL and is made as the user its auth token or OAuth client was issued to.
 */
public class ReportClient
{
	private String authToken;
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	private String serverURL;
	private String accountsURL;

	public ReportClient(String authToken)
	{
		this.authToken = authToken;
	}

	public ReportClient(String clientId, String clientSecret, String refreshToken)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}

	public void setServerURL(String url)
	{
		serverURL = url;
	}

	public void setAccountsURL(String url)
	{
		accountsURL = url;
	}

	public String getURI(String email)
	{
		return serverURL + "/api/" + URLEncoder.encode(email, StandardCharsets.UTF_8);//No I18N
	}

	public String getURI(String email, String workspace)
	{
		return getURI(email) + "/" + URLEncoder.encode(workspace, StandardCharsets.UTF_8);//No I18N
	}

	public String getURI(String email, String workspace, String table)
	{
		return getURI(email, workspace) + "/" + URLEncoder.encode(table, StandardCharsets.UTF_8);//No I18N
	}

	/**
	 * The config map is ignored in this stub, unlike the real client, which sends its entries with
	 * the request.
	 */
	public void createTable(String workspaceURI, String tableDesign, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.createTable(caller(server), workspaceURI, tableDesign);
	}

	public void addColumn(String tableURI, String columnName, String dataType, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.addColumn(caller(server), tableURI, columnName, dataType, config);
	}

	public void renameColumn(String tableURI, String oldName, String newName, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.renameColumn(caller(server), tableURI, oldName, newName);
	}

	public void deleteColumn(String tableURI, String columnName, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.deleteColumn(caller(server), tableURI, columnName);
	}

	/**
	 * deleteDependents and the config map are ignored in this stub; only the named view is
	 * removed.
	 */
	public void deleteView(String workspaceURI, String viewName, boolean deleteDependents, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.deleteView(caller(server), workspaceURI, viewName);
	}

	public void renameView(String workspaceURI, String viewName, String newName, String description, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.renameView(caller(server), workspaceURI, viewName, newName);
	}

	public Document getDatabaseMetaData(String workspaceURI, String metadata, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		return server.getDatabaseMetaData(caller(server), workspaceURI, metadata);
	}

	public Map isSystemTable(String workspaceURI, Map params) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		return server.isSystemTable(caller(server), workspaceURI, (String) params.get("TABLE_NAMES"));//No I18N
	}

	public void copyReport(String sourceWorkspaceURI, String viewNames, String targetWorkspaceName, String copyKey, Map params) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		boolean withData = "true".equals(String.valueOf(params.get("ZOHO_COPY_WITHDATA")));//No I18N
		server.copyReport(caller(server), sourceWorkspaceURI, viewNames, targetWorkspaceName, copyKey, withData);
	}

	public Long copyDatabase(String sourceWorkspaceURI, Map params) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		return server.copyDatabase(caller(server), sourceWorkspaceURI, params);
	}

	public Long createHelpDeskIntegDatabase(String userURI, String workspaceName, Map params) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		return server.createHelpDeskIntegDatabase(caller(server), userURI, workspaceName, params);
	}

	public void deleteDatabase(String userURI, String workspaceName, Map params) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.deleteDatabase(caller(server), userURI, workspaceName);
	}

	public void importData(String tableURI, String importType, List<String> columns, List<List<Object>> rows, Map config) throws ServerException, IOException
	{
		ReportServer server = server(serverURL);
		server.importData(caller(server), tableURI, importType, columns, rows, config);
	}

	// As a network client would: the host must resolve and something must listen on the port
	private static ReportServer server(String url) throws IOException
	{
		URL parsed = new URL(url);
		InetAddress.getByName(parsed.getHost());
		ReportServer server = ReportServer.running(parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort());
		if (server == null)
		{
			throw new ConnectException("Connection refused: " + url);//No I18N
		}
		return server;
	}

	private String caller(ReportServer server) throws ServerException, IOException
	{
		if (authToken != null)
		{
			return server.userOfAuthToken(authToken);
		}
		// The accounts server is the server itself unless set apart
		String accessToken = server(accountsURL == null ? serverURL : accountsURL).accessToken(clientId, clientSecret, refreshToken);
		if (accessToken == null)
		{
			throw new ServerException(ReportServer.UNKNOWN_KEY, "OAuth client not issued by the accounts server");//No I18N
		}
		return server.userOfAccessToken(accessToken);
	}
}
