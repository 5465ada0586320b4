/*
 * Looks up, in a parsed XML document, the default mccmnc that a channel maps a network code to.
 * Top-level channel elements whose value attribute equals the channel are scanned for restrict
 * children. The first restrict whose exchange attribute contains the given mccmnc supplies its
 * default attribute.
 */
package com.valriza.util;

import android.content.Context;

import com.valriza.CocosXmlParser;
import com.valriza.LogTag;

import java.io.InputStream;
import java.util.Iterator;

import org.dom4j.Element;

public class ChannelsParser extends CocosXmlParser {

    private static final String CHANNEL_TAG = "channel";
    private static final String CHANNEL_VALUE = "value";
    private static final String RESTRICT_TAG = "restrict";
    private static final String EXCHANGE_MCCMNC = "exchange";
    private static final String DEFAULT_MCCMNC = "default";

    public ChannelsParser(Context context, InputStream is) {
        // Parsing and the inherited doc field come from CocosXmlParser; this constructor only
        // passes the fixed string through.
        super(context, is, "111222");
    }

    public String getDefaultMccmnc(String channel, String mccmnc) {
        LogTag.debug("getDefaultMccmnc(): channel=" + channel + ", mccmnc=" + mccmnc);

        String defaultMccmnc = null;

        try {
            Iterator<?> channelIterator = doc.getRootElement().elementIterator();

            // The label lets a match in the inner loop end both loops, so the first matching
            // restrict in document order wins.
            channelLoop: while (channelIterator.hasNext()) {
                Element channelElement = (Element) channelIterator.next();

                if (!CHANNEL_TAG.equals(channelElement.getName()))
                    continue;

                // A channel element without a value attribute throws here, and the empty catch
                // below turns that into a null result.
                if (!channelElement.attribute(CHANNEL_VALUE).getText().equals(channel))
                    continue;

                Iterator<?> settingIterator = channelElement.elementIterator();
                Element settingElement;

                while (settingIterator.hasNext()) {
                    settingElement = (Element) settingIterator.next();

                    if ((RESTRICT_TAG.equals(settingElement.getName()))
                            && settingElement.attribute(EXCHANGE_MCCMNC).getText().contains(mccmnc)) {
                        defaultMccmnc = settingElement.attribute(DEFAULT_MCCMNC).getText();
                        break channelLoop;
                    }
                }
            }

        } catch (Exception e) {
        }

        // null when no channel and restrict pair matched or the lookup threw.
        return defaultMccmnc;
    }
}
