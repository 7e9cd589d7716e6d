package com.calvodex.zrmeinteg.modeler;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.json.JSONObject;

public class TableModeler {
    
          private AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static String serverDir = null;
    private static ConfigurationInterface zrConfigurator = null;
    private static APIBasedModuleManager apiBasedModuleManager = null;

    /**
     * Brings the Analytics workspace in line with the current API-based modules. It renames views
     * for renamed modules, adds, deletes and renames columns, creates tables for new modules, and
     * then rewrites the saved module file.
     */
    private void apiBasedModuleModelingAtAnalytics(ReportClient rc, String rootUserEmailId) throws Exception {
        Set fullSyncModules = new HashSet();
        HashMap<Long, String> addColumnIdModuleName = new HashMap<Long, String>();
        HashMap<Long, String> removeColumnIdModuleName = new HashMap<Long, String>();
        Map config = new HashMap();
        LinkedHashMap entityApiModules = zrHandler.getApiBasedModulesList();
        String dbserver = zrHandler.getActiveDatabase();
        if (dbserver != null) {
            if (dbserver.equals("mssql") && zrHandler.getDBVersion() == 13) {
                ZRLogger.log(Level.INFO, "MSSQL 2016 detected; skipping MultiSelect/CheckBox fields for API-based modules");
            }
            Iterator entityItr = apiBasedModuleManager.getApiBasedTablesDetails().entrySet().iterator();
            while (entityItr.hasNext()) {
                Map.Entry pair = (Map.Entry) entityItr.next();
                // The custom_module and CI entries are not modules, so they are left out.
                if (!pair.getKey().equals("custom_module") && !pair.getKey().equals("CI")) {
                    String apiName = (String) ((HashMap) pair.getValue()).get("apiName");
                    if (this.zrHandler.isModuleExist(apiName)) {
                        // Maps apiName to module name. Later checks look up the module name as a
                        // value.
                        entityApiModules.put(apiName, pair.getKey());
                    }
                }
            }
        }
        Map ignoredColumns = apiBasedModuleManager.getIgnoredColumnDetails();
        List ignoredModules = apiBasedModuleManager.getIgnoredModulesDetails();
        Map oldNameMapping = new HashMap();
        Map renameIgnoredColumns = new HashMap();
        Map renamedIgnoredModules = new HashMap();
        JSONObject udfDetailsForAllModules = new JSONObject();
        JSONObject customTableDetail = new JSONObject();
        // These options are passed with every Analytics call in this method.
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("APLUSCompactVersion", this.zrConfigurator.getConfigDetails("APLUSCompactVersion"));
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        JSONObject copyColumnMapping = apiBasedModuleManager.readModulesFile(
                zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
                        ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
        if (copyColumnMapping != null && copyColumnMapping.has("custom_module")) {
            String uri = rc.getURI(rootUserEmailId, this.zrConfigurator.getZRDatabaseName());
            JSONObject moduleAndApiMapping = copyColumnMapping.getJSONObject("custom_module");
            JSONObject copyMapping = new JSONObject(moduleAndApiMapping);

            Set<String> moduleApiName = moduleAndApiMapping.keySet();
            Iterator itr = moduleApiName.iterator();
            boolean tableChange = false;

        // Rename views whose module display name has changed since the last run
        while (itr.hasNext()) {
            String apiName = (String) itr.next();
            String newDisplayName = this.zrHandler.getApiModuleName(apiName);
            String oldDisplayName = moduleAndApiMapping.getString(apiName);
            if (newDisplayName != null && !oldDisplayName.equals(newDisplayName)) {
                checkApiCallsCount();

                // Ignored modules keep their Analytics view under the old name. Only the
                // old-to-new pair is recorded.
                if (ignoredModules.contains(oldDisplayName)) {

                    renamedIgnoredModules.put(oldDisplayName, newDisplayName);

                } else {
                    rc.renameView(uri, oldDisplayName, newDisplayName,
                            "custom_module", config);
                    SelectQuery query = new SelectQueryImpl(new Table("DONotificationModule"));
                    query.addSelectColumn(new Column("DONotificationModule", "*"));
                    query.setCriteria(new Criteria(new Column("DONotificationModule", "NAME"), oldDisplayName, 0));
                    DataObject daob = this.zrHandler.getDataObject(query);
                    Row row = daob.getFirstRow("DONotificationModule");
                    row.set("NAME", newDisplayName);
                    this.zrHandler.updateDataObject(daob);
                    copyMapping.put(apiName, newDisplayName);
                    oldNameMapping.put(newDisplayName, oldDisplayName);
                    this.apiBasedModuleManager.setInstanceMapping(copyMapping);

                    // The ignored-column list moves to the new display name, so the lookup by the
                    // current module name below still finds it.
                    if (ignoredColumns != null && ignoredColumns.get(oldDisplayName) != null) {
                        List igrCols = (List) ignoredColumns.remove(oldDisplayName);
                        ignoredColumns.put(newDisplayName, igrCols);

                        renamedIgnoredModules.put(oldDisplayName, newDisplayName);
                    }
                    tableChange = true;
                }
            }
        }
            // Modules are reloaded so that aqb.getTableZRMetaData sees the renamed views before
            // columns are compared.
            if (tableChange) {
                aqb.loadModules(this.zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance()
                        .getReportClient()));
            }
        }

        Iterator moduleNames = getAllAPIModules().keySet().iterator();
        while (moduleNames.hasNext()) {

            String moduleName = (String) moduleNames.next();

            if (entityApiModules.containsValue(moduleName) && !ignoredModules.contains(moduleName)
                    || apiBasedModuleManager.getParamValueForApiBased(moduleName, "isDefault").equals("true")) {
                String apiName = apiBasedModuleManager.getApiName(moduleName);
                List ignoredColumnsPerModule = (List) ignoredColumns.get(moduleName);
                JSONObject metaInfo = this.zrHandler.getMetaInfo(apiName);
                customTableDetail.put(apiName, moduleName);
                HashMap<String,String> renameColumnList = null;
                // The first entry of parentObject selects a nested field block. When it is null or
                // empty, the module's top-level "fields" are used.
                String parentObjectName = (String) ((List)apiBasedModuleManager.getParamValueForApiBased(moduleName, "parentObject")).get(0);
                JSONObject moduleDetail = (parentObjectName != null && !parentObjectName.equals("")) ? metaInfo.getJSONObject("fields").getJSONObject(parentObjectName).getJSONObject("fields") : metaInfo.getJSONObject("fields");
                HashMap<String, Long> nameIdsNew = null;
                HashMap<String, Long> nameIdsOld = null;
                udfDetailsForAllModules.put(moduleName, moduleDetail);

                String modName = moduleName;

                // The saved JSON is keyed by the display name from the previous run. After a
                // rename, the old name is needed to find it. Without this, renameColumnList stays
                // null and renamed columns would be deleted and re-added instead of renamed.
                if (oldNameMapping.get(moduleName) != null) {
                    modName = (String) oldNameMapping.get(moduleName);
                }

                if ((copyColumnMapping != null) && (copyColumnMapping.has(modName))) {
                    JSONObject copyModuleDetail = copyColumnMapping.getJSONObject(modName);
                    renameColumnList = apiBasedModuleManager.renameColumnDetail(copyModuleDetail, moduleDetail, moduleName);
                    nameIdsNew = apiBasedModuleManager.displayNamesIDs(moduleDetail);
                    nameIdsOld = apiBasedModuleManager.displayNamesIDs(copyModuleDetail);
                }

                String tableURI = rc.getURI(rootUserEmailId, this.zrConfigurator.getZRDatabaseName(), moduleName);
                HashMap<String,String> columnDetails = apiBasedModuleManager.customColumnDetail(moduleName, metaInfo);
                Set zreportColumnNames = columnDetails.keySet();
                HashMap aplusMeta = aqb.getTableZRMetaData(moduleName);
                Set aplusColumnNames = aplusMeta.keySet();

            Iterator aplusColumn = aplusColumnNames.iterator();
            while (aplusColumn.hasNext()) {
                String columnName = (String) aplusColumn.next();

                // Old names that appear as rename keys are kept, so the rename step further down
                // can rename them in place.
                if (!zreportColumnNames.contains(columnName) && (renameColumnList == null || !renameColumnList.containsKey(columnName))) {
                    checkApiCallsCount();
                    rc.deleteColumn(tableURI, columnName, config);

                    // If another module added a column with this field ID earlier in this run, the
                    // field has moved there, so that module is queued for a full sync. For
                    // example, field 501 added to B, then deleted from A, marks B.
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

                // New names that appear as rename values are not added, because the rename step
                // creates them from the old column.
                if (!aplusColumnNames.contains(columnName) && (renameColumnList == null || !renameColumnList.containsValue(columnName))) {
                    String type = (String) columnDetails.get(columnName);
                    ZRLogger.log(Level.INFO, "adding column {0}", columnName);
                    type = getZRDataType(type);
                    // Types that getZRDataType cannot map are skipped, and no column is added for
                    // them.
                    if (type == null) {
                        continue;
                    }
                    ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});
                    checkApiCallsCount();
                    rc.addColumn(tableURI, columnName, type, config);
                    // This is the mirror of the delete-side check. If this field ID was deleted
                    // from another module earlier in this run, this module receives it and needs a
                    // full sync. Checking both directions makes the result independent of module
                    // order.
                    if ((nameIdsNew != null) && (nameIdsNew.containsKey(columnName)) && (removeColumnIdModuleName.containsKey(nameIdsNew.get(columnName)))) {
                        fullSyncModules.add(moduleName);
                    }
                    if ((nameIdsNew != null) && (nameIdsNew.containsKey(columnName))) {
                        addColumnIdModuleName.put(nameIdsNew.get(columnName), moduleName);
                    }
                }
            }
            // Renames run after the deletes and adds, so a column is never both dropped and
            // renamed.
            if (renameColumnList != null) {
                Iterator renameColumnItr = renameColumnList.entrySet().iterator();
                while (renameColumnItr.hasNext()) {
                    Map.Entry<String,String> pair = (Map.Entry) renameColumnItr.next();
                    checkApiCallsCount();
                    // Ignored columns are not renamed in Analytics. They are only recorded per
                    // module and handed to updatingRenamedColAndModules at the end.
                    if ((ignoredColumnsPerModule != null) && (ignoredColumnsPerModule.contains(pair.getKey()))) {
                        if (renameIgnoredColumns.get(moduleName) == null) {
                            renameIgnoredColumns.put(moduleName, new HashMap());
                        }

                        Map renameCol = (Map) renameIgnoredColumns.get(moduleName);
                        renameCol.put(pair.getKey(), pair.getValue());
                        continue;
                    }
                    // A rename is sent only for columns that aqb's table metadata still knows.
                    if (aqb.checkColumnZRMetaData(moduleName, pair.getKey()))
                        rc.renameColumn(tableURI, pair.getKey(), pair.getValue(), config);
                }
            }
            continue;
        }
        ZRLogger.log(Level.INFO, "removing the table at reports.zoho.com , the table Name :{0}", moduleName);
        String uri = rc.getURI(rootUserEmailId, this.zrConfigurator.getZRDatabaseName());
        checkApiCallsCount();
        rc.deleteView(uri, moduleName, Boolean.valueOf(true), config);
        Criteria c = new Criteria(new Column("DONotificationModule", "NAME"), moduleName, 0);
        this.zrHandler.deleteData(c);
    }

    HashMap modules = getZRIntegModules();
    Iterator entityNames = entityApiModules.entrySet().iterator();
    while(entityNames.hasNext()){
        Map.Entry entity = (Map.Entry)entityNames.next();
        String entityName = (String) entity.getValue();
        String apiName = (String) entity.getKey();
                JSONObject metaInfo;
                // A module gets a table only when it is not yet an integ module and is not ignored
                // under either its old or its new name.
                if ((!modules.containsKey(entityName)) && !ignoredModules.contains(entityName)
                        && !renamedIgnoredModules.containsValue(entityName)) {
                    metaInfo = this.zrHandler.getMetaInfo(apiName);
                    
                // Non-default modules get a fresh table. Default modules copy an existing table
                // with its views and then gain their API columns.
                if(!apiBasedModuleManager.getParamValueForApiBased(entityName, "isDefault").equals("true"))
                {
                    createCustommoduleTableInAnalytics(entityName,rc, rootUserEmailId, metaInfo, apiName);    
                }
                else
                {
                    List moduleList = new ArrayList();
                    moduleList.add(entityName);
                    try {
                        copyTableWithViews(moduleList, null, false);
                    } catch (IntegrationException integEx) {
                        ZRLogger.log(Level.INFO, "Inside Table Modeler :::::" + integEx.getErrorMessage());
                        continue;
                    }
                    // Modules are reloaded so the copied table's metadata is visible before its
                    // missing columns are added.
                    AQBManager.getInstance().loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
                    addAPIColumns(apiBasedModuleManager.customColumnDetail(entityName, metaInfo), aqb.getTableZRMetaData(entityName), rc, config, rc.getURI(rootUserEmailId, this.zrConfigurator.getZRDatabaseName(), entityName));
                    addZRModuleInfo(entityName, apiName);
                }                              
                customTableDetail.put(apiName, entityName);
                    String parentObjectName = (String) ((List)apiBasedModuleManager.getParamValueForApiBased(entityName, "parentObject")).get(0);
                    udfDetailsForAllModules.put(entityName, (parentObjectName != null && !parentObjectName.equals("")) ? metaInfo.getJSONObject("fields").getJSONObject(parentObjectName).getJSONObject("fields") : metaInfo.getJSONObject("fields"));
                } else if (renamedIgnoredModules.containsValue(entityName) || ignoredModules.contains(entityName)) {
                    customTableDetail.put(apiName, entityName);
                }
        }
         // The written file holds each module's field JSON plus a "custom_module" map of apiName
         // to display name. The next run reads both back to detect renames.
         udfDetailsForAllModules.put("custom_module", customTableDetail);
         apiBasedModuleManager.setInstanceMapping(customTableDetail);
         apiBasedModuleManager.writeModulesFile(udfDetailsForAllModules, this.zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS,
        ZRMEHandlerConstant.CUSTOMMODULE_JSON_PATH));
        apiBasedModuleManager.updatingRenamedColAndModules(renamedIgnoredModules, renameIgnoredColumns);
        // The modules that gained a moved field are passed on for a full data sync.
        DataSyncer.getInstance().setFullSyncModules(fullSyncModules);
    }

    /**
     * Adds every column from columnDetails whose name is not in the existing table metadata.
     * Existing columns are left untouched.
     */
    private void addAPIColumns(HashMap<String,String> columnDetails, HashMap aplusMeta, ReportClient rc, Map config,
            String tableURI) throws Exception {
        Iterator zrColumn = columnDetails.keySet().iterator();
        Set aplusColumnNames = aplusMeta.keySet();

        while (zrColumn.hasNext()) {

            String columnName = (String) zrColumn.next();

            if (!aplusColumnNames.contains(columnName)) {

                String type = (String) columnDetails.get(columnName);
                ZRLogger.log(Level.INFO, "adding column {0}", columnName);
                type = getZRDataType(type);
                ZRLogger.log(Level.INFO, "the {0} type is {1}", new Object[]{columnName, type});

                checkApiCallsCount();
                rc.addColumn(tableURI, columnName, type, config);
            }
        }
    }

    /**
     * Returns the NAME of each DONotificationModule row that has an APINAME whose module still
     * exists.
     */
    public ArrayList<String> getApiModules() throws Exception {
        DataObject daob = getZRInetgDO();
        ArrayList<String> apiModules = new ArrayList<String>();

        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            if ((row.getString("APINAME") != null)&&(this.zrHandler.isModuleExist(row.getString("APINAME")))) 
               apiModules.add(row.getString("NAME"));
        }


        return apiModules;
    }

    /**
     * Same filter as getApiModules, but also keeps each module's MODULEID.
     */
    public Map<String, Long> getApiModulesWithId() throws Exception {
        DataObject daob = getZRInetgDO();
        Map<String, Long> apiModules = new HashMap<String, Long>();

        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            if ((row.getString("APINAME") != null)&&(this.zrHandler.isModuleExist(row.getString("APINAME")))) {
               apiModules.put(row.getString("NAME"), row.getLong("MODULEID"));
            }
        }
        return apiModules;
    }

    /**
     * Returns the APINAME of the first row whose NAME matches. Returns null when nothing matches.
     * A null moduleName throws.
     */
    public String getAPIName(String moduleName) throws Exception {
        DataObject daob = getZRInetgDO();
        Iterator<Row> rows = daob.getRows("DONotificationModule");
        while (rows.hasNext()) {
            Row row = rows.next();
            if(moduleName.equals(row.getString("NAME")))
            {
               return row.getString("APINAME") ;
            }
        }


        return null;
    }

    /**
     * Drops stored module, table and column metadata that no longer matches the database. Only
     * modules that are integ modules are checked.
     */
    public void removeInvalidSchema() throws Exception {
        // Holds the module, table and column being processed, so the error log can show where a
        // failure happened.
        HashMap currentEntity = new HashMap();
        try {
            HashMap modules = new HashMap();
            List moduleList = AQBManager.getInstance().getModuleList();
            Iterator moduleNames = moduleList.iterator();
            HashMap zrmemodules = getZRIntegModules();
            while (moduleNames.hasNext()) {
                String moduleName = moduleNames.next().toString();
                // Cleared for each module so that table and column keys from the previous module
                // do not show up.
                currentEntity.clear();
                currentEntity.put("module", moduleName);
                if (zrmemodules.containsKey(moduleName)) {
                    com.calvodex.framework.sqlbuilder.ModuleDetails moduleObject = AQBManager.getInstance().getModuleDetails(moduleName);
                    // A module whose base table is gone is removed as a whole, and its tables are
                    // not checked.
                    if (MetaDataUtil.getTableDefinitionByName(moduleObject.baseTable) == null) {
                        removeModule(moduleName);
                        ZRLogger.log(Level.SEVERE, "Removing module:{0} since it's base table is not present in db.", moduleName);
                        continue;
                    }
                    com.calvodex.framework.sqlbuilder.TableDetails baseTableObject = (com.calvodex.framework.sqlbuilder.TableDetails) moduleObject.tableDetails.get(moduleObject.baseTable);
                    // Only non-template base tables count toward duplicates. When two modules
                    // share one, the earlier module is removed and the later one is kept.
                    if ((baseTableObject.isTemplateTable == null) || ("false".equals(baseTableObject.isTemplateTable))) {
                        if (modules.containsKey(moduleObject.baseTable)) {
                            removeModule(modules.get(moduleObject.baseTable).toString());
                            ZRLogger.log(Level.SEVERE, "Removing module: {0} since it is duplicated.", modules.get(moduleObject.baseTable).toString());
                        }
                        modules.put(moduleObject.baseTable, moduleName);
                    }
                    // Iterating a copy keeps the loop independent of any change made to
                    // moduleObject.tableDetails during it.
                    LinkedHashMap tablesMap = new LinkedHashMap(moduleObject.tableDetails);
                    Iterator tableItr = tablesMap.values().iterator();
                    while (tableItr.hasNext()) {
                        com.calvodex.framework.sqlbuilder.TableDetails tableObj = (com.calvodex.framework.sqlbuilder.TableDetails) tableItr.next();
                        String tableName = tableObj.name.toString();
                        currentEntity.put("table", tableName);
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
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
                                boolean metaInfo = colObj.metaInfo;
                                currentEntity.put("columnName", colName);
                                currentEntity.put("columnAlias", colAlias);

                                boolean tableHasColumn;
                                String type = null;
                                if (tableDefinition.hasColumn(colName)) {
                                    tableHasColumn = true;
                                    type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(colName).getDataType();
                                } else {
                                    tableHasColumn = false;
                                }
                                // Columns missing from the db, or of an unsupported type in a non-template table, are dropped
                                if ((!tableHasColumn) || ((getZRDataType(type) == null) && !"true".equalsIgnoreCase(baseTableObject.isTemplateTable))) {
                                    // Only columns flagged as metaInfo are removed, by alias when
                                    // one is set. Other columns are just logged and skipped.
                                    if (metaInfo) {
                                        removeColumn(moduleName, tableName, colAlias == null ? colName : colAlias, false);
                                    }
                                    ZRLogger.log(Level.SEVERE, "Removing column:{0}.{1} since it is not present in db", new Object[]{tableName, colName});
                                    continue;
                                }
                                // If the same db column appears twice in a table, the earlier
                                // entry is removed by its alias and the later one is kept.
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
            // The entity that failed is logged, and the exception is rethrown unchanged.
            ZRLogger.log(Level.SEVERE, "Error occurred while processing- {0}", currentEntity);
            throw e;
        }
    }
}
