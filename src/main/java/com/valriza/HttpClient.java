package com.valriza;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class HttpClient {
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static ConfigXmlParser parser;

    static {
        client.setMaxConnections(100);
        client.setTimeout(10000);
    }

    public static void get(Context ctx, String method, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        String absoluteUrl = getAbsoluteUrl(method, url);
        LogTag.info("get[%s]", absoluteUrl);
        getAsyncHttpClient().get(ctx, absoluteUrl, params, responseHandler);
    }

    private static String getAbsoluteUrl(int para, String relativeUrl)
    {
        try
        {
            if ( !Boolean.parseBoolean(parser.getTestMode())
                    || TextUtils.isEmpty(parser.getTestServer()))
            {
                // test mode off
            }
            else
            {
                // test mode on
                return new StringBuilder(parser.getTestServer()).append("/api/sdk").append(relativeUrl).toString();
            }
        }
        catch (Exception e)
        {
            // fall back to the default server
        }

        String absUrl = null;

        switch (para)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 100:
        case 101:
        case 102:
        case 103:
        case 200:
        case 201:
            absUrl = "https://journal.sdk-host.example/api/sdk" + relativeUrl;
            break;
        default:
            break;
        }

        return absUrl;
    }

    private static String getAbsoluteUrl(String method, String relativeUrl)
    {
        String absUrl = method + relativeUrl;

        try
        {
            if ( !Boolean.parseBoolean(parser.getTestMode())
                    || TextUtils.isEmpty(parser.getTestServer()))
            {
                // test mode off
            }
            else
            {
                // test mode on
                absUrl = new StringBuilder(parser.getTestServer()).append(relativeUrl).toString();
            }
        }
        catch (Exception e)
        {
            // keep the given base url
        }

        return absUrl;
    }

    public static AsyncHttpClient getAsyncHttpClient()
    {
        return client;
    }

    public static void make(Context ctx)
    {
        try
        {
            InputStream in = ctx.getResources().getAssets().open(ConfigXmlParser.FILENAME);
            parser = new ConfigXmlParser(ctx, in);
        }
        catch (Exception e)
        {
            parser = new ConfigXmlParser(ctx);
        }
    }

    public static void post(Context ctx, int para, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        String url = null;

        switch (para)
        {
            case 0:
                url = getAbsoluteUrl(para, "/config");
                break;
            case 1:
                url = getAbsoluteUrl(para, "/order");
                break;
            case 2:
                url = getAbsoluteUrl(para, "/status");
                break;
            case 3:
                url = getAbsoluteUrl(para, "/switchtime");
                break;
            case 4:
                url = getAbsoluteUrl(para, "/switchresult");
                break;
            case 5:
                params.put("uptype", String.valueOf(0));
                url = getAbsoluteUrl(para, "/upload");
                break;
            case 6:
                params.put("uptype", String.valueOf(1));
                url = getAbsoluteUrl(para, "/upload");
                break;
            case 7:
                params.put("uptype", String.valueOf(2));
                url = getAbsoluteUrl(para, "/upload");
                break;
            case 8:
                url = getAbsoluteUrl(para, "/updateresult");
                break;
            case 9:
                params.put("uptype", String.valueOf(3));
                url = getAbsoluteUrl(para, "/upload");
                break;
            case 10:
                params.put("uptype", String.valueOf(4));
                url = getAbsoluteUrl(para, "/upload");
                break;
            case 12:
                url = getAbsoluteUrl(para, "/customtheme");
                break;
            case 100:
                url = getAbsoluteUrl(para, "/syncSdkInfo");
                break;
            case 101:
                url = getAbsoluteUrl(para, "/postPayType");
                break;
            case 102:
                url = getAbsoluteUrl(para, "/uploadCrashInfo");
                break;
            case 103:
                url = getAbsoluteUrl(para, "/exit");
                break;
            case 200:
                url = getAbsoluteUrl(para, "/requestEvent");
                break;
            case 201:
                url = getAbsoluteUrl(para, "/uploadEvent");
                break;
            default:
                break;
        }

        LogTag.info("post[%s]", url);
        getAsyncHttpClient().post(ctx, url, params, responseHandler);
    }

    public static void post(Context ctx, String method, String relativeUrl, String jsonOrXml, CharSequence contentType, AsyncHttpResponseHandler responseHandler)
    {
        try
        {
            StringEntity entity = new StringEntity(jsonOrXml, Xml.Encoding.UTF_8.toString());
            entity.setContentType(new BasicHeader("Content-Type", contentType.toString()));

            post(ctx, method, relativeUrl, entity, contentType, responseHandler);
        }
        catch (Exception e)
        {
            LogTag.verbose("http post error: " + e);
        }
    }

    public static void post(Context ctx, String method, String url, HttpEntity entity, CharSequence contentType, AsyncHttpResponseHandler responseHandler)
    {
        String absoluteUrl = getAbsoluteUrl(method, url);
        LogTag.info("post[%s]", absoluteUrl);
        getAsyncHttpClient().post(ctx, absoluteUrl, entity, contentType.toString(), responseHandler);
    }

    public static void post(Context ctx, String method, String url, JSONObject jsonObj, AsyncHttpResponseHandler responseHandler)
    {
        post(ctx, method, url, jsonObj.toString(), "application/json", responseHandler);
    }
}
