/*
 * Wraps one shared AsyncHttpClient for all SDK requests and works out the URL each request goes
 * to. make must run first to load the config parser, because URL resolution reads its test_mode
 * and test_server values. When test_mode parses as true and test_server is set, requests go to
 * that server instead. The post overload that takes a command code maps the code to a path on a
 * default host and adds an uptype parameter for upload commands. The other overloads take a base
 * URL plus a relative path, and string or JSON bodies are wrapped in a UTF-8 StringEntity before
 * sending.
 */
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
    /**
     * Shared by every caller, and configured once by the static block when the class loads.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Null until make runs.
     */
    private static ConfigXmlParser parser;

    static {
        client.setMaxConnections(100);
        // Timeout in milliseconds, so 10 seconds.
        client.setTimeout(10000);
    }

    public static void get(Context ctx, String baseUrl, String url, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        String absoluteUrl = getAbsoluteUrl(baseUrl, url);
        LogTag.info("get[%s]", absoluteUrl);
        // This path uses the base-URL resolver, so test mode replaces baseUrl here as well.
        getAsyncHttpClient().get(ctx, absoluteUrl, params, responseHandler);
    }

    private static String getAbsoluteUrl(int command, String relativeUrl)
    {
        try
        {
            // If make has not run, parser is null, and the NullPointerException is caught below so
            // the default host is used. Boolean.parseBoolean accepts only "true" (ignoring case),
            // so any other text or null leaves test mode off. With test mode on, a test_server
            // value S and the path /order give S/api/sdk/order.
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

        // Stays null for any command not listed below, and that null is returned to post.
        String absUrl = null;

        switch (command)
        {
        case NetConstants.COMMAND_GET_SDK:
        case NetConstants.COMMAND_GET_PAY_ID:
        case NetConstants.COMMAND_GET_PAY_RESULT:
        case NetConstants.COMMAND_GET_SDK_SWITCH_TIME:
        case NetConstants.COMMAND_POST_SDK_SWITCH_RESULT:
        case NetConstants.COMMAND_POST_LOG:
        case NetConstants.COMMAND_POST_UID:
        case NetConstants.COMMAND_POST_ACTIVEUSER:
        case NetConstants.COMMAND_POST_SERVICE_UPDATE_RESULT:
        case NetConstants.COMMAND_POST_FIRST_ACTIVE:
        case NetConstants.COMMAND_POST_ERROR_LOG:
        case NetConstants.COMMAND_GET_CUSTOM_THEME:
        case NetConstants.COMMAND_SYNC_SDK_INFO:
        case NetConstants.COMMAND_POST_PAY_TYPE:
        case NetConstants.COMMAND_UPLOAD_CRASH_INFO:
        case NetConstants.COMMAND_EXIT:
        case NetConstants.COMMAND_REQUEST_EVENT:
        case NetConstants.COMMAND_UPLOAD_EVENT:
            // Every known command shares one base, so the relative path alone tells them apart.
            absUrl = "https://journal.sdk-host.example/api/sdk" + relativeUrl;
            break;
        default:
            break;
        }

        return absUrl;
    }

    private static String getAbsoluteUrl(String baseUrl, String relativeUrl)
    {
        // Plain concatenation: exactly one of baseUrl and relativeUrl must supply the joining
        // slash.
        String absUrl = baseUrl + relativeUrl;

        try
        {
            // Unlike the command form, test mode here prepends only the test server, without
            // /api/sdk, and drops baseUrl entirely. A null parser again lands in the catch and
            // keeps baseUrl.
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

    /**
     * Must run before requests if test mode is to apply. The bundled asset is tried first, and if
     * opening it throws, the constructor that takes only a Context is used.
     */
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

    /**
     * Maps a command code to a path, adds any extra parameters, then posts to the resolved URL.
     */
    public static void post(Context ctx, int command, RequestParams params, AsyncHttpResponseHandler responseHandler)
    {
        String url = null;

        switch (command)
        {
            case NetConstants.COMMAND_GET_SDK:
                url = getAbsoluteUrl(command, "/config");
                break;
            case NetConstants.COMMAND_GET_PAY_ID:
                url = getAbsoluteUrl(command, "/order");
                break;
            case NetConstants.COMMAND_GET_PAY_RESULT:
                url = getAbsoluteUrl(command, "/status");
                break;
            case NetConstants.COMMAND_GET_SDK_SWITCH_TIME:
                url = getAbsoluteUrl(command, "/switchtime");
                break;
            case NetConstants.COMMAND_POST_SDK_SWITCH_RESULT:
                url = getAbsoluteUrl(command, "/switchresult");
                break;
            case NetConstants.COMMAND_POST_LOG:
                // The upload commands all go to /upload and differ only in the uptype value added
                // here, so params must be non-null for them.
                params.put("uptype", String.valueOf(NetConstants.m_UPLOAD_TYPE_LOG));
                url = getAbsoluteUrl(command, "/upload");
                break;
            case NetConstants.COMMAND_POST_UID:
                params.put("uptype", String.valueOf(NetConstants.m_UPLOAD_TYPE_UID));
                url = getAbsoluteUrl(command, "/upload");
                break;
            case NetConstants.COMMAND_POST_ACTIVEUSER:
                params.put("uptype", String.valueOf(NetConstants.m_UPLOAD_TYPE_ACTIVE_USER));
                url = getAbsoluteUrl(command, "/upload");
                break;
            case NetConstants.COMMAND_POST_SERVICE_UPDATE_RESULT:
                url = getAbsoluteUrl(command, "/updateresult");
                break;
            case NetConstants.COMMAND_POST_FIRST_ACTIVE:
                params.put("uptype", String.valueOf(NetConstants.m_UPLOAD_TYPE_FIRST_ACTIVE));
                url = getAbsoluteUrl(command, "/upload");
                break;
            case NetConstants.COMMAND_POST_ERROR_LOG:
                params.put("uptype", String.valueOf(NetConstants.m_UPLOAD_TYPE_ERROR));
                url = getAbsoluteUrl(command, "/upload");
                break;
            case NetConstants.COMMAND_GET_CUSTOM_THEME:
                url = getAbsoluteUrl(command, "/customtheme");
                break;
            case NetConstants.COMMAND_SYNC_SDK_INFO:
                url = getAbsoluteUrl(command, "/syncSdkInfo");
                break;
            case NetConstants.COMMAND_POST_PAY_TYPE:
                url = getAbsoluteUrl(command, "/postPayType");
                break;
            case NetConstants.COMMAND_UPLOAD_CRASH_INFO:
                url = getAbsoluteUrl(command, "/uploadCrashInfo");
                break;
            case NetConstants.COMMAND_EXIT:
                url = getAbsoluteUrl(command, "/exit");
                break;
            case NetConstants.COMMAND_REQUEST_EVENT:
                url = getAbsoluteUrl(command, "/requestEvent");
                break;
            case NetConstants.COMMAND_UPLOAD_EVENT:
                url = getAbsoluteUrl(command, "/uploadEvent");
                break;
            default:
                break;
        }

        // An unknown command leaves url null, and it is still logged and posted.
        LogTag.info("post[%s]", url);
        getAsyncHttpClient().post(ctx, url, params, responseHandler);
    }

    public static void post(Context ctx, String baseUrl, String relativeUrl, String jsonOrXml, CharSequence contentType, AsyncHttpResponseHandler responseHandler)
    {
        try
        {
            // If building the entity or sending throws, the exception is only logged and no
            // request is made, so responseHandler gets no callback from this path.
            StringEntity entity = new StringEntity(jsonOrXml, Xml.Encoding.UTF_8.toString());
            // The content type is set on the entity and also passed on separately to the client
            // below.
            entity.setContentType(new BasicHeader("Content-Type", contentType.toString()));

            post(ctx, baseUrl, relativeUrl, entity, contentType, responseHandler);
        }
        catch (Exception e)
        {
            LogTag.verbose("http post error: " + e);
        }
    }

    public static void post(Context ctx, String baseUrl, String url, HttpEntity entity, CharSequence contentType, AsyncHttpResponseHandler responseHandler)
    {
        String absoluteUrl = getAbsoluteUrl(baseUrl, url);
        LogTag.info("post[%s]", absoluteUrl);
        // contentType must be non-null, because toString is called on it.
        getAsyncHttpClient().post(ctx, absoluteUrl, entity, contentType.toString(), responseHandler);
    }

    public static void post(Context ctx, String baseUrl, String url, JSONObject jsonObj, AsyncHttpResponseHandler responseHandler)
    {
        // jsonObj must be non-null. It is serialized with toString and sent as an application/json
        // string body.
        post(ctx, baseUrl, url, jsonObj.toString(), "application/json", responseHandler);
    }
}
