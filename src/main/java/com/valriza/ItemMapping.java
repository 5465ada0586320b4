/*
 * Loads an encrypted XML asset describing billable items once per process and answers lookups
 * against it. parse decrypts the asset, builds a DOM and keeps its root in the static rootElement.
 * Every getter walks that root, so parse must run first; before it, lookups throw or return null.
 * Element text and attributes are read through the shared static XMLParser. Item lookups go from
 * the first Items element to the item whose itemCode attribute matches, then into that item's
 * payProps to the pay entry whose payType matches. Lookup failures are rethrown as ItemException
 * or ItemNotFoundException carrying the cause's text, while the app-level getters swallow them and
 * return null, or 0 for getPayMode.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;

import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 计费关联表xml文件操作类
 */
public class ItemMapping {

    /**
     * Checked exception for lookups in the loaded mapping; its message is the toString text of the
     * exception that caused it.
     */
    public static class ItemException extends Exception{

        private static final long serialVersionUID = -996812356902545308L;

        ItemException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown by the public item and pay lookups, so callers can catch it alone or through
     * ItemException.
     */
    public static class ItemNotFoundException extends ItemException{

        private static final long serialVersionUID = -996812356902545308L;

        ItemNotFoundException(String msg) {
            super(msg);
        }
    }

    /**
     * Tag names read at document level by the app getters and by the item search.
     */
    private static final String ITEMS = "Items";
    private static final String ITEM = "item";
    private static final String XML_VERSION = "XMLVer";
    private static final String APP_ID = "AppID";
    private static final String CHANNEL_ID = "ChannelID";
    private static final String App_VERSION = "AppVer";
    private static final String App_NAME = "AppName";
    private static final String PAY_MODE = "PayMode";

    /**
     * Public tag and attribute names; itemCode is both a key in the result map and the attribute
     * matched on each item element.
     */
    public static final String ITEM_PRICE = "itemPrice";
    public static final String ITEM_NAME = "itemName";
    public static final String ITEM_CODE = "itemCode";
    public static final String ITEM_NUMBER = "itemNumber";
    public static final String ITEM_PROPS = "itemprops";
    public static final String PAY_PROPS = "payProps";
    public static final String PAY = "pay";
    public static final String MONTHLY = "monthly";
    public static final String PAY_TYPE = "payType";
    public static final String PAY_CHANNEL = "channel";
    public static final String DISCOUNT = "discount";
    public static final String PROPS_TYPE = "propsType";

    /**
     * Created in parse before the asset is read, and its being non-null is what keeps parse from
     * running again.
     */
    private static XMLParser parser;

    /**
     * Root of the decrypted document; it stays null if parse failed, so later lookups throw or
     * return null.
     */
    private static Element rootElement;

    /**
     * Reads the whole stream into a string and decrypts it with the given seed. A read failure
     * leaves the input null and a decryption failure yields null; both exceptions are swallowed.
     */
    private static String decryptionMapperFile(InputStream in, String seed) {
        String encrypted = null;
        try {
            encrypted = getBytes(in);
        } catch (Exception e) {
        }

        String ret = null;
        try {
            ret = PBAESUtils.decrypt(seed, encrypted);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns the text of the first AppID element at any depth under the root, or null when the
     * document is not loaded or the lookup throws; the name, version and channel getters work the
     * same way.
     */
    static String getAppID() {
        String value = null;
        try {
            value = getXMLNodeValue(APP_ID);
        } catch (ItemException e) {
        }
        return value;
    }

    static String getAppName() {
        String value = null;
        try {
            value = getXMLNodeValue(App_NAME);
        } catch (ItemException e) {
        }
        return value;
    }

    static String getAppVersion() {
        String value = null;
        try {
            value = getXMLNodeValue(App_VERSION);
        } catch (ItemException e) {
        }
        return value;
    }

    /**
     * Copies the stream in 1 KB chunks and closes it; the collected bytes become a String in the
     * platform default charset.
     */
    private static String getBytes(InputStream is) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = is.read(buffer, 0, buffer.length)) != -1; ) {
            baos.write(buffer, 0, len);
            baos.flush();
        }
        if (is != null) {
            is.close();
        }
        return baos.toString();
    }

    static String getChannelID() {
        String value = null;
        try {
            value = getXMLNodeValue(CHANNEL_ID);
        } catch (ItemException e) {
        }
        return value;
    }

    /**
     * Delegates to the shared parser and returns null before parse has created it; the item and
     * pay scans then call equals on that null, and the resulting exception ends them.
     */
    public static String getElementAttribute(Element rootElement, String attributeName) {
        String value = null;
        if (parser != null) {
            value = parser.getElementAttribute(rootElement, attributeName);
        }
        return value;
    }

    /**
     * Reads the first descendant of rootElement with the given tag, at any depth; any exception
     * along the way becomes ItemNotFoundException.
     */
    public static String getElementValue(String elementName, Element rootElement) throws ItemNotFoundException {
        try {
            NodeList elements = rootElement.getElementsByTagName(elementName);
            Element element = (Element) elements.item(0);
            return parser.getElementValue(element);
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }
    }

    /**
     * Returns PayMode as an int, or 0 when it is missing, not loaded or not a number, because
     * every exception is swallowed.
     */
    public static int getPayMode() {
        int value = 0;
        try {
            value = Integer.valueOf(getXMLNodeValue(PAY_MODE));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Finds the item by code, then the pay entry whose payType equals paytype in decimal (2
     * becomes "2"), and returns that entry's channel attribute. The result is null when no pay
     * entry matches. An unknown item code leaves the item null, and the following dereference
     * surfaces as ItemNotFoundException.
     */
    public static String getPaySDKChannel(String itemcode, int paytype) throws ItemNotFoundException {
        String channel = null;
        try {
            Element item = getXMLItemObject(itemcode);
            channel = getXMLPayChannelObject(item, String.valueOf(paytype));
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }
        return channel;
    }

    /**
     * Same search as getPaySDKChannel, but returns the matching pay element itself, or null when
     * none matches.
     */
    public static Element getPaySDKElement(String itemcode, int paytype) throws ItemNotFoundException {
        Element pay = null;
        try {
            Element item = getXMLItemObject(itemcode);
            pay = getXMLPayObject(item, String.valueOf(paytype));
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }
        return pay;
    }

    /**
     * Builds a map holding itemCode plus the text of the item's first itemName, itemPrice and
     * itemNumber descendants. An unknown code or any missing piece aborts with
     * ItemNotFoundException, so a returned map always holds all four keys.
     */
    public static Map<String, Object> getPaySdkItemInfo(String itemcode) throws ItemNotFoundException {
        Element item;
        try {
            item = getXMLItemObject(itemcode);
        } catch (Exception e1) {
            throw new ItemNotFoundException(e1.toString());
        }

        Map<String, Object> itemObj = new HashMap<String, Object>();
        try {
            itemObj.put(ITEM_CODE, itemcode);
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }

        try {
            NodeList elements = item.getElementsByTagName(ITEM_NAME);
            Element itemName = (Element) elements.item(0);
            itemObj.put(ITEM_NAME, parser.getElementValue(itemName));
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }

        try {
            NodeList elements = item.getElementsByTagName(ITEM_PRICE);
            Element price = (Element) elements.item(0);
            itemObj.put(ITEM_PRICE, parser.getElementValue(price));
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }

        try {
            NodeList elements = item.getElementsByTagName(ITEM_NUMBER);
            Element number = (Element) elements.item(0);
            itemObj.put(ITEM_NUMBER, parser.getElementValue(number));
        } catch (Exception e) {
            throw new ItemNotFoundException(e.toString());
        }

        return itemObj;
    }

    /**
     * Returns the first element with the given tag at any depth under the document root, or null
     * if there is none.
     */
    public static Element getRootElement(String name) throws ItemException {
        Element element = null;
        try {
            NodeList rootElements = rootElement.getElementsByTagName(name);
            element = (Element) rootElements.item(0);
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return element;
    }

    public static String getVersion() {
        String value = null;
        try {
            value = getXMLNodeValue(XML_VERSION);
        } catch (ItemException e) {
        }
        return value;
    }

    /**
     * Parses with a default DocumentBuilderFactory, which is not namespace aware.
     */
    private static Document getXMLDocument(InputStream in) throws Exception {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
        return db.parse(in);
    }

    /**
     * Scans the item elements under the first Items element in order and returns the first whose
     * itemCode attribute equals itemcode, or null when none does. An item without that attribute
     * makes equals throw, which ends the scan as ItemException.
     */
    private static Element getXMLItemObject(String itemcode) throws ItemException {
        Element value = null;
        try {
            NodeList rootElements = rootElement.getElementsByTagName(ITEMS);
            Element items = (Element) rootElements.item(0);
            NodeList itemElements = items.getElementsByTagName(ITEM);
            for (int i = 0; i < itemElements.getLength(); i++) {
                String realItemCode = getElementAttribute((Element) itemElements.item(i), ITEM_CODE);
                if (realItemCode.equals(itemcode)) {
                    value = (Element) itemElements.item(i);
                    break;
                }
            }
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return value;
    }

    /**
     * Returns every item element under the first Items element, nested ones included, since
     * getElementsByTagName searches all depths.
     */
    public static NodeList getXMLItemObjects() throws ItemException {
        NodeList value = null;
        try {
            NodeList rootElements = rootElement.getElementsByTagName(ITEMS);
            Element items = (Element) rootElements.item(0);
            value = items.getElementsByTagName(ITEM);
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return value;
    }

    /**
     * Shared helper for the app getters: the text of the first element with this tag under the
     * root.
     */
    private static String getXMLNodeValue(String elementName) throws ItemException {
        String value = null;
        try {
            NodeList rootElements = rootElement.getElementsByTagName(elementName);
            Element element = (Element) rootElements.item(0);
            value = parser.getElementValue(element);
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return value;
    }

    /**
     * Searches only the first payProps element of the item, in document order, and returns the
     * channel attribute of the first pay entry whose payType matches.
     */
    private static String getXMLPayChannelObject(Element itemObject, String paytype) throws ItemException {
        String value = null;
        try {
            NodeList propsElements = itemObject.getElementsByTagName(PAY_PROPS);
            Element props = (Element) propsElements.item(0);
            NodeList payElements = props.getElementsByTagName(PAY);
            for (int i = 0; i < payElements.getLength(); i++) {
                String realpayType = getElementAttribute((Element) payElements.item(i), PAY_TYPE);
                if (realpayType.equals(paytype)) {
                    value = getElementAttribute((Element) payElements.item(i), PAY_CHANNEL);
                    break;
                }
            }
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return value;
    }

    /**
     * Same scan as getXMLPayChannelObject, returning the matching pay element instead of its
     * channel.
     */
    private static Element getXMLPayObject(Element itemObject, String paytype) throws ItemException {
        Element value = null;
        try {
            NodeList propsElements = itemObject.getElementsByTagName(PAY_PROPS);
            Element props = (Element) propsElements.item(0);
            NodeList payElements = props.getElementsByTagName(PAY);
            for (int i = 0; i < payElements.getLength(); i++) {
                String realpayType = getElementAttribute((Element) payElements.item(i), PAY_TYPE);
                if (realpayType.equals(paytype)) {
                    value = (Element) payElements.item(i);
                    break;
                }
            }
        } catch (Exception e) {
            throw new ItemException(e.toString());
        }
        return value;
    }

    /**
     * Returns true only when no child element has text: it stops at the first child whose value is
     * non-empty, and no child elements gives true. Each child is looked up by name through
     * getElementValue, which takes the first descendant with that tag, so with two children both
     * named a, the first one is checked twice.
     */
    public static boolean isAllElementEmpty(Element element) throws ItemNotFoundException{
        try{
            boolean isEmpty = true;
            NodeList nodeList = element.getChildNodes();
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++) {
                Node node = nodeList.item(i);
                String nodeName = node.getNodeName();
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (!TextUtils.isEmpty(getElementValue(nodeName, element))) {
                        //存在一个有数据
                        isEmpty = false;
                        break;
                    }
                }
            }
            return isEmpty;
        }catch (Exception e){
            throw new ItemNotFoundException(e.toString());
        }
    }

    /**
     * Opposite test: true as soon as one child element has empty text, false when all have text or
     * there are no child elements.
     */
    public static boolean isElementEmpty(Element element) throws ItemNotFoundException{
        try{
            boolean isEmpty = false;
            NodeList nodeList = element.getChildNodes();
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++) {
                Node node = nodeList.item(i);
                String nodeName = node.getNodeName();
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    if (TextUtils.isEmpty(getElementValue(nodeName, element))) {
                        //存在一个无数据
                        isEmpty = true;
                        break;
                    }else{
                        isEmpty = false;
                    }
                }
            }
            return isEmpty;
        }catch (Exception e){
            throw new ItemNotFoundException(e.toString());
        }
    }

    /**
     * Loads the mapping at most once. Because parser is assigned before the asset is opened, a
     * failed load is not retried and rootElement stays null.
     */
    public static void parse(Context context) {
        if (parser == null) {
            long before = System.currentTimeMillis();
            parser = new XMLParser();
            InputStream assetsInputStream = null;
            InputStream in = null;
            try {
                assetsInputStream = context.getResources().getAssets().open("ItemMapper.xml");
                in = assetsInputStream;
                String decryptedXml = decryptionMapperFile(assetsInputStream, "111222");
                // If decryption yields empty text, the original asset stream is handed to the DOM
                // parser instead.
                if (!TextUtils.isEmpty(decryptedXml)) {
                    in = new ByteArrayInputStream(decryptedXml.getBytes());
                }
                rootElement = getXMLDocument(in).getDocumentElement();
            } catch (Exception e) {
                LogTag.verbose("parse error: " + e);
            } finally {
                // 当Exception时，保证所以流，被关闭
                try {
                    // Either stream may be null or already closed here, so each close swallows its
                    // own exception.
                    assetsInputStream.close();
                } catch (Exception e) {
                }
                try {
                    in.close();
                } catch (Exception e) {
                }

            }

            // The elapsed time is logged at debug level, so it appears only when that level is
            // loggable for the tag.
            long after = System.currentTimeMillis();
            LogTag.debug("Parsing " + "ItemMapper.xml" + " completed cost: %dms", (after - before));
        }

    }

    /**
     * Puts the text of the first descendant named elementName into map under that name; unlike the
     * other lookups it catches no exceptions.
     */
    public static void setMapValue(Element parentElement, String elementName, Map<String, String> map) {
        NodeList elements = parentElement.getElementsByTagName(elementName);
        Element element = (Element) elements.item(0);
        map.put(elementName, parser.getElementValue(element));
    }

}
