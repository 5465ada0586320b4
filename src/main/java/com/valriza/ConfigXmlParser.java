/*
 * Reads a fixed set of configuration values from an XML document into string fields, which callers
 * then read through the getters. The parent class is given either a file name or an already opened
 * stream. Each element handed to visit whose name matches one of the tag constants has its text
 * copied into the matching field. A field stays null until a matching element is visited, and a
 * later element with the same name overwrites the earlier value.
 */
package com.valriza;

import android.content.Context;

import java.io.InputStream;

import org.dom4j.Element;

public class ConfigXmlParser extends CocosXmlParser
{
    public static final String FILENAME = "test_config.xml";

    public static final String TAG_TEST_SERVER = "test_server";
    public static final String TAG_TEST_MODE = "test_mode";
    public static final String TAG_PRINT_TM_METHOD_NAMES = "print_tm_method_names";
    public static final String TAG_PAY_MODE = "pay_mode";
    public static final String TAG_PAY_TYPE = "pay_type";
    /**
     * Matched against element names in visit to fill nodeSwitchInterval, so the tag text, not the
     * constant name, must agree with the XML.
     */
    public static final String TAG_SWTICH_INTERVAL = "switch_interval";

    /**
     * Each node field holds the raw element text as dom4j returns it, with no trimming or type
     * conversion, and is null when its tag never appeared.
     */
    private String nodeTestServer;
    private String nodeTestMode;
    private String nodePrintTmMethodNames;
    private String nodePayMode;
    private String nodePayType;
    private String nodeSwitchInterval;

    public ConfigXmlParser(Context ctx)
    {
        // HttpClient.make falls back to this form when opening the asset named by FILENAME throws.
        super(ctx, FILENAME);
    }

    public ConfigXmlParser(Context ctx, InputStream inStream)
    {
        // HttpClient.make uses this form after opening FILENAME from the app assets itself.
        super(ctx, inStream, null);
    }

    public String getPayMode()
    {
        return nodePayMode;
    }

    public String getPayType()
    {
        return nodePayType;
    }

    public String getPrintTmMethodNames()
    {
        return nodePrintTmMethodNames;
    }

    public String getSwitchInterval()
    {
        return nodeSwitchInterval;
    }

    public String getTestMode()
    {
        return nodeTestMode;
    }

    public String getTestServer()
    {
        return nodeTestServer;
    }

    @Override
    protected void visit(Element element)
    {
        // Names are compared with equals, so matching is case-sensitive and an element named
        // Test_Mode is ignored. Each element fills at most one field, the first tag that matches.
        if (TAG_TEST_SERVER.equals(element.getName())) nodeTestServer = element.getText();
        else if (TAG_TEST_MODE.equals(element.getName())) nodeTestMode = element.getText();
        else if (TAG_PRINT_TM_METHOD_NAMES.equals(element.getName())) nodePrintTmMethodNames = element.getText();
        else if (TAG_PAY_MODE.equals(element.getName())) nodePayMode = element.getText();
        else if (TAG_PAY_TYPE.equals(element.getName())) nodePayType = element.getText();
        else if (TAG_SWTICH_INTERVAL.equals(element.getName())) nodeSwitchInterval = element.getText();
    }
}
