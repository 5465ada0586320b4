/*
 * Reads XML text from an HTTP POST response or from a file, falling back to an app asset, and
 * parses it into a DOM Document. It also reads and replaces text-node values in that tree and
 * writes XML strings back to a file. getXmlFromUrl or readXMLFromFile produce the string that
 * getDomElement parses. getValue and getElementAttribute read from the resulting elements, and
 * setValue edits text in place. The loading and parsing methods log failures through LogTag and
 * return null instead of throwing.
 */
package com.valriza;

import android.content.Context;
import android.content.res.AssetManager;

import com.valriza.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class XMLParser
{
	Document getDomElement(String xml)
	{
		Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            // Refuse external entities where the parser supports these features
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // A parser that rejects either feature only has this logged, and parsing goes on with
            // its default settings.
            LogTag.verbose(e.toString());
        }
        try
        {
    
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The string is supplied as characters rather than bytes, so the parser reads it as
            // already decoded text.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 
        }
        catch (ParserConfigurationException e)
        {
            // Any setup, parse or read failure returns null, so callers must check the Document
            // before using it.
            LogTag.verbose(e.toString());
            return null;
        }
        catch (SAXException e)
        {
        	LogTag.verbose(e.toString());
            return null;
        }
        catch (IOException e)
        {
            LogTag.verbose(e.toString());
            return null;
        }
        return doc;
	}
	
	String getElementAttribute(Element item, String name)
	{
		return item.getAttribute(name);
 	}
	
	/**
	 * Returns the value of the first direct child that is a text node, scanning siblings in order.
	 * A null node, a childless node, or one whose children are only elements or CDATA sections
	 * yields an empty string. For <name><b/>Ann</name> it skips b and returns Ann; for a newline
	 * before <b/>, it returns that whitespace.
	 */
	final String getElementValue(Node elem)
	{
		Node child;
	    if( elem != null)
	    {
	        if (elem.hasChildNodes())
	        {
	            for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() )
	            {
	                if( child.getNodeType() == Node.TEXT_NODE)
	                {
	                	return child.getNodeValue();
	                }
	            }
	        }
	    }
	    return "";
	}
	
	/**
	 * Matches descendants at any depth below item, in document order, and reads the first.
	 * nodes.item(0) is null when nothing matches, which getElementValue turns into an empty
	 * string.
	 */
	String getValue(Element item, String tagName)
	{
		NodeList nodes = item.getElementsByTagName(tagName);
		return this.getElementValue(nodes.item(0));
	}
	
	/**
	 * Sends a POST with no body to url and blocks until the whole response body is read into a
	 * string by EntityUtils. A protocol or I/O failure is logged and yields null.
	 */
	String getXmlFromUrl(String url)
	{
		String xml = null;
		try 
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            xml = EntityUtils.toString(httpEntity);
		} 
		catch (UnsupportedEncodingException e) 
		{
			LogTag.verbose(e.toString());
		} 
		catch (ClientProtocolException e)
		{
			LogTag.verbose(e.toString());
		} 
		catch (IOException e)
		{
			LogTag.verbose(e.toString());
		}

        return xml;
	}
	
	/**
	 * Returns the full contents decoded as UTF-8 of the file FileUtil finds under filePath, or of
	 * the asset with the same fileName when that file cannot be opened. Returns null when neither
	 * can be read.
	 */
	String readXMLFromFile(Context context, String filePath, String fileName)
	{
		FileUtil fUtil = new FileUtil(context, filePath);
		File file = fUtil.getFile(fileName);
		InputStream instream = null;
		
		try
        {
			instream = new FileInputStream(file);
        }
		catch (FileNotFoundException e) 
        {
			// Fall back to the copy bundled in the assets
			AssetManager am = context.getAssets();
            try
            {
            	instream = am.open(fileName);
            }
            catch (IOException e1)
            {
            	LogTag.verbose(e.toString());
            }
        }

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try
        {
            // If neither source opened, instream is null here and building the reader throws,
            // which the catch below turns into a null result.
            Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1)
            {
                writer.write(buffer, 0, n);
            }
            
            // Only the underlying stream is closed; the reader and writer hold no other resources.
            instream.close();
        }
        catch (Exception e)
        {
        	LogTag.verbose(e.toString());
        	if (instream != null)
        	{
        		try
                {
        			instream.close();
                }
                catch (IOException e1) 
                {
                }
        	}
        	
        	return null;
        }
 
        return writer.toString();
	}
	
	/**
	 * Replaces the value of every direct text-node child, not just the first one that
	 * getElementValue reads. An element with no text child, such as an empty element, is left
	 * unchanged.
	 */
	void setValue(Element item, String value)
	{
		Node child;
	    if( item != null)
	    {
	        if (item.hasChildNodes())
	        {
	            for( child = item.getFirstChild(); child != null; child = child.getNextSibling() )
	            {
	                if( child.getNodeType() == Node.TEXT_NODE)
	                {
	                	child.setNodeValue(value);
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Writes xmlDoc to the file FileUtil returns for fileName, replacing any earlier content,
	 * using OutputStreamWriter's default charset. Errors are logged, not thrown.
	 */
	void writeXMLToFile(Context context, String filePath, String fileName, String xmlDoc)
	{
		FileOutputStream fOut = null;
        OutputStreamWriter outputWriter = null;
        try
        {
        	FileUtil fUtil = new FileUtil(context, filePath);
			File file = fUtil.getFile(fileName, true);
            fOut = new FileOutputStream(file);
            outputWriter = new OutputStreamWriter(fOut);
            outputWriter.write(xmlDoc);
            outputWriter.flush();
        }
        catch (Exception e)
        {
       	 	LogTag.verbose("writeXMLToFile error: " + e);
        }
        finally
        {
       	 	try
        	{
       	 		// Closing in finally releases the file handle even when the write fails part-way.
       	 		if (outputWriter != null)
       	 		{
       	 			outputWriter.close();
       	 		}
       	 		if (fOut != null)
       	 		{
       	 			fOut.close();
       	 		}
        	}
        	catch (IOException e)
        	{
        		LogTag.verbose(e.toString());
        	}
        }
	}
}
