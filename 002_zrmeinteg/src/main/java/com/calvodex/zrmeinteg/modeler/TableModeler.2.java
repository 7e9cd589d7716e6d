package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the module definition file and creates or updates report tables and
 * their columns for a given module.
 */
public class TableModeler {

    private AQBManager aqb = null;

    private static ZRMEFrameWorkHandler zrHandler = null;
    private static String serverDir = null;
    private static ConfigurationInterface zrConfigurator = null;
    private static APIBasedModuleManager apiBasedModuleManager=null;

    /**
     * Does nothing when ZRMEModules.xml is absent. A copy failure is logged and rethrown without
     * its cause.
     */
    public void copyZRMEModulesXMlTempFile() throws Exception {
                File backupFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));

                if (backupFile.exists()) {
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
     * Builds the create-table request for a module from its table-to-column-alias map in
     * workModules. Does nothing when AQB has no details for the module.
     */
    void addingNewModuleInReports(String moduleName, ReportClient rc, HashMap workModules, HashMap config, String rootUserEmailId) throws Exception {

        ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
        String pkcolumnAliasName = null;
        JSONArray secondHalfColumnList = null;
        if (moduleObj != null) {
            Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
            String description = (String) mapPKColumn.get("description");
            // uniqueColumns takes precedence over pkColumn as the key. Both give way to
            // matchingcols when the query XML is updated below.
            if (mapPKColumn.get("uniqueColumns") != null) {
                pkcolumnAliasName = (String) mapPKColumn.get("uniqueColumns");
            } else {
                pkcolumnAliasName = (String) mapPKColumn.get("pkColumn");
            }
            String isTemplateTable = (String) mapPKColumn.get("isTemplateTable");
            JSONObject json = new JSONObject();
            HashMap newModule = (HashMap) workModules.get(moduleName);
            Iterator it = newModule.entrySet().iterator();
            JSONArray jsonArray = new JSONArray();
            boolean skipLicense = Boolean.FALSE;
            String referredModule = null;
            Boolean mainPkColumnCreated = Boolean.FALSE;
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String tableName = (String) pair.getKey();
                TableDetails tableDetail = tableDetails.get(tableName);
                HashMap columnMap = (HashMap) pair.getValue();

                // These are set on every table pass with the same values, so the request always
                // names the module, not the inner table.
                json.put("TABLENAME", moduleName);
                json.put("TABLEDESCRIPTION", description);

                Iterator it1 = columnMap.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry pair1 = (Map.Entry) it1.next();
                    String columnName = (String) pair1.getKey();
                    String columnAlias = (String) pair1.getValue();
                    JSONObject colum = new JSONObject();
                    colum.put("COLUMNNAME", columnAlias);
                    String type = aqb.getSDPDataType(moduleName, tableName, columnName);
                    String hide = aqb.isColumnTypeHide(moduleName, tableName, columnName);
                    String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
                    colum.put("TEMPNAME", tempName);

                    if (type == null) {

                        // When AQB gives no type, it comes from the database metadata, using the
                        // table named in the temp module file if present, else the map's table
                        // name.
                        String actualTableName=aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH),
                                        moduleName, columnName);
                        if (actualTableName != null) {
                            type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                        }else{
                          type=MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                        }
                    }
                    if(type!=null){
                    type = getZRDataType(type);
                    }
                    colum.put("DATATYPE", type);
                    colum.put("DEFAULT", "null");
                    colum.put("MANDATORY", "No");
                    if (hide != null && hide.equalsIgnoreCase("yes")) {
                        colum.put("ISHIDE", "true");
                    }
                    JSONObject lookup = new JSONObject();

                    if (mapPKColumn.get("parentModule") != null) {
                        skipLicense = Boolean.TRUE;
                        referredModule = (String) mapPKColumn.get("parentModule");
                        String mainPKColumn=(String) mapPKColumn.get("pkColumn");
                        // Only the first column whose alias matches the parent's pkColumn becomes
                        // a NUMBER lookup into the parent module. The flag keeps later matches as
                        // plain columns.
                        if(mainPKColumn!=null && !mainPkColumnCreated && mainPKColumn.equalsIgnoreCase(columnAlias)){
                            colum.put("DATATYPE", "NUMBER");
                            lookup.put("TABLENAME", referredModule);
                            lookup.put("COLUMNNAME", columnAlias);
                            colum.put("LOOKUPCOLUMN", lookup);
                            mainPkColumnCreated=Boolean.TRUE;
                        }
                        
                    }

                    Boolean isValidLookupColumn = Boolean.FALSE;
                    // A parent module taken from the base table is kept only if it really has this
                    // alias as its key column. Without one, a parent is looked up from the temp
                    // module file.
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

                    ColumnDetails col =tableDetail.columns.get(columnAlias);
                    if ((col!=null) && (col.lookupTable != null)) {
                        if(!aqb.checkTableZRMetaData(col.lookupTable)){
                            // A lookup table missing from the ZR metadata ends the whole method,
                            // so nothing is created or added for this module and no later column
                            // is processed.
                            return;
                        }
                        lookup.put("TABLENAME", col.lookupTable);
                        lookup.put("COLUMNNAME",apiBasedModuleManager.getParamValueForApiBased(col.lookupTable, "pkcolumn"));
                        colum.put("LOOKUPCOLUMN", lookup);
                    }else if (((referredModule != null) || isValidLookupColumn) && aqb.isLookUpColumn(moduleObj, columnName, columnAlias)) {
                        colum.put("DATATYPE", "NUMBER");
                        lookup.put("TABLENAME", referredModule);
                        lookup.put("COLUMNNAME", columnAlias);
                        colum.put("LOOKUPCOLUMN", lookup);
                        // This is cleared so the next column must find its own parent module. The
                        // parentModule branch above sets it again for each column.
                        referredModule = null;
                    }
                    jsonArray.put(colum);
                }
            }
            // Create requests carry at most 25 columns and the rest go in a later add call. For
            // example, 40 columns send 25 with the create and 15 afterwards.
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
            // Resource exclusion is requested only for modules whose base table names a parent
            // module.
            config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
            config.put("APLUSCompactVersion", zrConfigurator.getConfigDetails("APLUSCompactVersion"));
            // Creation is attempted only when the base table has no isTemplateTable value and the
            // module is not yet in the ZR metadata. Otherwise the first batch of columns is added
            // to the existing table.
            if (((isTemplateTable==null) && !("true".equalsIgnoreCase(isTemplateTable)))&&!aqb.checkTableZRMetaData(moduleName)) {
                try {
                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                    checkApiCallsCount();
                    rc.createTable(uri, json.toString(), config);
                } catch (ServerException se) {
                    ZRLogger.log(Level.INFO, "Table Creation Json String {0}",json.toString());//No I18N
                    // Code 7111 means the table is already there, so the first batch is added as
                    // columns instead. Code 7005 becomes IntegrationException 6005, and any other
                    // code is logged and rethrown without its cause.
                    if(se.getErrorCode()==7111){
                            ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>{0}", moduleName);//No I18N
                            addColumnsInReports(moduleName, json);
                    }else if(se.getErrorCode()==7005){
                         IntegrationException itr=new IntegrationException(6005);
                         throw itr;
                    }else{
                    String message = "Exception in creating table at zoho reports";
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                    }
                }
            } else {
                addColumnsInReports(moduleName, json);
            }
            // The overflow columns are added only after the table exists, whether it was created
            // or already present.
            if (secondHalfColumnList != null) {
                addColumnsInReports(moduleName, new JSONObject().put("COLUMNS", secondHalfColumnList));
            }
            if (mapPKColumn.get("matchingcols") != null) {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, (String) mapPKColumn.get("matchingcols"));
            } else {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, pkcolumnAliasName);
            }
            addZRModuleInfo(moduleName);

        }

    }
}
