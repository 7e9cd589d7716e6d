package com.calvodex.zrmeinteg.modeler;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.GiyME;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the Analytics workspace for the help desk by copying template tables, adjusting folders
 * and applying column type corrections.
 */
public class TableModeler {

    private AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static String serverDir = null;
    private static ConfigurationInterface zrConfigurator = null;
    private IntegCommonUtil commonUtil = null;

    /**
     * Columns are added under the alias when one is given, otherwise under the table name. An
     * empty column array skips that step.
     */
    public void addNewTable(String modName, String tblName, String parentTable, JSONArray reqJSon, String tAlias, String tJoin) throws Exception {
        addNewTable(modName, tblName, parentTable, tAlias, tJoin);
        if (reqJSon.length() != 0) {
            addColumns(modName, ((tAlias == null) ? tblName : tAlias), reqJSon);
        }
    }

    public void copyTableWithViews(List modList, String version, boolean isDataReq) throws Exception {
        copyTableWithViews(modList, version, isDataReq, false);
    }

    /**
     * Copies only the template tables that are not yet in the target workspace. If skipModuleCheck
     * is true, every listed module is treated as new.
     */
    public void copyTableWithViews(List modList, String version, boolean isDataReq, boolean skipModuleCheck) throws Exception {
        HashMap orgDet = ConfigurationInterface.getInstance().getConfiguredValues();
        String srcDbName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
        // In non-ZROP mode the source template depends on the license. MSP is checked before SCP,
        // so MSP wins if both report true.
        if (!zrConfigurator.isZROP()) {
            srcDbName = "ME ServiceDesk Plus Analytics";
            if (ServiceDeskUtil.isMSPLicense()) {
                srcDbName = "ME ServiceDesk Plus MSP Analytics";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                srcDbName = "ME SupportCenter Plus Analytics";
            }
        }

        String dbName = zrConfigurator.getZRDatabaseName();
        // Falls back to the stored org details when the configurator has no database name.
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
            boolean isModuleExists = skipModuleCheck ? false: isModuleExists(modNames);
            if (!isModuleExists) {
                actNewModList.add(modNames);
                // Builds a comma-joined list, for example ["Request","Problem"] gives
                // "Request,Problem".
                if (finalModName == null) {
                    finalModName = modNames;
                } else {
                    finalModName = finalModName + "," + modNames;
                }
            }
        }
        // Nothing is new, so no API call is made.
        if (finalModName == null) {
            return;
        }
        urlParams.put("TABLE_NAMES", finalModName);
        //Check the system table or not.
        Map result = null;
        String finalModNameCheck = null;
        int copiedTableCount = 0;
        try {
            // Every remote call in this flow is preceded by an API call count check.
            checkApiCallsCount();
            result = reportClient.isSystemTable(reportClient.getURI((String) orgDet.get("EmailID"), dbName), urlParams);
            // Only names the server maps to "false" are queued for copying. A missing entry or any
            // other value counts as already present. For example, with {A:"false", B:"true"} and
            // modules A, B, C, only A is copied and the count reaches 2.
            for (int i = 0; i < actNewModList.size(); i++) {
                   String mName = (String) actNewModList.get(i);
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
           // When every module is counted as present, the copy is skipped. Otherwise at least one
           // name was queued, so finalModNameCheck is non-null below.
           if(actNewModList.size() == copiedTableCount){
             isAllModulesExists = true;
           }
        } catch (ServerException se) {//No I18N
            if (result != null) {
                ZRLogger.log(Level.INFO, "result = {0}", result.toString());
            }
            ZRLogger.log(Level.INFO, "Exceptin in checking system table check error:::", se);
            throw new Exception("Exception in checking system table check" + se.getMessage());
        }

        if (!isAllModulesExists) {//No I18N
            HashMap urlParamsForCopy = new HashMap();
            // Dependent views are copied along with the tables. Under ZOHO_CONTINUE_ONFAILURE, one
            // failing table does not stop the rest.
            urlParamsForCopy.put("ZOHO_COPY_WITHDEPENDENTVIEW", true);
            urlParamsForCopy.put("ZOHO_CONTINUE_ONFAILURE", true);
            urlParamsForCopy.put("ISSYSTEMTABLE", true);
            try {
                if (isDataReq) {//No I18N
                    urlParamsForCopy.put("ZOHO_COPY_WITHDATA", true);
                }
                reportClient.copyReport(reportClient.getURI(orgDet.get("TPLT_EmailID").toString(), srcDbName).toString(), finalModNameCheck, dbName, (String) orgDet.get("TPLT_DBKey"), urlParamsForCopy);
            } catch (ServerException se) {
                String logMsg = "Exception Found, some tables are already exists with same name in copying tables in adavanced analytics"; //No I18N
                // Error 15005 is logged and rethrown as a plain Exception carrying the log
                // message.
                if (se.getErrorCode() == 15005) {
                    ZRLogger.log(Level.INFO, logMsg, se);
                    throw new Exception(logMsg);
                }
                // Error 15014 becomes IntegrationException 6007 so callers can tell it apart.
                // Every other server error becomes a generic Exception.
                if (se.getErrorCode() == 15014) {
                    ZRLogger.log(Level.INFO, "We are happy to announce the availability of analytics on new ServiceDesk Plus modules. Please upgrade to the latest versions of Analytics Plus (Advanced Analytics add-on) to enable analytics on additional help desk modules.");
                    IntegrationException it = new IntegrationException(6007);
                    throw it;
                } else {
                    logMsg = "Server Exception in copying tables from template";
                    ZRLogger.log(Level.INFO, logMsg, se);
                    throw new Exception(logMsg);
                }
            }
        }
    }

    /**
     * Copies the whole template database, with data, into a new workspace named from the org
     * details, and returns the new workspace ID.
     */
    public String copyDatabase(HashMap orgDet) throws Exception {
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
        // An access token is only fetched when a credential ID is stored. Otherwise the requests
        // carry no auth headers.
        boolean isZAuthReq = (orgDet.get("CredentialID") != null);
        String orgId = null;
        JSONObject headers = new JSONObject();
        String accountsURL = (String) orgDet.get("ACCOUNTSURL");
        String urlStr = null, result = null;
        boolean isZROP = zrConfigurator.isZROP();

        if (isZAuthReq) {
            JSONObject credObj = null;
            try {
                credObj = zrHandler.getZROauthCredentials((String) orgDet.get("CredentialID"), true);
            } catch (java.lang.NullPointerException ne) {
                //Fall back to the other credential source when the first lookup fails.
                credObj = zrHandler.getZROauthCredentials((String) orgDet.get("CredentialID"), false);
            }
            // A missing refresh token is passed as null rather than causing an error.
            accessToken = AplusQSUtil.getInstance().getZohoAccessToken(accountsURL, credObj.getString("clientid"),
                    credObj.getString("clientsecret"), credObj.has("refreshtoken") ? credObj.getString("refreshtoken") : null,
                    "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
            // The two server types expect different Authorization schemes for the same token.
            if (isZROP) {
                headers.put("Authorization", "Bearer " + accessToken);
            } else {
                headers.put("Authorization", "Zoho-oauthtoken " + accessToken);
            }
        }
        if (!isZROP) {
            //Get OrgId from Api Call
            urlStr = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/owned";

            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

            JSONObject workspacesObject = new JSONObject(result);
            JSONArray worksArray = ((JSONObject) workspacesObject.get("data")).getJSONArray("workspaces");
            // The org ID is taken from the first owned workspace. An empty list makes this throw
            // before any folder change happens.
            orgId = worksArray.getJSONObject(0).getString("orgId");
            headers.put("ZANALYTICS-ORGID", orgId);
        }

        String ZohoAnalyticsUrlPrefix = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/" + dbID + "/folders/";
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        String dbURI = reportClient.getURI(orgDet.get("EmailID").toString()).toString() + "/";
        String wname = URLEncoder.encode((String) orgDet.get("ZRDatabaseName"), "UTF-8");
        // The folder list uses the older action-style API in both modes.
        urlStr = dbURI + wname + "?ZOHO_ACTION=FOLDERLIST&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";

        result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

        JSONObject folderObj = new JSONObject(result);
        JSONArray folderArray = ((JSONObject) folderObj.get("response")).getJSONArray("result");
        String folderIdTobeDeleted = null, folderIdTobeRenamed = null, folderNameTobeRenamed = null, folderNameTobeDeleted = null;

        // If several folders match, the last one wins. The "ServiceDesk" test runs first, so a
        // name containing both strings is renamed, not deleted.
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
            // This object is reused by the make-default call below. In ZROP mode it also holds the
            // folder ID that call needs, so the rename must build it first.
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderName", folderNameTobeRenamed);
            if (!isZROP) {
                method = "PUT";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeRenamed + "?CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8");
            } else {
                folderDescObj.put("folderId", folderIdTobeRenamed);
                urlStr = dbURI + wname + "?ZOHO_ACTION=RENAMEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Rename folder in advanced Analytics failed. Reason {0}", new Object[]{result}); //No i18n
                throw new Exception("Rename folder in advanced Analytics failed");
            }

            // Only runs after a successful rename, so the folder being made default already has
            // its new name.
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
            String method = "GET";
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderId", folderIdTobeDeleted);
            folderDescObj.put("folderName", folderNameTobeDeleted);
            if (!zrConfigurator.isZROP()) {
                method = "DELETE";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeDeleted;
            } else {
                // In ZROP mode the delete call also sends the stored ATKey in the query string.
                urlStr = dbURI + wname + "?ZOHO_ACTION=DELETEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&authtoken=" + (String) orgDet.get("ATKey");
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Delete folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Delete folder in advanced Analytics failed");
            }
        }

    }

    /**
     * ZROP responses succeed when the result message contains "success". In the other mode, any
     * non-empty body is treated as failure. A null response throws.
     */
    public boolean isFolderAPISuccess(String response, boolean isZROP) throws Exception {
        if (isZROP) {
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
        // The headers entry is left out entirely when there are no headers, which happens in ZROP
        // mode without credentials.
        if (!headers.isEmpty()) {
            config.put("headers", headers);
        }
        config.put("isZROP", isZROP);
        return config;
    }

    /**
     * Creates a blank workspace, then copies the template tables listed in each new-module XML
     * file. Tables whose names are not "false" in the system table check are skipped.
     */
    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap orgDet) throws Exception {
        String dbName = (String) orgDet.get("ZRDatabaseName");
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        HashMap urlParams = new HashMap();
        urlParams.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String) orgDet.get("AECreatedByService")));
        urlParams.put("ZOHO_DATABASE_DESC", "CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.");
        String dbID = reportClient.createHelpDeskIntegDatabase(reportClient.getURI(orgDet.get("EmailID").toString()).toString(), dbName, urlParams).toString();

        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        // listFiles gives no ordering guarantee, so files may be processed in any order.
        File[] files = sourceDirectory.listFiles();
        List newModuleList = new ArrayList();

        if (files != null && files.length > 0) {//No I18N
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                // Any name containing ".xml" matches, including names where it is not the suffix.
                if (fileName.contains(".xml")) {//No I18N
                    // The release tag is the text before the first dot, for example "abc.xml"
                    // gives "abc".
                    String releaseTag = fileName.substring(0, fileName.indexOf("."));
                    String newModuleFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);
                    HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                    // The list is reused across files and is cleared so earlier files' tables are
                    // not copied again. A file without an AppTables entry throws here.
                    newModuleList.clear();
                    newModuleList.addAll(toBeCopied.get("AppTables"));
                    //Tables copied from the template without data.
                    copyTableWithViews(newModuleList, releaseTag, false);
                    if (toBeCopied.get("NonAppTables") != null && toBeCopied.get("NonAppTables").size() != 0) {
                        //Tables copied from the template together with their data.
                        copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                    }
                }
            }
        }
        // If the folder changes fail, the new workspace is deleted and the original exception is
        // rethrown. A failure during the table copies above propagates without that cleanup.
        try {
            doFolderRelatedChanges(dbID, orgDet);
        } catch (Exception e) {
            deleteWorkspaceInAdvancedAnalytics(orgDet, dbName, reportClient);
            throw e;
        }
        return dbID;
    }

    /**
     * Does nothing when dbName is null. A client is only built here when none was passed in, using
     * the AT key or OAuth credentials depending on whether a credential ID is stored.
     */
    private void deleteWorkspaceInAdvancedAnalytics(HashMap orgDet, String dbName, ReportClient reportClient) throws Exception {
        HashMap deleteParamsMap = new HashMap();
        boolean isZAuthReq = (orgDet.get("CredentialID") != null);
        String emailID_rootUser = (String) orgDet.get("EmailID");
        deleteParamsMap.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        if (dbName != null) {
            if (reportClient == null) {
                if (!isZAuthReq) {
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient((String) orgDet.get("ATKey"), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
                } else {
                    JSONObject credMap = null;
                    credMap = zrHandler.getZROauthCredentials(orgDet.get("CredentialID"), true);
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"), credMap.getString("refreshtoken"), (String) orgDet.get("URL"), (String) orgDet.get("ACCOUNTSURL"));
                }
            }
            reportClient.deleteDatabase(reportClient.getURI(emailID_rootUser), dbName, deleteParamsMap);
        }
    }

    /**
     * Applies column type corrections listed in per-helpdesk XML files, then deletes the folder
     * once every file has been handled.
     */
    private void processDataMismatchFixXML() throws Exception {
        try {
            String userDir = zrHandler.getRootDir();
            String mismatchFixDir = userDir + File.separator + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "data_mismatch_fix";
            File misMatchFolder = new File(mismatchFixDir);

            if(misMatchFolder.exists()){
                File[] files = misMatchFolder.listFiles();
                if (files != null) {                
                    for (File xmlFile : files) {
                        ZRLogger.log(Level.INFO, "Processing data mismatch fix XML file: " + xmlFile.getPath());
                        Document doc = commonUtil.getAsXMLDoc(xmlFile.getPath());
                        NodeList mismatchDataList = doc.getElementsByTagName("Mismatch_data");

                        for (int i = 0; i < mismatchDataList.getLength(); i++) {
                            Element mismatchElement = (Element) mismatchDataList.item(i);

                            String tableName = mismatchElement.getAttribute("table_name");
                            String columnName = mismatchElement.getAttribute("issue_column_name");
                            String correctDataType = mismatchElement.getAttribute("correct_data_type");

                            ZRLogger.log(Level.INFO, "Processing mismatch: table=" + tableName +", column=" + columnName + ", correct_type=" + correctDataType);

                            // Stops the whole run when the column is missing or a deprecated copy
                            // of it exists. The remaining elements and files are not processed and
                            // the folder is kept.
                            if (!aqb.checkColumnZRMetaData(tableName, columnName) || aqb.checkColumnZRMetaData(tableName, (columnName + " (Deprecated)"))) {
                                ZRLogger.log(Level.INFO, "Column not found in metadata: " + tableName + "." + columnName);
                                return;
                            }

                            String currentType = (String) aqb.getTableZRMetaData(tableName).get(columnName);

                            // A column with no recorded type is left alone.
                            if (currentType != null && !currentType.equals(correctDataType)) {
                                ZRLogger.log(Level.INFO, "Column type mismatch detected: " + tableName +"." + columnName + " current=" + currentType + ", expected=" + correctDataType);
                                applyColumnCorrection(tableName, columnName, currentType, correctDataType);
                            } else {
                                ZRLogger.log(Level.INFO, "No type mismatch for column: " + tableName + "." +columnName);
                            }
                        }
                    }
                }

                deleteDataMismatchFixFolder(mismatchFixDir);
            }

        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "Error processing data mismatch fix XML", e);
            throw e;
        }
    }

}
