package com.calvodex.framework.sqlbuilder;

/**
 * A column of a module's table. Each field is the column attribute of the same name (replaceWith is "with").
 */
public class ColumnDetails
{
	public String name, alias, hide, type, replace, replaceWith, tempName, formulaColumn, lookupTable;
	public boolean isHtmlField, isI18NKey, isSkipColumn, isStatic, ignoreError;
	public boolean lookup = true, defaultVal = true, metaInfo = true;
}
