package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
* CopyToUrl edge is a sink edge that copies the incoming Edge data
* to an Url.
*<p>CopyToUrl can accept incoming edge in various formats for writing
* to an Url:
* <ul>
* <li>OutputStream</li>
* <li>File</li>
* <li>SAX</li>
* <li>DOM</li>
* </ul>
* </p>
*/

public class CopyToUrl extends AbstractEdge
{
    protected String m_outputUrl;

    // set once an output stream or result has been handed out
    protected boolean m_usedOutputStream = false;

    protected DataType m_sourceDataType;

    public CopyToUrl (String outputurl, Environment env, DataType sourceDataType)
    {
        super (outputurl, env, sourceDataType, DataType.NONE);
        m_outputUrl = outputurl;
        m_sourceDataType = sourceDataType;
    }


    /**
     * Construct an anonymous unterminated pipe.
     */
    public CopyToUrl (String outputurl, Environment env)
    {
        // (do not call setSinkDataType()! Allow any input type)
        // However, construct a blank, unterminated pipe:
        super (outputurl, env, DataType.NONE, DataType.NONE);
        m_outputUrl = outputurl;
        m_sourceDataType = DataType.NONE;
    }

    /**
     * Ends the edge and cancels any deferred stream not yet opened, so a turned-off sink never
     * creates or truncates its output URL. A stream already opened cannot be cancelled; that case
     * is only reported as a warning.
     */
    public void turnOff()
    {
        if (isAlreadyOff())
            return;

        super.turnOff();
        if (m_deferredOutputStream != null)
        {
            try
            {
                m_deferredOutputStream.cancel();
            }
            catch (IOException e)
            {
                getManager().printlnError (
                    Translate.format ("pp.copy.Warning1", m_outputUrl));
            }
        }
    }


    public List getSinkChoices()
    {
        return s_InputChoices;
    }

    private static final List s_InputChoices =
        Arrays.asList (new Integer[] {
            DataWrapper.DATA_OUTPUT_STREAM,
            DataWrapper.DATA_FILE,
            DataWrapper.DATA_SAX,
            DataWrapper.DATA_DOM});

    /**
     * Create an output stream for the output.
     */
    public OutputStream getOutputStream()
    {
        // setData must not serialize the data again
        m_usedOutputStream = true;

        // Each call replaces the previous deferred stream, so turnOff() can only cancel the one
        // handed out most recently.
        m_deferredOutputStream = new DeferredOutputStream (
            this, m_outputUrl, getBaseURI(), getManager());
        return m_deferredOutputStream;
    }

    // ------------------------------------------------------

    /**
     * @return the output URL resolved against the base URI
     */
    public String getSystemId()
    {
        return FileHelpers.resolve (m_outputUrl, getBaseURI());
    }

    /**
     * Create an output StreamResult for the output.
     */
    public StreamResult getResult()
    {
        // Flags the stream as used before setData() runs, so data already written through this
        // result is not serialized a second time.
        m_usedOutputStream = true;
        String systemId = getSystemId();
        // The base URI is null here because systemId is already resolved; resolving it again
        // against the base would be wrong for a relative base.
        m_deferredOutputStream = new DeferredOutputStream (
            this, systemId, null, getManager());
        StreamResult result = new StreamResult (m_deferredOutputStream);
        result.setSystemId (systemId);
        return result;
    }

    // returns the output URL as given, unresolved
    public String getRelativeUrl()
    {
        return m_outputUrl;
    }

    private DeferredOutputStream m_deferredOutputStream;

    /**
     * An output stream that registers its URL with the RuntimeManager
     * and opens the underlying stream only when something is written
     * to it or it is closed.  It can be cancelled as long as it has
     * not been opened.
     */
    private static class DeferredOutputStream
        extends OutputStream
    {
        /**
         * Registration and opening wait until the first write or close, so a cancelled stream
         * leaves no file and no registered URL behind.
         */
        public DeferredOutputStream (
            CopyToUrl connectedCopyToUrl,
            String url,
            String baseURI,
            RuntimeManager manager)
        {
            m_connectedCopyToUrl = connectedCopyToUrl;
            m_cancelled = false;
            m_url = url;
            m_baseURI = baseURI;
            m_manager = manager;
        }

        private void ensureOpen()
            throws IOException
        {
            // Opens only once; later calls reuse the stream that is already open.
            if (m_implStream != null)
                return;
            // The URL is registered before the resolver creates the stream, so it is recorded even
            // when creation returns null.
            m_manager.registerUrl (m_url, m_baseURI);

            m_implStream = m_connectedCopyToUrl.getManager().getResolver()
                .createOutputStream (m_url, m_baseURI);

            if (m_implStream == null)
            {
                // Adds the base URI to the error text only when one exists, e.g. "out.xml
                // [file:/dir/] ".
                String base =
                       (m_baseURI == null)
                    ? " "
                    : " [" + m_baseURI + "] ";
                throw new IOException (Translate.format (
                    "pp.cg.CantWrite", m_url + base));
            }
        }

        public void cancel()
            throws IOException
        {
            // Cancelling after opening is refused, because bytes may already have reached the
            // target.
            if (m_implStream != null)
                throw new IOException (
                    Translate.format ("pp.copy.Error4"));
            m_cancelled = true;
        }

        public void close()
            throws IOException
        {
            if (m_cancelled)
                return;
            // Closing a stream that was never written still opens it, so an empty output is
            // created rather than no output at all.
            ensureOpen();
            m_implStream.close();
        }

        public void flush()
            throws IOException
        {
            if (m_cancelled)
                return;
            // Flushing before the first write is a no-op and does not open the target.
            if (m_implStream != null)
                m_implStream.flush();
        }

        public void write (int b)
            throws IOException
        {
            // Writes after cancel fail rather than being dropped without notice.
            if (m_cancelled)
                throw new IOException (
                    Translate.format ("pp.copy.Error5"));
            ensureOpen();
            m_implStream.write (b);
        }

        public void write (byte[] b)
            throws IOException
        {
            if (m_cancelled)
                throw new IOException (
                    Translate.format ("pp.copy.Error5"));
            ensureOpen();
            m_implStream.write (b);
        }

        public void write (byte[] b, int off, int len)
            throws IOException
        {
            if (m_cancelled)
                throw new IOException (
                    Translate.format ("pp.copy.Error5"));
            ensureOpen();
            m_implStream.write (b, off, len);
        }

        private boolean m_cancelled;

        private OutputStream m_implStream;
        private String m_url;
        private String m_baseURI;
        private RuntimeManager m_manager;
        private final CopyToUrl m_connectedCopyToUrl;
    }

    /**
     * This method must never be called on a CopyToUrl, just like
     * any other sink node.
     */
    protected void safeSetData (DataWrapper obj)
    {
        throw new UnsupportedOperationException (
            Translate.format ("pp.copy.IntError1", "CopyToUrl"));
    }

    /**
     * The data is kept in m_object in both branches; it is serialized only when no stream or
     * result was handed out earlier.
     */
    public void setData (DataWrapper obj)
        throws PipelineException
    {
        m_object = obj;

        // nothing to do if the data was already written through a stream
        if (!m_usedOutputStream)
        {
            // automatically copy anything to the output
            serializeToUrl (obj);
        }
    }

    private void serializeToUrl (DataWrapper obj)
        throws PipelineException
    {
        OutputStream os = null;
        try
        {
            // Uses the same deferred stream as streaming writers, so turnOff() can still cancel it
            // before the first byte is written.
            os = getOutputStream();
            // pass the system id along with the stream
            obj.writeOutputStream (os, getSystemId());
            // Closing opens and flushes the target, so its failure is a failure of the copy; the
            // finally block below then has nothing left to close.
            OutputStream written = os;
            os = null;
            written.close();
        }
        catch (PipelineException e)
        {
            // Adds the wrapper class and target to the existing PipelineException instead of
            // wrapping it, which keeps its original type.
            e.prefixMessage (Translate.format (
                "pp.copy.Error3", obj.getClass().getName(), getSystemId()));
            throw e;
        }
        catch (Exception e)
        {
            throw new PipelineException (
                Translate.format (
                    "pp.copy.Error3",
                    obj.getClass().getName(),
                    getSystemId()),
                e);
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    // Closing opens the target even if nothing was written. A close failure is
                    // ignored so that it does not hide an earlier exception.
                    os.close();
                }
                catch (IOException e)
                {
                    ; // ignore this
                }
            }
        }
    }

    public void setReady()
        throws IOException
    {
    }

    // Streaming implementation

    public boolean canAcceptSAX()
    {
        return true;
    }

    /**
     * Serializes the SAX events through the shared transformer into a deferred stream.
     * CloserFilter closes that stream at endDocument.
     */
    public ContentHandler getContentHandler()
        throws PipelineException
    {
        StreamResult result = getResult();
        TransformerHandler handler = getManager().getSAXTransformer();
        handler.setResult (result);

        return new CloserFilter (this,
            handler, result.getOutputStream());
    }

    private static class CloserFilter
        extends ContentHandlerFilter
    {
        public CloserFilter (CopyToUrl copyToUrl,
            TransformerHandler handler,
            OutputStream streamToClose)
        {
            super (handler);
            m_streamToClose = streamToClose;
        }

        /**
         * The transformer finishes writing in super.endDocument(), so the stream is closed only
         * afterwards. The handler does not close a stream it was given.
         */
        public void endDocument()
            throws SAXException
        {
            super.endDocument();
            try
            {
                m_streamToClose.close();
            }
            catch (IOException e)
            {
                throw new SAXException (e);
            }
        }

        private OutputStream m_streamToClose;
    }

}
