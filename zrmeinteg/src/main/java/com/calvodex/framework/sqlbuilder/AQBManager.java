/*
 * Reads and edits the module definitions XML and keeps a catalog of the Analytics workspace's
 * tables. Every read method parses the file again through readModules, which turns each module,
 * table and column element into ModuleDetails, TableDetails and ColumnDetails by setting their
 * public fields from attributes of the same name. Write methods load the DOM, change the one
 * module, table or column, and write the whole document back. The workspace catalog lives only in
 * memory: loadModules replaces it, and the check methods answer from the last one loaded.
 */
package com.calvodex.framework.sqlbuilder;

import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The module definitions (<modules><module name><table name ...><column name alias .../>) and what the
 * Analytics workspace holds. The definitions of the current help desk are read from its
 * ZRMEModules.xml on each use, so every write to the file is seen by the next read.
 */
public class AQBManager
{
	/**
	 * Created eagerly; every caller shares this one instance and so the same workspace catalog.
	 */
	private static final AQBManager AQB_MANAGER = new AQBManager();

	// Workspace table -> (column -> data type), as of the last loadModules
	private Map<String, HashMap<String, String>> workspaceTables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public static AQBManager getInstance()
	{
		return AQB_MANAGER;
	}

	private static IntegCommonUtil util()
	{
		return IntegCommonUtil.getInstance();
	}

	private static String modulesFile() throws Exception
	{
		ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
		return zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
	}

	/**
	 * Takes the workspace catalog (ConfigurationInterface.getWorkspaceMetadata) for the checks below.
	 */
	public void loadModules(Document workspaceMetadata)
	{
		// Built apart and swapped in at the end with one assignment, so the old catalog stays in
		// place until the new one is complete.
		Map<String, HashMap<String, String>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		NodeList views = workspaceMetadata.getElementsByTagName("ZVIEW");
		for (int i = 0; i < views.getLength(); i++)
		{
			Element view = (Element) views.item(i);
			// Only views whose TABLE_TYPE is TABLE, in any case, enter the catalog; other view
			// types are skipped.
			if ("TABLE".equalsIgnoreCase(view.getAttribute("TABLE_TYPE")))
			{
				HashMap<String, String> columns = new HashMap<>();
				NodeList columnNodes = view.getElementsByTagName("ZCOLUMN");
				for (int c = 0; c < columnNodes.getLength(); c++)
				{
					Element column = (Element) columnNodes.item(c);
					// Column names are keys of a plain HashMap and so match case-sensitively; a
					// repeated column name keeps the last data type read.
					columns.put(column.getAttribute("COLUMN_NAME"), column.getAttribute("DATA_TYPE"));
				}
				// Table names match case-insensitively, so two tables differing only in case
				// collapse into the last one read.
				tables.put(view.getAttribute("TABLE_NAME"), columns);
			}
		}
		workspaceTables = tables;
	}

	public boolean checkTableZRMetaData(String tableName)
	{
		return workspaceTables.containsKey(tableName);
	}

	public boolean checkColumnZRMetaData(String tableName, String columnName)
	{
		// The table name is looked up ignoring case, the column name exactly.
		return checkTableZRMetaData(tableName) && workspaceTables.get(tableName).containsKey(columnName);
	}

	/**
	 * Column -> data type of a workspace table; empty for a table the workspace lacks.
	 */
	public HashMap getTableZRMetaData(String tableName)
	{
		// On a hit this is the catalog's own map, not a copy, so changes to it change what later
		// checks see.
		return workspaceTables.getOrDefault(tableName, new HashMap<>());
	}

	public ModuleDetails getModuleDetails(String moduleName) throws Exception
	{
		return readModules(modulesFile()).get(moduleName);
	}

	public List getModuleList() throws Exception
	{
		// Names come in file order, since readModules keeps insertion order.
		return new ArrayList(readModules(modulesFile()).keySet());
	}

	/**
	 * The modules of a new-modules file: "NonAppTables" are those with a table marked
	 * nonAppTables="true" (copied with their data), "AppTables" the others.
	 */
	public HashMap<String, List> getModuleList(String path) throws Exception
	{
		HashMap<String, List> moduleLists = new HashMap<>();
		moduleLists.put("AppTables", new ArrayList());
		moduleLists.put("NonAppTables", new ArrayList());
		for (Map.Entry<String, ModuleDetails> module : readModules(path).entrySet())
		{
			// One table with nonAppTables exactly "true" puts the whole module among the
			// NonAppTables.
			boolean nonApp = module.getValue().tableDetails.values().stream().anyMatch(table -> "true".equals(table.nonAppTables));
			moduleLists.get(nonApp ? "NonAppTables" : "AppTables").add(module.getKey());
		}
		return moduleLists;
	}

	/**
	 * Module -> table key -> column name -> alias (with keyByAlias: alias -> column name).
	 */
	public HashMap loadModulesMappings(NodeList moduleNodes, Boolean keyByAlias) throws Exception
	{
		HashMap modules = new HashMap();
		for (int i = 0; i < moduleNodes.getLength(); i++)
		{
			Element module = (Element) moduleNodes.item(i);
			if (module.hasAttribute("name"))
			{
				HashMap tables = new LinkedHashMap();
				for (Element table : children(module, "table"))
				{
					HashMap columns = new LinkedHashMap();
					for (Element column : children(table, "column"))
					{
						// With keyByAlias the same column pair is stored the other way round; a
						// later column with the same key overwrites an earlier one.
						columns.put(column.getAttribute(keyByAlias ? "alias" : "name"), column.getAttribute(keyByAlias ? "name" : "alias"));
					}
					// Tables are keyed as in readModules, by alias or else by the mapped name.
					tables.put(tableKey(table), columns);
				}
				modules.put(module.getAttribute("name"), tables);
			}
		}
		return modules;
	}

	public String getSDPDataType(String moduleName, String tableName, String columnName) throws Exception
	{
		// The column is matched by its database name, not its alias, within the table whose key is
		// tableName.
		ColumnDetails column = findColumn(moduleName, tableName, columnName);
		return (column == null) ? null : column.type;
	}

	public String isColumnTypeHide(String moduleName, String tableName, String columnName) throws Exception
	{
		ColumnDetails column = findColumn(moduleName, tableName, columnName);
		return (column == null) ? null : column.hide;
	}

	public String getColumnTemplateName(String moduleName, String tableName, String columnName) throws Exception
	{
		ColumnDetails column = findColumn(moduleName, tableName, columnName);
		return (column == null) ? null : column.tempName;
	}

	private ColumnDetails findColumn(String moduleName, String tableName, String columnName) throws Exception
	{
		ModuleDetails module = getModuleDetails(moduleName);
		TableDetails table = (module == null) ? null : module.tableDetails.get(tableName);
		return (table == null) ? null : findColumn(table, columnName);
	}

	private static ColumnDetails findColumn(TableDetails table, String columnName)
	{
		for (ColumnDetails column : table.columns.values())
		{
			// The columns map is keyed by alias, so when several aliases share one name the first
			// in file order wins.
			if (columnName.equals(column.name))
			{
				return column;
			}
		}
		return null;
	}

	/**
	 * The database table behind the module's table that holds the column, in the file at path.
	 */
	public String getAcutalTableName(String path, String moduleName, String columnName) throws Exception
	{
		// Reads the file at path, not the help desk's own ZRMEModules.xml that getModuleDetails
		// uses.
		ModuleDetails module = readModules(path).get(moduleName);
		if (module != null)
		{
			for (TableDetails table : module.tableDetails.values())
			{
				if (findColumn(table, columnName) != null)
				{
					// The table's name attribute is returned, not its key, for the first table in
					// file order that holds the column.
					return table.name;
				}
			}
		}
		return null;
	}

	public Boolean isModuleExistsForGivenPkColumn(String path, String moduleName, String pkColumnAlias) throws Exception
	{
		return hasKey(readModules(path).get(moduleName), pkColumnAlias);
	}

	/**
	 * Another module of the file at path whose key column is this alias, or null.
	 */
	public String getParentModuleName(String path, String moduleName, String columnAlias) throws Exception
	{
		for (Map.Entry<String, ModuleDetails> module : readModules(path).entrySet())
		{
			// The module itself is skipped; of the others, the first in file order whose key alias
			// matches is returned.
			if (!module.getKey().equals(moduleName) && hasKey(module.getValue(), columnAlias))
			{
				return module.getKey();
			}
		}
		return null;
	}

	private static boolean hasKey(ModuleDetails module, String pkColumnAlias)
	{
		// A module without a base table, meaning no table with a pkColumn, never matches; the
		// alias compare ignores case.
		return module != null && module.baseTable != null && pkColumnAlias.equalsIgnoreCase(module.tableDetails.get(module.baseTable).pkColumn);
	}

	public boolean isLookUpColumn(ModuleDetails module, String columnName, String columnAlias)
	{
		for (TableDetails table : module.tableDetails.values())
		{
			// Found by alias, then confirmed by name; lookup defaults to true, so a matching
			// column with no lookup attribute counts as a lookup.
			ColumnDetails column = table.columns.get(columnAlias);
			if (column != null && columnName.equals(column.name))
			{
				return column.lookup;
			}
		}
		return false;
	}

	public String getHtmlFields(String moduleName) throws Exception
	{
		// Aliases in table then column order, joined by commas; no marked column gives an empty
		// string.
		return String.join(",", aliases(moduleName, column -> column.isHtmlField));
	}

	public List getSkipColumns(String moduleName) throws Exception
	{
		return aliases(moduleName, column -> column.isSkipColumn);
	}

	private List<String> aliases(String moduleName, Predicate<ColumnDetails> marked) throws Exception
	{
		List<String> aliases = new ArrayList<>();
		for (TableDetails table : getModuleDetails(moduleName).tableDetails.values())
		{
			for (ColumnDetails column : table.columns.values())
			{
				if (marked.test(column))
				{
					aliases.add(column.alias);
				}
			}
		}
		return aliases;
	}

	/**
	 * An attribute of the module's base table, or null.
	 */
	public String getValueOfAttribute(String moduleName, String attributeName) throws Exception
	{
		ModuleDetails module = getModuleDetails(moduleName);
		// otherDetails holds every attribute of the base table element, including those also held
		// in fields, so any attribute name can be asked for.
		return (module == null) ? null : module.tableDetails.get(module.baseTable).otherDetails.get(attributeName);
	}

	/**
	 * "table.column" of the module's key: its base table and the column that the key alias names.
	 */
	public String getBaseTabeAndPkColumn(String moduleName) throws Exception
	{
		ModuleDetails module = getModuleDetails(moduleName);
		TableDetails baseTable = module.tableDetails.get(module.baseTable);
		// pkColumn holds an alias. For example, base table key "t" with pkColumn "rid" and a
		// column alias "rid" named ID gives "t.ID"; if no column has that alias, "t.rid" is
		// returned.
		ColumnDetails key = baseTable.columns.get(baseTable.pkColumn);
		return module.baseTable + "." + ((key == null) ? baseTable.pkColumn : key.name);
	}

	/**
	 * The module, then the modules of the file at path that hang from it (parentModule) and hold its key column.
	 */
	public List getZRMEModuleAndSubModules(String path, String moduleName, String pkID) throws Exception
	{
		List modules = new ArrayList();
		modules.add(moduleName);
		for (Map.Entry<String, ModuleDetails> module : readModules(path).entrySet())
		{
			ModuleDetails subModule = module.getValue();
			// A sub-module needs a base table whose parentModule is this module and at least one
			// table holding a column with alias pkID.
			if (subModule.baseTable != null && moduleName.equals(subModule.tableDetails.get(subModule.baseTable).parentModule) && subModule.tableDetails.values().stream().anyMatch(table -> table.columns.containsKey(pkID)))
			{
				modules.add(module.getKey());
			}
		}
		return modules;
	}

	/**
	 * Writes the module's tables into the file. A new module is added; adding tables only
	 * (addTableOnly) keeps a table the module already has, otherwise it is replaced.
	 */
	public void addNewModule(String file, String moduleName, List<TableDetails> tables, Boolean addTableOnly, String serverDir) throws Exception
	{
		// The file given is edited, not necessarily the help desk's own definitions file.
		Document doc = util().getAsXMLDoc(file);
		Element module = findModule(doc, moduleName);
		if (module == null)
		{
			module = doc.createElement("module");
			module.setAttribute("name", moduleName);
			doc.getDocumentElement().appendChild(module);
		}
		for (TableDetails table : tables)
		{
			// An existing table is found by the new table's alias when it has one, else by its
			// name; findTable tries both attributes.
			Element existing = findTable(module, (table.alias != null) ? table.alias : table.name);
			if (existing == null)
			{
				module.appendChild(tableElement(doc, table));
			}
			else if (!addTableOnly)
			{
				// replaceChild keeps the table at its old position among the module's children.
				module.replaceChild(tableElement(doc, table), existing);
			}
		}
		// The file is written back even when addTableOnly left every table as it was.
		util().WriteIntoXMLFile(doc, file);
	}

	public void removeModule(String file, String moduleName, String serverDir) throws Exception
	{
		Document doc = util().getAsXMLDoc(file);
		// The module is looked up again after each removal, so every module element of that name
		// goes, not just the first.
		for (Element module = findModule(doc, moduleName); module != null; module = findModule(doc, moduleName))
		{
			doc.getDocumentElement().removeChild(module);
		}
		util().WriteIntoXMLFile(doc, file);
	}

	public void removeTable(String moduleName, String tableName) throws Exception
	{
		String file = modulesFile();
		Document doc = util().getAsXMLDoc(file);
		// With no such module, findTable receives null and children yields nothing, so
		// removeAndWrite gets null and the file is left untouched.
		removeAndWrite(findTable(findModule(doc, moduleName), tableName), doc, file);
	}

	public void removeColumn(String moduleName, String tableName, String alias) throws Exception
	{
		String file = modulesFile();
		Document doc = util().getAsXMLDoc(file);
		removeAndWrite(findColumn(findTable(findModule(doc, moduleName), tableName), alias), doc, file);
	}

	private static void removeAndWrite(Element element, Document doc, String file) throws Exception
	{
		// The file is written only when something was removed.
		if (element != null)
		{
			element.getParentNode().removeChild(element);
			util().WriteIntoXMLFile(doc, file);
		}
	}

	/**
	 * Adds the columns to the module's table; a column of the same alias is replaced.
	 */
	public void addNewColumn(String moduleName, String tableName, List columnList) throws Exception
	{
		String file = modulesFile();
		Document doc = util().getAsXMLDoc(file);
		Element table = findTable(findModule(doc, moduleName), tableName);
		if (table != null)
		{
			for (Object details : columnList)
			{
				// Each entry must be a ColumnDetails; only fields that differ from a new
				// ColumnDetails become attributes, so defaults are left out and read back as
				// defaults.
				Element column = toElement(doc, "column", details, new ColumnDetails());
				Element existing = findColumn(table, ((ColumnDetails) details).alias);
				if (existing == null)
				{
					table.appendChild(column);
				}
				else
				{
					table.replaceChild(column, existing);
				}
			}
			// One write after all columns, and only when the table exists.
			util().WriteIntoXMLFile(doc, file);
		}
	}

	private LinkedHashMap<String, ModuleDetails> readModules(String path) throws Exception
	{
		LinkedHashMap<String, ModuleDetails> modules = new LinkedHashMap<>();
		// Only direct module children of the root element are read, in file order.
		for (Element moduleElement : children(util().getAsXMLDoc(path).getDocumentElement(), "module"))
		{
			ModuleDetails module = new ModuleDetails();
			for (Element tableElement : children(moduleElement, "table"))
			{
				// Besides the fields, every attribute is also copied raw into otherDetails, which
				// getValueOfAttribute and tableElement depend on.
				TableDetails table = fromElement(tableElement, new TableDetails());
				NamedNodeMap attributes = tableElement.getAttributes();
				for (int a = 0; a < attributes.getLength(); a++)
				{
					table.otherDetails.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
				}
				table.columns = new LinkedHashMap<>();
				for (Element columnElement : children(tableElement, "column"))
				{
					ColumnDetails column = fromElement(columnElement, new ColumnDetails());
					// A repeated alias replaces the earlier column but keeps the earlier position
					// in the LinkedHashMap.
					table.columns.put(column.alias, column);
				}
				String key = tableKey(tableElement);
				// The base table is the one that carries the module's key.
				if (module.baseTable == null && table.pkColumn != null)
				{
					module.baseTable = key;
				}
				// Two tables with the same key leave only the later one.
				module.tableDetails.put(key, table);
			}
			// A repeated module name keeps only the last module read.
			modules.put(moduleElement.getAttribute("name"), module);
		}
		return modules;
	}

	/**
	 * A table is known by its alias, else by its (help-desk) name.
	 */
	private static String tableKey(Element table)
	{
		// Without an alias, the name attribute is passed through the framework handler's
		// getMDHDynamicTableName before it is used as the key.
		return table.hasAttribute("alias") ? table.getAttribute("alias") : ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMDHDynamicTableName(table.getAttribute("name"));
	}

	private static List<Element> children(Node parent, String tagName)
	{
		List<Element> elements = new ArrayList<>();
		// A null parent gives an empty list, which lets the find methods chain on a missing module
		// or table; only direct children with exactly this tag are taken.
		for (Node child = (parent == null) ? null : parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && tagName.equals(child.getNodeName()))
			{
				elements.add((Element) child);
			}
		}
		return elements;
	}

	private static Element findModule(Document doc, String moduleName)
	{
		return find(children(doc.getDocumentElement(), "module"), "name", moduleName);
	}

	/**
	 * By alias, or by name.
	 */
	private static Element findTable(Element module, String tableName)
	{
		// The alias is tried across all tables before any name, so a table whose alias equals
		// another table's name wins.
		Element table = find(children(module, "table"), "alias", tableName);
		return (table != null) ? table : find(children(module, "table"), "name", tableName);
	}

	private static Element findColumn(Element table, String alias)
	{
		return find(children(table, "column"), "alias", alias);
	}

	private static Element find(List<Element> elements, String attribute, String value)
	{
		for (Element element : elements)
		{
			// Values match case-sensitively, and the first match in document order is returned.
			if (element.hasAttribute(attribute) && element.getAttribute(attribute).equals(value))
			{
				return element;
			}
		}
		return null;
	}

	private static Element tableElement(Document doc, TableDetails table) throws Exception
	{
		Element element = doc.createElement("table");
		// Raw attributes go on first so that the field-derived attributes below overwrite any with
		// the same name.
		for (Map.Entry<String, String> attribute : table.otherDetails.entrySet())
		{
			element.setAttribute(attribute.getKey(), attribute.getValue());
		}
		// This element is only built to collect attributes from the fields and is not appended
		// itself.
		Element fields = toElement(doc, "table", table, new TableDetails());
		NamedNodeMap attributes = fields.getAttributes();
		for (int a = 0; a < attributes.getLength(); a++)
		{
			element.setAttribute(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
		}
		if (table.columns != null)
		{
			for (ColumnDetails column : table.columns.values())
			{
				element.appendChild(toElement(doc, "column", column, new ColumnDetails()));
			}
		}
		return element;
	}

	// Attribute names that differ from the field names
	private static String attributeName(Field field)
	{
		// Shared by fromElement and toElement, so reading and writing use the same names:
		// matchingCols becomes matchingcols, replaceWith becomes with, and every other field keeps
		// its own name.
		return "matchingCols".equals(field.getName()) ? "matchingcols" : "replaceWith".equals(field.getName()) ? "with" : field.getName();
	}

	/**
	 * Sets the String and boolean fields that the element has attributes for.
	 */
	private static <T> T fromElement(Element element, T details) throws Exception
	{
		// Public fields only, including inherited ones; fields of other types are skipped even
		// when the attribute exists.
		for (Field field : details.getClass().getFields())
		{
			if (element.hasAttribute(attributeName(field)))
			{
				String value = element.getAttribute(attributeName(field));
				if (field.getType() == String.class)
				{
					field.set(details, value);
				}
				else if (field.getType() == boolean.class)
				{
					// Only "true", in any case, parses as true; for example lookup="yes" sets
					// lookup to false despite its default of true.
					field.setBoolean(details, Boolean.parseBoolean(value));
				}
			}
		}
		return details;
	}

	/**
	 * Writes the String and boolean fields that differ from a new object's as attributes.
	 */
	private static Element toElement(Document doc, String tagName, Object details, Object defaults) throws Exception
	{
		Element element = doc.createElement(tagName);
		for (Field field : details.getClass().getFields())
		{
			Object value = field.get(details);
			// Null strings and values equal to the default are not written; for example a column
			// with lookup true and isHtmlField true gets only isHtmlField="true".
			if ((field.getType() == String.class || field.getType() == boolean.class) && value != null && !value.equals(field.get(defaults)))
			{
				element.setAttribute(attributeName(field), String.valueOf(value));
			}
		}
		return element;
	}
}
