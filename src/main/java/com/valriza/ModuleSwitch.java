/*
 * Keeps string settings read from an encrypted XML asset in a process-wide singleton. loadCfg
 * opens the asset, decrypts it and walks it with a pull parser, storing each start tag's name and
 * text in switchMap. get reads from that map and returns null for any key loadCfg has not stored.
 */
package com.valriza;

import android.text.TextUtils;

import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModuleSwitch {
	private static ModuleSwitch modeSwitch;
	private Map<String, String> switchMap;
	private static final String SEED = "111222";

	private ModuleSwitch() {
		this.switchMap = new HashMap<String, String>();

	};

	/**
	 * Reads the stream one byte at a time; after a read error the bytes gathered so far are still
	 * decrypted. Returns null if decryption throws.
	 */
	private String decryptionMapperFile(InputStream in) {
		int ch;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			while ((ch = in.read()) != -1) {
				byteArrayOutputStream.write(ch);
			}
		} catch (IOException e) {
			LogTag.verbose("decrypt moduleSwitch.xml error");
		}
		String encrypted = byteArrayOutputStream.toString();
		String plainText = null;
		try {

			plainText = PBAESUtils.decrypt(SEED, encrypted);

		} catch (Exception e) {
			LogTag.verbose("decrypt moduleSwitch.xml error");
		}
		return plainText;
	}

	/**
	 * Double-checked creation under the class lock, so concurrent first calls share one instance.
	 */
	public static ModuleSwitch getInstance() {
		if (modeSwitch == null) {
			synchronized (ModuleSwitch.class) {
				if (modeSwitch == null) {
					modeSwitch = new ModuleSwitch();
				}
			}
		}

		return modeSwitch;
	}

	public String get(String tagName) {
		return switchMap.get(tagName);
	}

	/**
	 * Leaves the map unchanged if the asset cannot be opened; repeated calls overwrite keys
	 * already present.
	 */
	public void loadCfg(ValriZaApi valriZaApi) {
		InputStream assetsInputStream = null;
		try {
			assetsInputStream = valriZaApi.getActivity().getResources()
					.getAssets().open("moduleSwitch.xml");
		} catch (Exception e) {
			LogTag.verbose("get moduleSwitch.xml error,ValriZaApi may not initialize or not have moduleSwitch.xml file");
			return;
		}
		try {
			String decryptedXml = decryptionMapperFile(assetsInputStream);
			InputStream in = null;
			if (!TextUtils.isEmpty(decryptedXml)) {
				in = new ByteArrayInputStream(decryptedXml.getBytes());
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, "UTF-8");

			int eventType = xpp.getEventType();
			String tagName;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xpp.getName();
					// The switch wrapper tag is skipped, and every other tag takes its text as the
					// value. A tag with child elements makes nextText throw, which ends the walk
					// while keeping the entries stored so far.
					if (!"switch".equals(tagName)) {
						switchMap.put(tagName, xpp.nextText());
					}
					break;

				default:
					break;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			LogTag.verbose("parse moduleSwitch.xml error: " + e);

		} finally {
			// Only the asset stream is closed; the decrypted stream is held in memory.
			try {
				assetsInputStream.close();
			} catch (Exception e) {}
		}
	}

}
