package com.calvodex.zrmeinteg.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * File helpers of the integration: JSON and XML files of a help desk's folder.
 */
public class IntegCommonUtil
{
	private static final IntegCommonUtil COMMON_UTIL = new IntegCommonUtil();

	public static IntegCommonUtil getInstance()
	{
		return COMMON_UTIL;
	}

	public String replaceDoubleQuoteToSingleQuote(String value)
	{
		return value.replace('"', '\'');
	}

	public JSONObject getJsonObject(String path) throws Exception
	{
		return new JSONObject(Files.readString(new File(path).toPath()));
	}

	/**
	 * Moves the file into the folder, which is made when missing; a file of the same name there is replaced.
	 */
	public void moveConfigFiles(String filePath, String folderPath) throws Exception
	{
		File file = new File(filePath);
		new File(folderPath).mkdirs();
		Files.move(file.toPath(), new File(folderPath, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public Document getAsXMLDoc(String path) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public void WriteIntoXMLFile(Document doc, String path) throws Exception
	{
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	public long getLastModifiedTime(String path)
	{
		return new File(path).lastModified();
	}
}
