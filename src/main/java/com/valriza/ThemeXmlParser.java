/*
 * Stores one md5 value in theme_info.xml through CocosXmlParser. buildXml writes a theme_info root
 * with a single theme_md5 child, and visit copies the text of any theme_md5 element it is handed
 * into md5. getMd5 returns what visit last captured, not the value passed to setMd5.
 */
package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class ThemeXmlParser extends CocosXmlParser {
	public static final String FILENAME = "theme_info.xml"; 
	private static final String TAG_INFO = "theme_info";

	public static final String TAG_NAME = "theme_md5";

	private String md5;
	public ThemeXmlParser(Context context) { 
		super(context, FILENAME); 
	} 

	@Override 
	protected void buildXml(Document document, Map<String, String> contents) { 
		Element root = document.addElement(TAG_INFO); 

		Element md5Element = root.addElement(TAG_NAME); 
		// The text is null when the map has no theme_md5 entry.
		md5Element.setText(contents.get(ThemeXmlParser.TAG_NAME));

	} 

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		setElement(md5, TAG_NAME);
	}

	@Override 
	protected void visit(Element node) {
		if (ThemeXmlParser.TAG_NAME.equals(node.getName())) {
			md5 = node.getText();
		}
	} 
}
