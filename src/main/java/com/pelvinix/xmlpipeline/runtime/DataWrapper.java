package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * The data that travels on an edge, with its type code and content type. Byte-based wrappers
 * (file, URL, input stream, text) read their bytes; tree-based wrappers (DOM, node, tiny tree) are
 * written through a copy transformer. The type codes are compared by identity.
 */
public abstract class DataWrapper
{
    /**
     * Each code's int value is also the index of its name in s_dataNames, so a new code needs its
     * name at the same position there.
     */
    public static final Integer DATA_DOM            = new Integer(1);
    public static final Integer DATA_NODE           = new Integer(2);
    public static final Integer DATA_SAX            = new Integer(3);
    public static final Integer DATA_FILE           = new Integer(4);
    public static final Integer DATA_URL            = new Integer(5);
    public static final Integer DATA_TEXT           = new Integer(6);
    public static final Integer DATA_INPUT_STREAM   = new Integer(7);
    public static final Integer DATA_OUTPUT_STREAM  = new Integer(8);
    public static final Integer DATA_TINYTREE       = new Integer(9);
    public static final Integer DATA_SAXON_SEQUENCE = new Integer(10);
    public static final Integer DATA_DDXQ_SEQUENCE  = new Integer(11);
    public static final Integer DATA_XQJ_SEQUENCE   = new Integer(12);
    public static final Integer DATA_OBJECT         = new Integer(13);

    /**
     * Entry 0 is the fallback that getDataName returns for a null or out-of-range code.
     */
    private static final String[] s_dataNames = {
        "unknown", "DOM", "Node", "SAX", "File", "URL", "Text", "InputStream", "OutputStream",
        "TinyTree", "SaxonSequence", "DDXQSequence", "XQJSequence", "Object"
    };

    /**
     * Looks up by int value rather than by identity: DATA_URL (5) gives "URL", while 14, -1 or
     * null give "unknown".
     */
    public static String getDataName(Integer type)
    {
        if (type == null || type.intValue() < 0 || type.intValue() >= s_dataNames.length)
            return s_dataNames[0];
        return s_dataNames[type.intValue()];
    }

    /**
     * The class of this object depends on m_type: a File, a URL string, an InputStream, a String,
     * a Document, a Node or a tiny tree root.
     */
    private Object m_object;
    private Integer m_type;
    private Environment m_env;
    private ContentType m_contentType;
    /**
     * Each subclass constructor sets this and it may stay null; TextWrapper never sets it.
     */
    protected String m_systemId;

    protected DataWrapper(Object obj, Integer type, Environment env, ContentType contentType)
    {
        m_object = obj;
        m_type = type;
        m_env = env;
        // A null content type becomes UNKNOWN, which isParsable accepts, so data with no content
        // type can still be parsed as markup.
        m_contentType = (contentType == null) ? ContentType.UNKNOWN : contentType;
    }

    public Object getObject()
    {
        return m_object;
    }

    protected void setObject(Object obj)
    {
        m_object = obj;
    }

    public Integer getType()
    {
        return m_type;
    }

    public boolean isType(Integer type)
    {
        // Compares by reference, so callers must pass the shared constants themselves; an equal
        // Integer built elsewhere does not match.
        return m_type == type;
    }

    public Environment getEnvironment()
    {
        return m_env;
    }

    /**
     * Needs a non-null environment, as do convertTo, writeSAX and every other method that reaches
     * the manager.
     */
    public RuntimeManager getManager()
    {
        return m_env.getManager();
    }

    public ContentType getContentType()
    {
        return m_contentType;
    }

    public String getSystemId()
    {
        // When no system ID is set, as for TextWrapper, toString and error messages show a
        // translated placeholder instead.
        return (m_systemId == null) ? Translate.format("pp.copy.Unknown") : m_systemId;
    }

    /**
     * Marks the data as handed on; only wrappers that can be read once care.
     */
    public void setUsed()
    {
    }

    /**
     * True when the data can be read any number of times.
     */
    public boolean canReuse()
    {
        return true;
    }

    public boolean canCopy()
    {
        // getCopy below does not consult this flag; it decides by canReuse alone.
        return false;
    }

    public DataWrapper getCopy() throws Exception
    {
        // Data that can be read again is returned as it is, with no duplicate made; otherwise this
        // base class has no way to copy it and throws.
        if (canReuse())
            return this;
        throw new PipelineException(Translate.format("pp.dw.NoCopy", toString()));
    }

    public boolean hasTempFile()
    {
        // Among the wrappers shown, only a FileWrapper built with isTemp and an InputStreamWrapper
        // given a temporary file report one.
        return getTempFile() != null;
    }

    public File getTempFile()
    {
        return null;
    }

    protected RuntimeException noConvertTo(Integer type)
    {
        // Returns the exception instead of throwing it, so callers write "throw noConvertTo(type)"
        // and the compiler sees that the method ends there.
        return new RuntimeException(Translate.format("pp.dw.NoConvert", toString(), getDataName(type)));
    }

    public String toString()
    {
        return getDataName(m_type) + "(" + getSystemId() + ")";
    }

    /**
     * Markup may be parsed unless the content is known to be something else.
     */
    protected boolean isParsable()
    {
        // Compares the ContentType constants by reference.
        return m_contentType == ContentType.XML || m_contentType == ContentType.UNKNOWN;
    }

    /**
     * By default the data is serialized and read back.
     */
    public InputStream getInputStream() throws IOException
    {
        try
        {
            // An IOException passes through unchanged; any other failure from the conversion is
            // wrapped so that the method keeps its IOException signature.
            return convertTo(DATA_INPUT_STREAM).getInputStream();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw ioException(e);
        }
    }

    public Source getSource() throws IOException
    {
        // The system ID lets the parser resolve relative references; the DOM, node and tiny tree
        // wrappers override this to hand over their tree directly.
        return new StreamSource(getInputStream(), getSystemId());
    }

    public abstract void writeSAX(ContentHandler handler) throws Exception;

    public abstract void writeOutputStream(OutputStream os, String systemId) throws Exception;

    /**
     * Trees and parsable bytes can become trees; all data can be serialized.
     */
    public boolean canConvertTo(Integer type)
    {
        // Tree targets need parsable content, while file, text and stream targets are always
        // possible; URL is absent here, and only FileWrapper adds it.
        if (type == DATA_DOM || type == DATA_NODE || type == DATA_SAX || type == DATA_TINYTREE)
            return isParsable();
        return type == DATA_FILE || type == DATA_TEXT || type == DATA_INPUT_STREAM;
    }

    public DataWrapper convertTo(Integer type) throws Exception
    {
        // The trace runs before the identity check, so even a conversion to the wrapper's own type
        // is logged.
        getManager().traceConversions(this, type);
        if (isType(type))
            return this;
        if ((type == DATA_DOM || type == DATA_NODE) && isParsable())
        {
            // Both tree targets parse once; a node target wraps the document element, not the
            // Document itself.
            Document dom = toDocument();
            if (type == DATA_DOM)
                return new DOMWrapper(dom, m_systemId, getEnvironment());
            return new NodeWrapper(dom.getDocumentElement(), m_systemId, getEnvironment());
        }
        if (type == DATA_TINYTREE && isParsable())
        {
            // Only Saxon's copy transformer builds a tiny tree.
            TinyBuilder builder = new TinyBuilder();
            // Byte wrappers feed their input stream here through getSource; tree wrappers feed
            // their tree.
            getManager().getSaxonNullTransformer().transform(getSource(), builder);
            return new TinyTreeWrapper(builder, getEnvironment());
        }
        if (type == DATA_FILE)
        {
            // The manager deletes the temp file when it closes.
            File tmpFile = getManager().createTempFile("ppDW", ".xml");
            // The file is written with its own URI as system ID, and the stream is closed even
            // when writing fails.
            OutputStream os = new FileOutputStream(tmpFile);
            try
            {
                writeOutputStream(os, tmpFile.toURI().toString());
            }
            finally
            {
                os.close();
            }
            // The true flag makes getTempFile report this file.
            return new FileWrapper(tmpFile, getEnvironment(), true, getContentType());
        }
        if (type == DATA_INPUT_STREAM)
            return new InputStreamWrapper(getInputStream(), m_systemId, null, getEnvironment(), getContentType());
        if (type == DATA_TEXT)
        {
            // Serializes into memory, then decodes the bytes as UTF-8 to build the string.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeOutputStream(bytes, getSystemId());
            return new TextWrapper(bytes.toString("UTF-8"), getEnvironment(), getContentType());
        }
        // URL and any other target not handled above end here, with a message naming both this
        // wrapper and the requested type.
        throw noConvertTo(type);
    }

    protected Document toDocument() throws Exception
    {
        // ByteWrapper parses its bytes and TreeWrapper copies its tree; a wrapper with neither
        // override cannot become a DOM.
        throw noConvertTo(DATA_DOM);
    }

    private static IOException ioException(Exception e)
    {
        // initCause keeps the original exception and its stack trace behind the wrapped message.
        IOException ioe = new IOException(e.toString());
        ioe.initCause(e);
        return ioe;
    }

    /**
     * Data held as bytes: a file, a URL, an input stream or a text.
     */
    public abstract static class ByteWrapper extends DataWrapper
    {
        protected ByteWrapper(Object obj, Integer type, Environment env, ContentType contentType)
        {
            super(obj, type, env, contentType);
        }

        public abstract InputStream getInputStream() throws IOException;

        protected InputSource getInputSource() throws IOException
        {
            InputSource source = new InputSource(getInputStream());
            // The system ID lets the parser resolve relative entities and includes against the
            // data's location.
            source.setSystemId(getSystemId());
            return source;
        }

        public void writeSAX(ContentHandler handler) throws Exception
        {
            getManager().traceConversions(this, DATA_SAX);
            // Parses straight into the handler, with no intermediate tree.
            getManager().getXMLReader(handler).parse(getInputSource());
        }

        public void writeOutputStream(OutputStream os, String systemId) throws Exception
        {
            getManager().traceConversions(this, DATA_OUTPUT_STREAM);
            InputStream is = getInputStream();
            try
            {
                // Copies the bytes in 8 KB chunks until read reports the end. The input is closed
                // here, but os is left open for the caller, as convertTo closes it for temporary
                // files.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) > 0)
                    os.write(buffer, 0, count);
            }
            finally
            {
                is.close();
            }
        }

        protected Document toDocument() throws Exception
        {
            // Builds the document with the manager's shared document builder.
            return getManager().getDocumentBuilder().parse(getInputSource());
        }
    }

    public static class FileWrapper extends ByteWrapper
    {
        private boolean m_isTemp;

        /**
         * @param isTemp true when the file is a temporary one to be deleted after use
         */
        public FileWrapper(File file, Environment env, boolean isTemp, ContentType contentType)
        {
            super(file, DATA_FILE, env, contentType);
            m_isTemp = isTemp;
            // The file's URI doubles as the system ID; convertTo to URL reuses it.
            m_systemId = file.toURI().toString();
        }

        public File getFile()
        {
            return (File) getObject();
        }

        public File getTempFile()
        {
            // A file the caller still owns is not reported, so it is not treated as temporary.
            return m_isTemp ? getFile() : null;
        }

        public InputStream getInputStream() throws IOException
        {
            return new FileInputStream(getFile());
        }

        public boolean canConvertTo(Integer type)
        {
            return type == DATA_URL || super.canConvertTo(type);
        }

        public DataWrapper convertTo(Integer type) throws Exception
        {
            // A URL conversion only wraps the file's URI; nothing is copied.
            if (type == DATA_URL)
                return new UrlWrapper(m_systemId, null, getEnvironment(), getContentType());
            return super.convertTo(type);
        }
    }

    public static class UrlWrapper extends ByteWrapper
    {
        public UrlWrapper(String url, String baseURI, Environment env, ContentType contentType)
        {
            super(url, DATA_URL, env, contentType);
            // Resolves the URL against baseURI, which may be null, and stores the canonical form
            // that getInputStream opens.
            m_systemId = StUrl.newInstance(url, baseURI).getCanonical();
        }

        /**
         * Opened through the manager's resolver, which may redirect the URL.
         */
        public InputStream getInputStream() throws IOException
        {
            InputStream is = getManager().getResolver().createInputStream(m_systemId, null);
            // The resolver returns null when it cannot open the URL; this turns that into an
            // IOException that names the URL.
            if (is == null)
                throw new IOException(Translate.format("pp.data.CantOpen", m_systemId));
            return is;
        }

        public DataWrapper convertTo(Integer type) throws Exception
        {
            // A local file URL becomes a FileWrapper with isTemp false, so the file is read in
            // place and not marked temporary; other URLs fall back to the base class, which writes
            // a temporary copy.
            String path = StUrl.newInstance(m_systemId).getLocalFilePath();
            if (type == DATA_FILE && path != null)
                return new FileWrapper(new File(path), getEnvironment(), false, getContentType());
            return super.convertTo(type);
        }
    }

    /**
     * A stream can be read once; a copy first reads it into memory.
     */
    public static class InputStreamWrapper extends ByteWrapper
    {
        private File m_tmpFile;
        /**
         * Filled by the first getCopy; from then on every read is served from this array.
         */
        private byte[] m_bytes;
        private boolean m_used;

        /**
         * @param tmpFile the temporary file the stream reads, or null
         */
        public InputStreamWrapper(InputStream is, String systemId, File tmpFile, Environment env, ContentType contentType)
        {
            super(is, DATA_INPUT_STREAM, env, contentType);
            m_systemId = systemId;
            m_tmpFile = tmpFile;
        }

        public File getTempFile()
        {
            return m_tmpFile;
        }

        public InputStream getInputStream() throws IOException
        {
            if (m_bytes != null)
                return new ByteArrayInputStream(m_bytes);
            // Before buffering, every call returns the one underlying stream, so bytes consumed by
            // one reader are gone for the next.
            return (InputStream) getObject();
        }

        public void setUsed()
        {
            m_used = true;
        }

        public boolean canReuse()
        {
            // The stream becomes reusable only after getCopy has buffered it into memory.
            return m_bytes != null;
        }

        public boolean canCopy()
        {
            // An unused stream can still be buffered; once it has been handed on without
            // buffering, its bytes may already be consumed.
            return !m_used || m_bytes != null;
        }

        public DataWrapper getCopy() throws Exception
        {
            if (m_bytes == null)
            {
                // The first call drains the original stream through writeOutputStream, which also
                // closes it.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeOutputStream(bytes, m_systemId);
                m_bytes = bytes.toByteArray();
            }
            // The copy shares the buffered array and has no temporary file; later calls skip the
            // buffering and reuse the array.
            return new InputStreamWrapper(new ByteArrayInputStream(m_bytes), m_systemId, null, getEnvironment(), getContentType());
        }
    }

    public static class TextWrapper extends ByteWrapper
    {
        public TextWrapper(String text, Environment env, ContentType contentType)
        {
            super(text, DATA_TEXT, env, contentType);
        }

        public String getText()
        {
            return (String) getObject();
        }

        public InputStream getInputStream() throws IOException
        {
            // Encodes the text as UTF-8; getInputSource below bypasses these bytes when parsing.
            return new ByteArrayInputStream(getText().getBytes("UTF-8"));
        }

        /**
         * Markup is parsed from the characters, so a declared encoding does not matter.
         */
        protected InputSource getInputSource()
        {
            InputSource source = new InputSource(new StringReader(getText()));
            // The system ID stays null, as TextWrapper never sets it.
            source.setSystemId(m_systemId);
            return source;
        }
    }

    /**
     * Data held as a tree, written through a copy transformer.
     */
    public abstract static class TreeWrapper extends DataWrapper
    {
        protected TreeWrapper(Object obj, Integer type, Environment env, ContentType contentType)
        {
            super(obj, type, env, contentType);
        }

        protected Transformer getCopyTransformer() throws PipelineException
        {
            // The DOM and node wrappers use this generic copy transformer; TinyTreeWrapper
            // overrides it.
            return getManager().getNullTransformer();
        }

        public InputStream getInputStream() throws IOException
        {
            // Serializes the whole tree into memory on each call, so every caller gets its own
            // stream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                writeOutputStream(bytes, getSystemId());
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw ioException(e);
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        }

        public void writeSAX(ContentHandler handler) throws Exception
        {
            getManager().traceConversions(this, DATA_SAX);
            // An identity copy that replays the tree as SAX events into the handler.
            getCopyTransformer().transform(getSource(), new SAXResult(handler));
        }

        public void writeOutputStream(OutputStream os, String systemId) throws Exception
        {
            getManager().traceConversions(this, DATA_OUTPUT_STREAM);
            StreamResult result = new StreamResult(os);
            result.setSystemId(systemId);
            getCopyTransformer().transform(getSource(), result);
        }

        protected Document toDocument() throws Exception
        {
            // Copies the tree into a new document from the manager; a DOM wrapper asked for a DOM
            // never gets here, as convertTo returns it first.
            Document dom = getManager().newDocument();
            getCopyTransformer().transform(getSource(), new DOMResult(dom));
            return dom;
        }
    }

    public static class DOMWrapper extends TreeWrapper
    {
        public DOMWrapper(Document dom, String systemId, Environment env)
        {
            super(dom, DATA_DOM, env, ContentType.XML);
            m_systemId = systemId;
        }

        public DOMWrapper(Document dom, Environment env)
        {
            this(dom, null, env);
        }

        public DOMWrapper(DOMResult result, Environment env)
        {
            // The result's node may be the Document itself or a node inside one; ownerDocument
            // takes the document in either case.
            this(ownerDocument(result.getNode()), result.getSystemId(), env);
        }

        private static Document ownerDocument(Node node)
        {
            return (node instanceof Document) ? (Document) node : node.getOwnerDocument();
        }

        public Document getDocument()
        {
            return (Document) getObject();
        }

        public Source getSource()
        {
            return new DOMSource(getDocument(), m_systemId);
        }
    }

    public static class NodeWrapper extends TreeWrapper
    {
        public NodeWrapper(Node node, String systemId, Environment env)
        {
            super(node, DATA_NODE, env, ContentType.XML);
            m_systemId = systemId;
        }

        public Source getSource()
        {
            // The wrapped node is passed as it is, without copying; m_systemId may be null.
            return new DOMSource((Node) getObject(), m_systemId);
        }
    }

    public static class TinyTreeWrapper extends TreeWrapper
    {
        public TinyTreeWrapper(TinyBuilder builder, Environment env)
        {
            super(builder.getCurrentRoot(), DATA_TINYTREE, env, ContentType.XML);
            // The system ID comes from the root that the builder has just built.
            m_systemId = builder.getCurrentRoot().getSystemId();
        }

        /**
         * Only Saxon's transformer reads a tiny tree.
         */
        protected Transformer getCopyTransformer() throws PipelineException
        {
            return getManager().getSaxonNullTransformer();
        }

        public Source getSource()
        {
            // The Saxon NodeInfo is itself a Source, so no adapter is needed.
            return (NodeInfo) getObject();
        }
    }
}
