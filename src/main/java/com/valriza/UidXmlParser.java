/*
 * Stores a uid and its time in uid_info.xml through CocosXmlParser. buildXml writes a uid_info
 * root with uid and uid_time children taken from the map, and visit copies each element's text
 * into the matching field. The getters return what visit last captured; the setters pass values to
 * setElement by tag.
 */
package com.valriza;

import android.content.Context;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

class UidXmlParser extends CocosXmlParser {
	static final String FILENAME = "uid_info.xml"; 
	private static final String TAG_INFO = "uid_info";

	static final String TAG_UID = "uid";
	static final String TAG_UID_TIME = "uid_time";

	private String uid;
	private String uid_time;

	UidXmlParser(Context context) { 
		super(context, FILENAME); 
	} 

	@Override 
	protected void buildXml(Document document, Map<String, String> contents) { 
		Element root = document.addElement(TAG_INFO); 

		Element uuid = root.addElement(TAG_UID); 
		uuid.setText(contents.get(UidXmlParser.TAG_UID)); 

		// The same variable is reused for the second child element.
		uuid = root.addElement(TAG_UID_TIME); 
		uuid.setText(contents.get(UidXmlParser.TAG_UID_TIME)); 

	} 

	String getUid() { 
		return uid; 
	} 

	String getUidTime() { 
		return uid_time; 
	} 

	void setUid(String uid) { 
		setElement(uid, TAG_UID); 
	}

	void setUidTime(String time) {
		setElement(time, TAG_UID_TIME); 
	}

	@Override 
	protected void visit(Element node) { 
		if (UidXmlParser.TAG_UID.equals(node.getName())) { 
			uid = node.getText(); 
		} else if (UidXmlParser.TAG_UID_TIME.equals(node.getName())) {
			uid_time = node.getText(); 
		}
	} 
}
