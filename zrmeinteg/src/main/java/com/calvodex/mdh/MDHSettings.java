package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Help-desk settings of report queries: the help desks share tables whose rows carry HELPDESKID.
 */
public class MDHSettings
{
	private static final MDHSettings MDH_SETTINGS = new MDHSettings();
	// A table after FROM or JOIN, and its alias when one follows.
	private static final Pattern TABLE_REFERENCE = Pattern.compile("(?i)\\b(?:FROM|JOIN)\\s+\"?(\\w+)\"?(?:\\s+(?!(?:ON|LEFT|RIGHT|INNER|WHERE|GROUP|ORDER)\\b)\"?(\\w+)\"?)?");//No I18N
	private static final Pattern WHERE = Pattern.compile("(?i)\\swhere\\s");//No I18N

	public static MDHSettings getInstance()
	{
		return MDH_SETTINGS;
	}

	/**
	 * Limits the query to the current help desk's rows, on its base table only or on every table
	 * that carries a help desk. Without a current help desk the query is left as it is.
	 */
	public String updateHelpdeskCriteriaForReport(String query, boolean baseTableOnly) throws Exception
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		if (helpdesk == null)
		{
			return query;
		}
		StringBuilder criteria = new StringBuilder();
		Matcher table = TABLE_REFERENCE.matcher(query);
		while (table.find())
		{
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table.group(1));
			if (definition != null && definition.hasColumn("HELPDESKID"))
			{
				criteria.append(criteria.length() == 0 ? "" : " and ").append(table.group(2) != null ? table.group(2) : table.group(1)).append(".HELPDESKID=").append(helpdesk);//No I18N
			}
			if (baseTableOnly)
			{
				break;
			}
		}
		if (criteria.length() == 0)
		{
			return query;
		}
		Matcher where = WHERE.matcher(query);
		return where.find() ? query.substring(0, where.end()) + criteria + " and " + query.substring(where.end()) : query + " where " + criteria;//No I18N
	}
}
