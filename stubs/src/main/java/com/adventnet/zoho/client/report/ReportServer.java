/*
 * Keeps every account, token, workspace, folder, view and row in memory maps and lists of one
 * object, so nothing outlives the JVM. A port registry lets ReportClient find the server. Its
 * public and package methods are synchronized on the server, and the HTTP handler enters through
 * the synchronized answer. Each table or workspace call parses the email and workspace from the
 * URI path and checks that the caller owns them. Workspace, view, folder and column names are
 * matched without regard to case. Every workspace and folder takes its id from one shared counter.
 */
package com.adventnet.zoho.client.report;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the Analytics service: one in-process server holding accounts, workspaces, folders
 * and tables. ReportClient calls it directly; the accounts, folder REST and action-style folder
 * calls reach it over HTTP on 127.0.0.1.
 */
public class ReportServer
{
	public static final int WORKSPACE_NOT_FOUND = 7103;
	public static final int VIEW_EXISTS = 7111;
	public static final int COLUMN_EXISTS = 7128;
	public static final int COLUMN_NOT_FOUND = 7107;
	public static final int VIEW_NOT_FOUND = 7138;
	public static final int TARGET_EXISTS = 15005;
	public static final int SOURCE_LACKS_TABLE = 15014;
	public static final int UNKNOWN_KEY = 7301;
	public static final int NO_RIGHT = 7302;
	public static final int UNKNOWN_METADATA = 7303;
	public static final int FOLDER_NOT_FOUND = 7304;
	public static final int FOLDER_EXISTS = 7305;
	public static final int DEFAULT_FOLDER = 7306;
	public static final int TOO_MANY_COLUMNS = 7307;
	// A table is created with at most this many columns; the others are added to it afterwards.
	private static final int CREATE_COLUMN_LIMIT = 25;

	// Clients find a server by the port of their server URL
	private static final Map<Integer, ReportServer> RUNNING = new ConcurrentHashMap<>();

	private final HttpServer http;
	// email -> orgId
	private final Map<String, String> accounts = new HashMap<>();
	// token -> email
	private final Map<String, String> authTokens = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	// clientId -> {clientSecret, refreshToken, email}
	private final Map<String, String[]> oauthClients = new HashMap<>();
	private final List<Workspace> workspaces = new ArrayList<>();
	private long nextId = 1000;

	private ReportServer(HttpServer http)
	{
		this.http = http;
	}

	public static ReportServer start(int port) throws IOException
	{
		// Plain HTTP on the loopback address only, whereas the real service answers over HTTPS.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);//No I18N
		ReportServer server = new ReportServer(http);
		http.createContext("/", server::handle);//No I18N
		http.start();
		RUNNING.put(server.getPort(), server);
		return server;
	}

	static ReportServer running(int port)
	{
		return RUNNING.get(port);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public String getURL()
	{
		return "http://127.0.0.1:" + getPort();//No I18N
	}

	public void stop()
	{
		RUNNING.remove(getPort());
		http.stop(0);
	}

	public synchronized String issueAuthToken(String email)
	{
		String token = newKey(email);
		authTokens.put(token, email);
		return token;
	}

	public synchronized String[] issueOAuthClient(String email)
	{
		String[] client = {newKey(email), newKey(email), newKey(email)};
		oauthClients.put(client[0], new String[] {client[1], client[2], email});
		return client;
	}

	public synchronized String getCopyKey(String email, String workspaceName)
	{
		Workspace ws = getWorkspace(email, workspaceName);
		return ws == null ? null : ws.copyKey;
	}

	public synchronized Workspace getWorkspace(String email, String name)
	{
		for (Workspace ws : workspaces)
		{
			if (ws.owner.equals(email) && ws.name.equalsIgnoreCase(name))
			{
				return ws;
			}
		}
		return null;
	}

	// A key is only handed out for an account, so issuing one opens the account
	private String newKey(String email)
	{
		accounts.computeIfAbsent(email, e -> String.valueOf(nextId++));
		return UUID.randomUUID().toString();
	}

	synchronized String userOfAuthToken(String token) throws ServerException
	{
		return known(authTokens, token);
	}

	synchronized String userOfAccessToken(String token) throws ServerException
	{
		return known(accessTokens, token);
	}

	private static String known(Map<String, String> tokens, String token) throws ServerException
	{
		String email = tokens.get(token);
		if (email == null)
		{
			throw new ServerException(UNKNOWN_KEY, "Token not issued by this server");//No I18N
		}
		return email;
	}

	// null when the client, its secret or its refresh token do not match
	synchronized String accessToken(String clientId, String clientSecret, String refreshToken)
	{
		String[] client = oauthClients.get(clientId);
		if (client == null || !client[0].equals(clientSecret) || !client[1].equals(refreshToken))
		{
			return null;
		}
		String token = UUID.randomUUID().toString();
		accessTokens.put(token, client[2]);
		return token;
	}

	synchronized void createTable(String caller, String workspaceURI, String tableDesign) throws ServerException
	{
		Workspace ws = own(caller, path(workspaceURI));
		JSONObject design = new JSONObject(tableDesign);
		String name = design.getString("TABLENAME");//No I18N
		if (ws.getView(name) != null)
		{
			throw new ServerException(VIEW_EXISTS, "Table " + name + " already exists");//No I18N
		}
		View view = new View(name, null);
		view.systemTable = "true".equals(design.optString("SYSTEMTABLE"));//No I18N
		JSONArray columns = design.getJSONArray("COLUMNS");//No I18N
		if (columns.length() > CREATE_COLUMN_LIMIT)
		{
			throw new ServerException(TOO_MANY_COLUMNS, "A table is created with at most " + CREATE_COLUMN_LIMIT + " columns");//No I18N
		}
		for (int i = 0; i < columns.length(); i++)
		{
			JSONObject column = columns.getJSONObject(i);
			String columnName = column.getString("COLUMNNAME");//No I18N
			JSONObject lookup = column.optJSONObject("LOOKUPCOLUMN");//No I18N
			String type = lookup == null ? column.getString("DATATYPE") : null;//No I18N
			addColumn(ws, view, columnName, type, lookup == null ? null : lookup.getString("TABLENAME"), lookup == null ? null : lookup.getString("COLUMNNAME"));//No I18N
		}
		// The folder is made only once the design has passed every check
		view.folder = design.has("FOLDERNAME") ? folderNamed(ws, design.getString("FOLDERNAME")) : defaultFolder(ws);//No I18N
		ws.views.add(view);
	}

	synchronized void addColumn(String caller, String tableURI, String columnName, String dataType, Map<?, ?> config) throws ServerException
	{
		String[] path = path(tableURI);
		Workspace ws = own(caller, path);
		boolean lookup = "LOOKUP".equalsIgnoreCase(dataType);//No I18N
		addColumn(ws, view(ws, path[3]), columnName, lookup ? null : dataType, lookup ? (String) config.get("ZOHO_REFERREDTABLE") : null, lookup ? (String) config.get("ZOHO_REFERREDCOLUMN") : null);//No I18N
	}

	// A column with a lookup target (table not null) is a LOOKUP column
	private void addColumn(Workspace ws, View view, String name, String type, String table, String column) throws ServerException
	{
		if (view.column(name) != null)
		{
			throw new ServerException(COLUMN_EXISTS, "Column " + name + " already exists in " + view.name);//No I18N
		}
		if (table != null)
		{
			// The target table and column must exist
			column(view(ws, table), column);
		}
		view.columns.put(name, table == null ? type : "LOOKUP");//No I18N
	}

	synchronized void renameColumn(String caller, String tableURI, String oldName, String newName) throws ServerException
	{
		String[] path = path(tableURI);
		Workspace ws = own(caller, path);
		View view = view(ws, path[3]);
		String old = column(view, oldName);
		String other = view.column(newName);
		if (other != null && !other.equals(old))
		{
			throw new ServerException(COLUMN_EXISTS, "Column " + newName + " already exists in " + view.name);//No I18N
		}
		// Rebuilt to keep the column order
		Map<String, String> columns = new LinkedHashMap<>(view.columns);
		view.columns.clear();
		columns.forEach((name, type) -> view.columns.put(name.equals(old) ? newName : name, type));
		for (Map<String, Object> row : view.rows)
		{
			if (row.containsKey(old))
			{
				row.put(newName, row.remove(old));
			}
		}
	}

	synchronized void deleteColumn(String caller, String tableURI, String columnName) throws ServerException
	{
		String[] path = path(tableURI);
		View view = view(own(caller, path), path[3]);
		String name = column(view, columnName);
		view.columns.remove(name);
		for (Map<String, Object> row : view.rows)
		{
			row.remove(name);
		}
	}

	synchronized void deleteView(String caller, String workspaceURI, String viewName) throws ServerException
	{
		Workspace ws = own(caller, path(workspaceURI));
		ws.views.remove(view(ws, viewName));
	}

	synchronized void renameView(String caller, String workspaceURI, String viewName, String newName) throws ServerException
	{
		Workspace ws = own(caller, path(workspaceURI));
		View view = view(ws, viewName);
		View other = ws.getView(newName);
		if (other != null && other != view)
		{
			throw new ServerException(VIEW_EXISTS, "Table " + newName + " already exists");//No I18N
		}
		view.name = newName;
	}

	synchronized Document getDatabaseMetaData(String caller, String workspaceURI, String metadata) throws ServerException
	{
		Workspace ws = own(caller, path(workspaceURI));
		if (!"ZOHO_CATALOG_INFO".equals(metadata))//No I18N
		{
			throw new ServerException(UNKNOWN_METADATA, "Unknown metadata " + metadata);//No I18N
		}
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		Element catalog = doc.createElement("ZCATALOG");//No I18N
		doc.appendChild(catalog);
		for (View view : ws.views)
		{
			Element zview = doc.createElement("ZVIEW");//No I18N
			zview.setAttribute("TABLE_NAME", view.name);//No I18N
			zview.setAttribute("TABLE_TYPE", "TABLE");//No I18N
			for (Map.Entry<String, String> column : view.columns.entrySet())
			{
				Element zcolumn = doc.createElement("ZCOLUMN");//No I18N
				zcolumn.setAttribute("COLUMN_NAME", column.getKey());//No I18N
				zcolumn.setAttribute("DATA_TYPE", column.getValue());//No I18N
				zview.appendChild(zcolumn);
			}
			catalog.appendChild(zview);
		}
		return doc;
	}

	synchronized Map<String, String> isSystemTable(String caller, String workspaceURI, String tableNames) throws ServerException
	{
		Workspace ws = own(caller, path(workspaceURI));
		Map<String, String> result = new HashMap<>();
		for (String name : tableNames.split(","))//No I18N
		{
			View view = ws.getView(name);
			result.put(name, String.valueOf(view != null && view.systemTable));
		}
		return result;
	}

	synchronized void copyReport(String caller, String sourceURI, String viewNames, String targetName, String copyKey, boolean withData) throws ServerException
	{
		Workspace source = copySource(sourceURI, copyKey);
		Workspace target = find(caller, targetName);
		ServerException first = null;
		for (String name : viewNames.split(","))//No I18N
		{
			View view = source.getView(name.trim());
			ServerException failure = null;
			if (view == null)
			{
				failure = new ServerException(SOURCE_LACKS_TABLE, "Source has no table " + name.trim());//No I18N
			}
			else if (target.getView(view.name) != null)
			{
				failure = new ServerException(TARGET_EXISTS, "Table " + view.name + " already exists in " + target.name);//No I18N
			}
			else
			{
				copyView(view, target, withData);
			}
			if (first == null)
			{
				first = failure;
			}
		}
		if (first != null)
		{
			throw first;
		}
	}

	synchronized long copyDatabase(String caller, String sourceURI, Map<?, ?> params) throws ServerException
	{
		Workspace source = copySource(sourceURI, (String) params.get("ZOHO_COPY_DB_KEY"));//No I18N
		Workspace target = newWorkspace(caller, (String) params.get("ZOHO_DATABASE_NAME"), params);//No I18N
		for (Folder folder : source.folders)
		{
			target.folders.add(new Folder(nextId++, folder.name, folder.isDefault));
		}
		for (View view : source.views)
		{
			copyView(view, target, "true".equals(String.valueOf(params.get("ZOHO_COPY_WITHDATA"))));//No I18N
		}
		return target.id;
	}

	synchronized long createHelpDeskIntegDatabase(String caller, String userURI, String workspaceName, Map<?, ?> params) throws ServerException
	{
		mustBe(caller, path(userURI)[1]);
		Workspace ws = newWorkspace(caller, workspaceName, params);
		ws.folders.add(new Folder(nextId++, "Tables & Reports", true));//No I18N
		return ws.id;
	}

	synchronized void deleteDatabase(String caller, String userURI, String workspaceName) throws ServerException
	{
		String[] path = path(userURI);
		mustBe(caller, path[1]);
		workspaces.remove(find(path[1], workspaceName));
	}

	synchronized void importData(String caller, String tableURI, String importType, List<String> columns, List<List<Object>> rows, Map<?, ?> config) throws ServerException
	{
		String[] path = path(tableURI);
		View view = view(own(caller, path), path[3]);
		boolean update = "UPDATEADD".equals(importType);//No I18N
		if (!update && !"APPEND".equals(importType) && !"TRUNCATEADD".equals(importType))//No I18N
		{
			throw new IllegalArgumentException("Unknown import type " + importType);//No I18N
		}
		List<String> names = new ArrayList<>();
		for (String column : columns)
		{
			names.add(column(view, column));
		}
		List<String> matching = new ArrayList<>();
		if (update)
		{
			for (String column : ((String) config.get("MATCHING_COLUMNS")).split(","))//No I18N
			{
				matching.add(column(view, column.trim()));
			}
		}
		if ("TRUNCATEADD".equals(importType))//No I18N
		{
			view.rows.clear();
		}
		for (List<Object> values : rows)
		{
			Map<String, Object> row = new HashMap<>();
			for (int i = 0; i < names.size(); i++)
			{
				row.put(names.get(i), values.get(i));
			}
			Map<String, Object> existing = update ? matchingRow(view, matching, row) : null;
			if (existing == null)
			{
				view.rows.add(row);
			}
			else
			{
				existing.putAll(row);
			}
		}
	}

	private static Map<String, Object> matchingRow(View view, List<String> matching, Map<String, Object> row)
	{
		for (Map<String, Object> existing : view.rows)
		{
			boolean same = true;
			for (String column : matching)
			{
				same = same && Objects.equals(existing.get(column), row.get(column));
			}
			if (same)
			{
				return existing;
			}
		}
		return null;
	}

	// The copy key, not the caller, gives the right to read another user's workspace
	private Workspace copySource(String sourceURI, String copyKey) throws ServerException
	{
		String[] path = path(sourceURI);
		Workspace source = find(path[1], path[2]);
		if (!source.copyKey.equals(copyKey))
		{
			throw new ServerException(UNKNOWN_KEY, "Copy key not issued for " + source.name);//No I18N
		}
		return source;
	}

	private Workspace newWorkspace(String owner, String name, Map<?, ?> params) throws ServerException
	{
		if (getWorkspace(owner, name) != null)
		{
			throw new ServerException(TARGET_EXISTS, "Workspace " + name + " already exists");//No I18N
		}
		Workspace ws = new Workspace(nextId++, name, owner, (String) params.get("ZOHO_DATABASE_DESC"), (String) params.get("ZOHO_CREATEDBYSERVICE"));//No I18N
		workspaces.add(ws);
		return ws;
	}

	private void copyView(View source, Workspace target, boolean withData)
	{
		View copy = new View(source.name, folderNamed(target, source.folder.name));
		copy.systemTable = true;
		copy.columns.putAll(source.columns);
		if (withData)
		{
			for (Map<String, Object> row : source.rows)
			{
				copy.rows.add(new HashMap<>(row));
			}
		}
		target.views.add(copy);
	}

	private static String[] path(String uri)
	{
		return segments(URI.create(uri).getRawPath());
	}

	private static String[] segments(String rawPath)
	{
		String[] segments = rawPath.substring(1).split("/");//No I18N
		for (int i = 0; i < segments.length; i++)
		{
			segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
		}
		return segments;
	}

	// path: api, email, workspace[, table]
	private Workspace own(String caller, String[] path) throws ServerException
	{
		mustBe(caller, path[1]);
		return find(path[1], path[2]);
	}

	private static void mustBe(String caller, String email) throws ServerException
	{
		if (!email.equals(caller))
		{
			throw new ServerException(NO_RIGHT, caller + " has no right to the workspaces of " + email);//No I18N
		}
	}

	private Workspace find(String email, String name) throws ServerException
	{
		Workspace ws = getWorkspace(email, name);
		if (ws == null)
		{
			throw new ServerException(WORKSPACE_NOT_FOUND, "Workspace " + name + " not found");//No I18N
		}
		return ws;
	}

	private static View view(Workspace ws, String name) throws ServerException
	{
		View view = ws.getView(name);
		if (view == null)
		{
			throw new ServerException(VIEW_NOT_FOUND, "View " + name + " not found");//No I18N
		}
		return view;
	}

	private static String column(View view, String name) throws ServerException
	{
		String column = view.column(name);
		if (column == null)
		{
			throw new ServerException(COLUMN_NOT_FOUND, "Column " + name + " not found in " + view.name);//No I18N
		}
		return column;
	}

	private static Folder defaultFolder(Workspace ws)
	{
		for (Folder folder : ws.folders)
		{
			if (folder.isDefault)
			{
				return folder;
			}
		}
		return null;
	}

	// Finds the folder of that name, or makes it
	private Folder folderNamed(Workspace ws, String name)
	{
		for (Folder folder : ws.folders)
		{
			if (folder.name.equalsIgnoreCase(name))
			{
				return folder;
			}
		}
		Folder folder = new Folder(nextId++, name, false);
		ws.folders.add(folder);
		return folder;
	}

	private static Folder folderWithId(Workspace ws, String id) throws ServerException
	{
		for (Folder folder : ws.folders)
		{
			if (String.valueOf(folder.id).equals(id))
			{
				return folder;
			}
		}
		throw new ServerException(FOLDER_NOT_FOUND, "Folder " + id + " not found");//No I18N
	}

	private static void renameFolder(Workspace ws, Folder folder, String name) throws ServerException
	{
		for (Folder other : ws.folders)
		{
			if (other != folder && other.name.equalsIgnoreCase(name))
			{
				throw new ServerException(FOLDER_EXISTS, "Folder " + name + " already exists");//No I18N
			}
		}
		folder.name = name;
	}

	private static void makeDefault(Workspace ws, Folder folder)
	{
		for (Folder each : ws.folders)
		{
			each.isDefault = each == folder;
		}
	}

	private static void deleteFolder(Workspace ws, Folder folder) throws ServerException
	{
		if (folder.isDefault)
		{
			throw new ServerException(DEFAULT_FOLDER, "The default folder cannot be deleted");//No I18N
		}
		ws.folders.remove(folder);
		ws.views.removeIf(view -> view.folder == folder);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String body = answer(exchange.getRequestMethod(), segments(uri.getRawPath()), query(uri.getRawQuery()), exchange.getRequestHeaders());
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");//No I18N
		// Failures carry their cause in the body, so every body goes with 200; an empty success is 204
		exchange.sendResponseHeaders(body == null ? 404 : bytes.length == 0 ? 204 : 200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))//No I18N
			{
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));//No I18N
			}
		}
		return query;
	}

	// null: no such route
	private synchronized String answer(String method, String[] path, Map<String, String> query, Headers headers)
	{
		if (String.join("/", path).equals("oauth/v2/token") && method.equals("POST"))//No I18N
		{
			String token = accessToken(query.get("client_id"), query.get("client_secret"), query.get("refresh_token"));//No I18N
			// The answer claims an hour of validity, but in this stub the access token stays valid
			// for the life of the server, whereas tokens from the real accounts server expire.
			return token == null ? new JSONObject().put("error", "invalid_client").toString() : new JSONObject().put("access_token", token).put("expires_in", 3600).toString();//No I18N
		}
		if (path[0].equals("restapi") && path.length >= 4)//No I18N
		{
			try
			{
				return rest(method, path, query, headers);
			}
			catch (ServerException e)
			{
				return new JSONObject().put("status", "failure").put("data", new JSONObject().put("errorCode", e.getErrorCode()).put("errorMessage", e.getMessage())).toString();//No I18N
			}
		}
		if (path[0].equals("api") && path.length == 3)//No I18N
		{
			try
			{
				return action(path, query, headers);
			}
			catch (ServerException e)
			{
				return message("failed: " + e.getMessage());//No I18N
			}
		}
		return null;
	}

	// The user of the credential, null when the call carries none
	private String caller(Map<String, String> query, Headers headers) throws ServerException
	{
		String authorization = headers.getFirst("Authorization");//No I18N
		if (authorization != null)
		{
			// The token alone names the user, whichever of the two schemes carries it
			return userOfAccessToken(authorization.substring(authorization.indexOf(' ') + 1));
		}
		return query.containsKey("authtoken") ? userOfAuthToken(query.get("authtoken")) : null;//No I18N
	}

	private String rest(String method, String[] path, Map<String, String> query, Headers headers) throws ServerException
	{
		String caller = caller(query, headers);
		if (caller == null)
		{
			throw new ServerException(UNKNOWN_KEY, "No credential");//No I18N
		}
		if (String.join("/", path).equals("restapi/v2/workspaces/owned") && method.equals("GET"))//No I18N
		{
			JSONArray owned = new JSONArray();
			for (Workspace ws : workspaces)
			{
				if (ws.owner.equals(caller))
				{
					owned.put(new JSONObject().put("workspaceId", String.valueOf(ws.id)).put("workspaceName", ws.name).put("orgId", accounts.get(caller)));//No I18N
				}
			}
			return new JSONObject().put("data", new JSONObject().put("workspaces", owned)).toString();//No I18N
		}
		if (path.length < 6 || !path[4].equals("folders"))//No I18N
		{
			return null;
		}
		Workspace ws = null;
		for (Workspace each : workspaces)
		{
			if (String.valueOf(each.id).equals(path[3]))
			{
				ws = each;
			}
		}
		if (ws == null)
		{
			throw new ServerException(WORKSPACE_NOT_FOUND, "Workspace " + path[3] + " not found");//No I18N
		}
		mustBe(caller, ws.owner);
		if (!accounts.get(ws.owner).equals(headers.getFirst("ZANALYTICS-ORGID")))//No I18N
		{
			throw new ServerException(NO_RIGHT, "Wrong organisation");//No I18N
		}
		Folder folder = folderWithId(ws, path[5]);
		if (path.length == 7 && path[6].equals("default") && method.equals("PUT"))//No I18N
		{
			makeDefault(ws, folder);
		}
		else if (path.length == 6 && method.equals("PUT"))//No I18N
		{
			renameFolder(ws, folder, new JSONObject(query.get("CONFIG")).getString("folderName"));//No I18N
		}
		else if (path.length == 6 && method.equals("DELETE"))//No I18N
		{
			deleteFolder(ws, folder);
		}
		else
		{
			return null;
		}
		return "";
	}

	private String action(String[] path, Map<String, String> query, Headers headers) throws ServerException
	{
		String caller = caller(query, headers);
		Workspace ws = own(caller == null ? path[1] : caller, path);
		String action = query.get("ZOHO_ACTION");//No I18N
		if ("FOLDERLIST".equals(action))//No I18N
		{
			JSONArray folders = new JSONArray();
			for (Folder folder : ws.folders)
			{
				folders.put(new JSONObject().put("folderId", String.valueOf(folder.id)).put("folderName", folder.name).put("isDefault", folder.isDefault));//No I18N
			}
			return new JSONObject().put("response", new JSONObject().put("result", folders)).toString();//No I18N
		}
		if (!"RENAMEFOLDER".equals(action) && !"MAKEDEFAULTFOLDER".equals(action) && !"DELETEFOLDER".equals(action))//No I18N
		{
			return null;
		}
		JSONObject config = new JSONObject(query.get("FOLDER_CONFIG"));//No I18N
		Folder folder = folderWithId(ws, config.optString("folderId"));//No I18N
		if ("RENAMEFOLDER".equals(action))//No I18N
		{
			renameFolder(ws, folder, config.getString("folderName"));//No I18N
			return message("Folder renamed successfully");//No I18N
		}
		if ("MAKEDEFAULTFOLDER".equals(action))//No I18N
		{
			makeDefault(ws, folder);
			return message("Folder made default successfully");//No I18N
		}
		deleteFolder(ws, folder);
		return message("Folder deleted successfully");//No I18N
	}

	private static String message(String message)
	{
		return new JSONObject().put("response", new JSONObject().put("result", new JSONObject().put("message", message))).toString();//No I18N
	}

	/**
	 * A workspace: its folders, one of them the default, and its views.
	 */
	public static class Workspace
	{
		private final long id;
		private final String name;
		private final String owner;
		private final String description;
		private final String createdByService;
		private final String copyKey = UUID.randomUUID().toString();
		private final List<Folder> folders = new ArrayList<>();
		private final List<View> views = new ArrayList<>();

		private Workspace(long id, String name, String owner, String description, String createdByService)
		{
			this.id = id;
			this.name = name;
			this.owner = owner;
			this.description = description;
			this.createdByService = createdByService;
		}

		public long getId()
		{
			return id;
		}

		public String getDescription()
		{
			return description;
		}

		public String getCreatedByService()
		{
			return createdByService;
		}

		public List<Folder> getFolders()
		{
			return folders;
		}

		public List<View> getViews()
		{
			return views;
		}

		// null when none
		public View getView(String name)
		{
			for (View view : views)
			{
				if (view.name.equalsIgnoreCase(name))
				{
					return view;
				}
			}
			return null;
		}
	}

	/**
	 * A table: ordered columns with their data types, and rows keyed by column name.
	 */
	public static class View
	{
		private String name;
		private Folder folder;
		// Made by the integration as a system table (SYSTEMTABLE), or copied from a template
		private boolean systemTable;
		private final Map<String, String> columns = new LinkedHashMap<>();
		private final List<Map<String, Object>> rows = new ArrayList<>();

		private View(String name, Folder folder)
		{
			this.name = name;
			this.folder = folder;
		}

		public String getName()
		{
			return name;
		}

		public String getFolderName()
		{
			return folder.name;
		}

		public Map<String, String> getColumns()
		{
			return columns;
		}

		public List<Map<String, Object>> getRows()
		{
			return rows;
		}

		// The column's own spelling, null when none
		private String column(String name)
		{
			for (String column : columns.keySet())
			{
				if (column.equalsIgnoreCase(name))
				{
					return column;
				}
			}
			return null;
		}
	}

	/**
	 * A folder of a workspace.
	 */
	public static class Folder
	{
		private final long id;
		private String name;
		private boolean isDefault;

		private Folder(long id, String name, boolean isDefault)
		{
			this.id = id;
			this.name = name;
			this.isDefault = isDefault;
		}

		public String getName()
		{
			return name;
		}

		public boolean isDefault()
		{
			return isDefault;
		}
	}
}
