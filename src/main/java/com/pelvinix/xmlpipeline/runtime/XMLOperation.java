/*
 * Holds what XML-based operations share: the content type, a script URL, an optional HTML BASE
 * element and JAXP error reporting. getScriptSource resolves the script URL through the manager's
 * resolver against the base URI. close releases the output stream before the superclass cleanup.
 * As an ErrorListener, error and warning only log, while fatalError logs and rethrows, which ends
 * the transformation.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 *** Abstract class for operations based on XML
 ***/
public abstract class XMLOperation
        extends AbstractOperation
        implements ErrorListener {
    // Data:
    private String m_scriptUrl;
    private String m_htmlBase;
    private ContentType m_contentType;

    // Construction:
    protected XMLOperation(String name, ContentType contentType, Environment env) {
        super(name, env);
        m_contentType = contentType;
    }

    protected ContentType getContentType() {
        return m_contentType;
    }

    // Accessors:
    public void setHtmlBase(String value) {
        // For the value docs/ this stores <BASE href="docs/"/>; the value is inserted as given,
        // without escaping.
        m_htmlBase = "<BASE href=\"" + value + "\"/>";
    }

    protected String getHtmlBase() {
        return m_htmlBase;
    }

    public void setScriptUrl(String scriptUrl) {
        m_scriptUrl = scriptUrl;
    }

    protected String getScriptUrl() {
        return m_scriptUrl;
    }

    protected Result getResult() {
        return m_result;
    }

    protected StreamSource getScriptSource()
            throws TransformerException, IOException {
        if (m_scriptUrl == null)
            return null; // lets subclass throw an exception
        // The resolver's result is cast, so it must return a StreamSource or null.
        StreamSource source = (StreamSource) getManager().getResolver().resolve(m_scriptUrl, getBaseURI());
        if (source == null)
            throw new IOException(Translate.format("pp.xo.NotFound", m_scriptUrl, getBaseURI()));
        return source;
    }

    // Methods:
    public void close() {
        // The stream must be closed here if there is one, 
        // since it will no longer be accessible in the StreamResult.
        if (m_outputStream != null) {
            try {
                m_outputStream.close();
            } catch (Throwable t) { /* ignore */ }
            m_outputStream = null; // prevent it being closed again
        }
        // Do the rest now.
        super.close();
    }

    public void error(TransformerException exception)
            throws TransformerException {
        getManager().println(Translate.format("pp.cx.Error", getName(), exception.toString()));
    }

    public void fatalError(TransformerException exception)
            throws TransformerException {
        getManager().println(Translate.format("pp.cx.Fatal", getName(), exception.toString()));
        // Rethrowing tells the JAXP processor to stop rather than continue.
        throw exception;
    }

    public void warning(TransformerException exception)
            throws TransformerException {
        getManager().println(Translate.format("pp.cx.Warning", getName(), exception.toString()));
    }

}
