package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableModeler
{

	private AQBManager aqb = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	private static String serverDir = null;

	private IntegCommonUtil commonUtil = null;

	/**
	 * Returns null when the module is unknown. With forCount set, the select list becomes a single
	 * count on the base table's key column.
	 */
	public String getSyncQuery(String moduleName, long fromDate, boolean isInitialSync, boolean forCount) throws Exception
	{
		String criteria = null;
		String ignoreCriteria = null;
		String query = null;
		ModuleDetails module = aqb.getModuleDetails(moduleName);

		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			Map map = (tableDetails.get(module.baseTable)).otherDetails;
			String pkColumn = (String) map.get("pkColumn");
			String dependency = (String) map.get("dependency");
			String parentModule = (String) map.get("parentModule");

			// A query preset on the base table is used as it is. Skip columns, the count form and
			// addModuleColumns are then not applied, but the criteria below are still appended.
			if (((TableDetails) tableDetails.get(module.baseTable)).query != null)
			{
				query = ((TableDetails) tableDetails.get(module.baseTable)).query;
			}
			else
			{
				QueryGenerator q = new QueryGenerator(moduleName);

				String[] ary = { "*" };
				q.addFields(ary);

				SelectQuery sql = q.getSelectQuery();

				List<String> columns = new ArrayList<>();

				List skipColumns = aqb.getSkipColumns(moduleName);

				// Columns are recorded in select order, after skip columns are removed. This is
				// the list SyncOperations receives for the module.
				if (!forCount)
				{
					for (Column col : sql.getSelectColumns())
					{
						if (skipColumns.contains(col.getColumnAlias()))
						{
							sql.removeSelectColumn(col);
						}
						else
						{
							columns.add(col.getColumnAlias());
						}
					}
					sql.processRemoveColumns();
					SyncOperations.getInstance().addModuleColumns(moduleName, columns);

				}
				else
				{
					// Replace all select columns with a single count on the primary key column
					List<Column> cols = sql.getSelectColumns();
					Column countCol = null;
					for (Column column : cols)
					{
						if (column.getColumnAlias().equals(pkColumn))
						{
							// A multi-select base table or a non-empty concat query counts each
							// primary key value once with a distinct count, instead of counting
							// every returned row.
							if (!module.tableDetails.get(module.baseTable).isMultiSelectTable && (tableDetails.get(module.baseTable).concatQuery == null || tableDetails.get(module.baseTable).concatQuery.equals("")))
							{
								countCol = column.count();
							}
							else
							{
								countCol = column.distinct().count();
							}
						}
						// Every select column is dropped, including the key column, so the count
						// expression added afterwards is the only column selected.
						sql.removeSelectColumn(column);
					}
					sql.addSelectColumn(countCol);

				}
				query = RelationalAPI.getInstance().getSelectSQL(sql);
				query = removeDoubleQuotesforVirutalColumns(query);
			}

			// A disabled module's own criteria replace any dependency or parent checks.
			if (!isModuleEnabled(moduleName))
			{
				ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName) + " is null";
			}
			else
			{
				if (dependency != null)
				{
					StringTokenizer st = new StringTokenizer(dependency, ",");
					while (st.hasMoreTokens())
					{
						String mName = st.nextToken();
						if (!isModuleEnabled(mName))
						{
							String dependencyPk = aqb.getBaseTabeAndPkColumn(mName);
							// For API-based modules, the key is taken from their own base table,
							// using the first primary-key column from the table metadata.
							if (apiBasedModuleManager.getApiBasedTablesDetails().containsKey(mName))
							{
								String apiBaseTableName = (String) apiBasedModuleManager.getParamValueForApiBased(mName, "baseTable");
								dependencyPk = apiBaseTableName + "." + MetaDataUtil.getTableDefinitionByName(apiBaseTableName).getPrimaryKey().getColumnList().get(0);
							}
							// The "is null" conditions for every disabled dependency, and for the
							// parent module, are chained with "and" into one clause.
							if (ignoreCriteria == null)
							{
								ignoreCriteria = dependencyPk + " is null";
							}
							else
							{
								ignoreCriteria += " and " + dependencyPk + " is null";
							}
						}
					}

				}

				if (parentModule != null && !isModuleEnabled(parentModule))
				{
					if (ignoreCriteria == null)
					{
						ignoreCriteria = aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
					}
					else
					{
						ignoreCriteria += " and " + aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
					}
				}
			}

			// A fromDate of 0 is handled like an initial sync. The full-sync criteria get
			// ">=fromDate" only for time-bound tables, while regular-sync criteria always get it.
			// For example, criteria "crit" with fromDate 5000 becomes "crit>=5000".
			if (isInitialSync || fromDate == 0)
			{

				if (map.get("fullSyncCriteria") != null)
				{
					criteria = map.get("fullSyncCriteria").toString();
					if (((TableDetails) tableDetails.get(module.baseTable)).timeBound)
					{
						criteria = criteria + ">=" + fromDate;
					}
				}
			}
			else
			{
				if (map.get("regularSyncCriteria") != null)
				{
					criteria = map.get("regularSyncCriteria") + ">=" + fromDate;
				}
			}

			// MSP account criteria are added only when at least one inactive account exists and
			// the module has non-empty criteria.
			if (ServiceDeskUtil.getInstance().isMSPLicense())
			{
				List inactiveAccList = MSPFactory.getAccountUtil().getInActiveAccountList();
				if (inactiveAccList != null && !inactiveAccList.isEmpty())
				{
					String mspCriteria = MSPFactory.getAccountUtil().getZRModuleCriteria(moduleName);
					if (mspCriteria != null && !"".equals(mspCriteria))
					{
						if (criteria == null)
						{
							criteria = mspCriteria;
						}
						else
						{
							criteria = criteria + " and " + mspCriteria;
						}
					}
				}
			}

			// When both parts exist, the sync criteria come before the ignore criteria.
			if (criteria != null || ignoreCriteria != null)
			{
				if (criteria == null && ignoreCriteria != null)
				{
					query = query + " where " + ignoreCriteria;
				}
				else if (ignoreCriteria != null && criteria != null)
				{
					query = query + " where " + criteria + " and " + ignoreCriteria;
				}
				else
				{
					query = query + " where " + criteria;
				}
			}

			String dbName = zrHandler.getActiveDatabase();
			Map<String, String> selectCasePairs = null;
			// Case replacements are applied only to the full select query, never to the count
			// query.
			if (!forCount)
			{
				if (dbName.equals("mssql"))
				{
					selectCasePairs = getselectCasePairs(tableDetails, true);
				}
				else
				{
					selectCasePairs = getselectCasePairs(tableDetails, false);
				}

				for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet())
				{
					// replaceFirst treats each key as a regular expression and each value as a
					// replacement string, so characters like $ and \ in either are special, and
					// only the first match of each key is rewritten.
					query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
				}
			}

			if (((TableDetails) tableDetails.get(module.baseTable)).esmCriteriaAllTables)
			{
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, false);
			}
			else
			{
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, true);
			}

			// The concat query is appended last, after the where clause and the help-desk
			// criteria.
			if (!forCount && ((TableDetails) tableDetails.get(module.baseTable)).concatQuery != null && ((TableDetails) tableDetails.get(module.baseTable)).concatQuery != "")
			{
				query = query + map.get("concatQuery").toString();
			}
		}
		return query;
	}

	public List getZRMEModuleAndSubModules(String moduleName, String pkID) throws Exception
	{
		String zrMEModuleXMLPath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		return aqb.getZRMEModuleAndSubModules(zrMEModuleXMLPath, moduleName, pkID);
	}

	private static APIBasedModuleManager apiBasedModuleManager = null;
	private static long lastModifiedTime = 0;

	/**
	 * Reports a change when no time has been recorded yet (0) or when the given time differs. The
	 * stored time is static and shared by all instances.
	 */
	boolean isModuleXMLFileChanged(long time) throws Exception
	{
		if (lastModifiedTime != 0 && lastModifiedTime == time)
		{
			return false;
		}
		return true;

	}

	/**
	 * Passing 0 makes the next check report a change again.
	 */
	public void resetZRModulesXMLLastModifiedTime(long time) throws Exception
	{

		lastModifiedTime = time;

	}

	/**
	 * Trims the alias and column name before delegating with no type. Both methods hold this
	 * object's monitor and a load-balancer lock.
	 */
	synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized())
		{
			addNewColumn(moduleName, tableName, aliasName.trim(), columnName.trim(), null);
		}
	}

	synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName, String type) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized())
		{
			// Double quotes in the alias are converted first, and the result is trimmed again. New
			// columns are always added as non-lookup.
			aliasName = commonUtil.replaceDoubleQuoteToSingleQuote(aliasName);
			List columnList = new ArrayList();
			ColumnDetails pkcolDetails = new ColumnDetails();
			pkcolDetails.alias = aliasName.trim();
			pkcolDetails.name = columnName.trim();
			pkcolDetails.lookup = false;
			if (type != null)
			{
				pkcolDetails.type = type.trim();
			}
			columnList.add(pkcolDetails);
			aqb.addNewColumn(moduleName, tableName, columnList);
		}
	}

	boolean isModuleExists(String moduleName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			return true;
		}
		return false;

	}

	/**
	 * With a null table name, every table of the module is searched. Alias matching is
	 * case-sensitive.
	 */
	boolean isColumnExists(String moduleName, String tableName, String columnAliasName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			if (tableName != null)
			{
				return isColumnExistsTable(tableDetails.get(tableName), columnAliasName);
			}
			else
			{
				Iterator<Map.Entry<String, TableDetails>> tablesIterator = tableDetails.entrySet().iterator();
				while (tablesIterator.hasNext())
				{
					Map.Entry<String, TableDetails> tableEntry = tablesIterator.next();
					TableDetails table = tableEntry.getValue();
					if (isColumnExistsTable(table, columnAliasName))
					{
						return true;
					}

				}

			}

		}
		return false;
	}

	/**
	 * A null table or a table with no column map counts as not found.
	 */
	boolean isColumnExistsTable(TableDetails table, String columnAliasName)
	{
		if ((table != null) && table.columns != null)
		{
			Iterator<String> columnsIterator = table.columns.keySet().iterator();
			while (columnsIterator.hasNext())
			{
				String columnAlias = (String) columnsIterator.next();
				if (columnAliasName.equals(columnAlias))
				{
					return true;
				}
			}
		}
		return false;
	}

	void updateModuleAttributeValues(String moduleName, String tableName, String attributeName, String attributeValue, boolean isAppend) throws Exception
	{
		String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		Document doc = commonUtil.getAsXMLDoc(fileName);
		NodeList nodeList = doc.getElementsByTagName("module");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			// Module names are matched case-insensitively.
			String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			if (modName != null && moduleName.equalsIgnoreCase(modName))
			{

				// The table lookup runs over every table element in the document, not only the
				// matched module's children, and the first name match wins.
				NodeList tableList = doc.getElementsByTagName("table");
				for (int t = 0; t < tableList.getLength(); t++)
				{
					String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
					if (tableName != null && tableName.equalsIgnoreCase(tablName))
					{
						if (tableList.item(t).getAttributes().getNamedItem(attributeName) != null)
						{
							if (isAppend)
							{
								// Append joins the old and new values with one space. For example,
								// "a b" plus "c" gives "a b c".
								String newValue = tableList.item(t).getAttributes().getNamedItem(attributeName).getNodeValue() + " " + attributeValue;
								tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(newValue);
							}
							else
							{
								tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(attributeValue);
							}
						}
						else
						{
							NamedNodeMap attributes = tableList.item(t).getAttributes();
							Node attNode = doc.createAttribute(attributeName);
							attNode.setNodeValue(attributeValue);
							attributes.setNamedItem(attNode);
						}

						// The file is written once per call, and only when a table matched. The
						// method then returns, so if nothing matched, nothing is saved.
						commonUtil.WriteIntoXMLFile(doc, fileName);
						return;
					}
				}
			}
		}

	}

	/**
	 * Applies a new module XML: delete operations remove modules, tables or columns, existing
	 * modules get their tables added or updated, and unknown modules are built from all their
	 * attributes and added.
	 */
	public void writeNewXMLIntoWorkingXML(String filePath) throws Exception
	{
		Document doc = commonUtil.getAsXMLDoc(filePath);
		NodeList nodeList = doc.getElementsByTagName("module");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			String modOperation = null;
			if (nodeList.item(i).getAttributes().getNamedItem("operation") != null)
			{
				modOperation = nodeList.item(i).getAttributes().getNamedItem("operation").getNodeValue();
			}
			String tempName = null;
			if (nodeList.item(i).getAttributes().getNamedItem("tempName") != null)
			{
				tempName = nodeList.item(i).getAttributes().getNamedItem("tempName").getNodeValue();
			}
			// A module marked delete is removed and nothing else is done for it, including the
			// additional-fields step below.
			if ((modOperation != null) && "delete".equalsIgnoreCase(modOperation))
			{
				removeModule(modName);
			}
			else
			{
				if (modName != null && isModuleExists(modName))
				{

					// getChildNodes also returns text and whitespace nodes, whose getAttributes is
					// null. That is why every child is checked before its attributes are read.
					NodeList tableList = nodeList.item(i).getChildNodes();
					for (int t = 0; t < tableList.getLength(); t++)
					{
						if (tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null)
						{
							String operation = null;
							String tableAlias = null;
							if (tableList.item(t).getAttributes().getNamedItem("operation") != null)
							{
								operation = tableList.item(t).getAttributes().getNamedItem("operation").getNodeValue();
							}

							String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
							// A deleted table is identified by its alias when one is given, and
							// that alias is used as it is, without the dynamic-name mapping.
							if (operation != null && "delete".equalsIgnoreCase(operation))
							{
								if (tableList.item(t).getAttributes().getNamedItem("alias") != null)
								{
									tablName = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
								}
								removeTable(modName, tablName);
							}
							else
							{
								if (tableList.item(t).getAttributes().getNamedItem("alias") != null)
								{
									tableAlias = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
								}

								// Tables carrying pkColumn push their other attributes into the
								// working XML, overwriting existing values. Each attribute costs a
								// full read and write of that file.
								if (tableList.item(t).getAttributes().getNamedItem("pkColumn") != null)
								{
									NamedNodeMap attrList = tableList.item(t).getAttributes();
									for (int attr = 0; attr < attrList.getLength(); attr++)
									{
										Node atrNode = attrList.item(attr);
										String attrName = atrNode.getNodeName();
										String attrValue = atrNode.getNodeValue();
										if (!"name".equalsIgnoreCase(attrName) && !"pkColumn".equalsIgnoreCase(attrName))
										{
											updateModuleAttributeValues(modName, tablName, attrName, attrValue, false);
										}
									}

								}
								// Columns are only processed, including column deletes, when the
								// table has a parenttable or pkColumn attribute. Other tables are
								// left untouched.
								if (tableList.item(t).getAttributes() != null && (tableList.item(t).getAttributes().getNamedItem("parenttable") != null || tableList.item(t).getAttributes().getNamedItem("pkColumn") != null))
								{
									String parentTableName = null;
									String joinWithTable = null;
									if (tableList.item(t).getAttributes().getNamedItem("parenttable") != null)
									{
										parentTableName = tableList.item(t).getAttributes().getNamedItem("parenttable").getNodeValue();
									}
									if (tableList.item(t).getAttributes().getNamedItem("joinwith") != null)
									{
										joinWithTable = tableList.item(t).getAttributes().getNamedItem("joinwith").getNodeValue();
									}
									NodeList columnList = tableList.item(t).getChildNodes();
									JSONArray columnArray = new JSONArray();
									for (int col = 0; col < columnList.getLength(); col++)
									{
										if (columnList.item(col).getAttributes() != null)
										{
											NamedNodeMap attrList = columnList.item(col).getAttributes();
											String alias = null;
											String name = null;
											String type = null;
											String replace = null;
											String replaceWith = null;
											String isStatic = null;
											// A column entry needs both alias and name, even for a
											// delete. Unlike the module and table checks, the
											// column delete operation is matched case-sensitively.
											if (attrList.getNamedItem("alias") != null && attrList.getNamedItem("name") != null)
											{
												if (attrList.getNamedItem("operation") != null && "delete".equals(attrList.getNamedItem("operation").getNodeValue()))
												{
													removeColumn(modName, tablName, attrList.getNamedItem("alias").getNodeValue(), false);
												}
												else
												{
													JSONObject column = new JSONObject();
													column.put("alias", attrList.getNamedItem("alias").getNodeValue());
													column.put("name", attrList.getNamedItem("name").getNodeValue());
													if (attrList.getNamedItem("type") != null)
													{
														type = attrList.getNamedItem("type").getNodeValue();
														column.put("type", type);
													}
													if (attrList.getNamedItem("replace") != null && attrList.getNamedItem("with") != null)
													{
														replace = attrList.getNamedItem("replace").getNodeValue();
														replaceWith = attrList.getNamedItem("with").getNodeValue();
														column.put("replace", replace);
														column.put("with", replaceWith);
													}
													// Boolean flags are copied only for the exact
													// lowercase value shown. Any other value leaves the
													// key out of the JSON.
													if (attrList.getNamedItem("isStatic") != null && "true".equals(attrList.getNamedItem("isStatic").getNodeValue()))
													{
														isStatic = "true";
														column.put("isStatic", isStatic);
													}
													if (attrList.getNamedItem("isHtmlField") != null && "true".equals(attrList.getNamedItem("isHtmlField").getNodeValue()))
													{
														column.put("isHtmlField", "true");
													}
													if (attrList.getNamedItem("isSkipColumn") != null && "true".equals(attrList.getNamedItem("isSkipColumn").getNodeValue()))
													{
														column.put("isSkipColumn", "true");
													}
													if (attrList.getNamedItem("tempName") != null)
													{
														column.put("tempName", attrList.getNamedItem("tempName").getNodeValue());
													}
													if (attrList.getNamedItem("metaInfo") != null && "false".equals(attrList.getNamedItem("metaInfo").getNodeValue()))
													{
														column.put("metaInfo", "false");
													}
													if (attrList.getNamedItem("defaultVal") != null && "false".equals(attrList.getNamedItem("defaultVal").getNodeValue()))
													{
														column.put("defaultVal", "false");
													}
													if (attrList.getNamedItem("ignoreError") != null && "true".equals(attrList.getNamedItem("ignoreError").getNodeValue()))
													{
														column.put("ignoreError", "true");
													}
													if (attrList.getNamedItem("formulaColumn") != null)
													{
														column.put("formulaColumn", attrList.getNamedItem("formulaColumn").getNodeValue());
													}
													if (attrList.getNamedItem("lookupTable") != null)
													{
														column.put("lookupTable", attrList.getNamedItem("lookupTable").getNodeValue());
													}
													columnArray.put(column);
												}
											}
										}

									}

									addNewTable(modName, tablName, parentTableName, columnArray, tableAlias, joinWithTable);

								}
							}
						}

					}

				}
				else
				{
					if (modName != null)
					{
						JSONObject module = new JSONObject();
						module.put("name", modName);
						JSONArray tableArray = new JSONArray();
						module.put("tables", tableArray);
						NodeList tableList = nodeList.item(i).getChildNodes();

						for (int t = 0; t < tableList.getLength(); t++)
						{
							if (tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null)
							{
								String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
								JSONObject table = new JSONObject();
								table.put("name", tablName);
								NamedNodeMap attrList = tableList.item(t).getAttributes();
								for (int attr = 0; attr < attrList.getLength(); attr++)
								{
									Node atrNode = attrList.item(attr);
									String attrName = atrNode.getNodeName();
									String attrValue = atrNode.getNodeValue();
									table.put(attrName, attrValue);
								}

								NodeList columnList = tableList.item(t).getChildNodes();
								JSONArray columnArray = new JSONArray();
								for (int col = 0; col < columnList.getLength(); col++)
								{
									if (columnList.item(col).getAttributes() != null)
									{
										JSONObject column = new JSONObject();
										NamedNodeMap colAttrList = columnList.item(col).getAttributes();
										for (int attr = 0; attr < colAttrList.getLength(); attr++)
										{
											Node atrNode = colAttrList.item(attr);
											String attrName = atrNode.getNodeName();
											String attrValue = atrNode.getNodeValue();
											column.put(attrName, attrValue);
										}
										columnArray.put(column);
									}

								}
								table.put("columns", columnArray);
								tableArray.put(table);
							}

						}

						addNewModule(module);
					}
				}
				// This runs for both updated and newly added modules.
				zrHandler.populateModuleAdditionalFields(modName);
			}
		}

	}

}
