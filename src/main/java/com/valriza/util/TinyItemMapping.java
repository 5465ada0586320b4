package com.valriza.util;

import android.text.TextUtils;

import com.valriza.LogTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TinyItemMapping {
	private static final String ITEM = "item";
	public static final String ADDRESS = "address";
	public static final String BODY	= "body";
	public static final String CHANNEL		= "channel";
	private static final String ITEM_CODE	= "itemCode";
	private static final String MCCMNC		= "mccmnc";
	private static final String PAY			= "pay";
	private Document mDocument	= null;
	private static final String CONTENT	= "content";
	private static final String SEED	= "111222";
	
	public TinyItemMapping(InputStream is) {
		String decryptedData = decryptionMapperFile(is, SEED);
		is = ( decryptedData != null && !TextUtils.isEmpty(decryptedData) ) ?
				new ByteArrayInputStream(decryptedData.getBytes()) : is;
		mDocument = getXMLDocument(is);
	}
	
	private String decryptionMapperFile(InputStream is, String seed) {
		String decryptedData = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			int b;
			while((b=is.read())!=-1) {
				output.write(b);
			}
		} catch (IOException e1) {
			LogTag.verbose("decryptionMapperFile error: "+ e1);
		}
		String content = output.toString();
		try {
			decryptedData = PBAESUtils.decrypt(seed, content);
		} catch (Exception e) {

		}			

		return decryptedData;
	}
	
	private Document getXMLDocument(InputStream is) {
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(is);
		} catch (Exception e){			
			LogTag.verbose("getXMLDocument error: "+ e);
		}
		return document;
	}
	
	public ArrayList<Map<String, String>> getPayInfo(String itemCode, String mccmnc) {
		ArrayList<Map<String, String>> payInfo = new ArrayList<Map<String, String>>();
		NodeList items = mDocument.getElementsByTagName(ITEM);
		int length = items.getLength();
		for (int i=0; i<length; i++) {
			Element item = (Element)items.item(i);
			if ( itemCode.equals(item.getAttribute(ITEM_CODE)) ) {
				NodeList pays = item.getElementsByTagName(PAY);
				final int paysLen = pays.getLength();
				for (int j=0; j<paysLen; j++) {
					Element pay = (Element) pays.item(j);
					String mccmncList = pay.getAttribute(MCCMNC);
					if (mccmncList.contains(mccmnc)) {
						String channel = pay.getAttribute(CHANNEL);
						NodeList contents = pay.getElementsByTagName(CONTENT);
						final int len = contents.getLength();
						for (int k=0; k<len; k++) {
							Element content = ( Element )contents.item(k);
							String address = content.getAttribute(ADDRESS);
							String body = content.getAttribute(BODY);
							Map<String, String> dataBatch=new HashMap<String, String>();
							dataBatch.put(CHANNEL, channel);
							dataBatch.put(ADDRESS, address);
							dataBatch.put(BODY, body);
							payInfo.add(dataBatch);
						}
						break;
					}
				}
				break;
			}
		}
		return payInfo;
	}
	

}
