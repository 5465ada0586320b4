package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * SDK版本XML解析类
 */
class SdkVerXmlParser extends CocosXmlParser {

	public static final String FILENAME = "sdk_info.xml";
	
	private static final String TAG_INFO = "sdk_info";
	public static final String TAG_VERSION = "sdk_version";
	
	private String version;
	
	SdkVerXmlParser(Context context) {
		super(context, FILENAME);
	}
	
	/**
	 * Writes <sdk_info><sdk_version>value</sdk_version></sdk_info>. If the map has no sdk_version
	 * key, the element text is set to null.
	 */
	@Override
	protected void buildXml(Document document, Map<String, String> contents) {
		Element info = document.addElement(TAG_INFO);
		
		Element versionElement = info.addElement(TAG_VERSION);
		
		versionElement.setText(contents.get(TAG_VERSION));
	}
	
	/**
	 * Holds only what visit() last read, and stays null until a sdk_version element is visited.
	 */
	String getVersion() {
		return version;
	}
	
	void setVersion(String version) {
		setElement(version, TAG_VERSION);
	}
	
	@Override
	protected void visit(Element element) {
		final String tag = element.getName();
		if (TAG_VERSION.equals(tag)) {
			version = element.getText();
		}
	}
}
