package com.calvodex.zrmeinteg.modeler;

import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class TableModeler {

    private AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static String serverDir = null;
    private static ConfigurationInterface zrConfigurator = null;

    private IntegCommonUtil commonUtil = null;
    private static APIBasedModuleManager apiBasedModuleManager = null;

    private void markedUnsupportedTableColumn() {
        try {
            // Nothing happens unless the unsupported-details file exists.
            if (new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + "aplus_migration" + File.separator + "unsupported_details.json")).exists()) {

                ZRLogger.log(Level.SEVERE, "Marked Unsupported table and column on A+");

                JSONObject unsupportedDetails = commonUtil.getJsonObject(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + "aplus_migration" + File.separator + "unsupported_details.json"));

                Iterator tablesItr = unsupportedDetails.getJSONArray("tables").iterator();

                HashMap config = new HashMap();
                config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                ReportClient rc = ReportClientWrapper.getInstance().getReportClient();

                String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
                while (tablesItr.hasNext()) {
                    String table = (String) tablesItr.next();

                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());

                    // Tables missing from the metadata are skipped, so names listed in the file
                    // that were never created cause no calls.
                    if (aqb.checkTableZRMetaData(table)) {
                        // The call count is checked before every rename request.
                        checkApiCallsCount();
                        // The view keeps its content under the old name plus " (Deprecated)", and
                        // the rename carries a description that explains this.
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
                            // Only columns known in the metadata are renamed, each with the "
                            // (Deprecated)" suffix.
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
                // Moving the details file into the processed folder keeps the renames from running
                // again. If an earlier step throws, the file stays in place and the whole pass
                // repeats on the next call.
                commonUtil.moveConfigFiles(filePath, processedFilePath);

            }
        } catch (Exception e) {
            // Any failure is logged and not passed on to the caller.
            ZRLogger.log(Level.SEVERE, "Marked Unsupported table and column is failed", e);
        }
    }

    private void createCustommoduleTableInAnalytics(String moduleName, ReportClient rc, String rootUserEmailId, JSONObject metaInfo, String apiName) throws Exception {

        JSONArray secondHalfColumnList = null;
        HashMap config = new HashMap();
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

            // Columns whose type has no reporting data type are left out entirely and never reach
            // the create request or the later add.
            if (type == null) {
                continue;
            }

            ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});
            colum.put("DATATYPE", type);
            colum.put("DEFAULT", "null");
            colum.put("MANDATORY", "No");
            // Only the primary-key column of a CI module gets a lookup to its parent module's
            // table, and only when a parent module is found.
            if (zrHandler.isCIModule(apiName) && apiBasedModuleManager.getParamValueForApiBased(moduleName, "pkcolumn").equals(columnName)) {
                String parentModule = zrHandler.getParentModule(apiName);
                if (parentModule != null) {
                    JSONObject lookup = new JSONObject();
                    lookup.put("TABLENAME", parentModule);
                    lookup.put("COLUMNNAME", columnName);
                    colum.put("LOOKUPCOLUMN", lookup);
                    // A lookup column marks the table to be excluded from resource counting
                    // through ZOHO_EXCLUDE_RESOURCE.
                    skipLicense = true;
                }
            }

            jsonArray.put(colum);
        }
        // Tables are created with at most 25 columns; the rest are added afterwards
        int limit = 25;
        // With more than 25 columns, the first 25 go into the create request and the rest are
        // added once the table exists; for example, 40 usable columns give 25 at creation and 15
        // added afterwards.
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
        // The table is created only when the metadata does not already list it; otherwise the
        // columns are added to the existing table.
        if (!aqb.checkTableZRMetaData(moduleName)) {
            try {
                String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                checkApiCallsCount();
                rc.createTable(uri, json.toString(), config);
            } catch (ServerException se) {
                // Server error 7005 is reported as integration error 6005; every other server
                // error becomes a generic failure.
                if (se.getErrorCode() == 7005) {
                    IntegrationException itr = new IntegrationException(6005);
                    ZRLogger.log(Level.SEVERE, se.getMessage());
                    throw itr;
                } else {
                    String message = "Exception in creating table at zoho reports";
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                }
            }
        } else {
            addAPIColumns(columns, aqb.getTableZRMetaData(moduleName), rc, config, rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName));
        }

        // This runs after both the create and the existing-table branch, so the overflow columns
        // are always sent when there are more than 25.
        if (secondHalfColumnList != null) {
            addColumnsInReports(moduleName, new JSONObject().put("COLUMNS", secondHalfColumnList));
        }
        addZRModuleInfo(moduleName, apiName);
    }
}
