/*
 * Loads an XML document, optionally decrypted with a key, and keeps it in doc; it can then rewrite
 * it as a pretty-printed UTF-8 file in the data directory. Subclasses add behaviour through hooks:
 * the visit methods receive each element and attribute once the document is loaded, and
 * buildXml(Document, Map) fills a fresh document from a map. Both constructors load eagerly, so
 * the visit hooks run before a subclass constructor body. Only instances created with a filename
 * can save, because every write path checks filename first.
 */
package com.valriza;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class CocosXmlParser {

    /**
     * Chunk size in bytes for stream reads and in chars for reading the saved file.
     */
    private static final int BUFFER_SIZE = 1024;
    
    private String filename;
    
    protected Context context;
    
    /**
     * Shared state: loading, both buildXml variants and setElement replace or modify it, and
     * getXmlBody returns null while it is null.
     */
    protected Document doc;
    
    /**
     * Forwards dom4j's traversal callbacks to the outer visit hooks, so accept walks the whole
     * tree and calls them for each element and attribute.
     */
    private class XmlVisitor extends VisitorSupport {

        @Override
        public void visit(Attribute node) {
            CocosXmlParser.this.visit(node);
        }

        @Override
        public void visit(Element node) {
            CocosXmlParser.this.visit(node);
        }
    }
    
    /**
     * 构造器
     */
    public CocosXmlParser(Context context, InputStream is, String key) {
        // A null stream is rejected here, unlike the filename constructor, which passes a null
        // stream on when the file cannot be opened.
        if (is == null) {
            throw new RuntimeException("InputStream is null!");
        }
        
        this.context = context;
        loadXml(is, key);
    }

    /**
     * 构造器
     */
    public CocosXmlParser(Context context, String filename) {
        this.context = context;
        
        if (filename == null) {
            throw new RuntimeException("FileName is null!");
        }
        
        this.filename = filename;
        loadXml(filename, null);
    }

    /**
     * 根据xml字符串建立Document
     */
    private Document buildXml(String xml) {
        // On a parse error doc keeps its previous value and null is returned, so nothing is saved.
        try {
            doc = DocumentHelper.parseText(xml);
            // Only the encoding in the XML declaration is set here; the file itself is written by
            // createXml.
            doc.setXMLEncoding(Xml.Encoding.UTF_8.toString());
        } catch (DocumentException e) {
            return null;
        }

        return doc;
    }

    /**
     * 将map转换成xml
     */
    private Document buildXml(Map<String, String> map) {
        // Replaces any loaded document with an empty one, so the hook starts from scratch and
        // earlier content is lost even if the hook adds nothing.
        doc = DocumentHelper.createDocument();
        if (doc != null) {
            doc.setXMLEncoding(Xml.Encoding.UTF_8.toString());
        }
        
        buildXml(doc, map);

        return doc;
    }
    
    /**
     * Hook for subclasses to add a root and children from map; the base version leaves the
     * document empty.
     */
    protected void buildXml(Document doc, Map<String, String> map) {}

    /**
     * 将doc内容同步到文件
     */
    private void createXml(Document doc) {
        
        // Instances built from a stream have no filename, so they never write; a failed parse also
        // stops here through a null doc.
        if (TextUtils.isEmpty(filename) || doc == null) {
            return;
        }
        
        XMLWriter writer = null;
        try {
            FileUtil fu = new FileUtil(context, Config.DATA_DIR);

            // Indentation is off and text is trimmed: each node goes on its own line, and leading
            // or trailing whitespace in text is dropped when saved.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setIndent(false);
            format.setNewlines(true);
            format.setTrimText(true);
    
            writer = new XMLWriter(
                    new FileWriter(fu.getFile(filename, true)), format);
            writer.write(doc);
        } catch (Exception e) {
            LogTag.verbose("createXml error: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LogTag.verbose("createXml error: " + e);
                }
            }
        }
    }
    
    public void createXml(String xml) {
        Document doc = buildXml(xml);
        createXml(doc);
    }
    
    /**
     * Builds a new document through the buildXml(Document, Map) hook, then saves it.
     */
    public void createXml(Map<String, String> map) {
        Document doc = buildXml(map);
        createXml(doc);
    }

    /**
     * 解密
     */
    private String decryptionMapperFile(InputStream is, String copyright) throws Exception {
        return PBAESUtils.decrypt(copyright, getBytes(is));
    }

    /**
     * 获取流中的数据
     */
    private String getBytes(InputStream is) throws Exception {
        // Drains the stream to its end and closes it, so the caller cannot reuse it. The bytes
        // become a String in the platform default charset.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        byte[] buf = new byte[BUFFER_SIZE];
        while ((len = is.read(buf, 0, BUFFER_SIZE)) != -1) {
            bos.write(buf, 0, len);
            bos.flush();
        }

        if (is != null) {
            is.close();
        }
        
        return bos.toString();
    }

    /**
     * 解析xml流
     */
    private Document getDocument(InputStream is, String key) {
        InputStream stream = is;
        try {
            // With no key the stream is parsed directly; otherwise the decrypted text is parsed.
            if (!TextUtils.isEmpty(key)) {
                String xml = decryptionMapperFile(is, key);
                
                if (!TextUtils.isEmpty(xml)) {
                    stream = new ByteArrayInputStream(xml.getBytes());
                }
            }
            
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {}
            doc = reader.read(stream);
        } catch (Exception e) {
            // Any decrypt or parse error leaves doc unchanged and is only logged; on first load
            // that means doc stays null.
            LogTag.verbose("getDocument error: " + e);
        } finally {
            // Closes whichever stream was parsed, the caller's or the in-memory copy.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    
                }
            }
        }

        return doc;
    }
    
    /**
     * 解析xml文件
     */
    private void loadXml(InputStream is, String key) {
        doc = getDocument(is, key);
        if (doc != null) {
            // Runs the visit hooks over the freshly loaded tree; skipped when loading failed.
            doc.accept(new XmlVisitor());
        }
    }

    /**
     * 解析xml流
     */
    private void loadXml(String filename, String key) {
        FileUtil fu = new FileUtil(context, Config.DATA_DIR);
        // If the file cannot be opened the exception is ignored and a null stream is passed on to
        // getDocument.
        File f = fu.getFile(filename);
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(f));
        } catch (FileNotFoundException e) {
        }
        
        loadXml(is, key);
    }
    
    /**
     * 添加dom节点
     */
    protected Element addElement(Element parent, String name) {
        return addElement(parent, name, null);
    }
    
    /**
     * 添加dom节点
     */
    protected Element addElement(Element parent, String name, String text) {
        // Returns null without changing the tree when parent is null or name is empty; an empty
        // text leaves the new element without text.
        Element child = null;
        
        if (parent == null || TextUtils.isEmpty(name)) {
            return child;
        }
        
        child = parent.addElement(name);
        if (!TextUtils.isEmpty(text)) {
            child.setText(text);
        }
        
        return child;
    }
    
    /**
     * 获取xml字符串
     */
    public String getXmlBody() {
        return getXmlBody(null);
    }
    
    /**
     * 获取xml字符串
     */
    public String getXmlBody(String s) {
        // Returns the saved file's contents, not a serialisation of doc, so unsaved changes are
        // absent; any read error yields null.
        String xml = null;
        if (doc == null) {
            return xml;
        }

        InputStream is = null;
        try {
            FileUtil fu = new FileUtil(context, Config.DATA_DIR);
            File f = fu.getFile(filename, false);
            is = new FileInputStream(f);
            
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] buf = new char[BUFFER_SIZE];
            
            Writer writer = new StringWriter();
            
            int n = 0;
            while ((n = reader.read(buf)) != -1) {
                writer.write(buf, 0, n);
            }
    
            xml = writer.toString();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }

        return xml;
    }

    /**
     * 获取文件
     */
    public File getXmlFile() {
        FileUtil fu = new FileUtil(context, Config.DATA_DIR);
        return fu.getFile(filename);
    }
    
    /**
     * Sets the text of each direct child of the root whose name equals tagName, then saves. For
     * root <r><a/><b/><a/></r>, setElement("1", "a") sets both a elements, leaves b, and touches
     * no nested matches. Saving still runs when doc is null, but createXml then returns at once.
     */
    protected void setElement(String text, String tagName) {
        if (doc != null) {
       
            @SuppressWarnings("rawtypes")
            Iterator it = doc.getRootElement().elementIterator();
            while (it.hasNext()) {
                Element e = (Element)it.next();
                if (tagName.equals(e.getName())) {
                    e.setText(text);
                }
            }
        }
        
        createXml(doc);
    }
    
    /**
     * Called for each attribute while the document is loaded; the base does nothing.
     */
    protected void visit(Attribute node) {}
    
    /**
     * Called for each element, the root included, while the document is loaded.
     */
    protected void visit(Element node) {}
}
