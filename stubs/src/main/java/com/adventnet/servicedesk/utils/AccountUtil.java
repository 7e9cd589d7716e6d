package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

/**
 * Stand-in for the host's account helper: the inactive accounts (AccountDefinition) and the
 * criteria that leaves their records out of a module (AccountModuleColumn names the module's
 * account column).
 */
public class AccountUtil
{
	public List getInActiveAccountList() throws Exception
	{
		List<Long> accountIds = new ArrayList<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISACTIVE"), Boolean.FALSE, Criteria.EQUAL)).getRows("AccountDefinition");//No I18N
		while (rows.hasNext())
		{
			accountIds.add(rows.next().getLong("ACCOUNTID"));//No I18N
		}
		return accountIds;
	}

	/**
	 * SQL text "ACCOUNTCOLUMN not in (ids)", or null when the module has no account column or no
	 * account is inactive.
	 */
	public String getZRModuleCriteria(String moduleName) throws Exception
	{
		Row row = DataAccessUtil.getInstance().get("AccountModuleColumn", new Criteria(Column.getColumn("AccountModuleColumn", "MODULENAME"), moduleName, Criteria.EQUAL)).getFirstRow("AccountModuleColumn");//No I18N
		String accountColumn = row == null ? null : row.getString("ACCOUNTCOLUMN");//No I18N
		if (accountColumn == null)
		{
			return null;
		}
		// The ids are numbers read from the database, so they go into the text as they are
		StringJoiner accountIds = new StringJoiner(", ");//No I18N
		for (Object accountId : getInActiveAccountList())
		{
			accountIds.add(String.valueOf(accountId));
		}
		return accountIds.length() == 0 ? null : accountColumn + " not in (" + accountIds + ")";//No I18N
	}
}
