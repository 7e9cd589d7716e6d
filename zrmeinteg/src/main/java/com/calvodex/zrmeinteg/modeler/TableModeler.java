/*
 * Keeps the module definitions file, the DONotificationModule rows and the analytics server's
 * tables and columns in step, and builds the SELECT text used to sync module data. startModeling
 * drives a run: it prunes definitions the database no longer backs, snapshots the modules file,
 * reloads workspace metadata, applies pending correction files, models API-based modules and, when
 * the file changed since the last run, diffs the snapshot against the backup copy to add, rename
 * or delete views and columns. Each report client call is preceded by checkApiCallsCount, whose
 * static counters all callers share. getInstance must run first, as only it fills the static
 * handler, configurator and directory fields.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("rawtypes")
public class TableModeler
{
	/**
	 * Created on the first getInstance call and returned by every later one. The static fields
	 * below are filled in the same block, so code must obtain the instance through getInstance
	 * before any of them is used.
	 */
	private static TableModeler tableModeler = null;
	
	/**
	 * Module definition store used for every definition read and edit and for the checks against
	 * the loaded workspace metadata; taken in the constructor from AQBManager.getInstance.
	 */
	private AQBManager aqb=null;
	/**
	 * Framework handler shared by all instances: directory paths, data object reads and writes,
	 * module enablement and API module metadata all go through it. It stays null until getInstance
	 * runs.
	 */
	private static ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Root directory captured once in getInstance. File paths are built as serverDir plus ZREPORTS
	 * and resolved through zrHandler.getESMDir; some methods call getRootDir again instead of
	 * reading this value.
	 */
	private static String serverDir = null;
	/**
	 * Configuration source for property values, the ZROP flag, the database name and workspace
	 * metadata; set only in getInstance.
	 */
	private static ConfigurationInterface zrConfigurator = null;
	private IntegCommonUtil commonUtil=null;
	private static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
	/**
	 * Modified time of the modules file recorded at the end of the last completed startModeling
	 * run. Zero means no run has completed in this process, and isModuleXMLFileChanged then
	 * reports a change, so the first run always diffs the snapshot against the backup copy.
	 */
	private static long lastModifiedTime = 0L;
	
	/**
	 * Throttle state for checkApiCallsCount: the calls counted in the current window, the limit
	 * read from API_CALLS_LIMIT and the window start in milliseconds, 0 while no window is open.
	 * Being public and static, every thread and caller shares one window; startModeling resets
	 * only the count.
	 */
	public static int apiCallsCount = 0;
	public static int apiCallsCountLimit = 0;
	public static Long apiCallsStartTime = 0L;
	
	/**
	 * Source of API-based module details such as column types, parameters, names, ignored modules
	 * and the stored mapping file; set only in getInstance.
	 */
	private static APIBasedModuleManager apiBasedModuleManager=null;

	/**
	 * Package-private; code outside the package obtains the shared instance through getInstance,
	 * which also fills the static fields this constructor leaves untouched.
	 */
	TableModeler() throws Exception
	{
		aqb = AQBManager.getInstance();
		commonUtil = IntegCommonUtil.getInstance();
	}

	/**
	 * Builds the instance lazily and wires the static collaborators. tableModeler is assigned
	 * before the statics, so if a later step throws, the next call returns the instance without
	 * retrying that step; checkApiCallsCount re-reads the limit while it is still 0.
	 * Integer.parseInt throws NumberFormatException when API_CALLS_LIMIT is missing or not an
	 * integer.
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
	 * Returns FALSE as soon as any comma-separated module in the base table's dependency
	 * attribute, or its parentModule, is disabled according to isModuleEnabled; returns TRUE for
	 * an unknown module or one with neither attribute. Tokens are not trimmed: for dependency "A,
	 * B" the second lookup is for " B".
	 */
	@SuppressWarnings("rawtypes")
	public Boolean isParentModuleEnabled(String moduleName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if(module!=null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			// Module-level attributes such as dependency and parentModule live in the otherDetails
			// map of the base table's TableDetails, so the module's baseTable must have an entry
			// in tableDetails.
			Map tableDetailsOtherDetails = tableDetails.get(module.baseTable).otherDetails;
			String dependency = (String)tableDetailsOtherDetails.get("dependency");
			String parentModule = (String)tableDetailsOtherDetails.get("parentModule");
			if(dependency != null)
			{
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
		// Builds one TableDetails per JSON table entry, hands the list to aqb to write into the
		// modules file, then registers the module in DONotificationModule. The build runs under
		// this instance's monitor and a LoadbalancerSynchronized resource that try-with-resources
		// closes even when a table entry is rejected, in which case nothing is written.
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			String serverdir =  zrHandler.getRootDir();
			String moduleName = (String)moduleJsonObj.get("name");
			JSONArray tables = (JSONArray)moduleJsonObj.get("tables");
			// A missing or empty tables array skips both the file write and the module
			// registration, so the call has no effect.
			if(tables != null && tables.length()>0)
			{
				List<TableDetails> tableDetails = new ArrayList<TableDetails>(1);
				for( int i=0; i<tables.length() ; i++ )
				{
					TableDetails tableObj = new TableDetails();
					JSONObject table = (JSONObject)tables.get(i);
					tableObj.name = (String)table.get("name");
					if(tables.get(i)!=null){
						// Each entry needs pkColumn or parenttable; an entry with neither aborts
						// the whole module before anything is written. An entry with both is read
						// as a base table: the pkColumn branch wins and parenttable, joinwith and
						// alias are ignored.
						if(!table.has("pkColumn") && !table.has("parenttable")) {//No I18N
							ZRLogger.log(Level.INFO,"Mandatory parameters for a table are not passed====>>> {0}", tables.get(i));
							throw new Exception("Mandatory parameters for a table are not passed ===>>>" + (tables.get(i)));
						}
						// Base-table attributes. Each is copied only when present, so absent ones
						// keep the TableDetails defaults.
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
								// isMultiSelectTable and esmCriteriaAllTables go through
								// Boolean.valueOf, so only the text true, in any case, gives true
								// and any other text gives false.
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
							// isUniquePK is set only for the exact string "true"; a JSON boolean
							// true is a Boolean, does not equal the string and leaves the default.
							// timeBound below works the same way with the string "false".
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
							// A fixed query is taken only when both database variants are given
							// and the active server is mssql or postgres. A query containing '*'
							// is skipped, as is any other server, leaving query unset so
							// getSyncQuery generates one. Example: on postgres, pgquery "select a
							// from t" is stored, while "select * from t" is not.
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
							// A joined table carries only its parent, join target and alias; none
							// of the module-level attributes above are read for it.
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
						// Columns are optional; a table without a columns array keeps the default
						// columns value of TableDetails.
						if(table.opt("columns") != null){	
							JSONArray columns = (JSONArray)table.get("columns");
							HashMap<String, ColumnDetails> columnList=new HashMap<>();
							for(int c = 0; c < columns.length() ; c++){
								JSONObject column = (JSONObject) columns.get(c);
								ColumnDetails colDetails = new ColumnDetails();
								// The alias is trimmed before
								// commonUtil.replaceDoubleQuoteToSingleQuote is applied, so stored
								// aliases have no surrounding spaces. alias and name are required:
								// JSONObject.get throws JSONException when either is missing.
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
								// The flag columns become true only for the exact string "true";
								// other values, including a JSON boolean, leave the default.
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
									// lookup and ignoreError are read with getBoolean, which
									// accepts a JSON boolean or the text true or false and throws
									// JSONException for anything else.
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
								
								// Columns are keyed by name, so two entries with the same name
								// keep only the later one.
								columnList.put(colDetails.name, colDetails);
							}
							tableObj.columns = columnList;
						}
						tableDetails.add(tableObj);
					}
		        }
				// Writes the collected tables through aqb; FALSE is passed here where addNewTable
				// passes TRUE in the same call for a single table. The module is registered only
				// after this write returns.
				aqb.addNewModule(zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),moduleName,tableDetails,Boolean.FALSE,serverdir);
				// addZRModuleInfo adds a DONotificationModule row only when none with this name
				// exists, so re-adding a module keeps its existing row and ID.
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
		 // In ZROP setups calls are counted against a window. Example with limit 100: calls 1 to
		 // 100 pass at once; call 101 sleeps for whatever is left of API_CALLS_WAIT_TIME since the
		 // window opened, then the count and start time are cleared and that call proceeds, so the
		 // following call opens a new window.
		 if(zrConfigurator.isZROP())
		 {
			apiCallsCount++;
			if(apiCallsCountLimit == 0) {
				apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));//NO I18N  
			}
			// The window opens on the first counted call, not at the moment the count is reset.
			if(apiCallsStartTime.longValue() == 0l) {
				apiCallsStartTime = System.currentTimeMillis();
			}
			if(apiCallsCount > apiCallsCountLimit){
				// Remaining wait: if the wait time were 60000 ms and the window opened 45000 ms
				// ago, the call sleeps 15000 ms. When the window is already older than the wait
				// time, timeToSleep is not positive and no sleep happens.
				Long timeToSleep = ZRMEHandlerConstant.API_CALLS_WAIT_TIME - (System.currentTimeMillis() - apiCallsStartTime);
				if(timeToSleep > 0){
					Thread.sleep(timeToSleep);
				}
				apiCallsStartTime = 0L;//NO I18N
				apiCallsCount = 0;
			}
		 } 
		 else
		 {
				// Other setups sleep a fixed time before every call. SLEEP_TIME_PER_API is in
				// seconds and may be fractional: "0.5" becomes 500 ms, and the cast drops
				// fractions of a millisecond. A missing or non-numeric value makes the parse
				// throw.
				double sleepTimeInSeconds = Double.parseDouble(zrConfigurator.getPropertyValue("SLEEP_TIME_PER_API"));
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
		 
		 // Adds or renames each column listed in the COLUMNS array of json on the server table
		 // named moduleName. The config map is reused across the loop, which is why lookup
		 // settings are put or removed per column, and every server call except the retry below is
		 // preceded by checkApiCallsCount.
		 ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
		 String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
		 String tableURI = rc.getURI(rootUserEmailId,zrConfigurator.getZRDatabaseName(),moduleName);
		 JSONArray columnsList = (JSONArray) json.get("COLUMNS");
		 // ZOHO_SKIP_SYSTEMTABLE_CHECK and the compact version go with every add or rename request
		 // this method sends.
		 HashMap config = new HashMap();
		 config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");//NO i18N
		 config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion")); //No I18N
		 for(int i=0; i<columnsList.length();i++){
			 JSONObject column = columnsList.getJSONObject(i);
			 String columnAlias = (String)column.get("COLUMNNAME");
			 String type = (String)column.get("DATATYPE");
			 String tempName = null;
			 // TEMPNAME is absent when the JSON builder put a null temp name, since JSONObject.put
			 // with a null value removes the key; tempName then stays null and the column is added
			 // rather than renamed.
			 if(column.opt("TEMPNAME")!=null)
			 {
				 tempName = (String)column.get("TEMPNAME");
			 }
			 // A LOOKUPCOLUMN entry turns the column into a LOOKUP referring to the given table
			 // and column, with conversion errors aborting the request.
			 if( column.opt("LOOKUPCOLUMN") != null )
			 {
				JSONObject lookup = (JSONObject) column.get("LOOKUPCOLUMN");
				type = "LOOKUP";//No I18N
				config.put("ZOHO_REFERREDTABLE", (String)lookup.get("TABLENAME"));//No I18N
				config.put("ZOHO_REFERREDCOLUMN", (String)lookup.get("COLUMNNAME"));//No I18N
				config.put("ZOHO_IFERRORONCONVERSION","ABORT");//No I18N
			 }else{
				// A plain column must not carry the lookup settings of an earlier column.
				config.remove("ZOHO_REFERREDTABLE");//No I18N
				config.remove("ZOHO_REFERREDCOLUMN");//No I18N
				config.remove("ZOHO_IFERRORONCONVERSION");//No I18N
			 }
			 
			 
			 try{
				 
				 if( !aqb.checkColumnZRMetaData(moduleName, columnAlias) && aqb.checkTableZRMetaData(moduleName) )//Only when the table is in the ZR meta data and the column is not yet
				 {
					// With a temp name that differs from the alias, ignoring case, the column
					// under the temp name is renamed to the alias, but only if that temp-named
					// column is listed. A temp name equal to the alias, or one not listed, leads
					// to no request at all.
					if(tempName!=null && !tempName.equalsIgnoreCase(columnAlias) )
					{
						if(aqb.checkColumnZRMetaData(moduleName, tempName))
						{
							checkApiCallsCount();
							rc.renameColumn(tableURI,tempName,columnAlias,config);
						}
					}
					else if(tempName==null){
						// No temp name: the column is added with the DATATYPE taken from the JSON.
						checkApiCallsCount();
						rc.addColumn(tableURI,columnAlias,type,config);
					}
				 }
			 } 
			 catch(ServerException se){
				 // These four codes are treated as the column already existing and only logged, so
				 // the loop moves on to the next column.
				 if(se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 || se.getErrorCode() == 7105) {//Column name already exists
					ZRLogger.log(Level.INFO, "column name already exists ========> {0}", columnAlias);
				 }else if(se.getErrorCode() == 6045) { //API Threshold limit
					// Waits the full API_CALLS_WAIT_TIME and sends the same request once more
					// without checkApiCallsCount; a ServerException from that second attempt is
					// not caught here and ends the method.
					Thread.sleep(ZRMEHandlerConstant.API_CALLS_WAIT_TIME);
					ZRLogger.log(Level.INFO, "time take over the api threshold limit");
					// The request that hit the limit is sent again: a rename when there is a temp name.
					if(tempName!=null){
						rc.renameColumn(tableURI,tempName,columnAlias,config);
					}else{
						rc.addColumn(tableURI,columnAlias,type,config);
					}
				 }else{
					// Any other server error is logged and, unless the column object's ignoreError
					// is true, rethrown as a plain Exception carrying only the message, so callers
					// do not see the server's error code.
					String message="Exception in adding columns at Advanced analytics ";//No I18N
					ZRLogger.log(Level.INFO, message,se);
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
		// Adds columns to an existing table of a module through aqb.addNewColumn, under this
		// instance's monitor and a LoadbalancerSynchronized resource closed by the try block.
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
			// For a module unknown to aqb the call does nothing and reports nothing.
			if(isModuleExists(moduleName))
			{
				// Unlike addNewModule, which keys columns by name, this keeps every entry in a
				// list in input order, duplicates included, and does not read the hide attribute.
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
					// defaultVal and metaInfo can only be switched off, and only by the exact
					// string "false"; removeInvalidSchema keeps a column whose metaInfo is false
					// in the definition even when the database no longer has it.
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
				// aqb receives the table name as given, which is the alias for a joined table
				// added through addNewTable with an alias.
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
				// Applies the same quote replacement used when columns are added, so an alias
				// given in raw form matches the stored one; callers pass false when the alias is
				// already in stored form.
				if (replaceSpecialChars) {
					alias = commonUtil.replaceDoubleQuoteToSingleQuote(alias);
				}
				// The alias is trimmed, matching the trimmed aliases stored by the add methods.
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
			// The modules file path is resolved even when the module turns out not to exist.
			String fileName = zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
			// An unknown module leaves both the file and DONotificationModule untouched.
			if(isModuleExists(moduleName))
			{
				aqb.removeModule(fileName,moduleName,serverdir);
				// The DONotificationModule row is removed only after aqb has removed the module
				// from the file; if that removal throws, the row stays.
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
			// Unlike the other edit methods there is no existence check here; an unknown module or
			// table is left to aqb.
			aqb.removeTable(moduleName,tableName);
		}
	}
	
	/**
	 * Adds one joined table to a module: the TableDetails carries only name, parent, alias and an
	 * optional join target, with no columns. Columns are added afterwards, as the addNewTable
	 * overload with a JSONArray does. No DONotificationModule row is created.
	 */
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
			// Same aqb call as addNewModule, but with TRUE as the fourth argument.
			aqb.addNewModule(zrHandler.getESMDir(serverdir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME),moduleName,tableDetails,Boolean.TRUE,serverdir);
		}
	}

	void addZRModuleInfo(String moduleName) throws Exception
	{
		// Registers a module with no API name; rows without APINAME are skipped by getApiModules,
		// getApiModulesWithId and getAllAPIModules.
		addZRModuleInfo(moduleName,null);
	}
	
	void addZRModuleInfo(String moduleName,String apiName) throws Exception
	{
		// Duplicate check by name against getZRIntegModules, which may answer from the
		// NOTIFICATION_MODULES cache. The new row does not set MODULEID here.
		if(!getZRIntegModules().containsKey(moduleName))
		{
			DataObject doab = zrHandler.constructDataObject();
			Row prow = new Row("DONotificationModule"); //No I18N
			prow.set("NAME",moduleName); //No I18N
			// APINAME is set only when an API name is given; getAllAPIModules and the API modeling
			// pass skip rows without it.
			if(apiName != null){//No I18N
				prow.set("APINAME",apiName); //No I18N
			}
			doab.addRow(prow);
			// The DataObject written through zrHandler.addDataObject holds only this one row.
			zrHandler.addDataObject(doab);
		}
	}
	
	void removeZRModuleName(String moduleName) throws Exception
	{
		// 0 is the equality comparator
		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule","NAME"),moduleName,0);//No I18N
		// Deletes every DONotificationModule row whose NAME equals moduleName; nothing else about
		// the module is touched here.
		zrHandler.deleteData(criteria);
	}
	
	 
	/**
	 * Copies the temporary copy of the modules file over the backup copy when the backup exists,
	 * then deletes the temporary copy.
	 * @throws Exception
	 */
	public void copyZRMEModulesXMlFile() throws Exception{//No I18N
		// Promotes the temp snapshot to the backup copy at the end of startModeling, so the next
		// changed run diffs against this run's definitions. The copy happens only when a backup
		// already exists; otherwise nothing is copied and the temp file is left in place.
		File backupFile = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
		if(backupFile.exists()){
			try {
				// On failure the cause is logged and replaced by a plain Exception with a fixed
				// message.
				FileUtils.copyFile(new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)), new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)));
			} catch (Exception e) {
				String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy.xml";//No I18N
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}finally{
				// Runs after a successful or a failed copy, so whenever a backup exists the temp
				// snapshot is removed.
				File f = new File(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
				if(f.exists()){
					f.delete();//No I18N
				}
			}
		}
	}
	
	
	/*
	 * Copies the module definition file and creates or updates report tables and
	 * their columns for a given module.
	 */
    public void copyZRMEModulesXMlTempFile() throws Exception {
                // Snapshots the live modules file to the temp path. startModeling and
                // addingNewModuleInReports read real table names, parent modules and lookups from
                // that snapshot, so this must run before them. A missing modules file leaves the
                // temp path as it was and raises nothing.
                File modulesFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));

                // Copy errors are logged and rethrown as a plain Exception with a fixed message.
                if (modulesFile.exists()) {
                    try {
                        FileUtils.copyFile(new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)),
                                new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)));
                    } catch (Exception e) {
                        String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy_temp.xml";
                        ZRLogger.log(Level.INFO, message, e);
                        throw new Exception(message);
                    }
                }
    }

    /**
     * Creates the analytics table for a module found only in the new definitions, or adds its
     * columns when the table exists. workModules maps module name to table name to column name to
     * alias. Each column gets a type, an optional hide flag and a lookup; the table is created
     * with at most 25 columns and the rest are added after a metadata reload; then the module gets
     * a sync query entry and a DONotificationModule row. An unknown module does nothing.
     */
    void addingNewModuleInReports(String moduleName, ReportClient rc, HashMap workModules, HashMap config, String rootUserEmailId) throws Exception {

        ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
        String pkcolumnAliasName = null;
        JSONArray secondHalfColumnList = null;
        if (moduleObj != null) {
            Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
            // Module-level attributes come from the base table's otherDetails. The key columns for
            // the sync query entry are uniqueColumns when set, otherwise pkColumn, unless
            // matchingcols overrides both at the end.
            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
            String description = (String) mapPKColumn.get("description");
            if (mapPKColumn.get("uniqueColumns") != null) {
                pkcolumnAliasName = (String) mapPKColumn.get("uniqueColumns");
            } else {
                pkcolumnAliasName = (String) mapPKColumn.get("pkColumn");
            }
            // Decides below whether the table is created: only a module without an isTemplateTable
            // attribute reaches createTable.
            String isTemplateTable = (String) mapPKColumn.get("isTemplateTable");
            JSONObject json = new JSONObject();
            HashMap newModule = (HashMap) workModules.get(moduleName);
            Iterator it = newModule.entrySet().iterator();
            JSONArray jsonArray = new JSONArray();
            // skipLicense becomes true once the module has a parentModule and is sent as
            // ZOHO_EXCLUDE_RESOURCE with the create request; mainPkColumnCreated makes sure only
            // one column across all tables becomes the lookup into the parent.
            boolean skipLicense = Boolean.FALSE;
            String referredModule = null;
            Boolean mainPkColumnCreated = Boolean.FALSE;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String tableName = (String) pair.getKey();
                TableDetails tableDetail = tableDetails.get(tableName);
                HashMap columnMap = (HashMap) pair.getValue();

                // The same name and description are put on every pass of the table loop, so the
                // JSON always describes one table named after the module, holding the columns of
                // all its tables.
                json.put("TABLENAME", moduleName);
                json.put("TABLEDESCRIPTION", description);

                Iterator it1 = columnMap.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry pair1 = (Map.Entry) it1.next();
                    String columnName = (String) pair1.getKey();
                    String columnAlias = (String) pair1.getValue();
                    JSONObject colum = new JSONObject();
                    colum.put("COLUMNNAME", columnAlias);
                    // Type resolution: aqb's stored type first; when none, the database type of
                    // the column in the real table that the temp snapshot names for it, or in
                    // tableName itself when the snapshot names none.
                    String type = aqb.getSDPDataType(moduleName, tableName, columnName);
                    String hide = aqb.isColumnTypeHide(moduleName, tableName, columnName);
                    String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
                    // A null temp name removes TEMPNAME from the JSON, as JSONObject.put does with
                    // null, so addColumnsInReports adds rather than renames this column.
                    colum.put("TEMPNAME", tempName);

                    if (type == null) {

                        String actualTableName=aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),
                                        moduleName, columnName);
                        if (actualTableName != null) {
                            type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                        }else{
                          type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                        }
                    }
                    // getZRDataType returns null for types it does not map; DATATYPE is then
                    // dropped from the JSON by put with null.
                    if(type!=null){
                    type = getZRDataType(type);
                    }
                    colum.put("DATATYPE", type);
                    colum.put("DEFAULT", "null");
                    colum.put("MANDATORY", "No");
                    // Only a hide value of yes, in any case, marks the column hidden.
                    if (hide != null && hide.equalsIgnoreCase("yes")) {
                        colum.put("ISHIDE", "true");
                    }
                    JSONObject lookup = new JSONObject();

                    // For a module with a parent, the column whose alias equals pkColumn, ignoring
                    // case, becomes a NUMBER lookup into the parent module, but only the first
                    // such column. referredModule is set to the parent on every column, so the
                    // validity check below runs for each of them.
                    if (mapPKColumn.get("parentModule") != null) {
                        skipLicense = Boolean.TRUE;
                        referredModule = (String) mapPKColumn.get("parentModule");
                        String mainPKColumn=(String) mapPKColumn.get("pkColumn");
                        if(mainPKColumn!=null && !mainPkColumnCreated && mainPKColumn.equalsIgnoreCase(columnAlias)){
                            colum.put("DATATYPE", "NUMBER");
                            lookup.put("TABLENAME", referredModule);
                            lookup.put("COLUMNNAME", columnAlias);
                            colum.put("LOOKUPCOLUMN", lookup);
                            mainPkColumnCreated=Boolean.TRUE;
                        }
                        
                    }

                    // With a candidate parent, the column counts as a lookup only if
                    // isModuleExistsForGivenPkColumn confirms it in the temp snapshot; without
                    // one, getParentModuleName searches the snapshot for a module the alias points
                    // to. A null result leaves the column plain.
                    Boolean isValidLookupColumn = Boolean.FALSE;
                    if (referredModule != null) {
                        isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),
                                referredModule, columnAlias);
                        if(!isValidLookupColumn){
                            referredModule=null;
                        }
                    } else {

                        referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),
                                moduleName, columnAlias);

                    }

                    // An explicit lookupTable on the column takes precedence and refers to that
                    // table's pkcolumn parameter. If the lookup table is not yet in the workspace
                    // metadata the whole method returns here: no table is created, no sync query
                    // entry is written and the module is not registered.
                    ColumnDetails col =tableDetail.columns.get(columnAlias);
                    if ((col!=null) && (col.lookupTable != null)) {
                        if(!aqb.checkTableZRMetaData(col.lookupTable)){
                            return;
                        }
                        lookup.put("TABLENAME", col.lookupTable);
                        lookup.put("COLUMNNAME",apiBasedModuleManager.getParamValueForApiBased(col.lookupTable, "pkcolumn"));
                        colum.put("LOOKUPCOLUMN", lookup);
                    }else if (((referredModule != null) || isValidLookupColumn) && aqb.isLookUpColumn(moduleObj, columnName, columnAlias)) {
                        // Otherwise a column with a found parent that aqb.isLookUpColumn confirms
                        // becomes a NUMBER lookup into that parent under the same alias.
                        colum.put("DATATYPE", "NUMBER");
                        lookup.put("TABLENAME", referredModule);
                        lookup.put("COLUMNNAME", columnAlias);
                        colum.put("LOOKUPCOLUMN", lookup);
                    }
                    // Cleared after each column so a parent found for one column never carries
                    // over to the next.
                    referredModule = null;
                    jsonArray.put(colum);
                }
            }
            // The create request carries at most 25 columns. With 60 columns, 25 go into the
            // create JSON and the other 35 into secondHalfColumnList, which addColumnsInReports
            // adds afterwards.
            int limit=25;
            if (jsonArray.length() > limit) {
                JSONArray firstHalfColumnList = new JSONArray();
                secondHalfColumnList = new JSONArray();
                for (int i = 0; i < limit; i++) {
                    firstHalfColumnList.put(jsonArray.get(i));
                }
                for (int i = limit; i < jsonArray.length(); i++) {
                    secondHalfColumnList.put(jsonArray.get(i));
                }
                jsonArray = firstHalfColumnList;
            }
            json.put("COLUMNS", jsonArray);
            json.put("SYSTEMTABLE", "true");
            // The caller's config map is modified here; when startModeling passes its map, this
            // flag and the version stay in it for that module's later requests.
            config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
            config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
            // Created only when the module has no isTemplateTable attribute and
            // checkTableZRMetaData does not list the table; a template module, or one already
            // listed, gets its columns added to the existing table instead.
            if (((isTemplateTable==null) && !("true".equalsIgnoreCase(isTemplateTable)))&&!aqb.checkTableZRMetaData(moduleName)) {
                try {
                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                    checkApiCallsCount();
                    rc.createTable(uri, json.toString(), config);
                } catch (ServerException se) {
                    ZRLogger.log(Level.INFO, "Table Creation Json String {0}",json.toString());//No I18N
                    // 7111 is logged as the table already existing; the first-half columns are
                    // then added to it, and the second half still follows below.
                    if(se.getErrorCode()==7111){
                            ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>{0}", moduleName);//No I18N
                            addColumnsInReports(moduleName, json);
                    }else if(se.getErrorCode()==7005){
                         // Error code 7005 surfaces as IntegrationException 6005; any other server
                         // error becomes a plain Exception.
                         throw new IntegrationException(6005);
                    }else{
                    String message = "Exception in creating table at zoho reports";
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                    }
                }
            } else {
                // Adds only what is missing: addColumnsInReports skips columns the metadata
                // already lists.
                addColumnsInReports(moduleName, json);
            }
            if (secondHalfColumnList != null) {
                // The table may have been created just now; the metadata read before does not hold it.
                aqb.loadModules(zrConfigurator.getWorkspaceMetadata(rc));
                addColumnsInReports(moduleName, new JSONObject().put("COLUMNS", secondHalfColumnList));
            }
            // matchingcols, when set, is written as the entry's matching columns in place of the
            // unique or primary key columns.
            if (mapPKColumn.get("matchingcols") != null) {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, (String) mapPKColumn.get("matchingcols"));
            } else {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, pkcolumnAliasName);
            }
            // Registered last. updateTableChangesInDatabaseSQLQueryXML above adds an entry only
            // when a row with an ID already existed, as it does for a module created through
            // addNewModule.
            addZRModuleInfo(moduleName);

        }

    }

	/********************************************************************************************************************************************************
	*Method Name : startModeling
	*
	*Description : syncs the module tables and columns of the modules XML with Analytics.
	*
	*Arguments : isFullSync - when true, additional fields of all modules are populated first
	*
	*Throws : Exception
	*
	********************************************************************************************************************************************************/
	public void startModeling(boolean isFullSync)throws Exception
	{

		// Any exception inside the run is logged and rethrown as IntegrationException 6006,
		// including IntegrationException codes raised deeper down. lastModifiedTime is then not
		// updated and the backup is not replaced, so the next run diffs the same changes again.
		try
		{
			// Prunes definitions whose tables or columns the database lacks before anything is
			// snapshotted or compared, so the later steps work only on backed definitions.
			removeInvalidSchema();
			if (isFullSync)
			{
				// On a full sync the handler populates additional fields for all modules before
				// the snapshot is taken.
				zrHandler.populateModuleAdditionalFields("AllModules");
			}
			// The temp snapshot must exist before the metadata steps and the diff, which read it
			// as the working definitions.
			copyZRMEModulesXMlTempFile();
			// Only the count is reset; an open throttle window keeps its start time.
			apiCallsCount = 0;
			// Read now and recorded only at the end, so an edit to the modules file during the run
			// is seen as a change by the next run.
			long time=commonUtil.getLastModifiedTime(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
			// Loads the server's workspace metadata into aqb; the table and column checks that
			// follow read from it.
			aqb.loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
			
			// Pending column type corrections run before the template migrations, the API modeling
			// and the diff; a failure in either step ends the run.
			processDataMismatchFixXML();
			processTemplateTableMigration();
			String rootUserEmailId=ConfigurationInterface.getConfigDetails("EmailID");
			getApiModules();
			ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
			// API-based modules are modeled on every run, whether or not the modules file changed.
			apiBasedModuleModelingAtAnalytics(rc, rootUserEmailId);
			// The diff runs only when the file's modified time differs from the one recorded by
			// the last completed run, or when no run has completed yet.
			if(isModuleXMLFileChanged(time))
			{
			ZRLogger.log(Level.INFO, "have been changed in Zrmemodules.xml,so these code will be update changes to analytics plus...");
			/*
			 * It takes copy of existing xml file and compare with updated xml. if any changes in that it perform operation related changes
			 *
			 */
			Document working= commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
			// working is the snapshot just taken, copy the backup left by the previous completed
			// run; both are parsed from disk.
			Document copy= commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
			
			NodeList workList = working.getElementsByTagName("module");
			NodeList copyList = copy.getElementsByTagName("module");
			
			// Each map goes module name to table name to column name to alias, as the loops below
			// read them.
			HashMap workModules=aqb.loadModulesMappings(workList,Boolean.FALSE);
			HashMap copyModules=aqb.loadModulesMappings(copyList,Boolean.FALSE);
			/*
			 * It take list of module name which is added first time. this is for checking the new module is added
			 * or not,otherwise it will check whether column added or not.
			 */
			List addedModuleList = new ArrayList();
			/*
			 * remove a module or column from client environment based on copy XML
			 */
			for(int i=0;i<copyList.getLength();i++)
			{
				// First pass, over the backup: removes what the working definitions dropped. A
				// fresh config per module asks the server to delete dependent views along with the
				// table or column.
				HashMap config = new HashMap();
				config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			if(null != copyList.item(i).getAttributes().getNamedItem("name") )
			{
				String moduleName=copyList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				// A module missing from the working definitions has its view deleted, when the
				// metadata lists it, and its sync query entry removed; its DONotificationModule
				// row is not removed here.
				if(workModules.get(moduleName)==null)
				{
					try
                    {
	                    if(aqb.checkTableZRMetaData(moduleName))
	                    {
							String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
							checkApiCallsCount();
	                        rc.deleteView(uri,moduleName,Boolean.TRUE,config);
	                    }
                    }
                    catch(ServerException se)
                    {
                        // Only logged, so the sync query entry below is still removed; any other
                        // server error ends the run.
                        if(se.getErrorCode()==7138 || se.getErrorCode()==7105)// table already removed
                        {
                        	ZRLogger.log(Level.INFO, "table already deleted Name :::{0}", moduleName);
                        }
                        else
                        {
                        	String message="Exception in adding columns at Advanced Analytics";
                        	ZRLogger.log(Level.INFO, message,se);
                        	throw new Exception(message);
                        }
                    }

					removeTableChangesInDatabaseSQLQueryXML(moduleName);
				}
				else
				{
					// Module in both: compared table by table, with one table URI built per module
					// for all its column deletions.
					HashMap workTableMap=(HashMap)workModules.get(moduleName);
					HashMap copyTableMap=(HashMap)copyModules.get(moduleName);
					NodeList tables=copyList.item(i).getChildNodes();
					String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(),moduleName);
					for(int j=0;j<tables.getLength();j++)
					{
						if(tables.item(j).getAttributes()!=null && tables.item(j).getAttributes().getNamedItem("name")!=null)
						{
							// The key into the table maps is the alias when the node has one,
							// otherwise the dynamic name from getMDHDynamicTableName; the second
							// pass uses the same rule, so both passes key tables alike.
							String tableName=zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
							if(tables.item(j).getAttributes().getNamedItem("alias")!=null)
							{
								tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							
							
							// A table the working definitions dropped loses every column of its
							// backup mapping that the metadata still lists.
							if(workTableMap.get(tableName)==null)
							{
								HashMap copyColumnMap=(HashMap)copyTableMap.get(tableName);
								Iterator it=copyColumnMap.entrySet().iterator();
			
								while(it.hasNext())
								{
									Map.Entry pair=(Map.Entry)it.next();
									String columnAlias=(String)pair.getValue();
			
			
									try
			                        {
				                        if(aqb.checkColumnZRMetaData(moduleName, columnAlias))
				                        {
				                        	checkApiCallsCount();
											rc.deleteColumn(tableURI,columnAlias,config);
				                        }
			                        }
			                        catch(ServerException se)
			                        {
			                            // These four codes are only logged as the column already
			                            // gone; any other server error ends the run.
			                            if(se.getErrorCode()==7128 || se.getErrorCode()==7166 || se.getErrorCode()==7107 || se.getErrorCode()==7105)
			                            {
			                            	ZRLogger.log(Level.INFO, "column already deleted Name ::: {0} table Name :: {1}", new Object[]{columnAlias, tableName});
			                            }
			                            else
			                            {
			                            	String message="Exception in adding columns at Advanced Analytics";
			                            	ZRLogger.log(Level.INFO, message,se);
			                            	throw new Exception(message);
			                            }
			                        }
			
								}
							}

				            else
							{
								// Table in both: each non-static column of the backup whose name
								// is missing from the working mapping is deleted by its alias.
								HashMap workColumnMap=(HashMap)workTableMap.get(tableName);
								NodeList columns=tables.item(j).getChildNodes();
			
								for(int k=0;k<columns.getLength();k++)
								{
									if(columns.item(k).getAttributes()!=null)
									{
										boolean isStatic=false;
										if(columns.item(k).getAttributes().getNamedItem("isStatic")!=null)
										{
											if("true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue()))
											{
												isStatic=true;
											}
											
										}
										if(isStatic==false)
										{
											String columnName= columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
											String aliasName=columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
											if(workColumnMap.get(columnName)==null)
											{
												// The loaded definition gets a second say: a column
												// it marks static is kept even though the working
												// mapping lacks its name. The module's loaded
												// definition must still contain this table.
												ModuleDetails currentModule = aqb.getModuleDetails(moduleName);
												ColumnDetails currentColumn = currentModule.tableDetails.get(tableName).columns.get(aliasName);
												if(currentColumn == null || !currentColumn.isStatic)
												{
													try
							                        {
														if(aqb.checkColumnZRMetaData(moduleName, aliasName))
							                            {
				                                          	checkApiCallsCount();
							                        		rc.deleteColumn(tableURI,aliasName,config);
							                            }
							                        }
							                        catch(ServerException se)
							                        {
							                            // Only 7107 is tolerated here, whereas the
							                            // dropped-table branch above also tolerates 7128,
							                            // 7166 and 7105.
							                            if(se.getErrorCode()==7107)
							                            {
							                            	ZRLogger.log(Level.INFO, "column already deleted Name ::: {0} table Name :: {1}", new Object[]{aliasName, tableName});
							                            }
							                            else
							                            {
							                            	String message="Exception in adding columns at Advanced Analytics";
							                            	ZRLogger.log(Level.INFO, message,se);
							                            	throw new Exception(message);
							                            }
							                        }
												}
												
											}
										}
									}
			
			
								}
			
							}
				
						}
							
								}
			
							}
						}
				
					}
			/*
			 * add a module or column from client environment based on new XML
			 */
			for(int i=0;i<workList.getLength();i++)
			{
				// Rebuilt per module; lookup settings put into it below go with their column only.
				HashMap config = new HashMap();
				// Second pass, over the working definitions: adds what is new. This map goes into
				// addingNewModuleInReports too and carries per-column lookup keys for the module's
				// later add requests.
				config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
				config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
				
				if(null !=workList.item(i).getAttributes().getNamedItem("name") )
				{
					String moduleName=workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				// A module missing from the backup is created whole; addedModuleList stops a
				// module reached again, here or as a dependency or parent, from being created
				// twice in one run.
				if(copyModules.get(moduleName)==null)
				{
                        if(!addedModuleList.contains(moduleName))
                        {
							addingNewModuleInReports(moduleName,rc,workModules,config,rootUserEmailId);
							addedModuleList.add(moduleName);
                        }

				}
				else
				{
					HashMap copyTableMap=(HashMap)copyModules.get(moduleName);
					HashMap workTableMap=(HashMap)workModules.get(moduleName);
					
					NodeList tables=workList.item(i).getChildNodes();
					// Module in both: each table is checked, and missing prerequisite modules are
					// created before this module's columns are handled.
					String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(),moduleName);
					for(int j=0;j<tables.getLength();j++)
					{
						if(tables.item(j).getAttributes()!=null && tables.item(j).getAttributes().getNamedItem("name")!=null)
						{
							String tableName=zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
							if(tables.item(j).getAttributes().getNamedItem("alias")!=null)
							{
								tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							/*
							 * finding a parent for new module
							 */
							ModuleDetails moduleOBj = aqb.getModuleDetails(moduleName);
							Map<String, TableDetails> moduleTable = moduleOBj.tableDetails;
							// Set only when the parent module is new in this run; it then seeds
							// the lookup search for this table's columns.
							String referredModuleConstant = null;
							/*
							 * added multiple dependency of module
							 */
							if(moduleTable != null && moduleTable.get(moduleOBj.baseTable)!=null ){
							Map mapPKColumn = moduleTable.get(moduleOBj.baseTable).otherDetails;
							// Every module in the comma-separated dependency attribute that the
							// backup lacks is created before this module's columns are added.
							if(mapPKColumn.get("dependency")!=null)
							{
								String dependancyString = (String) mapPKColumn.get("dependency");
								StringTokenizer st = new StringTokenizer(dependancyString,",");
								while(st.hasMoreTokens()){
									String mName = st.nextToken();
									if(copyModules.get(mName)==null)
	                                {
										if(!addedModuleList.contains(mName))
										{
											addingNewModuleInReports(mName,rc,workModules,config,rootUserEmailId);
											addedModuleList.add(mName);
										}
	                                }
								}
							}
							// A new parent module is created the same way and remembered as
							// referredModuleConstant. A parent already in the backup leaves it
							// null, and each column then searches the snapshot for its own parent.
							if(mapPKColumn.get("parentModule") != null &&  copyModules.get(mapPKColumn.get("parentModule")) == null){
								String mName = (String) mapPKColumn.get("parentModule");
								referredModuleConstant = mName;
								if(!addedModuleList.contains(mName))
	                            {
									addingNewModuleInReports(mName,rc,workModules,config,rootUserEmailId);
									addedModuleList.add(mName);
	                            }
								
							}
		
						}
							// A table new to an existing module gets all its working columns added
							// one by one.
							if(copyTableMap.get(tableName)==null)
							{
								HashMap workColumnMap=(HashMap)workTableMap.get(tableName);
                                TableDetails tableDetailsObj = moduleTable.get(tableName);
								if(workColumnMap!=null)
								{
									// Restarted from the parent module for every table, because
									// the column loop below clears it after each column.
									String referredModule = referredModuleConstant;
									Iterator it=workColumnMap.entrySet().iterator();
                                    while(it.hasNext())
                                    {
                                        Map.Entry pair=(Map.Entry)it.next();
                                        String columnName=(String)pair.getKey();
										String columnAlias = (String) pair.getValue();
										// The loaded definition is looked up by alias while the
										// mapping iterates by column name; the definition must
										// hold the alias, as its lookup flags are read below.
										ColumnDetails columnObj=tableDetailsObj.columns.get(columnAlias);
                                        // Same type resolution as addingNewModuleInReports: stored
                                        // type, else the database type from the real or named
                                        // table, then mapped by getZRDataType, which may give
                                        // null.
                                        String type=aqb.getSDPDataType(moduleName, tableName, columnName);
                                        if(type==null)
                                        {
                                        	String actualTableName=aqb.getAcutalTableName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,columnName);
                                        	if(actualTableName != null)
                                        		type=MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                                        	else
                                        		type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                                        }
                                        if(type!=null)
                                			type=getZRDataType(type);
										
										/*
										 * added Lookup column for new added Module
										 */
										Boolean isValidLookupColumn = Boolean.FALSE;
										// A remembered parent is kept only if the snapshot
										// confirms this column as its key; otherwise the column's
										// own parent is searched. Either way the value does not
										// outlive this column, as both branches below clear it.
										if(referredModule != null){
											isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),referredModule,columnAlias);
											if(!isValidLookupColumn){
												referredModule = null;
											}
										}else{
											referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,columnAlias);
										}
										// A lookup needs both a found parent and a definition that
										// marks the column as lookup or names a lookupTable; a
										// named lookupTable replaces the parent as the referred
										// table.
										if((referredModule != null || isValidLookupColumn) && (columnObj.lookup || columnObj.lookupTable != null)){
											if(columnObj.lookupTable != null)
											{
												referredModule = columnObj.lookupTable;
											}
											type = "LOOKUP";
											config.put("ZOHO_REFERREDTABLE",referredModule);
											config.put("ZOHO_REFERREDCOLUMN",columnAlias);
											config.put("ZOHO_IFERRORONCONVERSION","ABORT");
											referredModule = null;
										}else{
											// Neither a parent found for this column nor an earlier
											// column's lookup settings go on to the next column.
											referredModule = null;
											config.remove("ZOHO_REFERREDTABLE");
											config.remove("ZOHO_REFERREDCOLUMN");
											config.remove("ZOHO_IFERRORONCONVERSION");
										}
										try{
		                                    // Added only when the table is listed and the column
		                                    // is not, so a rerun after a partial failure skips
		                                    // columns that were already added.
		                                    if(!aqb.checkColumnZRMetaData(moduleName, columnAlias) && aqb.checkTableZRMetaData(moduleName))
		                				    {
		                                    	checkApiCallsCount();
		                				    	rc.addColumn(tableURI,columnAlias,type,config);
		                				    }
		                				}catch(ServerException se){
	                                        ZRLogger.log(Level.INFO, "column Type :{0} alias Name :{1} column name :{2}", new Object[]{type, columnAlias, columnName});
		                					// An existing column is skipped; any other server
		                					// error is logged and rethrown unless the definition's
		                					// ignoreError is set, in which case the loop
		                					// continues.
		                					if(se.getErrorCode()==7128)// column already exists
			                                {
		                                        ZRLogger.log(Level.INFO, "Column already exists columnAlias :{0} config :{1}", new Object[]{columnAlias, config});
			                                    continue;
			                                }
		                					String message="Exception in adding columns at Analytics";
		                					ZRLogger.log(Level.INFO, message,se);
											if(!columnObj.ignoreError)
											{
												throw new Exception(message);
											}
			                            }
                                    }
                        				


								}
							}
				            else
							{
								// Table in both: walks the working XML's column nodes so
								// attributes such as lookup and ignoreError are read straight from
								// the node.
								HashMap copyColumnMap=(HashMap)copyTableMap.get(tableName);
								NodeList columns=tables.item(j).getChildNodes();
								// Starts from the new parent, if any, for this table and is
								// cleared after each column that reaches the lookup decision.
								String referredModule = referredModuleConstant;
								for(int k=0;k<columns.getLength();k++)
								{
                                    if(columns.item(k).getAttributes()!=null)
                                    {
										boolean isStatic=false;
										if(columns.item(k).getAttributes().getNamedItem("isStatic")!=null)
										{
											if("true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue()))
											{
												isStatic=true;
											}
										}
										String aliasName = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
										// A static column is handled only while the metadata lacks
										// its alias; once it is listed it is neither added nor
										// renamed again.
										if(!isStatic || !aqb.checkColumnZRMetaData(moduleName, aliasName))
										{
                                            String columnName= columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                            // Read from the node: lookup defaults to true when the
                                            // attribute is absent, unlike the definition-based
                                            // check for new tables, and ignoreError defaults to
                                            // false.
                                            Boolean columnLookup = true;
                                            Boolean ignoreError = false;
                                            String lookupTable = null;
                                            if(columns.item(k).getAttributes().getNamedItem("lookup")!=null){
                                            	columnLookup=Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("lookup").getNodeValue()) ;
                                            }
                                            if(columns.item(k).getAttributes().getNamedItem("lookupTable")!=null){
                                            	lookupTable=columns.item(k).getAttributes().getNamedItem("lookupTable").getNodeValue() ;
                                            }
                                            if(columns.item(k).getAttributes().getNamedItem("ignoreError")!=null){
                                            	ignoreError=Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("ignoreError").getNodeValue()) ;
                                            }

                                            // A column name missing from the backup mapping is new
                                            // and gets added; one present with a different alias
                                            // is renamed below; an unchanged alias needs no
                                            // request.
                                            if(copyColumnMap.get(columnName)==null)
                                            {
                                                String type=aqb.getSDPDataType(moduleName, tableName, columnName);
                                                if(type==null)
                                                {
                                                	String actualTableName=aqb.getAcutalTableName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,columnName);
                                                	if(actualTableName != null)
                                                		type=MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                                                	else
                                                		type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                                                }
                                                if(type!=null)
                                        			type=getZRDataType(type);
												/*
												 * added Lookup column for new added Module
												 */
												Boolean isValidLookupColumn = Boolean.FALSE;
												if(referredModule != null){
													isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),referredModule,aliasName);
													if(!isValidLookupColumn){
														referredModule = null;
													}
												}else{
													referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,aliasName);
												}
												// Same lookup decision as for new tables, with the
												// node's lookup flag and lookupTable attribute in
												// place of the definition's.
												if((referredModule != null || isValidLookupColumn) && columnLookup)
												{
													if(lookupTable != null)
													{
														referredModule = lookupTable;
													}
													type = "LOOKUP";
													config.put("ZOHO_REFERREDTABLE",referredModule);
													config.put("ZOHO_REFERREDCOLUMN",aliasName);
													config.put("ZOHO_IFERRORONCONVERSION","ABORT");
													referredModule = null;
												}else{
													referredModule = null;
													config.remove("ZOHO_REFERREDTABLE");
													config.remove("ZOHO_REFERREDCOLUMN");
													config.remove("ZOHO_IFERRORONCONVERSION");
												}
												try{
												// Same guard as above: only a listed table with an
												// unlisted column leads to an add request.
												if(!aqb.checkColumnZRMetaData(moduleName, aliasName) && aqb.checkTableZRMetaData(moduleName))
												{
                                                	checkApiCallsCount();
												rc.addColumn(tableURI,aliasName,type,config);
												}
												}catch(ServerException se){
	                                                ZRLogger.log(Level.INFO, "type:{0} adding columns name:{1} column alias:{2}", new Object[]{type, columnName, aliasName});
				                					 if(se.getErrorCode()==7128)// column already exists
					                                    {
	                                                        ZRLogger.log(Level.INFO, "column Name already exists ====>>{0}", aliasName);
					                                    }
						                                else
						                                {
							                            	String message="Exception in adding columns at reports.zoho.com";
							                            	ZRLogger.log(Level.INFO, message,se);
															// The node's ignoreError decides whether a failed
															// add ends the run.
															if(!ignoreError)
															{
																throw new Exception(message);
															}
						                                }
					                            }

					                        }
											/*
											 * the column exists in both XMLs but its alias has changed, so the column is renamed
											 */
											else if(copyColumnMap.get(columnName)!=null && !copyColumnMap.get(columnName).equals(aliasName))
                                            {
                                                // Renames from the old alias, or from the template
                                                // name when aqb has one that differs from the old
                                                // alias ignoring case. Example: old alias Cost,
                                                // template name Amount and new alias Price rename
                                                // Amount to Price.
                                                String oldName= (String)copyColumnMap.get(columnName);
                                                try
                                                {
                						            String tempName=aqb.getColumnTemplateName(moduleName, tableName, columnName);
                						            if(tempName != null && !tempName.equalsIgnoreCase(oldName))
                						            {
                								        oldName=tempName;
                						            }
                                                }
                                                catch(Exception e)
                                                {	
                                                	// A failure to read the template name is only
                                                	// logged, and the old alias is used.
                                                	ZRLogger.log(Level.INFO, "multiselect column is renamed");
                                                }
												config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
												config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
                                                try
                    				            {
					                                // Renamed only when the old name is listed and the
					                                // new one is not, so a rename done on an earlier run
					                                // sends no request.
					                                if(aqb.checkColumnZRMetaData(moduleName, oldName) && !aqb.checkColumnZRMetaData(moduleName, aliasName))
					                				{
                                                      	checkApiCallsCount();
			                                        rc.renameColumn(tableURI, oldName, aliasName, config);
					                                }
                				                }
					                            catch(ServerException se)
					                            {
					                            	// These four codes are only logged; other errors end
					                            	// the run unless ignoreError is set for the column.
					                            	if(se.getErrorCode()==7128 || se.getErrorCode()==7166 || se.getErrorCode()==7107 || se.getErrorCode()==7105)
						                            {
					                                	ZRLogger.log(Level.INFO, "column already deleted Name :::{0} table Name ::{1}", new Object[]{aliasName, tableName});
						                            }
						                            else
						                            {
						                            	String message="Exception in renaming columns at Advanced Analytics";
						                            	ZRLogger.log(Level.INFO, message,se);
														if(!ignoreError)
														{
															throw new Exception(message);
														}
                					                    }
					                            }
											}


										}
			
			
								}
			
							}
						}
							
					}
				
						}
			
					}
				
			} 
			}
			ZRLogger.log(Level.INFO, "Table modeling completed for xml based modules...");
			}
			// Runs on every run, whether or not the modules file changed.
			markedUnsupportedTableColumn();
			// Recording the time and promoting the snapshot happen only after every earlier step
			// succeeded; an exception leaves both as they were.
			resetZRModulesXMLLastModifiedTime(time);
			// Replaces the backup with this run's snapshot and deletes the snapshot, so the next
			// changed run diffs against these definitions.
			copyZRMEModulesXMlFile();
        	return;
		
		}
		catch(Exception ex)
		{
			ZRLogger.log(Level.INFO, "Exception in comparing xml files ",ex);
			ex.printStackTrace();
			// Callers see only code 6006; the original exception is logged and printed.
			throw new IntegrationException(6006);
		}
	
	}
    private void markedUnsupportedTableColumn() {
        try {
            // Applies a pending unsupported details file: listed tables and columns that the
            // metadata still lists get the suffix " (Deprecated)", so table Foo becomes Foo
            // (Deprecated). The file is then moved to the processed folder.
            if (new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + "aplus_migration" + File.separator + "unsupported_details.json")).exists()) {

                ZRLogger.log(Level.SEVERE, "Marked Unsupported table and column on A+");

                JSONObject unsupportedDetails = commonUtil.getJsonObject(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + "aplus_migration" + File.separator + "unsupported_details.json"));

                // The file must hold a tables array of table names and an unsupported_col_details
                // array of objects with table_name and a columns array; a missing key throws and
                // lands in the catch below.
                Iterator tablesItr = unsupportedDetails.getJSONArray("tables").iterator();

                HashMap config = new HashMap();
                config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                ReportClient rc = ReportClientWrapper.getInstance().getReportClient();

                String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
                while (tablesItr.hasNext()) {
                    String table = (String) tablesItr.next();

                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());

                    // Only listed tables are renamed, each request preceded by checkApiCallsCount.
                    if (aqb.checkTableZRMetaData(table)) {
                        checkApiCallsCount();
                        rc.renameView(uri, table, table + " (Deprecated)", "This table is no longer in use and has been deprecated. It will be removed in one of the upcoming releases.", config);
                    }
                }
                Iterator unsupportedColDetailsItr = unsupportedDetails.getJSONArray("unsupported_col_details").iterator();

                while (unsupportedColDetailsItr.hasNext()) {
                    JSONObject tableDetails = (JSONObject) unsupportedColDetailsItr.next();
                    String tableName = tableDetails.getString("table_name");
                    if (aqb.checkTableZRMetaData(tableName)) {
                        Iterator colItr = tableDetails.getJSONArray("columns").iterator();

                        while (colItr.hasNext()) {
                            String columnName = (String) colItr.next();
                            // Only columns the metadata lists for a listed table are renamed, one
                            // request each.
                            if (aqb.checkColumnZRMetaData(tableName, columnName)) {
                                String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), tableName);
                                checkApiCallsCount();
                                rc.renameColumn(tableURI, columnName, columnName + " (Deprecated)", config);
                            }
                        }
                    }
                }

                String processedFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + File.separator + "aplus_migration" + File.separator + "processed");
                String filePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + "aplus_migration" + File.separator + "unsupported_details.json");
                // Moved only after every rename succeeded; any failure skips the move, so the same
                // file is applied again on the next run.
                commonUtil.moveConfigFiles(filePath, processedFilePath);

            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so startModeling goes on to record the run.
            ZRLogger.log(Level.SEVERE, "Marked Unsupported table and column is failed", e);
        }
    }

    private void createCustommoduleTableInAnalytics(String moduleName, ReportClient rc, String rootUserEmailId, JSONObject metaInfo, String apiName) throws Exception {

        JSONArray secondHalfColumnList = null;
        HashMap config = new HashMap();
        // Column name to raw type from the module's metadata; getZRDataType maps each type below.
        HashMap<String, String> columns = apiBasedModuleManager.customColumnDetail(moduleName, metaInfo);
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");

        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        boolean skipLicense = Boolean.FALSE;
        json.put("TABLENAME", moduleName);
        json.put("TABLEDESCRIPTION", "custom module");
        ZRLogger.log(Level.INFO, "Adding table Name in wokring xml file :{0}", moduleName);

        for (Iterator it1 = columns.entrySet().iterator(); it1.hasNext();) {
            Map.Entry pair1 = (Map.Entry) it1.next();
            String columnName = (String) pair1.getKey();
            String type = (String) pair1.getValue();
            JSONObject colum = new JSONObject();
            colum.put("COLUMNNAME", columnName);
            ZRLogger.log(Level.INFO, "adding column {0}", columnName);
            type = getZRDataType(type);

            // Columns with an unmapped type are skipped and never created.
            if (type == null) {
                continue;
            }

            ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});
            colum.put("DATATYPE", type);
            colum.put("DEFAULT", "null");
            colum.put("MANDATORY", "No");
            // For a CI module, the column equal to the module's pkcolumn parameter becomes a
            // lookup into the parent module when the handler names one, and the create request
            // then carries ZOHO_EXCLUDE_RESOURCE true.
            if (zrHandler.isCIModule(apiName) && apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn").equals(columnName)) {
                String parentModule = zrHandler.getParentModule(apiName);
                if (parentModule != null) {
                    JSONObject lookup = new JSONObject();
                    lookup.put("TABLENAME", parentModule);
                    lookup.put("COLUMNNAME", columnName);
                    colum.put("LOOKUPCOLUMN", lookup);
                    skipLicense = true;
                }
            }

            jsonArray.put(colum);
        }
        // Tables are created with at most 25 columns; the rest are added afterwards
        int limit = 25;
        // With 30 mapped columns, 25 go into the create request and 5 are added after the metadata
        // reload below.
        if (jsonArray.length() > limit) {
            JSONArray firstHalfColumnList = new JSONArray();
            secondHalfColumnList = new JSONArray();

            for (int i = 0; i < limit; i++) {
                firstHalfColumnList.put(jsonArray.get(i));
            }
            for (int i = limit; i < jsonArray.length(); i++) {
                secondHalfColumnList.put(jsonArray.get(i));
            }
            jsonArray = firstHalfColumnList;
        }
        json.put("COLUMNS", jsonArray);
        json.put("SYSTEMTABLE", "true");
        ZRLogger.log(Level.INFO, "Table Creation Json String {0}", json.toString());
        config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
        config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
        // A table missing from the metadata is created; an existing one only gets the columns it
        // lacks, through addAPIColumns.
        if (!aqb.checkTableZRMetaData(moduleName)) {
            try {
                String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                checkApiCallsCount();
                rc.createTable(uri, json.toString(), config);
            } catch (ServerException se) {
                // Error code 7005 surfaces as IntegrationException 6005; other server errors
                // become a plain Exception.
                if (se.getErrorCode() == 7005) {
                    ZRLogger.log(Level.SEVERE, se.getMessage());
                    throw new IntegrationException(6005);
                } else {
                    String message = "Exception in creating table at zoho reports";
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                }
            }
        } else {
            // addAPIColumns sends every missing column, including those past the first 25;
            // addColumnsInReports below then skips any of them the reloaded metadata lists.
            addAPIColumns(columns, aqb.getTableZRMetaData(moduleName), rc, config, rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName));
        }

        if (secondHalfColumnList != null) {
            // The table may have been created just now; the metadata read before does not hold it.
            aqb.loadModules(zrConfigurator.getWorkspaceMetadata(rc));
            addColumnsInReports(moduleName, new JSONObject().put("COLUMNS", secondHalfColumnList));
        }
        // Registered with its API name, so later runs find it among the API-based modules.
        addZRModuleInfo(moduleName, apiName);
    }
    /**
     * Renames custom module views whose display name changed, syncs the columns of every
     * registered API module, deletes the views of registered modules that no longer qualify,
     * creates tables for new ones, and writes the mapping file that the next run compares against.
     * Field IDs that move between modules are collected and handed to DataSyncer for a full sync.
     */
    private void apiBasedModuleModelingAtAnalytics(ReportClient rc, String rootUserEmailId) throws Exception {
        // Modules whose data needs a full sync because a field moved into them from another
        // module.
        Set fullSyncModules = new HashSet();
        // Field ID to the module that added or removed a column for it in this run; together the
        // two maps detect a field leaving one module and arriving in another whichever module is
        // processed first.
        HashMap<Long, String> addColumnIdModuleName = new HashMap<Long, String>();
        HashMap<Long, String> removeColumnIdModuleName = new HashMap<Long, String>();
        Map config = new HashMap();
        // API name to module name for the modules the handler offers.
        LinkedHashMap entityApiModules = zrHandler.getApiBasedModulesList();
        String dbserver = zrHandler.getActiveDatabase();
        if (dbserver != null) {
            // On mssql with version 13 only a log line is written; the entries are still merged
            // below.
            if (dbserver.equals("mssql") && zrHandler.getDBVersion() == 13) {
                ZRLogger.log(Level.INFO, "MSSQL 2016 detected; skipping MultiSelect/CheckBox fields for API-based modules");
            }
            Iterator entityItr = apiBasedModuleManager.getApiBasedTablesDetails().entrySet().iterator();
            while (entityItr.hasNext()) {
                Map.Entry pair = (Map.Entry) entityItr.next();
                // Entries other than custom_module and CI are added when the handler knows their
                // API name, so their tables are managed here as well.
                if (!pair.getKey().equals("custom_module") && !pair.getKey().equals("CI")) {
                    String apiName = (String) ((HashMap) pair.getValue()).get("apiName");
                    if (zrHandler.isModuleExist(apiName)) {
                        entityApiModules.put(apiName, pair.getKey());
                    }
                }
            }
        }
        Map ignoredColumns = apiBasedModuleManager.getIgnoredColumnDetails();
        List ignoredModules = apiBasedModuleManager.getIgnoredModulesDetails();
        // New display name to old display name for views renamed in this run, so the previous
        // snapshot can be read under the old name.
        Map oldNameMapping = new HashMap();
        // Module name to old-to-new column names for renames held back because the column is
        // ignored; passed to updatingRenamedColAndModules.
        Map renameIgnoredColumns = new HashMap();
        // Old to new display names for ignored modules whose name changed, and for modules whose
        // ignored columns were carried to a new name.
        Map renamedIgnoredModules = new HashMap();
        JSONObject udfDetailsForAllModules = new JSONObject();
        JSONObject customTableDetail = new JSONObject();
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        // Snapshot written at the end of the previous run; when it is null or lacks custom_module,
        // no view renames are detected.
        JSONObject copyColumnMapping = apiBasedModuleManager.readModulesFile(
                zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
                        ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
        if (copyColumnMapping != null && copyColumnMapping.has("custom_module")) {
            String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
            JSONObject moduleAndApiMapping = copyColumnMapping.getJSONObject("custom_module");
            // copyMapping is a deep copy built from the JSON text; it is updated per rename and
            // handed to setInstanceMapping, while moduleAndApiMapping keeps the old names for the
            // loop.
            JSONObject copyMapping = new JSONObject(moduleAndApiMapping.toString());

            Set<String> moduleApiName = moduleAndApiMapping.keySet();
            Iterator itr = moduleApiName.iterator();
            boolean tableChange = false;

        // Rename views whose module display name has changed since the last run
        while (itr.hasNext()) {
            String apiName = (String) itr.next();
            String newDisplayName = zrHandler.getApiModuleName(apiName);
            String oldDisplayName = moduleAndApiMapping.getString(apiName);
            // A view is renamed when the handler returns a display name that differs; a null means
            // the handler does not know the module and it is left alone.
            if (newDisplayName != null && !oldDisplayName.equals(newDisplayName)) {
                // Counted even for an ignored module that sends no request.
                checkApiCallsCount();

                // An ignored module's view is not renamed; only the name change is recorded.
                if (ignoredModules.contains(oldDisplayName)) {

                    renamedIgnoredModules.put(oldDisplayName, newDisplayName);

                } else {
                    rc.renameView(uri, oldDisplayName, newDisplayName,
                            "custom_module", config);
                    // The DONotificationModule row under the old name is renamed in place, so the
                    // module keeps its MODULEID.
                    SelectQuery query = new SelectQueryImpl(new Table("DONotificationModule"));
                    query.addSelectColumn(new Column("DONotificationModule", "*"));
                    query.setCriteria(new Criteria(new Column("DONotificationModule", "NAME"), oldDisplayName, 0));
                    DataObject daob = zrHandler.getDataObject(query);
                    Row row = daob.getFirstRow("DONotificationModule");
                    row.set("NAME", newDisplayName);
                    zrHandler.updateDataObject(daob);
                    copyMapping.put(apiName, newDisplayName);
                    oldNameMapping.put(newDisplayName, oldDisplayName);
                    apiBasedModuleManager.setInstanceMapping(copyMapping);

                    // Ignored columns move to the new module name, and the change is recorded so
                    // the ignored details are updated at the end.
                    if (ignoredColumns != null && ignoredColumns.get(oldDisplayName) != null) {
                        List igrCols = (List) ignoredColumns.remove(oldDisplayName);
                        ignoredColumns.put(newDisplayName, igrCols);

                        renamedIgnoredModules.put(oldDisplayName, newDisplayName);
                    }
                    tableChange = true;
                }
            }
        }
            // Metadata is reloaded once after all renames so the checks below see the new view
            // names.
            if (tableChange) {
                aqb.loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance()
                        .getReportClient()));
            }
        }

        // Every registered module with an API name, from getAllAPIModules; each is either synced
        // or deleted below.
        Iterator moduleNames = getAllAPIModules().keySet().iterator();
        while (moduleNames.hasNext()) {

            String moduleName = (String) moduleNames.next();

            // && binds tighter than ||, so a module is synced when the handler offers it and it is
            // not ignored, or whenever its isDefault parameter is "true"; every other registered
            // module falls through to deletion below.
            if (entityApiModules.containsValue(moduleName) && !ignoredModules.contains(moduleName)
                    || apiBasedModuleManager.getParamValueForApiBased(moduleName, "isDefault").equals("true")) {
                String apiName = apiBasedModuleManager.getApiName(moduleName);
                List ignoredColumnsPerModule = (List) ignoredColumns.get(moduleName);
                JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
                customTableDetail.put(apiName, moduleName);
                HashMap<String,String> renameColumnList = null;
                // The first element of the parentObject list names a nested object whose fields
                // describe the module; empty or null means the top-level fields do.
                String parentObjectName = (String) ((List)apiBasedModuleManager.getParamValueForApiBased(moduleName, "parentObject")).get(0);
                JSONObject moduleDetail = (parentObjectName != null && !parentObjectName.equals("")) ? metaInfo.getJSONObject("fields").getJSONObject(parentObjectName).getJSONObject("fields") : metaInfo.getJSONObject("fields");
                HashMap<String, Long> nameIdsNew = null;
                HashMap<String, Long> nameIdsOld = null;
                udfDetailsForAllModules.put(moduleName, moduleDetail);

                String modName = moduleName;

                // After a rename in this run the previous snapshot holds the module under its old
                // name.
                if (oldNameMapping.get(moduleName) != null) {
                    modName = (String) oldNameMapping.get(moduleName);
                }

                if ((copyColumnMapping != null) && (copyColumnMapping.has(modName))) {
                    JSONObject copyModuleDetail = copyColumnMapping.getJSONObject(modName);
                    // Renames come as old column name to new column name, from comparing the
                    // snapshot with the current fields; nameIdsOld and nameIdsNew map display
                    // names to field IDs.
                    renameColumnList = apiBasedModuleManager.renameColumnDetail(copyModuleDetail, moduleDetail, moduleName);
                    nameIdsNew = apiBasedModuleManager.displayNamesIDs(moduleDetail);
                    nameIdsOld = apiBasedModuleManager.displayNamesIDs(copyModuleDetail);
                }

                String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
                HashMap<String,String> columnDetails = apiBasedModuleManager.customColumnDetail(moduleName, metaInfo);
                Set zreportColumnNames = columnDetails.keySet();
                HashMap aplusMeta = aqb.getTableZRMetaData(moduleName);
                Set aplusColumnNames = aplusMeta.keySet();

            // Deletes each listed column the current fields lack, except one about to be renamed,
            // which is a key of renameColumnList.
            Iterator aplusColumn = aplusColumnNames.iterator();
            while (aplusColumn.hasNext()) {
                String columnName = (String) aplusColumn.next();

                if (!zreportColumnNames.contains(columnName) && (renameColumnList == null || !renameColumnList.containsKey(columnName))) {
                    checkApiCallsCount();
                    rc.deleteColumn(tableURI, columnName, config);

                    // Example: field 7 leaves module A for module B. If B came first, its add
                    // recorded 7 under B and this deletion from A marks B for full sync; if A
                    // comes first, the removal is recorded here and B's add below marks B.
                    if ((nameIdsOld != null) && (nameIdsOld.containsKey(columnName)) && (addColumnIdModuleName.containsKey(nameIdsOld.get(columnName)))) {
                        fullSyncModules.add(addColumnIdModuleName.get(nameIdsOld.get(columnName)));
                    }
                    if ((nameIdsOld != null) && (nameIdsOld.containsKey(columnName))) {
                        removeColumnIdModuleName.put(nameIdsOld.get(columnName), moduleName);
                    }
                }
            }
            Iterator zrColumn = zreportColumnNames.iterator();

            while (zrColumn.hasNext()) {
                String columnName = (String) zrColumn.next();

                // Adds each current field the metadata lacks, except a rename target, which is a
                // value of renameColumnList and arrives through the rename below.
                if (!aplusColumnNames.contains(columnName) && (renameColumnList == null || !renameColumnList.containsValue(columnName))) {
                    String type = columnDetails.get(columnName);
                    ZRLogger.log(Level.INFO, "adding column {0}", columnName);
                    type = getZRDataType(type);
                    // Unmapped types send no request.
                    if (type == null) {
                        continue;
                    }
                    ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});
                    checkApiCallsCount();
                    rc.addColumn(tableURI, columnName, type, config);
                    if ((nameIdsNew != null) && (nameIdsNew.containsKey(columnName)) && (removeColumnIdModuleName.containsKey(nameIdsNew.get(columnName)))) {
                        fullSyncModules.add(moduleName);
                    }
                    if ((nameIdsNew != null) && (nameIdsNew.containsKey(columnName))) {
                        addColumnIdModuleName.put(nameIdsNew.get(columnName), moduleName);
                    }
                }
            }
            // Each rename is counted by checkApiCallsCount even when it is held back or skipped.
            if (renameColumnList != null) {
                Iterator renameColumnItr = renameColumnList.entrySet().iterator();
                while (renameColumnItr.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry) renameColumnItr.next();
                    checkApiCallsCount();
                    // Renames of ignored columns are collected instead of sent.
                    if ((ignoredColumnsPerModule != null) && (ignoredColumnsPerModule.contains(pair.getKey()))) {
                        if (renameIgnoredColumns.get(moduleName) == null) {
                            renameIgnoredColumns.put(moduleName, new HashMap());
                        }

                        Map renameCol = (Map) renameIgnoredColumns.get(moduleName);
                        renameCol.put(pair.getKey(), pair.getValue());
                        continue;
                    }
                    // Sent only while the old name is listed, so a rename done on an earlier run
                    // is skipped.
                    if (aqb.checkColumnZRMetaData(moduleName, pair.getKey()))
                        rc.renameColumn(tableURI, pair.getKey(), pair.getValue(), config);
                }
            }
            continue;
        }
        // A registered API module that fails the test above, including one listed as ignored, has
        // its view and dependent views deleted and every DONotificationModule row with its name
        // removed.
        ZRLogger.log(Level.INFO, "removing the table at reports.zoho.com , the table Name :{0}", moduleName);
        String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
        checkApiCallsCount();
        rc.deleteView(uri, moduleName, Boolean.TRUE, config);
        Criteria c = new Criteria(new Column("DONotificationModule", "NAME"), moduleName, 0);
        zrHandler.deleteData(c);
    }

    // Name to ID for registered modules, read through the cache, used to find offered modules that
    // have no row yet.
    HashMap modules = getZRIntegModules();
    Iterator entityNames = entityApiModules.entrySet().iterator();
    while(entityNames.hasNext()){
        Map.Entry entity = (Map.Entry)entityNames.next();
        String entityName = (String) entity.getValue();
        String apiName = (String) entity.getKey();
                JSONObject metaInfo;
                // An offered module without a row, not ignored and not the new name of a renamed
                // ignored module, gets a table: non-default modules a custom table, default
                // modules a template copy plus their API columns and a row.
                if ((!modules.containsKey(entityName)) && !ignoredModules.contains(entityName)
                        && !renamedIgnoredModules.containsValue(entityName)) {
                    metaInfo = zrHandler.getMetaInfo(apiName);
                    
                if(!apiBasedModuleManager.getParamValueForApiBased(entityName, "isDefault").equals("true"))
                {
                    createCustommoduleTableInAnalytics(entityName,rc, rootUserEmailId, metaInfo, apiName);    
                }
                else
                {
                    List moduleList = new ArrayList();
                    moduleList.add(entityName);
                    try {
                        // An IntegrationException from the copy skips this module entirely and
                        // leaves it out of the mapping file; as it still has no row, the next run
                        // tries again.
                        copyTableWithViews(moduleList, null, false);
                    } catch (IntegrationException integEx) {
                        ZRLogger.log(Level.INFO, "Inside Table Modeler :::::" + integEx.getErrorMessage());
                        continue;
                    }
                    // The copied table appears in the metadata only after this reload, which
                    // addAPIColumns needs to skip columns the template already has.
                    AQBManager.getInstance().loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
                    addAPIColumns(apiBasedModuleManager.customColumnDetail(entityName, metaInfo), aqb.getTableZRMetaData(entityName), rc, config, rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), entityName));
                    addZRModuleInfo(entityName, apiName);
                }                              
                customTableDetail.put(apiName, entityName);
                    String parentObjectName = (String) ((List)apiBasedModuleManager.getParamValueForApiBased(entityName, "parentObject")).get(0);
                    udfDetailsForAllModules.put(entityName, (parentObjectName != null && !parentObjectName.equals("")) ? metaInfo.getJSONObject("fields").getJSONObject(parentObjectName).getJSONObject("fields") : metaInfo.getJSONObject("fields"));
                } else if (renamedIgnoredModules.containsValue(entityName) || ignoredModules.contains(entityName)) {
                    // Ignored modules stay in the mapping so their names are kept for the next
                    // run.
                    customTableDetail.put(apiName, entityName);
                }
        }
         // custom_module maps API name to display name; every other key holds a module's fields,
         // which the next run compares for column renames.
         udfDetailsForAllModules.put("custom_module", customTableDetail);
         apiBasedModuleManager.setInstanceMapping(customTableDetail);
         // Written after all server changes, so an exception earlier leaves the previous snapshot
         // in place.
         apiBasedModuleManager.writeModulesFile(udfDetailsForAllModules, zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
        ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
        apiBasedModuleManager.updatingRenamedColAndModules(renamedIgnoredModules, renameIgnoredColumns);
        // Hands the modules collected for a full sync in this run to DataSyncer.
        DataSyncer.getInstance().setFullSyncModules(fullSyncModules);
    }

    /**
     * Adds every column from columnDetails whose name is not in the existing table metadata and
     * whose type getZRDataType maps. Existing columns are left untouched.
     */
    private void addAPIColumns(HashMap<String,String> columnDetails, HashMap aplusMeta, ReportClient rc, Map config,
            String tableURI) throws Exception {
        // No ServerException is caught, so the first failed add stops the remaining columns;
        // columns are visited in HashMap order.
        Iterator zrColumn = columnDetails.keySet().iterator();
        Set aplusColumnNames = aplusMeta.keySet();

        while (zrColumn.hasNext()) {

            String columnName = (String) zrColumn.next();

            if (!aplusColumnNames.contains(columnName)) {

                String type = columnDetails.get(columnName);
                ZRLogger.log(Level.INFO, "adding column {0}", columnName);
                type = getZRDataType(type);
                if (type == null) {
                    continue;
                }
                ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});

                checkApiCallsCount();
                rc.addColumn(tableURI, columnName, type, config);
            }
        }
    }

    public ArrayList<String> getApiModules() throws Exception {
        DataObject daob = getZRInetgDO();
        ArrayList<String> apiModules = new ArrayList<String>();

        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Only rows with an API name the handler still knows are returned.
            if ((row.getString("APINAME") != null)&&(zrHandler.isModuleExist(row.getString("APINAME")))) 
               apiModules.add(row.getString("NAME"));
        }


        return apiModules;
    }

    /**
     * Same filter as getApiModules, with each name mapped to its MODULEID; a repeated name keeps
     * the last row's ID.
     */
    public Map<String, Long> getApiModulesWithId() throws Exception {
        DataObject daob = getZRInetgDO();
        Map<String, Long> apiModules = new HashMap<String, Long>();

        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            if ((row.getString("APINAME") != null)&&(zrHandler.isModuleExist(row.getString("APINAME")))) {
               apiModules.put(row.getString("NAME"), row.getLong("MODULEID"));
            }
        }
        return apiModules;
    }

    public String getAPIName(String moduleName) throws Exception {
        DataObject daob = getZRInetgDO();
        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Exact, case-sensitive match on NAME; the first matching row's APINAME is returned,
            // and null when no row matches or APINAME is unset. moduleName must not be null.
            if(moduleName.equals(row.getString("NAME")))
            {
               return row.getString("APINAME") ;
            }
        }


        return null;
    }

    /**
     * Prunes definitions of modules that have a DONotificationModule row: modules whose base table
     * is missing from the database, earlier duplicates sharing a non-template base table, missing
     * tables, and columns that are missing or of an unmapped type. Removals go through the locked
     * edit methods. On any failure the entity being processed is logged and the exception
     * rethrown.
     */
    public void removeInvalidSchema() throws Exception {
        // Holds the module, table and column being checked, used only in the error log.
        HashMap currentEntity = new HashMap();
        try {
            HashMap modules = new HashMap();
            List moduleList = AQBManager.getInstance().getModuleList();
            Iterator moduleNames = moduleList.iterator();
            // Modules without a row are not checked at all.
            HashMap zrmemodules = getZRIntegModules();
            while (moduleNames.hasNext()) {
                String moduleName = moduleNames.next().toString();
                currentEntity.clear();
                currentEntity.put("module", moduleName);
                if (zrmemodules.containsKey(moduleName)) {
                    ModuleDetails moduleObject = AQBManager.getInstance().getModuleDetails(moduleName);
                    // A missing base table removes the whole module, row included, and its tables
                    // are not examined.
                    if (MetaDataUtil.getTableDefinitionByName(moduleObject.baseTable) == null) {
                        removeModule(moduleName);
                        ZRLogger.log(Level.SEVERE, "Removing module:{0} since it's base table is not present in db.", moduleName);
                        continue;
                    }
                    TableDetails baseTableObject = moduleObject.tableDetails.get(moduleObject.baseTable);
                    if ((baseTableObject.isTemplateTable == null) || ("false".equals(baseTableObject.isTemplateTable))) {
                        // Base table to the last module seen with it. Example: modules X then Y
                        // both with base table T: X is removed when Y arrives and T maps to Y.
                        // Template modules may share a base table.
                        if (modules.containsKey(moduleObject.baseTable)) {
                            removeModule(modules.get(moduleObject.baseTable).toString());
                            ZRLogger.log(Level.SEVERE, "Removing module: {0} since it is duplicated.", modules.get(moduleObject.baseTable).toString());
                        }
                        modules.put(moduleObject.baseTable, moduleName);
                    }
                    // Iterates copies, so the removals below do not change the collections being
                    // walked.
                    LinkedHashMap tablesMap = new LinkedHashMap(moduleObject.tableDetails);
                    Iterator tableItr = tablesMap.values().iterator();
                    while (tableItr.hasNext()) {
                        TableDetails tableObj = (TableDetails) tableItr.next();
                        String tableName = tableObj.name.toString();
                        currentEntity.put("table", tableName);
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        // A table the database lacks is removed and its columns are not examined.
                        if (tableDefinition == null) {
                            removeTable(moduleName, tableName);
                            ZRLogger.log(Level.SEVERE, "Removing table:{0} since it is not present in db.", tableName);
                            continue;
                        }
                        HashMap tableColumns = new HashMap();
                        if (tableObj.columns != null) {
                            LinkedHashMap columnsMap = new LinkedHashMap(tableObj.columns);
                            Iterator columnItr = columnsMap.values().iterator();
                            while (columnItr.hasNext()) {
                                com.calvodex.framework.sqlbuilder.ColumnDetails colObj = (com.calvodex.framework.sqlbuilder.ColumnDetails) columnItr.next();
                                String colName = colObj.name;
                                String colAlias = colObj.alias;
                                // A column with metaInfo false stays in the definition even when
                                // it fails the checks; only the log line is written.
                                boolean metaInfo = colObj.metaInfo;
                                currentEntity.put("columnName", colName);
                                currentEntity.put("columnAlias", colAlias);

                                boolean tableHasColumn;
                                String type = null;
                                // The type is read only for an existing column, and the check
                                // below short-circuits on a missing one, so getZRDataType never
                                // sees its null type.
                                if (tableDefinition.hasColumn(colName)) {
                                    tableHasColumn = true;
                                    type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(colName).getDataType();
                                } else {
                                    tableHasColumn = false;
                                }
                                // Columns missing from the db, or of an unsupported type in a non-template table, are dropped
                                if ((!tableHasColumn) || ((getZRDataType(type) == null) && !"true".equalsIgnoreCase(baseTableObject.isTemplateTable))) {
                                    // Example: a column of type BLOB in a non-template module maps
                                    // to null in getZRDataType and is removed; in a template
                                    // module it is kept.
                                    if (metaInfo) {
                                        removeColumn(moduleName, tableName, colAlias == null ? colName : colAlias, false);
                                    }
                                    ZRLogger.log(Level.SEVERE, "Removing column:{0}.{1} since it is not present in db", new Object[]{tableName, colName});
                                    continue;
                                }
                                // Two definitions of the same column name in one table: the entry
                                // recorded earlier is removed by its alias, or name when it had
                                // none, and the later one stays.
                                if (tableColumns.containsKey(colName)) {
                                    removeColumn(moduleName, tableName, tableColumns.get(colName).toString(), false);
                                    ZRLogger.log(Level.SEVERE, "Removing column:{0} with alias name {1} since it is duplicated", new Object[]{colName, tableColumns.get(colName).toString()});
                                }
                                tableColumns.put(colName, colAlias == null ? colName : colAlias);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // currentEntity holds the last module, table and column reached.
            ZRLogger.log(Level.SEVERE, "Error occurred while processing- {0}", currentEntity);
            throw e;
        }
    }
	/**
     * To add new rows for modified module 
     */
	void updateTableChangesInDatabaseSQLQueryXML(String moduleName, String matchcols) throws Exception
    {
        // Adds one Query entry for the module to the sync queries file when none exists, matching
        // tablename ignoring case.
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		HashMap modules = getZRIntegModules();
		// The ID comes from the DONotificationModule rows, possibly cached; without an ID no entry
		// is added.
		Long moduleID = (Long) modules.get(moduleName);
		Document doc  = commonUtil.getAsXMLDoc(fileName);
		Node queries  = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList  = doc.getElementsByTagName("Query");
		boolean isAvailable =  Boolean.FALSE;	
	
		for (int i =0; i < nodeList.getLength(); i++)
		{
			String  xmlModuleName= nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if(xmlModuleName.equalsIgnoreCase(moduleName))
			{
				isAvailable =  Boolean.TRUE;
				break;
			}
		}
		if(!isAvailable && (moduleID!=null))
		{
			Element query    = doc.createElement("Query");
			query.setAttribute("dbname", zrConfigurator.getZRDatabaseName());
			query.setAttribute("id",moduleID.toString());
			// New entries use TRUNCATEADD with empty selectcols and skiptop, and htmlField is
			// taken from aqb.
			query.setAttribute("importtype", "TRUNCATEADD");
			query.setAttribute("matchingcols",matchcols);
			query.setAttribute("selectcols","");
			query.setAttribute("skiptop","");
			query.setAttribute("tablename",moduleName);
			query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
			queries.appendChild(query);
		}
		// The file is rewritten even when nothing was added.
		commonUtil.WriteIntoXMLFile(doc, fileName);
    }

	/**
     * Remove modified module
     */
	void removeTableChangesInDatabaseSQLQueryXML(String moduleName) throws Exception
    {
        // Removes every Query entry whose tablename equals the module, ignoring case, and rewrites
        // the file even when none matched.
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
		Document doc  = commonUtil.getAsXMLDoc(fileName);
		Node queries  = doc.getElementsByTagName("Queries").item(0);
		NodeList nodeList  = doc.getElementsByTagName("Query");
		// Counting down: removing an entry shifts the live list only past the ones still to check.
		for (int i = nodeList.getLength() - 1; i >= 0; i--)
		{
			String  xmlModuleName= nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
			if(xmlModuleName.equalsIgnoreCase(moduleName))
			{
				// Fetching the list again gives the same live list, so item i is the entry just
				// checked.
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
		// Module name to its createdTime attribute from the definitions, for registered modules
		// that have one; a module without it is left out.
		HashMap moduleMap = new HashMap();
		HashMap modules = getZRIntegModules();
		Set s=modules.entrySet();
		Iterator i=s.iterator();

		while(i.hasNext())
		{
			Map.Entry map=(Map.Entry)i.next();
			String moduleName=(String)map.getKey();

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
	    // The input is never returned as is: every matched type returns a fixed target type, and
	    // anything else, null included, returns null, which callers treat as a column to skip.
	    // Matching ignores case: "bigint" gives NUMBER, "nchar" gives PLAIN, "Date/Time" gives
	    // DATE.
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
		 // Inverse of getZRIntegModules: MODULEID to NAME, from the same rows and cache.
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
        // The table list goes to the cache along with the data object.
        List  tableName = new ArrayList(1);
        tableName.add("DONotificationModule");
		DataObject notificationModules = null;
        try{
			// Serves all DONotificationModule rows from the cache under the key
			// NOTIFICATION_MODULES; on a miss they are read and cached.
			notificationModules = (DataObject)CacheManager.getCacheRepository().getFromCache("NOTIFICATION_MODULES");
			if(notificationModules == null){
                 notificationModules = DataAccessUtil.getInstance().get("DONotificationModule",(Criteria)null);
				CacheManager.getCacheRepository().addToCache("NOTIFICATION_MODULES", notificationModules, tableName);
			}
		}catch(Exception ex){
            // Any exception in the cache path falls back to a direct read, and nothing is cached
            // then; an exception from this read propagates.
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
			 // A repeated NAME keeps the last row's MODULEID.
			 newModuels.put(row.get("NAME"),row.get("MODULEID"));
		}
		return newModuels;
	}

	public String getModuleName(Long moduleId) throws Exception
	{
		 Iterator itr = getZRIntegModules().entrySet().iterator();
		 while (itr.hasNext()) {
			  Map.Entry pair = (Map.Entry)itr.next();
			  // equals on the stored value: a Long ID matches only a Long argument of the same
			  // value, and a null argument never matches.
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
         // Unlike getApiModules there is no check that the handler still knows the module: every
         // row with an APINAME is returned as name to API name.
         DataObject daob = getZRInetgDO();
         Map<String,String> apiModules = new HashMap<String,String>();
         Iterator<Row> rows = daob.getRows("DONotificationModule");
         while(rows.hasNext())
         {
             Row row = rows.next();
             if(row.getString("APINAME") != null)
             {
                 apiModules.put(row.getString("NAME"), row.getString("APINAME"));
             }
         }
         return apiModules;
     }


	static Boolean isModuleEnabled(String moduleName) throws Exception
	{
		// The handler's answer comes first; only when it reports enabled is the row's ISENABLED
		// consulted.
		if (ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName) == false) {
			return Boolean.FALSE;
		}
	
        DataObject zrDataObj = getZRInetgDO();
   		Criteria criteria = new Criteria(Column.getColumn("DONotificationModule" , "NAME"),moduleName,2);
        
        // The criterion on NAME is evaluated against the cached DataObject, and the matching row
        // decides.
        Row row = zrDataObj.getRow("DONotificationModule",criteria);
		if(row!=null) {
			return (Boolean)row.get("ISENABLED");
		}
		// A module without a row counts as enabled.
		return true;
	}

	 /**
     * Replace " with ' for virtual columns
     */
	String removeDoubleQuotesforVirutalColumns(String query) throws Exception
	{
		// Swaps only the quoted literals "true" and "false" for single-quoted ones. Example: X =
		// "true" becomes X = 'true'; other double-quoted text stays.
		query=query.replace("\"false\"", "'false'");
		query=query.replace("\"true\"", "'true'");
		return query;
	}
	
	/**
	 * Builds the incremental sync query: the module's SELECT, then where with regularSyncCriteria
	 * and the key list query, ignore criteria for disabled modules, MSP account criteria, value
	 * replacements, helpdesk criteria and the concat query. Returns null for an unknown module.
	 */
	public String getRegularSyncQuery(String moduleName, Long moduleId, SelectQuery pkListQuery, Long operationTime) throws Exception
    {
       
        String query = null;
           ModuleDetails module = aqb.getModuleDetails(moduleName);
           if(module!=null){
        	   
           Map<String, TableDetails> tableDetails = module.tableDetails;
           Map map=tableDetails.get(module.baseTable).otherDetails;
           String criteria=(String)map.get("regularSyncCriteria");
           String dependency = (String)map.get("dependency");
           String parentModule = (String)map.get("parentModule");
          
           String rawQuery =null;

           // A stored query attribute is used as is; otherwise the SELECT is generated from all
           // fields of the module.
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
                
                // Skip columns are removed from the SELECT and the remaining aliases, in SELECT
                // order, are registered with SyncOperations.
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
        // A disabled module itself gives "<base table>.<pk> is null"; otherwise each disabled
        // dependency adds "<pk> is null", joined with and, and a disabled parent adds one more.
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
                            // An API-based dependency uses its base table's first primary key
                            // column instead of aqb's. Example: base table T with key ID gives
                            // T.ID is null.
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
            
            // With an MSP license and at least one inactive account, the module's account criteria
            // are joined in with and.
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

        	// pk stays empty when no key list query is given, so the where clause ends with the
        	// criteria.
        	String pk = "";
            if (pkListQuery != null) {
          	   
          	   // Pending static ID records widen the key condition with an or, and the closing
          	   // parenthesis at the end of pk pairs with one opened inside criteria. Example:
          	   // criteria "T.S=1 and T.ID in" becomes "T.S=1 and ( T.ID in", and the clause reads
          	   // T.S=1 and ( T.ID in (keys) or T.ID in (pending)).
          	   SelectQuery subQuery = DataRecorder.getInstance().subQueryPendingStaticIDRecords(moduleId, false, operationTime);
                if (subQuery != null) {
               	  
               	  //For multiselect scenario
               	  String basePk = null;
               	  // For a multi-select table the pending records are matched on the parent
               	  // module's base table key.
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
                  // lastIndexOf finds the last occurrence of the letters and anywhere in the text.
                  int lastIndex = criteria.lastIndexOf("and");
               	if(lastIndex != -1){
               	   criteria = criteria.substring(0,lastIndex+3)+" ("+criteria.substring(lastIndex+3);
                }
               	else {
               	   // Without an "and", the group opens at the start of criteria
               	   criteria = "("+criteria;
               	}
           }
            else {
             	// Without pending records the key list is only wrapped in parentheses.
             	pk = "("+RelationalAPI.getInstance().getSelectSQL(pkListQuery)+")";
                }
            }
            query = query+" where "+criteria+" "+pk;
       
        	// Ignore criteria are joined with and after the key condition.
        	if (ignoreCriteria != null)
        	{
        		query = query+" and "+ignoreCriteria;
        	}

            // Replacement keys are quoted for mssql and bare otherwise.
            String dbName = zrHandler.getActiveDatabase();
            Map<String, String> selectCasePairs = null;
            if(dbName.equals("mssql")){
    		selectCasePairs = getselectCasePairs(tableDetails, true);
    		}else{
    		selectCasePairs = getselectCasePairs(tableDetails, false);
    		}

    		// replaceFirst swaps only the first match of each key, taken literally and not as the
    		// start of a longer column name. In a SELECT the column list comes before the where
    		// clause, so references in the criteria keep the raw column.
    		if(selectCasePairs != null){
    			for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()){
    			query=query.replaceFirst(Pattern.quote(selectCase.getKey())+"(?!\\w)", Matcher.quoteReplacement(selectCase.getValue()));
    		    }
    		}
            // esmCriteriaAllTables decides the flag passed to updateHelpdeskCriteriaForReport:
            // false when set, true otherwise.
            if( tableDetails.get(module.baseTable).esmCriteriaAllTables ) {
                query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query,false);                     
           }
           else {
    		        query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query,true);              
    		}

            // The concat query text is appended last, after the helpdesk criteria.
            if(tableDetails.get(module.baseTable).concatQuery!=null && tableDetails.get(module.baseTable).concatQuery!="") {
            	query = query + map.get("concatQuery").toString();
            }

           }
    	    return query;
    }

    /**
     * Builds the replacements for the SELECT: a column with replace and with values maps its
     * reference to a CASE expression, and a formula column maps it to the formula. Tables are
     * named by alias, or by name when the alias is null or empty. Returns null only for a null
     * map.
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
							// replace holds comma-separated values, and the text null stands for
							// SQL NULL. Example: table T, column C, replace "1,null" and with
							// "Open" give (select case when T.C='1' or T.C is null then 'Open'
							// else T.C end).
							String[] replace = (columnDetail.replace).split(",");
							String replaceWith = columnDetail.replaceWith;
							String key = tableName + "." + columnName;
							String mskey = "\"" + tableName + "\".\"" + columnName + "\"";
							String value = "(select case when " + key;
							String msvalue = "(select case when " + mskey;
							
							for (int index = 0; index < replace.length; index++) 
                            {
								if ("null".equals(replace[index])) {replace[index] = " is " + replace[index];} else {replace[index] = "='" + replace[index] + "'";}
								if (index == 0) {value += replace[index];msvalue += replace[index];} else {value += " or " + key + replace[index];msvalue += " or " + mskey + replace[index];}
							}
							// A with value of null stays unquoted, so matched values become NULL.
							if (!"null".equals(replaceWith)) {replaceWith = "'" + replaceWith + "'";}
							value += " then " + replaceWith + " else " + key + " end)";
							msvalue += " then " + replaceWith + " else " + mskey + " end)";
							if (isMSsql) {selectCaseMap.put(mskey, msvalue);} else {selectCaseMap.put(key, value);}
						}
						// A formula entry put after a replace entry for the same column replaces
						// it, since both use the same key.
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
	/**
	 * Builds the initial or time-bounded sync query, or with forCount a single COUNT over the key
	 * column. Returns null for an unknown module.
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

			// A fixed query chosen by database server in addNewModule is used as is.
			if (tableDetails.get(module.baseTable).query != null)
			{
				query = tableDetails.get(module.baseTable).query;
			}
			else
			{
				QueryGenerator q = new QueryGenerator(moduleName);

				String[] ary = { "*" };
				q.addFields(ary);

				SelectQuery sql = q.getSelectQuery();

				List<String> columns = new ArrayList<>();

				List skipColumns = aqb.getSkipColumns(moduleName);

				// Skip columns are removed and the remaining aliases registered with
				// SyncOperations, as in getRegularSyncQuery.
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
					// Every select column is removed and a count over the column aliased as
					// pkColumn is added; a multi-select table, or one with a concat query, counts
					// distinct values.
					Column countCol = null;
					for (Column column : cols)
					{
						if (column.getColumnAlias().equals(pkColumn))
						{
							if (!module.tableDetails.get(module.baseTable).isMultiSelectTable && (tableDetails.get(module.baseTable).concatQuery == null || tableDetails.get(module.baseTable).concatQuery.equals("")))
							{
								countCol = column.count();
							}
							else
							{
								countCol = column.distinct().count();
							}
						}
						sql.removeSelectColumn(column);
					}
					sql.addSelectColumn(countCol);

				}
				query = RelationalAPI.getInstance().getSelectSQL(sql);
				query = removeDoubleQuotesforVirutalColumns(query);
			}

			// Same ignore criteria as getRegularSyncQuery.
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
							if (apiBasedModuleManager.getApiBasedTablesDetails().containsKey(mName))
							{
								String apiBaseTableName = (String) apiBasedModuleManager.getParamValueForApiBased(mName, "baseTable");
								dependencyPk = apiBaseTableName + "." + MetaDataUtil.getTableDefinitionByName(apiBaseTableName).getPrimaryKey().getColumnList().get(0);
							}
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

			// Full sync, on the initial sync or with fromDate 0: fullSyncCriteria, with ">=" and
			// fromDate appended unless timeBound is false. Otherwise regularSyncCriteria is always
			// bounded. Example: regularSyncCriteria T.UPDATED and fromDate 5000 give
			// T.UPDATED>=5000; without the attribute there is no time filter.
			if (isInitialSync || fromDate == 0)
			{

				if (map.get("fullSyncCriteria") != null)
				{
					criteria = map.get("fullSyncCriteria").toString();
					if (tableDetails.get(module.baseTable).timeBound)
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

			// MSP account criteria are joined with and, or stand alone when there is no other
			// criteria.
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

			// where is added only when some criteria exist; with both kinds, the time criteria
			// come first.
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
			// Counting skips the value replacements here and the concat query below.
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

				// tableDetails is not null here, so getselectCasePairs returns a map.
				for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet())
				{
					// Each key and value is taken literally, a key never matches the start of a
					// longer column name, and only the first match of each key is rewritten.
					query = query.replaceFirst(Pattern.quote(selectCase.getKey()) + "(?!\\w)", Matcher.quoteReplacement(selectCase.getValue()));
				}
			}

			if (tableDetails.get(module.baseTable).esmCriteriaAllTables)
			{
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, false);
			}
			else
			{
				query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, true);
			}

			if (!forCount && tableDetails.get(module.baseTable).concatQuery != null && tableDetails.get(module.baseTable).concatQuery != "")
			{
				query = query + map.get("concatQuery").toString();
			}
		}
		return query;
	}

	public List getZRMEModuleAndSubModules(String moduleName, String pkID) throws Exception
	{
		String zrMEModuleXMLPath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
		// Reads the live modules file, not the temp snapshot.
		return aqb.getZRMEModuleAndSubModules(zrMEModuleXMLPath, moduleName, pkID);
	}


	boolean isModuleXMLFileChanged(long time) throws Exception
	{
		// Example: recorded 0 gives true for any time; recorded 1000 gives false for 1000 and true
		// for 2000.
		if (lastModifiedTime != 0 && lastModifiedTime == time)
		{
			return false;
		}
		return true;

	}

	public void resetZRModulesXMLLastModifiedTime(long time) throws Exception
	{

		lastModifiedTime = time;

	}

	synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized())
		{
			// Trimmed before delegating; the five-argument overload re-enters this monitor, which
			// Java allows for the same thread, and opens a second LoadbalancerSynchronized.
			addNewColumn(moduleName, tableName, aliasName.trim(), columnName.trim(), null);
		}
	}

	public synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName, String type) throws Exception
	{
		try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized())
		{
			// Quote replacement comes before trimming, the reverse of addColumns; for text without
			// surrounding spaces both orders give the same alias.
			aliasName = commonUtil.replaceDoubleQuoteToSingleQuote(aliasName);
			List columnList = new ArrayList();
			ColumnDetails pkcolDetails = new ColumnDetails();
			pkcolDetails.alias = aliasName.trim();
			pkcolDetails.name = columnName.trim();
			// A column added this way is never a lookup.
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

	boolean isColumnExists(String moduleName, String tableName, String columnAliasName) throws Exception
	{
		ModuleDetails module = aqb.getModuleDetails(moduleName);
		if (module != null)
		{
			Map<String, TableDetails> tableDetails = module.tableDetails;
			// With a table name only that table is searched, and an unknown table gives false;
			// null searches every table of the module.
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

	boolean isColumnExistsTable(TableDetails table, String columnAliasName)
	{
		if ((table != null) && table.columns != null)
		{
			// Compares the given alias with the map keys exactly, ignoring nothing.
			Iterator<String> columnsIterator = table.columns.keySet().iterator();
			while (columnsIterator.hasNext())
			{
				String columnAlias = columnsIterator.next();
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
			String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
			// Module names match ignoring case.
			if (modName != null && moduleName.equalsIgnoreCase(modName))
			{

				// Only the matched module's own tables are searched, and the first name match wins.
				NodeList tableList = ((Element) nodeList.item(i)).getElementsByTagName("table");
				for (int t = 0; t < tableList.getLength(); t++)
				{
					// Tables are matched on the dynamic form of their name attribute, ignoring
					// case; alias attributes play no part.
					String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
					if (tableName != null && tableName.equalsIgnoreCase(tablName))
					{
						if (tableList.item(t).getAttributes().getNamedItem(attributeName) != null)
						{
							// Append joins with a space: value a plus b gives "a b". Without
							// append the value is replaced.
							if (isAppend)
							{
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
							// A missing attribute is created with the value, even when isAppend is
							// set.
							NamedNodeMap attributes = tableList.item(t).getAttributes();
							Node attNode = doc.createAttribute(attributeName);
							attNode.setNodeValue(attributeValue);
							attributes.setNamedItem(attNode);
						}

						// Written and finished after the first match; when nothing matches the
						// file is not written.
						commonUtil.WriteIntoXMLFile(doc, fileName);
						return;
					}
				}
			}
		}

	}

	/**
	 * Applies a change file to the working definitions. Modules marked delete are removed; in
	 * existing modules, tables marked delete are removed, base table attributes are copied, and
	 * tables with columns are added or extended; new modules are built whole from node attributes.
	 * The handler then populates additional fields for each module not deleted.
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
			// delete is matched ignoring case for modules and tables, but exactly for columns.
			if ((modOperation != null) && "delete".equalsIgnoreCase(modOperation))
			{
				removeModule(modName);
			}
			else
			{
				if (modName != null && isModuleExists(modName))
				{

					// Child nodes without attributes, such as whitespace text between elements,
					// are skipped by the checks below.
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
							// A deleted table is addressed by alias when it has one, otherwise by
							// dynamic name.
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

								// Every attribute of a base table except name and pkColumn,
								// operation and alias included, is written into the working
								// definition through separate updateModuleAttributeValues calls,
								// each reading and rewriting the file.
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
								// Base and joined tables both go through addNewTable, which adds
								// the table entry and then its columns when any were collected.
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
											if (attrList.getNamedItem("alias") != null && attrList.getNamedItem("name") != null)
											{
												// A column marked delete is removed by its raw
												// alias, without quote replacement.
												if (attrList.getNamedItem("operation") != null && "delete".equals(attrList.getNamedItem("operation").getNodeValue()))
												{
													removeColumn(modName, tablName, attrList.getNamedItem("alias").getNodeValue(), false);
												}
												else
												{
													// Only the attributes below carry over to the new
													// column; lookup, for one, is not copied here.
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
													// ignoreError is passed as the text true, which
													// addColumns reads through getBoolean.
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
					// A module the definitions lack is built from every attribute of its table and
					// column nodes, all as text, and created through addNewModule, which rejects a
					// table with neither pkColumn nor parenttable.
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
				// Runs for existing modules and newly added ones alike.
				zrHandler.populateModuleAdditionalFields(modName);
			}
		}

	}
    public void addNewTable(String modName, String tblName, String parentTable, JSONArray reqJSon, String tAlias, String tJoin) throws Exception {
        addNewTable(modName, tblName, parentTable, tAlias, tJoin);
        // Columns go to the alias when one is given, otherwise to the table name; an empty array
        // adds none.
        if (reqJSon.length() != 0) {
            addColumns(modName, ((tAlias == null) ? tblName : tAlias), reqJSon);
        }
    }

    public void copyTableWithViews(List modList, String version, boolean isDataReq) throws Exception {
        copyTableWithViews(modList, version, isDataReq, false);
    }

    /**
     * Copies module tables and their dependent views from the template workspace. Modules already
     * defined are skipped unless skipModuleCheck is set; the server is asked which names are
     * system tables, and only names answered "false" are copied.
     */
    public void copyTableWithViews(List modList, String version, boolean isDataReq, boolean skipModuleCheck) throws Exception {
        HashMap orgDet = ConfigurationInterface.getInstance().getConfiguredValues();
        // The source workspace name depends on the setup: a fixed constant for ZROP, otherwise one
        // of three names chosen by license.
        String srcDbName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
        if (!zrConfigurator.isZROP()) {
            srcDbName = "ME ServiceDesk Plus Analytics";
            if (ServiceDeskUtil.isMSPLicense()) {
                srcDbName = "ME ServiceDesk Plus MSP Analytics";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                srcDbName = "ME SupportCenter Plus Analytics";
            }
        }

        String dbName = zrConfigurator.getZRDatabaseName();
        // Falls back to the configured database name when the configurator has none.
        if (dbName == null) {
            dbName = (String) orgDet.get("ZRDatabaseName");
        }

        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        Boolean isAllModulesExists = false;
        List actNewModList = new ArrayList();

        HashMap urlParams = new HashMap();
        String finalModName = null;
        for (int i = 0; i < modList.size(); i++) {
            String modNames = (String) modList.get(i);
            // skipModuleCheck lets a table that is still defined, such as one being copied again
            // from the template, be copied anyway.
            boolean isModuleExists = skipModuleCheck ? false: isModuleExists(modNames);
            if (!isModuleExists) {
                actNewModList.add(modNames);
                if (finalModName == null) {
                    finalModName = modNames;
                } else {
                    finalModName = finalModName + "," + modNames;
                }
            }
        }
        // Nothing left to copy: no server call is made.
        if (finalModName == null) {
            return;
        }
        urlParams.put("TABLE_NAMES", finalModName);
        //Check the system table or not.
        Map result = null;
        String finalModNameCheck = null;
        int copiedTableCount = 0;
        try {
            checkApiCallsCount();
            result = reportClient.isSystemTable(reportClient.getURI((String) orgDet.get("EmailID"), dbName), urlParams);
            for (int i = 0; i < actNewModList.size(); i++) {
                   String mName = (String) actNewModList.get(i);
                   // Names answered "false" are collected for copying; any other answer, or none,
                   // counts as already present. The copy runs unless every name counted as
                   // present, and then at least one name was collected, so the copy list is never
                   // null.
                   if(result.get(mName) !=null && "false".equalsIgnoreCase((String) result.get(mName))){
                       if (finalModNameCheck == null) {
                           finalModNameCheck = mName;
                        } else {
                           finalModNameCheck = finalModNameCheck + "," + mName;
                        }
                   }else{
                       copiedTableCount++;
                   }
            }
           if(actNewModList.size() == copiedTableCount){
             isAllModulesExists = true;
           }
        } catch (ServerException se) {//No I18N
            // Any partial result is logged, and the error rethrown as a plain Exception carrying
            // the server message.
            if (result != null) {
                ZRLogger.log(Level.INFO, "result = {0}", result.toString());
            }
            ZRLogger.log(Level.INFO, "Exceptin in checking system table check error:::", se);
            throw new Exception("Exception in checking system table check" + se.getMessage());
        }

        if (!isAllModulesExists) {//No I18N
            HashMap urlParamsForCopy = new HashMap();
            urlParamsForCopy.put("ZOHO_COPY_WITHDEPENDENTVIEW", true);
            urlParamsForCopy.put("ZOHO_CONTINUE_ONFAILURE", true);
            urlParamsForCopy.put("ISSYSTEMTABLE", true);
            try {
                // Data is copied only when requested; dependent views always are, and the copy
                // continues past failures.
                if (isDataReq) {//No I18N
                    urlParamsForCopy.put("ZOHO_COPY_WITHDATA", true);
                }
                reportClient.copyReport(reportClient.getURI(orgDet.get("TPLT_EmailID").toString(), srcDbName).toString(), finalModNameCheck, dbName, (String) orgDet.get("TPLT_DBKey"), urlParamsForCopy);
            } catch (ServerException se) {
                String logMsg = "Exception Found, some tables are already exists with same name in copying tables in adavanced analytics"; //No I18N
                // 15005 is logged as a name clash and rethrown as a plain Exception; 15014 becomes
                // IntegrationException 6007; other codes become a plain Exception.
                if (se.getErrorCode() == 15005) {
                    ZRLogger.log(Level.INFO, logMsg, se);
                    throw new Exception(logMsg);
                }
                if (se.getErrorCode() == 15014) {
                    ZRLogger.log(Level.INFO, "We are happy to announce the availability of analytics on new ServiceDesk Plus modules. Please upgrade to the latest versions of Analytics Plus (Advanced Analytics add-on) to enable analytics on additional help desk modules.");
                    throw new IntegrationException(6007);
                } else {
                    logMsg = "Server Exception in copying tables from template";
                    ZRLogger.log(Level.INFO, logMsg, se);
                    throw new Exception(logMsg);
                }
            }
        }
    }

    public String copyDatabase(HashMap orgDet) throws Exception {
        // Copies the whole template workspace, data included, into a new workspace named by
        // ZRDatabaseName and returns the new workspace's ID as text.
        String srcDBName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
        if (!zrConfigurator.isZROP()) {
            srcDBName = "ME ServiceDesk Plus Analytics";
            if (ServiceDeskUtil.isMSPLicense()) {
                srcDBName = "ME ServiceDesk Plus MSP Analytics";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                srcDBName = "ME SupportCenter Plus Analytics";
            }
        }
        String dbName = (String) orgDet.get("ZRDatabaseName");
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        HashMap urlParams = new HashMap();
        urlParams.put("ZOHO_COPY_DB_KEY", orgDet.get("TPLT_DBKey"));
        urlParams.put("ZOHO_DATABASE_NAME", dbName);
        urlParams.put("ZOHO_DATABASE_DESC", zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
        urlParams.put("ZOHO_COPY_WITHDATA", true);
        urlParams.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String) orgDet.get("CreatedByService")));
        urlParams.put("DBNAME", srcDBName); // No I18N
        String dbID = reportClient.copyDatabase(reportClient.getURI(orgDet.get("TPLT_EmailID").toString(), srcDBName).toString(), urlParams).toString();
        return dbID;
    }

    public void doFolderRelatedChanges(String dbID, HashMap orgDet) throws Exception {
        String accessToken = null;
        // With a CredentialID an OAuth token is fetched for the listed scopes and sent as Bearer
        // in ZROP setups, with the other token prefix elsewhere; without one the headers stay
        // empty.
        boolean isZAuthReq = (orgDet.get("CredentialID") != null);
        String orgId = null;
        JSONObject headers = new JSONObject();
        String accountsURL = (String) orgDet.get("ACCOUNTSURL");
        String urlStr = null, result = null;
        boolean isZROP = zrConfigurator.isZROP();

        if (isZAuthReq) {
            JSONObject credObj = null;
            // If the first credential lookup throws NullPointerException, it is repeated with
            // false as the second argument.
            try {
                credObj = zrHandler.getZROauthCredentials((String) orgDet.get("CredentialID"), true);
            } catch (java.lang.NullPointerException ne) {
                //Fall back to the other credential source when the first lookup fails.
                credObj = zrHandler.getZROauthCredentials((String) orgDet.get("CredentialID"), false);
            }
            accessToken = AplusQSUtil.getInstance().getZohoAccessToken(accountsURL, credObj.getString("clientid"),
                    credObj.getString("clientsecret"), credObj.has("refreshtoken") ? credObj.getString("refreshtoken") : null,
                    "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
            if (isZROP) {
                headers.put("Authorization", "Bearer " + accessToken);
            } else {
                headers.put("Authorization", "Zoho-oauthtoken " + accessToken);
            }
        }
        // Other setups need the organization ID: it is taken from the first workspace in the owned
        // list and sent as a header on the later requests.
        if (!isZROP) {
            //Get OrgId from Api Call
            urlStr = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/owned";

            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

            JSONObject workspacesObject = new JSONObject(result);
            JSONArray worksArray = ((JSONObject) workspacesObject.get("data")).getJSONArray("workspaces");
            orgId = worksArray.getJSONObject(0).getString("orgId");
            headers.put("ZANALYTICS-ORGID", orgId);
        }

        // Base of the folder URLs for setups other than ZROP; ZROP setups use action URLs on the
        // workspace URI instead.
        String ZohoAnalyticsUrlPrefix = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/" + dbID + "/folders/";
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        String dbURI = reportClient.getURI(orgDet.get("EmailID").toString()).toString() + "/";
        String wname = URLEncoder.encode((String) orgDet.get("ZRDatabaseName"), "UTF-8");
        urlStr = dbURI + wname + "?ZOHO_ACTION=FOLDERLIST&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";

        result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

        JSONObject folderObj = new JSONObject(result);
        // Scans every folder, and when several names match, the last one wins. A name with the
        // first marker makes that folder the one to rename and set as default, a name with the
        // second the one to delete; a name containing both counts only for the first.
        JSONArray folderArray = ((JSONObject) folderObj.get("response")).getJSONArray("result");
        String folderIdTobeDeleted = null, folderIdTobeRenamed = null, folderNameTobeRenamed = null, folderNameTobeDeleted = null;

        for (Object data : folderArray) {
            JSONObject folderJson = (JSONObject) data;
            String fname = String.valueOf(folderJson.get("folderName"));
            if (fname.contains("ServiceDesk")) {
                folderIdTobeRenamed = String.valueOf(folderJson.get("folderId"));
                folderNameTobeRenamed = "AssetExplorer Data";

            } else if (fname.contains("Tables & Reports")) {
                folderIdTobeDeleted = String.valueOf(folderJson.get("folderId"));
                folderNameTobeDeleted = fname;
            }
        }

        // Folder Rename, Set as Default, Delete Logic.
        if (folderIdTobeRenamed != null) {
            //Rename Folder
            String method = "GET";
            // Rename, then make default, then delete; each response is checked, and a failure
            // throws and leaves the later steps undone.
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderName", folderNameTobeRenamed);
            if (!isZROP) {
                method = "PUT";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeRenamed + "?CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8");
            } else {
                // ZROP identifies the folder inside the config JSON, so both the rename and the
                // make-default calls send it.
                folderDescObj.put("folderId", folderIdTobeRenamed);
                urlStr = dbURI + wname + "?ZOHO_ACTION=RENAMEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Rename folder in advanced Analytics failed. Reason {0}", new Object[]{result}); //No i18n
                throw new Exception("Rename folder in advanced Analytics failed");
            }

            if (!zrConfigurator.isZROP()) {
                method = "PUT";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeRenamed + "/default";
            } else {
                method = "GET";
                urlStr = dbURI + wname + "?ZOHO_ACTION=MAKEDEFAULTFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
            }
            //Make the folder as default
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Making default folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Making default folder in advanced Analytics failed");
            }
        }

        //Delete Folder
        if (folderIdTobeDeleted != null) {
            // The delete is attempted whether or not a folder was renamed.
            String method = "GET";
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderId", folderIdTobeDeleted);
            folderDescObj.put("folderName", folderNameTobeDeleted);
            if (!zrConfigurator.isZROP()) {
                method = "DELETE";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeDeleted;
            } else {
                urlStr = dbURI + wname + "?ZOHO_ACTION=DELETEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&authtoken=" + (String) orgDet.get("ATKey");
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Delete folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Delete folder in advanced Analytics failed");
            }
        }

    }

    public boolean isFolderAPISuccess(String response, boolean isZROP) throws Exception {
        if (isZROP) {
            // ZROP success means response.result.message contains success; elsewhere the body must
            // be empty. Example: any non-empty error body outside ZROP gives false.
            String result = (String) ((JSONObject) ((JSONObject) new JSONObject(response).get("response")).get("result")).get("message");
            return result.contains("success");
        } else {
            return response.equals("");
        }
    }

    public HashMap getUrlConfig(String urlStr, String method, JSONObject headers, boolean isZROP) throws Exception {
        HashMap config = new HashMap();
        config.put("requestType", method);
        config.put("url", urlStr);
        config.put("ishttps", true);
        // Headers are sent only when there is at least one.
        if (!headers.isEmpty()) {
            config.put("headers", headers);
        }
        config.put("isZROP", isZROP);
        return config;
    }

    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap orgDet) throws Exception {
        String dbName = (String) orgDet.get("ZRDatabaseName");
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        HashMap urlParams = new HashMap();
        urlParams.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String) orgDet.get("AECreatedByService")));
        urlParams.put("ZOHO_DATABASE_DESC", "CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.");
        // Creates an empty workspace, copies the modules listed in each new-modules file, then
        // adjusts folders. Only a folder failure deletes the workspace; a failed copy leaves it in
        // place.
        String dbID = reportClient.createHelpDeskIntegDatabase(reportClient.getURI(orgDet.get("EmailID").toString()).toString(), dbName, urlParams).toString();

        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        File[] files = sourceDirectory.listFiles();
        List newModuleList = new ArrayList();

        if (files != null && files.length > 0) {//No I18N
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                // Any name containing .xml qualifies. The release tag is the name up to the first
                // dot: R10.xml gives R10.
                if (fileName.contains(".xml")) {//No I18N
                    String releaseTag = fileName.substring(0, fileName.indexOf("."));
                    String newModuleFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);
                    HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                    // The list is reused for every file, so it is cleared first.
                    newModuleList.clear();
                    newModuleList.addAll(toBeCopied.get("AppTables"));
                    //Tables copied from the template without data.
                    copyTableWithViews(newModuleList, releaseTag, false);
                    // NonAppTables are copied with data, after the AppTables of the same file.
                    if (toBeCopied.get("NonAppTables") != null && toBeCopied.get("NonAppTables").size() != 0) {
                        //Tables copied from the template together with their data.
                        copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                    }
                }
            }
        }
        try {
            doFolderRelatedChanges(dbID, orgDet);
        } catch (Exception e) {
            // The workspace is deleted and the folder error rethrown.
            deleteWorkspaceInAdvancedAnalytics(orgDet, dbName, reportClient);
            throw e;
        }
        return dbID;
    }

    private void deleteWorkspaceInAdvancedAnalytics(HashMap orgDet, String dbName, ReportClient reportClient) throws Exception {
        HashMap deleteParamsMap = new HashMap();
        boolean isZAuthReq = (orgDet.get("CredentialID") != null);
        String emailID_rootUser = (String) orgDet.get("EmailID");
        deleteParamsMap.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        // Nothing happens without a database name; a null client is rebuilt from the stored key or
        // the OAuth credentials.
        if (dbName != null) {
            if (reportClient == null) {
                if (!isZAuthReq) {
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient((String) orgDet.get("ATKey"), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
                } else {
                    JSONObject credMap = zrHandler.getZROauthCredentials(orgDet.get("CredentialID"), true);
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"), credMap.getString("refreshtoken"), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
                }
            }
            reportClient.deleteDatabase(reportClient.getURI(emailID_rootUser), dbName, deleteParamsMap);
        }
    }

    private void processDataMismatchFixXML() throws Exception {
        try {
            String userDir = zrHandler.getRootDir();
            // The folder is per helpdesk, named after MDHThreadLocal.getHelpdesk.
            String mismatchFixDir = userDir + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "data_mismatch_fix";
            File misMatchFolder = new File(mismatchFixDir);

            if(misMatchFolder.exists()){
                File[] files = misMatchFolder.listFiles();
                if (files != null) {                
                    // Every file in the folder is parsed, with no extension filter.
                    for (File xmlFile : files) {
                        ZRLogger.log(Level.INFO, "Processing data mismatch fix XML file: " + xmlFile.getPath());
                        Document doc = commonUtil.getAsXMLDoc(xmlFile.getPath());
                        NodeList mismatchDataList = doc.getElementsByTagName("Mismatch_data");

                        for (int i = 0; i < mismatchDataList.getLength(); i++) {
                            Element mismatchElement = (Element) mismatchDataList.item(i);

                            // getAttribute returns an empty string for a missing attribute, never
                            // null.
                            String tableName = mismatchElement.getAttribute("table_name");
                            String columnName = mismatchElement.getAttribute("issue_column_name");
                            String correctDataType = mismatchElement.getAttribute("correct_data_type");

                            ZRLogger.log(Level.INFO, "Processing mismatch: table=" + tableName +", column=" + columnName + ", correct_type=" + correctDataType);

                            // An entry whose column is missing, or already has a deprecated copy,
                            // is skipped; the remaining elements and files are still processed.
                            if (!aqb.checkColumnZRMetaData(tableName, columnName) || aqb.checkColumnZRMetaData(tableName, (columnName + " (Deprecated)"))) {
                                ZRLogger.log(Level.INFO, "Column not found in metadata: " + tableName + "." + columnName);
                                continue;
                            }

                            // The current type comes from the loaded metadata and equal type
                            // strings need no change. Example: current PLAIN and expected NUMBER
                            // trigger the correction.
                            String currentType = (String) aqb.getTableZRMetaData(tableName).get(columnName);

                            if (currentType != null && !currentType.equals(correctDataType)) {
                                ZRLogger.log(Level.INFO, "Column type mismatch detected: " + tableName +"." + columnName + " current=" + currentType + ", expected=" + correctDataType);
                                applyColumnCorrection(tableName, columnName, currentType, correctDataType);
                            } else {
                                ZRLogger.log(Level.INFO, "No type mismatch for column: " + tableName + "." +columnName);
                            }
                        }
                    }
                }

                // The folder is deleted after all files are handled; an exception earlier skips
                // the delete, so the files are applied again on the next run.
                deleteDataMismatchFixFolder(mismatchFixDir);
            }

        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "Error processing data mismatch fix XML", e);
            throw e;
        }
    }
    private void applyColumnCorrection(String tableName, String columnName, String currentType, String correctDataType) throws Exception {
        ZRLogger.log(Level.INFO, "Applying column correction for: " + tableName + "." + columnName);
        HashMap config = new HashMap();
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
        // Keeps the old column under a deprecated name and adds a column of the correct type under
        // the original name. Example: Cost becomes Cost (Deprecated) and a new Cost column is
        // added.
        String deprecatedColumnName = columnName + " (Deprecated)";
        String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), tableName);
        checkApiCallsCount();
        // Rename first, so the original name is free for the add; if the add fails the column
        // stays renamed.
        rc.renameColumn(tableURI, columnName, deprecatedColumnName, config);
        ZRLogger.log(Level.INFO, "Would rename " + columnName + " to " + deprecatedColumnName);
        ZRLogger.log(Level.INFO, "Would create new column " + columnName + " with type " + correctDataType);
        checkApiCallsCount();
        rc.addColumn(tableURI, columnName, correctDataType, config);
    }

    /**
     * Processes template table migration XML files from the template_table_migration folder.
     * For each table listed that is present in the analytics metadata and whose columns
     * differ from the expected ones, renames the existing table as deprecated and copies
     * the table fresh from the template. Processed files are moved to the "processed" folder.
     *
     * @throws Exception
     */
    private void processTemplateTableMigration() throws Exception {
        try {
            // The helpdesk ID becomes part of the folder path; a missing or empty folder ends the
            // step without error.
            String helpdesk = String.valueOf(MDHThreadLocal.getHelpdesk());
            String migrationDir = zrHandler.getRootDir() + File.separator + "zreports" + File.separator + helpdesk + File.separator + "template_table_migration";
            File migrationFolder = new File(migrationDir);
            if (!migrationFolder.exists()) {
                return;
            }
            File[] files = migrationFolder.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File xmlFile : files) {
                // Only files ending in .xml are handled; others stay in the folder.
                if (!xmlFile.getName().endsWith(".xml")) {
                    continue;
                }
// fetch analytics metadata once per XML — re-used for all table checks in this file
                ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
                // The metadata is fetched before the file is parsed, one API call per file.
                Document metadataDoc = fetchTemplateTableMigrationMetadata(rc);
                ZRLogger.log(Level.INFO, "Processing template table migration file: {0}", xmlFile.getName());
                Document doc = commonUtil.getAsXMLDoc(xmlFile.getPath());
                NodeList fixNodes = doc.getElementsByTagName("TemplateTableFix");
                for (int i = 0; i < fixNodes.getLength(); i++) {
                    Element element = (Element) fixNodes.item(i);
                    String tableName = element.getAttribute("tableName");
                    String releaseTag = element.getAttribute("releaseTag");
                    // Entries without a tableName are skipped.
                    if (tableName == null || tableName.isEmpty()) {
                        continue;
                    }
                    ZRLogger.log(Level.INFO, "Processing template table migration for: {0}", tableName);
// Skip if the table was never loaded into analytics
                    if (!aqb.checkTableZRMetaData(tableName)) {
                        ZRLogger.log(Level.INFO, "Table {0} not present in analytics metadata. Skipping.", tableName);
                        continue;
                    }
                    Map<String, String> expectedColumns = parseExpectedColumns(element);
                    // Only a column mismatch leads to deprecation, so an entry with no Column
                    // children never does.
                    boolean columnMismatch = hasColumnMismatch(metadataDoc, tableName, expectedColumns);
                    if (columnMismatch) {
                        ZRLogger.log(Level.INFO, "Table {0} has system dependents or column mismatch. Renaming as deprecated and copying fresh from template.", tableName);
                        deprecateTableAndCopyFromTemplate(tableName, releaseTag);
                    }
                }
// move processed file to avoid re-processing
                String processedDir = migrationDir + File.separator + "processed";
                // Created if missing; a file of the same name already processed is replaced.
                new File(processedDir).mkdirs();
                Files.move(xmlFile.toPath(), new File(processedDir + File.separator + xmlFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                ZRLogger.log(Level.INFO, "Moved processed template table migration file: {0}", xmlFile.getName());
            }
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "Error during template table migration: {0}", e.getMessage());
            // A file is moved only after all its entries succeed; on error it stays and is handled
            // again next run, entries already done included.
            throw e;
        }
    }

    /**
     * Fetches the full analytics schema metadata in a single call.
     * Used by processTemplateTableMigration to avoid per table API calls.
     *
     * @param rc the ReportClient to use
     * @return the full Analytics metadata Document
     * @throws Exception
     */
    private Document fetchTemplateTableMigrationMetadata(ReportClient rc) throws Exception {
        String userEmailId = ConfigurationInterface.getConfigDetails("EmailID");
        String userURI = rc.getURI(userEmailId, zrConfigurator.getZRDatabaseName());
        checkApiCallsCount();
        // One call per migration file, counted by the throttle.
        return rc.getDatabaseMetaData(userURI, "ZOHO_CATALOG_INFO", null);
    }

    /**
     * Parses the {@code <Column name="..." dataType="...">} child elements inside a
     * {@code <TemplateTableFix>} element into a map of column name to expected data type.
     *
     * @param fixElement the {@code <TemplateTableFix>} DOM element
     * @return map of column name to expected data type string; empty map if no columns defined
     */
    private Map<String, String> parseExpectedColumns(Element fixElement) {
        Map<String, String> expectedColumns = new LinkedHashMap<String, String>();
        // getElementsByTagName also finds nested Column elements at any depth.
        NodeList columnNodes = fixElement.getElementsByTagName("Column");
        for (int i = 0; i < columnNodes.getLength(); i++) {
            Element col = (Element) columnNodes.item(i);
            String name = col.getAttribute("name");
            String dataType = col.getAttribute("dataType");
            // A repeated name keeps its first position with the last data type; an empty dataType
            // means the type is not checked.
            if (name != null && !name.isEmpty()) {
                expectedColumns.put(name, dataType);
            }
        }
        return expectedColumns;
    }

    /**
     * Checks whether any expected column is missing from the given table in the Analytics
     * metadata, or has a data type other than the expected one (when one is given).
     *
     * @param metadataDoc     the full Analytics metadata document (pre-fetched)
     * @param tableName       the table to inspect
     * @param expectedColumns map of column name to expected data type from the XML; empty if none given
     * @return true if a mismatch is detected; false otherwise, also when no columns are expected
     *         or the table is not found in the metadata
     */
    private boolean hasColumnMismatch(Document metadataDoc, String tableName, Map<String, String> expectedColumns) {
        if (expectedColumns == null || expectedColumns.isEmpty()) {
            return false;
        }
        // Only the first view named like the table, ignoring case, whose TABLE_TYPE is TABLE is
        // compared; extra columns on the server do not count.
        NodeList views = metadataDoc.getElementsByTagName("ZVIEW");
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            if (!tableName.equalsIgnoreCase(view.getAttribute("TABLE_NAME"))) {
                continue;
            }
            if (!"TABLE".equalsIgnoreCase(view.getAttribute("TABLE_TYPE"))) {
                continue;
            }
// build actual column map
            Map<String, String> actualColumns = new HashMap<String, String>();
            NodeList columnNodes = view.getElementsByTagName("ZCOLUMN");
            for (int j = 0; j < columnNodes.getLength(); j++) {
                Element col = (Element) columnNodes.item(j);
                actualColumns.put(col.getAttribute("COLUMN_NAME"), col.getAttribute("DATA_TYPE"));
            }
// expected-column check: is every column defined in the XML present with the correct type?
            for (Map.Entry<String, String> entry : expectedColumns.entrySet()) {
                String colName = entry.getKey();
                String expectedType = entry.getValue();
                if (!actualColumns.containsKey(colName)) {
                    ZRLogger.log(Level.INFO, "Column ''{0}'' missing in table ''{1}''.", new Object[]{colName, tableName});
                    return true;
                }
                // Types compare exactly and case-sensitively. Example: expected MULTI_LINE and
                // actual PLAIN is a mismatch; an empty expected type skips the check.
                if (expectedType != null && !expectedType.isEmpty() && !expectedType.equals(actualColumns.get(colName))) {
                    ZRLogger.log(Level.INFO, "Data type mismatch for column ''{0}'' in table ''{1}'': expected={2}, actual={3}.", new Object[]{colName, tableName, expectedType, actualColumns.get(colName)});
                    return true;
                }
            }
            return false;
        }
        ZRLogger.log(Level.INFO, "Table ''{0}'' not found in metadata for column comparison.", tableName);
        return false;
    }

    private void deleteTableAndCopyFromTemplate(String tableName, String releaseTag) throws Exception {
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
        HashMap config = new HashMap();
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
// delete the existing table; a server error is only logged and the copy goes ahead
        String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
        // Any ServerException on delete is logged, and the copy below runs anyway.
        try {
            checkApiCallsCount();
            rc.deleteView(uri, tableName, Boolean.TRUE, config);
            ZRLogger.log(Level.INFO, "Successfully deleted table {0} from Analytics for template re-copy.", tableName);
        } catch (ServerException se) {
            ZRLogger.log(Level.INFO, "ServerException while deleting table {0} (errorCode={1}). Proceeding to copy.", new Object[]{tableName, se.getErrorCode()});
        }
// copy the table fresh from the template
        List<String> tableList = new ArrayList<String>();
        tableList.add(tableName);
        // skipModuleCheck is true because the table is still defined and would otherwise be left
        // out of the copy.
        copyTableWithViews(tableList, releaseTag, false, true);
        // Reloads metadata so later checks see the copied table.
        aqb.loadModules(zrConfigurator.getWorkspaceMetadata(rc));
        ZRLogger.log(Level.INFO, "Template re-copy of table {0} completed (releaseTag={1}).", new Object[]{tableName, releaseTag});
    }

    /**
     * Renames the existing table as deprecated (i.e., {@code tableName + " (Deprecated)"}),
     * then copies the table fresh from the template. A failed rename is only logged.
     *
     * @param tableName  the original table name
     * @param releaseTag the release tag passed to copyTableWithViews
     * @throws Exception
     */
    private void deprecateTableAndCopyFromTemplate(String tableName, String releaseTag) throws Exception {
        String deprecatedName = tableName + " (Deprecated)";
        // Any failure here, including one getting the client, is only logged; the template copy
        // below is still attempted.
        try {
            ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
            String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
            HashMap config = new HashMap();
            config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
            config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
            checkApiCallsCount();
            String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
            rc.renameView(uri, tableName, deprecatedName, "This table is no longer in use and has been deprecated. It will be removed in one of the upcoming releases.", config);
            ZRLogger.log(Level.INFO, "Renamed table {0} to ''{1}''.", new Object[]{tableName, deprecatedName});
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while renaming table {0}: {1}. Attempting template copy anyway.", new Object[]{tableName, e.getMessage()});
        }
// copy the table fresh from the template
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        List<String> tableList = new ArrayList<String>();
        tableList.add(tableName);
        // skipModuleCheck is true since the module is still defined; the reload below makes the
        // new table and the renamed one visible to later checks.
        copyTableWithViews(tableList, releaseTag, false, true);
        aqb.loadModules(zrConfigurator.getWorkspaceMetadata(rc));
        ZRLogger.log(Level.INFO, "Fresh template copy of table {0} completed (releaseTag={1}).", new Object[]{tableName, releaseTag});
    }

    /**
     * Deletes the files in the data mismatch fix folder and then the folder itself.
     *
     * @param mismatchFixDir Path to the data mismatch fix directory to delete
     * @throws Exception
     */
    private void deleteDataMismatchFixFolder(String mismatchFixDir) throws Exception {
        try {
            File dir = new File(mismatchFixDir);
            if (dir.exists()) {
                ZRLogger.log(Level.INFO, "Deleting data mismatch fix folder: " + mismatchFixDir);
                // Only files directly in the folder are deleted; a non-empty subfolder fails to
                // delete, and then the folder itself does too, both only logged.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.delete()) {
                            ZRLogger.log(Level.INFO, "Deleted file: " + file.getName());
                        } else {
                            ZRLogger.log(Level.WARNING, "Failed to delete file: " + file.getName());
                        }
                    }
                }
                if (dir.delete()) {
                    ZRLogger.log(Level.INFO, "Successfully deleted data mismatch fix directory");
                } else {
                    ZRLogger.log(Level.WARNING, "Failed to delete data mismatch fix directory");
                }
            }
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "Error deleting data mismatch fix folder", e);
            throw e;
        }
    }
}
