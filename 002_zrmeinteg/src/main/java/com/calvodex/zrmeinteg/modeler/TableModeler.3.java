package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Brings the Analytics workspace tables and columns in line with the module XML, removing what the
 * previous copy had and the working copy lacks, then adding new modules, tables and columns and
 * renaming changed aliases.
 */
@SuppressWarnings("rawtypes")
public class TableModeler 
{	

	private  AQBManager aqb = null ;
	/**
	 * The static fields below are shared by all instances and used without null checks, so they
	 * must be set before startModeling runs.
	 */
	private static ZRMEFrameWorkHandler zrHandler=null;
	private static String serverDir=null;
	private static ConfigurationInterface zrConfigurator= null;	
	private IntegCommonUtil commonUtil = null;
	public static int apiCallsCount = 0;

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

		try
		{
			removeInvalidSchema();
			if (isFullSync)
			{
				zrHandler.populateModuleAdditionalFields("AllModules");
			}
			// Made before the diff reads the temp-copy path below.
			copyZRMEModulesXMlTempFile();
			// Counter shared by all instances; reset here so checkApiCallsCount, called before
			// every remote call, counts this run only.
			apiCallsCount = 0;
			// Read before any work so the change check and the reset at the end use the same
			// timestamp, even if the file is touched during the run.
			long time=commonUtil.getLastModifiedTime(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
			aqb.loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
			
			processDataMismatchFixXML();
			processTemplateTableMigration();
			String rootUserEmailId=ConfigurationInterface.getConfigDetails("EmailID");
			getApiModules();
			ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
			apiBasedModuleModelingAtAnalytics(rc, rootUserEmailId);
			// The XML diff runs only when the modules file changed since the timestamp taken
			// above; the closing steps run either way.
			if(isModuleXMLFileChanged(time))
			{
			ZRLogger.log(Level.INFO, "have been changed in Zrmemodules.xml,so these code will be update changes to analytics plus...");
			/*
			 * It takes copy of existing xml file and compare with updated xml. if any changes in that it perform operation related changes
			 *
			 */
			Document working= commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
			// Working version is the temp copy, previous version is the copy; deletions are driven
			// by the previous one, additions by the working one.
			Document copy= commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
			
			NodeList workList = working.getElementsByTagName("module");
			NodeList copyList = copy.getElementsByTagName("module");
			
			// Both results nest as module name -> table key -> (column name -> column alias), so
			// column lookups go by name while remote calls always use the alias.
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
				// Rebuilt per module; dependent views are deleted along with the table or column.
				HashMap config = new HashMap();
				config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			if(null != copyList.item(i).getAttributes().getNamedItem("name") )
			{
				String moduleName=copyList.item(i).getAttributes().getNamedItem("name").getNodeValue();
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
                        // Both codes mean the view is already gone, so the run continues to the
                        // query XML cleanup.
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

					// Runs whether the view was deleted, already gone or never in Analytics
					// metadata.
					removeTableChangesInDatabaseSQLQueryXML(moduleName);
				}
				else
				{
					HashMap workTableMap=(HashMap)workModules.get(moduleName);
					HashMap copyTableMap=(HashMap)copyModules.get(moduleName);
					NodeList tables=copyList.item(i).getChildNodes();
					String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(),moduleName);
					for(int j=0;j<tables.getLength();j++)
					{
						if(tables.item(j).getAttributes()!=null && tables.item(j).getAttributes().getNamedItem("name")!=null)
						{
							// The table key is the alias when given, otherwise the mapped name;
							// the addition loop derives it the same way so keys match the mapping
							// tables.
							String tableName=zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
							if(tables.item(j).getAttributes().getNamedItem("alias")!=null)
							{
								tableName=tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
							}
							
							
							// Every table of a module maps to the one Analytics table named after
							// the module (tableURI), so a table dropped from the XML is removed by
							// deleting each of its columns, never a whole view.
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
										// Static columns are never deleted when they vanish from
										// the XML.
										if(isStatic==false)
										{
											String columnName= columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
											String aliasName=columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
											if(workColumnMap.get(columnName)==null)
											{
												ModuleDetails currentModule = aqb.getModuleDetails(moduleName);
												// A column the loaded module metadata marks static
												// is kept even though its XML entry is not static.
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
							                            // Only 7107 counts as already deleted here; other
							                            // codes abort the run.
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
				// Rebuilt per module; lookup settings put into it below stay for the remaining
				// columns of the same module.
				HashMap config = new HashMap();
				config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
				config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
				
				if(null !=workList.item(i).getAttributes().getNamedItem("name") )
				{
					String moduleName=workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
				if(copyModules.get(moduleName)==null)
				{
                        // A module can be reached as itself, as a dependency or as a parent; this
                        // list makes sure it is created only once per run.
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
							String referredModuleConstant = null;
							/*
							 * added multiple dependency of module
							 */
							if(moduleTable != null && moduleTable.get(moduleOBj.baseTable)!=null ){
							// Dependency and parent settings live in the base table's
							// otherDetails; without a base table none are applied.
							Map mapPKColumn = moduleTable.get(moduleOBj.baseTable).otherDetails;
							if(mapPKColumn.get("dependency")!=null)
							{
								// Comma-separated module names, e.g. "A,B": each one absent from
								// the previous XML is created before this module's columns are
								// added, so lookups into it can resolve.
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
							// Only a parent that is new in this run becomes the candidate lookup
							// target; a parent already in the previous XML is treated as existing.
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
							if(copyTableMap.get(tableName)==null)
							{
								HashMap workColumnMap=(HashMap)workTableMap.get(tableName);
                                MetaDataUtil.getTableDefinitionByName(tableName);
                                TableDetails tableDetailsObj = moduleTable.get(tableName);
								if(workColumnMap!=null)
								{
									// Restarted from the parent module for every table, because
									// the column loop below clears it after the first lookup
									// column.
									String referredModule = referredModuleConstant;
									Iterator it=workColumnMap.entrySet().iterator();
                                    while(it.hasNext())
                                    {
                                        Map.Entry pair=(Map.Entry)it.next();
                                        String columnName=(String)pair.getKey();
										String columnAlias = (String) pair.getValue();
										ColumnDetails columnObj=tableDetailsObj.columns.get(columnAlias);
                                        String type=aqb.getSDPDataType(moduleName, tableName, columnName);
                                        // When no type is known, it is read from the database
                                        // definition of the table the column really belongs to, or
                                        // of the modeled table when none is found.
                                        if(type==null)
                                        {
                                        	String actualTableName=aqb.getAcutalTableName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,columnName);
                                        	if(actualTableName != null)
                                        		type=MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                                        	else
                                        		type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                                        }
                                        // Database type names are mapped to Analytics types before
                                        // the remote call.
                                        if(type!=null)
                                			type=getZRDataType(type);
										
										/*
										 * added Lookup column for new added Module
										 */
										Boolean isValidLookupColumn = Boolean.FALSE;
										if(referredModule != null){
											isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),referredModule,columnAlias);
											if(!isValidLookupColumn){
												referredModule = null;
											}
										}else{
											referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir+ZRMEHandlerConstant.ZREPORTS,ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),moduleName,columnAlias);
										}
										// A lookup needs both a resolved target module and a
										// column flagged as lookup or carrying a lookupTable; an
										// explicit lookupTable overrides the resolved target.
										if((referredModule != null || isValidLookupColumn) && (columnObj.lookup || columnObj.lookupTable != null)){
											if(columnObj.lookupTable != null)
											{
												referredModule = columnObj.lookupTable;
											}
											type = "LOOKUP";
											String ifErrorOnConversion = "ABORT";
											config.put("ZOHO_REFERREDTABLE",referredModule);
											config.put("ZOHO_REFERREDCOLUMN",columnAlias);
											config.put("ZOHO_IFERRORONCONVERSION",ifErrorOnConversion);
											// Cleared so the parent or dependency module becomes
											// the lookup target for one column only; later columns
											// in this table resolve their target through
											// getParentModuleName.
											referredModule = null;
										}
										try{
		                                    // Adds only when the column is not yet in Analytics
		                                    // metadata and the module table is, so reruns skip
		                                    // existing columns and a missing table is never
		                                    // targeted.
		                                    if(!aqb.checkColumnZRMetaData(moduleName, columnAlias) && aqb.checkTableZRMetaData(moduleName))
		                				    {
		                                    	checkApiCallsCount();
		                				    	rc.addColumn(tableURI,columnAlias,type,config);
		                				    }
		                				}catch(ServerException se){
	                                        ZRLogger.log(Level.INFO, "column Type :{0} alias Name :{1} column name :{2}", new Object[]{type, columnAlias, columnName});
		                					// 7128 means the column already exists, so the next
		                					// column is processed; any other error aborts the run
		                					// unless the column is marked ignoreError.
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
								HashMap copyColumnMap=(HashMap)copyTableMap.get(tableName);
								NodeList columns=tables.item(j).getChildNodes();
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
										// Static columns are added only when Analytics lacks them;
										// non-static columns always go through the add or rename
										// check.
										if(!isStatic || !aqb.checkColumnZRMetaData(moduleName, aliasName))
										{
                                            String columnName= columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                            // Without a "lookup" attribute a column may become a
                                            // lookup; the new-table branch instead relies on the
                                            // lookup flags held by the module metadata.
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

                                            if(copyColumnMap.get(columnName)==null)
                                            {
                                                MetaDataUtil.getTableDefinitionByName(tableName);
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
												if((referredModule != null || isValidLookupColumn) && columnLookup)
												{
													if(lookupTable != null)
													{
														referredModule = lookupTable;
													}
													type = "LOOKUP";
													String ifErrorOnConversion = "ABORT";
													config.put("ZOHO_REFERREDTABLE",referredModule);
													config.put("ZOHO_REFERREDCOLUMN",aliasName);
													config.put("ZOHO_IFERRORONCONVERSION",ifErrorOnConversion);
													referredModule = null;
												}
												try{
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
                                                String oldName= (String)copyColumnMap.get(columnName);
                                                try
                                                {
                						            String tempName=aqb.getColumnTemplateName(moduleName, tableName, columnName);
                						            // The template name, when present and different
                						            // ignoring case, is what Analytics holds, so it
                						            // replaces the alias from the previous XML as the
                						            // rename source.
                						            if(tempName != null && !tempName.equalsIgnoreCase(oldName))
                						            {
                								        oldName=tempName;
                						            }
                                                }
                                                catch(Exception e)
                                                {	
                                                	ZRLogger.log(Level.INFO, "multiselect column is renamed");
                                                }
												config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
												config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
                                                try
                    				            {
					                                // Renames only while the old alias still exists and
					                                // the new one does not, so a rerun after a partial
					                                // sync does not fail or rename twice.
					                                if(aqb.checkColumnZRMetaData(moduleName, oldName) && !aqb.checkColumnZRMetaData(moduleName, aliasName))
					                				{
                                                      	checkApiCallsCount();
			                                        rc.renameColumn(tableURI, oldName, aliasName, config);
					                                }
                				                }
					                            catch(ServerException se)
					                            {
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
			markedUnsupportedTableColumn();
			resetZRModulesXMLLastModifiedTime(time);
			// Reached only when every step succeeded; any exception skips the reset and this copy.
			copyZRMEModulesXMlFile();
        	return;
		
		}
		catch(Exception ex)
		{
			ZRLogger.log(Level.INFO, "Exception in comparing xml files ",ex);
			ex.printStackTrace();
			// Every failure is reported as integration error 6006; the original cause is only
			// logged.
			throw new IntegrationException(6006);
		}
	
	}

}
