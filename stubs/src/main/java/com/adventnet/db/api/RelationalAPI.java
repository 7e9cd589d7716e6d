package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringJoiner;

/**
 * Stand-in for the host's database access: connections to an H2 database (the setting
 * helpdesk.db.url, by default an in-memory one in PostgreSQL mode), whose tables come from every
 * db/schema.sql on the class path, and select queries written out as SQL text.
 */
public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	// Quoted names match tables created unquoted only with case-insensitive identifiers
	private static final String DEFAULT_URL = "jdbc:h2:mem:helpdesk;DB_CLOSE_DELAY=-1;MODE=PostgreSQL;CASE_INSENSITIVE_IDENTIFIERS=TRUE";//No I18N
	private boolean schemasCreated;

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public synchronized Connection getConnection() throws SQLException
	{
		Connection connection = DriverManager.getConnection(System.getProperty("helpdesk.db.url", DEFAULT_URL));//No I18N
		if (!schemasCreated)
		{
			createSchemas(connection);
			schemasCreated = true;
		}
		return connection;
	}

	// Each module's jar may ship a db/schema.sql with its tables, statements separated by ;
	private void createSchemas(Connection connection) throws SQLException
	{
		try (Statement statement = connection.createStatement())
		{
			Enumeration<URL> scripts = RelationalAPI.class.getClassLoader().getResources("db/schema.sql");//No I18N
			while (scripts.hasMoreElements())
			{
				String script;
				try (InputStream in = scripts.nextElement().openStream())
				{
					script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				for (String sql : script.split(";"))
				{
					if (!sql.isBlank())
					{
						statement.execute(sql);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new SQLException("Cannot read db/schema.sql", e);//No I18N
		}
	}

	/**
	 * The query as SQL text with its values inline; names plain for postgres and double-quoted for
	 * mssql, the active DB server.
	 */
	public String getSelectSQL(SelectQuery query) throws Exception
	{
		boolean quoted = "mssql".equalsIgnoreCase(ReportUtil.getInstance().getActiveDBServer());//No I18N
		StringJoiner columns = new StringJoiner(", ");//No I18N
		for (Column column : query.getSelectColumns())
		{
			if (!query.isColumnRemoved(column))
			{
				columns.add(column.getColumnAlias() == null ? column.toSQL(quoted) : column.toSQL(quoted) + " AS \"" + column.getColumnAlias() + "\"");//No I18N
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(query.getBaseTable().toSQL(quoted));//No I18N
		for (Join join : query.getJoins())
		{
			sql.append(' ').append(join.toSQL(quoted));
		}
		if (query.getCriteria() != null)
		{
			sql.append(" WHERE ").append(query.getCriteria().toSQL(quoted, null));//No I18N
		}
		return sql.toString();
	}
}
