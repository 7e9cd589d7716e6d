package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableModeler {
	
	private AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static String serverDir = null;
    private static ConfigurationInterface zrConfigurator = null;
    private IntegCommonUtil commonUtil = null;
    private static APIBasedModuleManager apiBasedModuleManager = null;

	/**
     * To add new rows for modified module 
     */
	void updateTableChangesInDatabaseSQLQueryXML(String moduleName, String matchcols) throws Exception
    {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		HashMap modules = getZRIntegModules();
		Long moduleID = (Long) modules.get(moduleName);
		Document doc  = commonUtil.getAsXMLDoc(fileName);
		Node queries  = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList  = doc.getElementsByTagName("Query");
		boolean isAvailable =  Boolean.FALSE;	
	
		for (int i =0; i < nodeList.getLength(); i++)
		{
			// Every Query element must carry a tablename attribute. Names match regardless of
			// case.
			String  xmlModuleName= nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if(xmlModuleName.equalsIgnoreCase(moduleName))
			{
				isAvailable =  Boolean.TRUE;
				break;
			}
		}
		// A Query is added only when none exists for the module and the module has an id. The file
		// is rewritten either way.
		if(!isAvailable && (moduleID!=null))
		{
			Element query    = doc.createElement("Query");
			query.setAttribute("dbname", zrConfigurator.getZRDatabaseName());
			query.setAttribute("id",moduleID.toString());
			// TRUNCATEADD is written for every new entry. selectcols and skiptop start empty.
			query.setAttribute("importtype", "TRUNCATEADD");
			query.setAttribute("matchingcols",matchcols);
			query.setAttribute("selectcols","");
			query.setAttribute("skiptop","");
			query.setAttribute("tablename",moduleName);
			query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
			queries.appendChild(query);
		}
		commonUtil.WriteIntoXMLFile(doc, fileName);
    }

	/**
     * Remove modified module
     */
	void removeTableChangesInDatabaseSQLQueryXML(String moduleName) throws Exception
    {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		Document doc  = commonUtil.getAsXMLDoc(fileName);
		Node queries  = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList  = doc.getElementsByTagName("Query");
		for (int i =0; i < nodeList.getLength(); i++)
		{
			String  xmlModuleName= nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			// Every entry whose tablename matches, ignoring case, is targeted for removal.
			if(xmlModuleName.equalsIgnoreCase(moduleName))
			{
				queries.removeChild(doc.getElementsByTagName("Query").item(i));
			}
		}	
		commonUtil.WriteIntoXMLFile(doc, fileName);
	}

	/**
	 * To get the sync time (createdTime attribute) of the zr-integ modules
	 */
	public HashMap getSyncTimeModuleList() throws Exception
	{
		HashMap moduleMap = new HashMap();
		HashMap modules = getZRIntegModules();
		Set s=modules.entrySet();
		Iterator i=s.iterator();

		while(i.hasNext())
		{
			Map.Entry map=(Map.Entry)i.next();
			String moduleName=(String)map.getKey();

			// Modules without a createdTime attribute are left out of the result.
			String value =  aqb.getValueOfAttribute(moduleName,"createdTime");
			if(value!=null)
			{
				moduleMap.put(moduleName, value);
			}
		}
		return moduleMap;
	}
	
	/**
	 * Returns the datatype in ZohoReports for the given column type of DataBase.
	 */
	public String getZRDataType(String type) throws Exception
	{
	    String returnType = type;

	    if("CHAR".equalsIgnoreCase(type) || "Single Line".equalsIgnoreCase(type) || "Pick List".equalsIgnoreCase(type) || "Multi Line".equalsIgnoreCase(type) || "Multi Line Text".equalsIgnoreCase(type) || "string".equalsIgnoreCase(type))
	    {
	    	returnType = "MULTI_LINE";
        }
	    else if( "BIGINT".equalsIgnoreCase(type) || "Numeric Field".equalsIgnoreCase(type)|| "integer".equalsIgnoreCase(type) || "Numeric".equalsIgnoreCase(type) || "long".equalsIgnoreCase(type))
        {
            returnType = "NUMBER";
        }
        else if("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type) || "datetime".equalsIgnoreCase(type))
        {
            returnType = "DATE";
        }
        else if("DOUBLE".equalsIgnoreCase(type) || "Decimal".equalsIgnoreCase(type) || "Decimal Field".equalsIgnoreCase(type))
        {
    		returnType = "DECIMAL_NUMBER";
        }
	    else if("BOOLEAN".equalsIgnoreCase(type))
		{
			returnType = "BOOLEAN";
		}
		else if("PLAIN".equalsIgnoreCase(type) || "NCHAR".equalsIgnoreCase(type))
		{
			returnType = "PLAIN";
		}
		else if("Email".equalsIgnoreCase(type))
		{
			returnType = "EMAIL";
		}
		else if("Url".equalsIgnoreCase(type))
		{
			returnType = "URL";
		}
        else
        {
            return null;
        }
       return returnType;
	}
	
	/**
	 * To get module ids with module names, cached value is used
	 */
	public HashMap getZRIntegModulesKeyWithModuleID() throws Exception
	{
		 DataObject zrDataObj = getZRInetgDO();
		 HashMap newModuels = new HashMap();

         Iterator md = zrDataObj.getRows("DONotificationModule");
		 while(md.hasNext())
		 {
			  Row row= (Row)md.next();
			  newModuels.put(row.get("MODULEID"),row.get("NAME"));

		  }
		 return newModuels;
	}

     /**
     * To fetch DONotificationModule record
     */
	private static DataObject getZRInetgDO() throws Exception
	{
        List  tableName = new ArrayList(1);
        tableName.add("DONotificationModule");
		DataObject notificationModules = null;
        try{
			// The module table is cached under NOTIFICATION_MODULES and registered against
			// DONotificationModule. If the cache throws, the rows are read directly and not
			// cached.
			notificationModules = (DataObject)CacheManager.getCacheRepository().getFromCache("NOTIFICATION_MODULES");
			if(notificationModules == null){
                 notificationModules = DataAccessUtil.getInstance().get("DONotificationModule",(Criteria)null);
				CacheManager.getCacheRepository().addToCache("NOTIFICATION_MODULES", notificationModules, tableName);
			}
		}catch(Exception ex){
            notificationModules = DataAccessUtil.getInstance().get("DONotificationModule",(Criteria)null);
		}
		return notificationModules;
    }

     /**
     * To get all the module names with module id
     */
	static HashMap getZRIntegModules() throws Exception
	{
        DataObject zrDataObj = getZRInetgDO();
		HashMap newModuels = new HashMap();

        Iterator md = zrDataObj.getRows("DONotificationModule");
        while(md.hasNext())
		{
			 Row row= (Row)md.next();
			 newModuels.put(row.get("NAME"),row.get("MODULEID"));
		}
		return newModuels;
	}

	/**
	 * Linear scan over the name-to-id map. Returns null when no module has this id.
	 */
	public String getModuleName(Long moduleId) throws Exception
	{
		 Iterator itr = getZRIntegModules().entrySet().iterator();
		 while (itr.hasNext()) {
			  Map.Entry pair = (Map.Entry)itr.next();
			  if (pair.getValue().equals(moduleId)) {
				   return (String) pair.getKey();
			  }
		}
		return null;

	}

	    /** Get all api based modules
      */
     public Map getAllAPIModules() throws Exception
     {
         DataObject daob = getZRInetgDO();
         Map<String,String> apiModules = new HashMap<String,String>();
         Iterator<Row> rows = daob.getRows("DONotificationModule");
         while(rows.hasNext())
         {
             Row row = rows.next();
             // Only modules with a non-null APINAME are returned.
             if(row.getString("APINAME") != null)
             {
                 apiModules.put(row.getString("NAME"), row.getString("APINAME"));
             }
         }
         return apiModules;
     }


	/**
	 * The framework's check comes first and can veto. A module with no DONotificationModule row
	 * counts as enabled. Otherwise its ISENABLED value is returned unchanged.
	 */
	static Boolean isModuleEnabled(String moduleName) throws Exception
	{
		if (ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName) == false) {
			return Boolean.FALSE;
		}
	
        DataObject zrDataObj = getZRInetgDO();
   		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule" , "NAME"),moduleName,2);
        
        Row row = zrDataObj.getRow("DONotificationModule",criteria);
		if(row!=null) {
			return (Boolean)row.get("ISENABLED");
		}
		return true;
	}

	 /**
     * Replace " with ' for virtual columns
     */
	String removeDoubleQuotesforVirutalColumns(String query) throws Exception
	{
		// Rewrites every double-quoted true or false in the generated SQL, not only those of
		// virtual columns.
		query=query.replace("\"false\"", "'false'");
		query=query.replace("\"true\"", "'true'");
		return query;
	}
	
	public String getRegularSyncQuery(String moduleName, Long moduleId, SelectQuery pkListQuery, Long operationTime) throws Exception
    {
       
        String query = null;
           ModuleDetails module = aqb.getModuleDetails(moduleName);
           // Returns null when the module has no details in the query builder.
           if(module!=null){
        	   
           Map<String, TableDetails> tableDetails = module.tableDetails;
           Map map=tableDetails.get(module.baseTable).otherDetails;
           String criteria=(String)map.get("regularSyncCriteria");
           String dependency = (String)map.get("dependency");
           String parentModule = (String)map.get("parentModule");
          
           String rawQuery =null;

           // A query preset in the module details is used as is. In that case the column list is
           // not registered with SyncOperations.
           if (map.get("query")!=null) {
        	   
           query=(String)map.get("query");
           
           }
            else{
          
                QueryGenerator q = new QueryGenerator(moduleName);
            	String[] ary =  { "*" };
            	q.addFields(ary);
            
                SelectQuery sql = q.getSelectQuery();            

                List<String> columns = new ArrayList<>();

                //to get the skip columns
                List skipColumns = aqb.getSkipColumns(moduleName);
                
                // Skip columns are matched by alias. Only the kept aliases are recorded, in select
                // order, for the sync.
                for (Column col : sql.getSelectColumns()) {
                	if (skipColumns.contains(col.getColumnAlias())) {
                		sql.removeSelectColumn(col);
                	}
                	else {
                		columns.add(col.getColumnAlias());
                	}
                }
                sql.processRemoveColumns();
                SyncOperations.getInstance().addModuleColumns(moduleName, columns);
                query = RelationalAPI.getInstance().getSelectSQL(sql);               
                query = removeDoubleQuotesforVirutalColumns(query);
            }

            String ignoreCriteria = null;
        // "pk is null" on the module's own base table drops every row when the module is disabled.
        // Disabled dependencies and the parent module instead exclude rows that link to them.
        if (!isModuleEnabled(moduleName)) {
            	    ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName)+" is null";
            	}
           else 
             { 
                if(dependency != null) {
                   StringTokenizer st = new StringTokenizer(dependency,",");
            	   while(st.hasMoreTokens())
                   {
                      String mName = st.nextToken();
                      if(!isModuleEnabled(mName))
                      { 
                         String dependencyPk = aqb.getBaseTabeAndPkColumn(mName);
                         //apibased modules
                         if(apiBasedModuleManager.getApiBasedTablesDetails().containsKey(mName))
                         {
                            String apiBaseTableName = (String) apiBasedModuleManager.getParamValueForApiBased(mName,"baseTable");
                            dependencyPk = apiBaseTableName+"."+MetaDataUtil.getTableDefinitionByName(apiBaseTableName).getPrimaryKey().getColumnList().get(0);
                         }
                         if(ignoreCriteria == null){
                      	     ignoreCriteria = dependencyPk+" is null";
                         }
                         else {
                      	     ignoreCriteria = ignoreCriteria+" and "+dependencyPk+" is null";
                         }
                     }
                  }

            
                }

                if (parentModule != null && !isModuleEnabled(parentModule)) {
                        ignoreCriteria = ((ignoreCriteria == null)?aqb.getBaseTabeAndPkColumn(parentModule)+" is null":ignoreCriteria+" and "+aqb.getBaseTabeAndPkColumn(parentModule)+" is null");
                }

            }
            
            // MSP account criteria are added only when inactive accounts exist and the module
            // yields a non-empty condition.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                List inactiveAccList = MSPFactory.getAccountUtil().getInActiveAccountList();
                if (inactiveAccList != null && !inactiveAccList.isEmpty()) 
                {
                    String mspCriteria = MSPFactory.getAccountUtil().getZRModuleCriteria(moduleName);
                    if ( mspCriteria != null && !"".equals(mspCriteria)) {
                        ignoreCriteria =  (ignoreCriteria == null)? mspCriteria : ignoreCriteria+" and "+ mspCriteria;
                    }
                }
            }

        	String pk = "";
            if (pkListQuery != null) {
          	   
          	   SelectQuery subQuery = DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleId, false, operationTime);
                if (subQuery != null) {
               	  
               	  //For multiselect scenario
               	  String basePk = null;
               	  // A multi-select table has no key of its own to match pending records against,
               	  // so its parent module's base-table first primary key column is used instead.
               	  if(module.tableDetails.get(module.baseTable).isMultiSelectTable)
               	  {
               	  	  ModuleDetails parQuery = aqb.getModuleDetails(module.tableDetails.get(module.baseTable).otherDetails.get("parentModule"));
               	  	  String parBaseTable = parQuery.baseTable;
                      basePk = parBaseTable+"."+MetaDataUtil.getTableDefinitionByName(parBaseTable).getPrimaryKey().getColumnList().get(0);
               	  }
                      else {
               	  basePk = aqb.getBaseTabeAndPkColumn(moduleName);
               	  }
               	  pk = "("+RelationalAPI.getInstance().getSelectSQL(pkListQuery)+") or "+basePk+" in ("+ RelationalAPI.getInstance().getSelectSQL(subQuery)+"))";
                  // The "(" inserted after the last "and" in criteria is closed by the trailing
                  // ")" of pk. The last condition of criteria is grouped with the pending-record
                  // "or" branch. Example: "a=1 and b in" becomes "a=1 and ( b in (pkSQL) or basePk
                  // in (subSQL))".
                  int lastIndex = criteria.lastIndexOf("and");
               	if(lastIndex != -1){
               	   criteria = criteria.substring(0,lastIndex+3)+" ("+criteria.substring(lastIndex+3);
                }
           }
            else {
             	pk = "("+RelationalAPI.getInstance().getSelectSQL(pkListQuery)+")";
                }
            }
            query = query+" where "+criteria+" "+pk;
       
        	if (ignoreCriteria != null)
        	{
        		query = query+" and "+ignoreCriteria;
        	}

            String dbName = zrHandler.getActiveDatabase();
            Map<String, String> selectCasePairs = null;
            if(dbName.equals("mssql")){
    		selectCasePairs = getselectCasePairs(tableDetails, true);
    		}else{
    		selectCasePairs = getselectCasePairs(tableDetails, false);
    		}

    		// replaceFirst swaps only the first match of each key. In a SELECT the column list
    		// comes before the where clause, so references in the criteria keep the raw column.
    		if(selectCasePairs != null){
    			for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()){
    			query=query.replaceFirst(selectCase.getKey(), selectCase.getValue());
    		    }
    		}
            if( tableDetails.get(module.baseTable).esmCriteriaAllTables ) {
                query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query,false);                     
           }
           else {
    		        query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query,true);              
    		}

            if(tableDetails.get(module.baseTable).concatQuery!=null && tableDetails.get(module.baseTable).concatQuery!="") {
            	query = query + map.get("concatQuery").toString();
            }

           }
    	    return query;
    }

    /**
     * Builds a map from a column reference to the expression that replaces it in the query.
     * Example: alias t, column c, replace "null,0", replaceWith "N/A" maps "t.c" to "(select case
     * when t.c is null or t.c='0' then 'N/A' else t.c end)". Returns null only when tables is
     * null.
     */
    public HashMap getselectCasePairs(Map<String, TableDetails> tables, boolean isMSsql) {
		if (tables != null) {
			HashMap<String, String> selectCaseMap = new HashMap();

			for (Map.Entry<String, TableDetails> table : tables.entrySet()) {

				String tableName = table.getValue().alias;
				if (tableName == null || "".equals(tableName)) {
					tableName = table.getValue().name;
				}

				String tableAlias = table.getValue().alias;
				Map<String, ColumnDetails> columns = table.getValue().columns;

				if (columns != null) {
					for (Map.Entry<String, ColumnDetails> column : columns.entrySet())
                    {
						ColumnDetails columnDetail = column.getValue();
						if (columnDetail.replace != null && columnDetail.replaceWith != null) {
							String columnName = columnDetail.name;
							String[] replace = (columnDetail.replace).split(",");
							String replaceWith = columnDetail.replaceWith;
							String key = tableName + "." + columnName;
							// MSSQL queries carry quoted identifiers, so a separate key "t"."c" is
							// built to match that text.
							String mskey = "\"" + tableName + "\".\"" + columnName + "\"";
							String value = "(select case when " + key;
							String msvalue = "(select case when " + mskey;
							
							for (int index = 0; index < replace.length; index++) 
                            {
								if ("null".equals(replace[index])) {replace[index] = " is " + replace[index];} else {replace[index] = "='" + replace[index] + "'";}
								if (index == 0) {value += replace[index];msvalue += replace[index];} else {value += " or " + key + replace[index];msvalue += " or " + mskey + replace[index];}
							}
							// A replaceWith of "null" stays unquoted so it yields SQL NULL rather
							// than the string 'null'.
							if (!"null".equals(replaceWith)) {replaceWith = "'" + replaceWith + "'";}
							value += " then " + replaceWith + " else " + key + " end)";
							msvalue += " then " + replaceWith + " else " + mskey + " end)";
							if (isMSsql) {selectCaseMap.put(mskey, msvalue);} else {selectCaseMap.put(key, value);}
						}
						// Evaluated after the replace branch with the same key, so a formula
						// column overwrites any case expression for that column.
						if (columnDetail.formulaColumn != null) {
							String columnName = columnDetail.name;
							String key = tableName + "." + columnName;
							String mskey = "\"" + tableName + "\".\"" + columnName + "\"";
		
							if (isMSsql) {selectCaseMap.put(mskey, columnDetail.formulaColumn);} else {selectCaseMap.put( key, columnDetail.formulaColumn);}
						}
					}
				}
			}
			return selectCaseMap;
		} else {return null;}
	}
}
