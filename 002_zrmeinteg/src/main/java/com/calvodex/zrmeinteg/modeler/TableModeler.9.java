package com.calvodex.zrmeinteg.modeler;

import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableModeler {

    private AQBManager aqb = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    private static ConfigurationInterface zrConfigurator = null;
    private IntegCommonUtil commonUtil = null;

    private void applyColumnCorrection(String tableName, String columnName, String currentType, String correctDataType) throws Exception {
        ZRLogger.log(Level.INFO, "Applying column correction for: " + tableName + "." + columnName);
        HashMap config = new HashMap();
        config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
        // The deprecated column name uses the same " (Deprecated)" suffix that
        // deprecateTableAndCopyFromTemplate gives tables.
        String deprecatedColumnName = columnName + " (Deprecated)";
        String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), tableName);
        // Every remote call below is preceded by checkApiCallsCount.
        checkApiCallsCount();
        // The rename must come first so that the original name is free for addColumn to reuse. The
        // old column keeps its values under the deprecated name.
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
            // String.valueOf turns a null helpdesk into the text "null", which then becomes part
            // of the path.
            String helpdesk = String.valueOf(MDHThreadLocal.getHelpdesk());
            String migrationDir = zrHandler.getRootDir() + File.separator + "zreports" + File.separator + helpdesk + File.separator + "template_table_migration";
            File migrationFolder = new File(migrationDir);
            // If the folder is missing or empty, nothing is done and nothing is created.
            if (!migrationFolder.exists()) {
                return;
            }
            File[] files = migrationFolder.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File xmlFile : files) {
                // The suffix test is case-sensitive. It also skips the processed subfolder, so
                // files that have already been handled are not listed again here.
                if (!xmlFile.getName().endsWith(".xml")) {
                    continue;
                }
// fetch analytics metadata once per XML — re-used for all table checks in this file
                ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
                // This document is fetched before any table in the file is deprecated and is not
                // refreshed afterwards. A table listed twice in one file is compared both times
                // against the schema as it was before the first rename.
                Document metadataDoc = fetchTemplateTableMigrationMetadata(rc);
                ZRLogger.log(Level.INFO, "Processing template table migration file: {0}", xmlFile.getName());
                Document doc = commonUtil.getAsXMLDoc(xmlFile.getPath());
                NodeList fixNodes = doc.getElementsByTagName("TemplateTableFix");
                for (int i = 0; i < fixNodes.getLength(); i++) {
                    Element element = (Element) fixNodes.item(i);
                    String tableName = element.getAttribute("tableName");
                    String releaseTag = element.getAttribute("releaseTag");
                    // An absent tableName attribute comes back as "", so such entries are skipped.
                    // An absent releaseTag is passed on as "".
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
                    boolean columnMismatch = hasColumnMismatch(metadataDoc, tableName, expectedColumns);
                    if (columnMismatch) {
                        ZRLogger.log(Level.INFO, "Table {0} has system dependents or column mismatch. Renaming as deprecated and copying fresh from template.", tableName);
                        deprecateTableAndCopyFromTemplate(tableName, releaseTag);
                    }
                }
// move processed file to avoid re-processing
                String processedDir = migrationDir + File.separator + "processed";
                new File(processedDir).mkdirs();
                // The file moves only after every fix in it has run. If any step throws, the file
                // stays in place, the later files in this run are not reached, and the whole file
                // is processed again on the next run. REPLACE_EXISTING overwrites a file of the
                // same name already in processed.
                Files.move(xmlFile.toPath(), new File(processedDir + File.separator + xmlFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                ZRLogger.log(Level.INFO, "Moved processed template table migration file: {0}", xmlFile.getName());
            }
        } catch (Exception e) {
            // The error is logged and rethrown, so the caller still sees the failure.
            ZRLogger.log(Level.SEVERE, "Error during template table migration: {0}", e.getMessage());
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
        NodeList columnNodes = fixElement.getElementsByTagName("Column");
        for (int i = 0; i < columnNodes.getLength(); i++) {
            Element col = (Element) columnNodes.item(i);
            String name = col.getAttribute("name");
            String dataType = col.getAttribute("dataType");
            if (name != null && !name.isEmpty()) {
                // A repeated column name keeps its first position, and the last dataType given for
                // it wins.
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
        NodeList views = metadataDoc.getElementsByTagName("ZVIEW");
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            // Table names match ignoring case, but column names and data types below must match
            // exactly. For example, expected "Status" against actual "status" counts as missing.
            if (!tableName.equalsIgnoreCase(view.getAttribute("TABLE_NAME"))) {
                continue;
            }
            // Only entries of type TABLE are compared, so a view sharing the table's name is
            // passed over.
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
                // DOM getAttribute gives "" for an absent attribute, so a Column with no dataType
                // is checked only for presence.
                if (expectedType != null && !expectedType.isEmpty() && !expectedType.equals(actualColumns.get(colName))) {
                    ZRLogger.log(Level.INFO, "Data type mismatch for column ''{0}'' in table ''{1}'': expected={2}, actual={3}.", new Object[]{colName, tableName, expectedType, actualColumns.get(colName)});
                    return true;
                }
            }
            // The check stops at the first matching table. Columns present in the table but absent
            // from the XML never count as a mismatch.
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
        // Only a ServerException from the delete is tolerated. Any other exception propagates, and
        // the copy is skipped.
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
        copyTableWithViews(tableList, releaseTag, false, true);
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
        // Any failure to rename is logged and swallowed, so the template copy is still attempted.
        try {
            ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
            String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
            HashMap config = new HashMap();
            config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
            config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
            checkApiCallsCount();
            String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
            rc.renameView(uri, tableName, deprecatedName, "This table is no longer in use and has been deprecated. It will be removed in one of the upcoming releases.", config);
            ZRLogger.log(Level.INFO, "Renamed table {0} to '{1}'.", new Object[]{tableName, deprecatedName});
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception while renaming table {0}: {1}. Attempting template copy anyway.", new Object[]{tableName, e.getMessage()});
        }
// copy the table fresh from the template
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        List<String> tableList = new ArrayList<String>();
        tableList.add(tableName);
        copyTableWithViews(tableList, releaseTag, false, true);
        // The modules are reloaded from the workspace metadata after each copy, so later
        // checkTableZRMetaData calls see the updated workspace.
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
                File[] files = dir.listFiles();
                if (files != null) {
                    // Only direct entries are deleted. A non-empty subfolder fails to delete, and
                    // then so does the directory. Both failures are logged as warnings, not
                    // thrown.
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
