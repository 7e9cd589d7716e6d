package com.calvodex.zrmeinteg.modeler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TableModeler
{
	private static TableModeler tableModeler = null;
	
	private AQBManager aqb=null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	private static String serverDir = null;
	private static ConfigurationInterface zrConfigurator = null;
	private IntegCommonUtil commonUtil=null;
	private static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
	private static long lastModifiedTime = 0L;
	
	public static int apiCallsCount = 0;
	public static int apiCallsCountLimit = 0;
	public static Long apiCallsStartTime = 0L;
	
	private static APIBasedModuleManager apiBasedModuleManager=null;

	TableModeler() throws Exception
	{
		aqb = AQBManager.getInstance();
		commonUtil = IntegCommonUtil.getInstance();
	}

	/**
	 * The first call builds the instance and loads the handler, root dir, configurator, API
	 * manager and API call limit. Later calls return that same instance. A missing or non-numeric
	 * API_CALLS_LIMIT makes parseInt throw.
	 */
	public static TableModeler getInstance() throws Exception
	{
		if(tableModeler == null)
		{
			tableModeler = new TableModeler();
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir = zrHandler.getRootDir();
			zrConfigurator = ConfigurationInterface.getInstance();
			apiBasedModuleManager = APIBasedModuleManager.getInstance();
			apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));//NO I18N
		}
		return tableModeler;
	}
	
	/**
	 * Returns FALSE as soon as any comma-separated dependency or the parent module is disabled. An
	 * unknown module, or one with neither value set, returns TRUE.
	 */
	@SuppressWarnings("rawtypes")
	public Boolean isParentModuleEnabled(String moduleName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if(module!=null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			// The base table is expected to be present in the module's table map.
			Map tableDetailsOtherDetails = tableDetails.get(module.baseTable).otherDetails;
			String dependency = (String)tableDetailsOtherDetails.get("dependency");
			String parentModule = (String)tableDetailsOtherDetails.get("parentModule");
			if(dependency != null)
			{
				// StringTokenizer skips empty tokens but does not trim, so a space after a comma
				// stays part of the module name.
				StringTokenizer st = new StringTokenizer(dependency,",");
				while(st.hasMoreTokens())
		        {
					String mName = st.nextToken();
					if(!isModuleEnabled(mName))
						return Boolean.FALSE;
		        }
			}
			if(parentModule!=null && !isModuleEnabled(parentModule))//No I18N
			{
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	 /*
	  * this function is used to add new module in the ZRMEModules.xml file and corresponding ESM file.
	  */
	synchronized void addNewModule(JSONObject moduleJsonObj) throws Exception
	{
		// Each change holds both this object's monitor and the load balancer lock. The lock is
		// released by try-with-resources even when the write throws.
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			String serverdir =  zrHandler.getRootDir();
			JSONObject jsonObject = moduleJsonObj;
			String moduleName = (String)jsonObject.get("name");
			JSONArray tables = (JSONArray)jsonObject.get("tables");
			// An empty tables array writes nothing and does not register the module in
			// DONotificationModule.
			if(tables != null && tables.length()>0)
			{
				List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
				for( int i=0; i<tables.length() ; i++ )
				{
					TableDetails tableObj = new TableDetails();
					JSONObject table = (JSONObject)tables.get(i);
					tableObj.name = (String)table.get("name");
					if(tables.get(i)!=null){
						// Each table needs pkColumn or parenttable. If both are present, the
						// pkColumn branch is taken and parenttable is ignored.
						if(!table.has("pkColumn") && !table.has("parenttable")) {//No I18N
							ZRLogger.log(Level.INFO,"Mandatory parameters for a table are not passed====>>> {0}", tables.get(i));
							throw new Exception("Mandatory parameters for a table are not passed ===>>>" + (tables.get(i)));
						}
						if (table.opt("pkColumn") != null) {//No I18N
							tableObj.pkColumn =  (String)table.get("pkColumn");
							if(table.opt("matchingcols") != null) {//No I18N
								tableObj.matchingCols = (String)table.get("matchingcols");//No I18N
							}
							if( table.opt("regularSyncCriteria") != null ) {//No I18N   
								tableObj.regularSyncCriteria = (String) table.get("regularSyncCriteria");//No I18N
							}
							if( table.opt("concatQuery") != null ) {//No I18N   
								tableObj.concatQuery = (String) table.get("concatQuery");//No I18N
							}
							if( table.opt("isMultiSelectTable") != null ) {//No I18N   
								tableObj.isMultiSelectTable = Boolean.valueOf(table.getString("isMultiSelectTable"));//No I18N
							}
							if(table.opt("esmCriteriaAllTables") != null) {//No I18N
								tableObj.esmCriteriaAllTables = Boolean.valueOf(table.getString("esmCriteriaAllTables"));//No I18N
							}
							if(table.opt("fullSyncCriteria") != null) {//No I18N
								tableObj.fullSyncCriteria = (String)table.get("fullSyncCriteria");//No I18N
							}
							if(table.opt("description") != null) {//No I18N
								tableObj.description = (String)table.get("description");//No I18N
							}
							if(table.opt("parentModule") != null) {//No I18N
								tableObj.parentModule = (String)table.get("parentModule");//No I18N
							}
							if(table.opt("createdTime") != null) {//No I18N
								tableObj.createdTime = (String)table.get("createdTime");//No I18N
							}
							if(table.opt("dependency") != null) {//No I18N
								tableObj.dependency = (String)table.get("dependency");//No I18N
							}
							if(table.opt("isTemplateTable") != null) {//No I18N
								tableObj.isTemplateTable = (String)table.get("isTemplateTable");//No I18N
							}
							// Only the string "true" sets this flag. A JSON boolean true does not
							// match equals, and the same holds for the string checks on timeBound
							// and the column flags.
							if("true".equals(table.opt("isUniquePK"))) {//No I18N
								tableObj.isUniquePK = true ;
							}
							if( table.opt("nonAppTables") != null ) {//No I18N   
								tableObj.nonAppTables = (String) table.get("nonAppTables");//No I18N
							}
							if("false".equals(table.opt("timeBound"))) {//No I18N
								tableObj.timeBound = false ;
							}
							if( table.opt("uniqueColumns") != null ) {//No I18N   
								tableObj.uniqueColumns = (String) table.get("uniqueColumns");//No I18N
							}
							// A query is taken only when both variants are given. It is picked by
							// the active DB server: mssql or postgres. A variant containing '*' is
							// not used, and any other server leaves the query unset.
							if(table.opt("msquery")!=null && table.opt("pgquery")!=null){//No I18N
								String dbserver = ReportUtil.getInstance().getActiveDBServer();
								if(dbserver!=null){
									if(dbserver.equals("mssql") && table.opt("msquery").toString().indexOf('*')==-1){//No I18N
										tableObj.query = (String)table.get("msquery");//No I18N
									}else if(dbserver.equals("postgres") && table.opt("pgquery").toString().indexOf('*')==-1){//No I18N
										tableObj.query = (String)table.get("pgquery");//No I18N
									}
								}
							}
							if( table.opt("hugeDataDump") != null ) {   //No I18N
								tableObj.hugeDataDump = Boolean.valueOf(table.get("hugeDataDump").toString());//No I18N
							}
						}
						else if(table.opt("parenttable")!=null)
						{
							tableObj.parenttable = (String)table.get("parenttable");
							if(table.opt("joinwith") != null)
							{
								tableObj.joinwith = (String)table.get("joinwith");
							}
							if(table.opt("alias") != null)
							{
								tableObj.alias = (String)table.get("alias");
							}
						}
						if(table.opt("columns") != null){	
							JSONArray columns = (JSONArray)table.get("columns");
							// Columns are keyed by name, so a repeated name replaces the earlier
							// entry. addColumns keeps duplicates in a list instead.
							HashMap<String, ColumnDetails> columnList=new HashMap<>();
							for(int c = 0; c < columns.length() ; c++){
								JSONObject column = (JSONObject) columns.get(c);
								ColumnDetails colDetails = new ColumnDetails();
								// Alias and name are required for every column. get throws when
								// either is missing, and the alias has its double quotes turned
								// into single quotes.
								String columAlias = ((String)column.get("alias")).trim();
								colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columAlias);
								colDetails.name = ((String)column.get("name")).trim();
								if(column.opt("hide")!=null){
									colDetails.hide = ((String)column.get("hide")).trim();
								}
								if(column.opt("type")!=null){
									colDetails.type = ((String)column.get("type")).trim();
								}
								if(column.opt("replace")!=null && column.opt("with")!=null){
									colDetails.replace = ((String)column.get("replace")).trim();
									colDetails.replaceWith = ((String)column.get("with")).trim();
								}
								if(column.opt("isHtmlField")!=null && "true".equals(column.opt("isHtmlField"))){//No I18N
									colDetails.isHtmlField = true ;
								}
								if(column.opt("isI18NKey")!=null && "true".equals(column.opt("isI18NKey"))){//No I18N
									colDetails.isI18NKey = true ;
								}
								if(column.opt("isSkipColumn")!=null && "true".equals(column.opt("isSkipColumn"))){//No I18N
									colDetails.isSkipColumn = true ;
								}
								if(column.opt("isStatic")!=null && "true".equals(column.opt("isStatic"))){//No I18N
									colDetails.isStatic = true ;
								}
								if( column.opt("tempName") != null ){
									colDetails.tempName = (String) column.get("tempName");//No I18N
								}
								if( column.opt("lookup") != null ){
									colDetails.lookup = column.getBoolean("lookup");//No I18N
								}
								if( column.opt("ignoreError") != null ){
									colDetails.ignoreError = column.getBoolean("ignoreError");//No I18N
								}
								if( column.opt("formulaColumn") != null ){
									colDetails.formulaColumn = (String) column.get("formulaColumn");//No I18N
								}
								if(column.opt("lookupTable") != null){//No I18N
									colDetails.lookupTable = (String) column.get("lookupTable");//No I18N
								}
								
								columnList.put(colDetails.name, colDetails);
							}
							tableObj.columns = columnList;
						}
						tableDetails.add(tableObj);
					}
		        }
				aqb.addNewModule(zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),moduleName,tableDetails,Boolean.valueOf(false),serverdir);
				// The notification row is added only after the modules file has been written by
				// addNewModule.
				addZRModuleInfo(moduleName);
			}
		}
		
	}
	 
	 /** 
	  * Throttles the API calls. When the call count exceeds the configured limit, sleeps for the rest of the wait window;
	  * otherwise (non ZROP setups) sleeps the configured time per API call.
	  * @throws Exception
	  */
	 public void checkApiCallsCount() throws Exception
	 {
		 // On ZROP setups, calls are counted per window, and only the call that pushes the count
		 // past the limit blocks. Other setups pay a fixed delay on every call.
		 if(zrConfigurator.isZROP())
		 {
			apiCallsCount++;
			// A limit of 0 means it was not loaded yet, so it is read again from the property
			// here. A non-numeric value makes parseInt throw.
			if(apiCallsCountLimit == 0) {
				apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));//NO I18N  
			}
			if(apiCallsStartTime.longValue() == 0l) {
				apiCallsStartTime = System.currentTimeMillis();
			}
			if(apiCallsCount > apiCallsCountLimit){
				// Time left in the window is the wait time minus what has passed since the window
				// started. For example, with a wait time of 60000 ms and the call that crosses the
				// limit arriving 45000 ms in, the thread sleeps 15000 ms. If the window has
				// already passed, the value is negative and there is no sleep.
				Long timeToSleep = ZRMEHandlerConstant.API_CALLS_WAIT_TIME - (System.currentTimeMillis() - apiCallsStartTime);
				if(timeToSleep > 0){
					Thread.sleep(timeToSleep);
				}
				// Resetting both the start time and the count means the next call opens a fresh
				// window and is counted as its first call.
				apiCallsStartTime = 0L;//NO I18N
				apiCallsCount = 0;
			}
		 } 
		 else
		 {
				double sleepTimeInSeconds = Double.parseDouble(zrConfigurator.getPropertyValue("SLEEP_TIME_PER_API"));
				// The property is in seconds and may be fractional, so 0.5 gives 500 ms. The cast
				// drops any fraction of a millisecond.
				long sleepTimeInMillis = (long)(sleepTimeInSeconds * 1000);
				Thread.sleep(sleepTimeInMillis);
		 }
	 }
	 
	 
	 /**
	  * This method is to add the columns in the analytics server
	  * @param moduleName
	  * @param json
	  * @throws Exception
	  */
	 void addColumnsInReports(String moduleName,JSONObject json) throws Exception{
		 
		 ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
		 String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		 String tableURI = rc.getURI(rootUserEmailId,TableModeler.zrConfigurator.getZRDatabaseName(),moduleName);
		 JSONArray columnsList = (JSONArray) json.get("COLUMNS");
		 // These settings go with every add and rename request in the loop below.
		 HashMap config = new HashMap();
		 config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");//NO i18N
		 config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion")); //No I18N
		 for(int i=0; i<columnsList.length();i++){
			 JSONObject column = columnsList.getJSONObject(i);
			 String columnAlias = (String)column.get("COLUMNNAME");
			 String type = (String)column.get("DATATYPE");
			 String tempName = null;
			 if(column.opt("TEMPNAME")!=null)
			 {
				 tempName = (String)column.get("TEMPNAME");
			 }
			 if( column.opt("LOOKUPCOLUMN") != null )
			 {
				JSONObject lookup = (JSONObject) column.get("LOOKUPCOLUMN");
				type = "LOOKUP";//No I18N
				String ifErrorOnConversion = "ABORT";//No I18N
				config.put("ZOHO_REFERREDTABLE", (String)lookup.get("TABLENAME"));//No I18N
				config.put("ZOHO_REFERREDCOLUMN", (String)lookup.get("COLUMNNAME"));//No I18N
				config.put("ZOHO_IFERRORONCONVERSION",ifErrorOnConversion);//No I18N
			 }
			 
			 
			 try{
				 
				 // A column is sent only when its table is already in the ZR metadata and the
				 // column is not.
				 if( !aqb.checkColumnZRMetaData(moduleName, columnAlias) && aqb.checkTableZRMetaData(moduleName) )//Only when the table is in the ZR meta data and the column is not yet
				 {
					// If the temp name differs from the alias, the column is renamed from the temp
					// name, but only when that temp name exists in the metadata. A temp name equal
					// to the alias, ignoring case, leads to no call.
					if(tempName!=null && !tempName.equalsIgnoreCase(columnAlias) )
					{
						if(aqb.checkColumnZRMetaData(moduleName, tempName))
						{
							checkApiCallsCount();
							rc.renameColumn(tableURI,tempName,columnAlias,config);
						}
					}
					else if(tempName==null){
						checkApiCallsCount();
						rc.addColumn(tableURI,columnAlias,type,config);
					}
				 }
			 } 
			 catch(ServerException se){
				 // These codes count as success. They are logged, and the loop goes on with the
				 // next column.
				 if(se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 || se.getErrorCode() == 7105) {//Column name already exists
					ZRLogger.log(Level.INFO, "column name already exists ========> {0}", columnAlias);
				 }else if(se.getErrorCode() == 6045) { //API Threshold limit
					Thread.sleep(60 * 1000);
					ZRLogger.log(Level.INFO, "time take over the api threshold limit");
					rc.addColumn(tableURI,columnAlias,type,config);
				 }else{
					String message="Exception in adding columns at Advanced analytics ";//No I18N
					ZRLogger.log(Level.INFO, message,se);
					// Any other server error stops the whole loop, unless this column's
					// ignoreError is true.
					boolean ignoreError = false;
					if( column.opt("ignoreError") != null ){
						ignoreError = column.getBoolean("ignoreError");//No I18N
					}
					if(!ignoreError){
						throw new Exception(message);//No I18N
					}
				 }
				 
			 }
		 }
	 }
	
	/*
	  * this function is used to add columns dynamically in the tables of corresponding module.
	  */
	synchronized void addColumns(String moduleName,String tableName,JSONArray columns) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			// For a module that does not exist, the call does nothing and returns without an
			// error.
			if(isModuleExists(moduleName))
			{
				List columnList = new ArrayList();
				for(int c = 0; c < columns.length() ; c++){
					JSONObject column = (JSONObject) columns.get(c);
					ColumnDetails colDetails = new ColumnDetails();
					String columnAlias = ((String)column.get("alias")).trim();
					colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columnAlias);
					colDetails.name = ((String)column.get("name")).trim();
					if(column.opt("type")!=null){
						colDetails.type = ((String)column.get("type")).trim();
					}
					if(column.opt("replace")!=null && column.opt("with")!=null){
						colDetails.replace = ((String)column.get("replace")).trim();
						colDetails.replaceWith = ((String)column.get("with")).trim();
					}
					if(column.opt("isStatic")!=null && "true".equals(column.opt("isStatic"))){//No I18N
						colDetails.isStatic = true ;
					}
					if(column.opt("isHtmlField")!=null && "true".equals(column.opt("isHtmlField"))){//No I18N
						colDetails.isHtmlField = true ;
					}
					if(column.opt("isI18NKey")!=null && "true".equals(column.opt("isI18NKey"))){//No I18N
						colDetails.isI18NKey = true ;
					}
					if(column.opt("isSkipColumn")!=null && "true".equals(column.opt("isSkipColumn"))){//No I18N
						colDetails.isSkipColumn = true ;
					}
					if(column.opt("lookupTable") != null)//No I18N
					{
						colDetails.lookupTable = column.getString("lookupTable");//No I18N
					}
					if( column.opt("tempName") != null ){
						colDetails.tempName = (String) column.get("tempName");//No I18N
					}
					// defaultVal and metaInfo are read only on this path, and only the string
					// "false" changes them.
					if(column.opt("defaultVal")!=null && "false".equals(column.opt("defaultVal"))){//No I18N
						colDetails.defaultVal = false ;
					}
					if(column.opt("metaInfo")!=null && "false".equals(column.opt("metaInfo"))){//No I18N
						colDetails.metaInfo = false ;
					}
					if( column.opt("lookup") != null ){
						colDetails.lookup = column.getBoolean("lookup");//No I18N
					}
					if( column.opt("ignoreError") != null ){
						colDetails.ignoreError = column.getBoolean("ignoreError");//No I18N
					}
					if( column.opt("formulaColumn") != null ){
						colDetails.formulaColumn = (String) column.get("formulaColumn");//No I18N
					}
					
					columnList.add(colDetails);
				}
				aqb.addNewColumn(moduleName,tableName,columnList);
			}
		}
	}
	
	/*
	  * this function is used to remove/delete the columns dynamically in the tables of corresponding module.
	  */
	synchronized void removeColumn(String moduleName,String tableName,String alias,boolean replaceSpecialChars) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			if(isModuleExists(moduleName))
			{
				// Quotes are replaced only on request, so that the alias matches the form stored
				// when the column was added. The alias is always trimmed.
				if (replaceSpecialChars) {
					alias = commonUtil.replaceDoubleQuoteToSingleQuote(alias);
				}
				aqb.removeColumn(moduleName,tableName,alias.trim());
			}
		}
	}
	
	/*
	  * this function is used to remove/delete module dynamically in the ZRMEModules.xml and corresponding ESM file.
	  */
	synchronized void removeModule(String moduleName) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			String serverdir =  zrHandler.getRootDir();
			String fileName = zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
			// The module is removed from the modules file first, then its notification row is
			// deleted. A module that does not exist leaves both untouched.
			if(isModuleExists(moduleName))
			{
				aqb.removeModule(fileName,moduleName,serverdir);
				removeZRModuleName(moduleName);
			}
		}
	}
	
	/*
	  * this function is used to remove/delete a table of the given module.
	  */
	synchronized void removeTable(String moduleName,String tableName) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			aqb.removeTable(moduleName,tableName);
		}
	}
	
	synchronized void addNewTable(String moduleName,String tableName,String parentTable,String tableAlias,String joinWithTable) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			String serverdir =  zrHandler.getRootDir();
			TableDetails tableObj = new TableDetails();
			tableObj.name = tableName;
			tableObj.parenttable = parentTable;
			tableObj.alias = tableAlias;
			if(joinWithTable != null)
			{
				tableObj.joinwith = joinWithTable;
			}
			List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
			tableDetails.add(tableObj);
			// Unlike addNewModule, this passes TRUE and does not add a notification row.
			aqb.addNewModule(zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),moduleName,tableDetails,Boolean.TRUE,serverdir);
		}
	}

	void addZRModuleInfo(String moduleName) throws Exception
	{
		addZRModuleInfo(moduleName,null);
	}
	
	void addZRModuleInfo(String moduleName,String apiName) throws Exception
	{
		// A module already present is not inserted again, so calling this twice adds one row.
		if(!getZRIntegModules().containsKey(moduleName))
		{
			DataObject doab = zrHandler.constructDataObject();
			Row prow = new Row("DONotificationModule"); //No I18N
			prow.set("NAME",moduleName); //No I18N
			if(apiName != null){//No I18N
				prow.set("APINAME",apiName); //No I18N
			}
			doab.addRow(prow);
			zrHandler.addDataObject(doab);
		}
	}
	
	void removeZRModuleName(String moduleName) throws Exception
	{
		// 0 is the equality comparator
		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule","NAME"),moduleName,0);//No I18N
		zrHandler.deleteData(criteria);
	}
	
	 
	/**
	 * Copies the temporary copy of the modules file over the backup copy when the backup exists,
	 * then deletes the temporary copy.
	 * @throws Exception
	 */
	public void copyZRMEModulesXMlFile() throws Exception{//No I18N
		File backupFile = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
		// When the backup is absent, nothing is copied and the temporary copy is left in place.
		if(backupFile.exists()){
			try {
				FileUtils.copyFile(new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)), new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)));
			} catch (Exception e) {
				String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy.xml";//No I18N
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}finally{
				// The temporary copy is deleted even when the copy failed, so it cannot be used
				// again after an error.
				File f = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
				if(f.exists()){
					f.delete();//No I18N
				}
			}
		}
	}
	
	
}
