/*
 * Validates one XML input against a DTD or W3C XML Schema with a SAX reader while building a DOM
 * of the parsed content, then routes the result. init requires the default input, prepares the
 * invalid copy and configures the reader once. process parses the input edge's stream and checks
 * m_errorCount afterwards. A valid input sends the built DOM to the valid edges, and an invalid
 * one sends getInvalidCopy() to the invalid edges; either way the other edge set is turned off.
 * getXMLReader refuses a second run, so init must run once before process.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.List;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XercesValidateOperation extends ValidateOperation {

    public XercesValidateOperation(String name, Environment env) {
        super(name, env);
    }

    public boolean init() throws Exception {
        initEdgeLists();
        // When no default input is found, init returns false before any reader is built.
        if (!getRequiredDefaultInput()) {
            return false;
        }
        prepareInvalidCopy();
        getXMLReader();
        return true;
    }

    public void process() throws Exception {
        try {
            m_inputStream = m_inputEdge.getInputStream();
            InputSource inSource = new InputSource(m_inputStream);
            // The system id lets relative references in the input, such as a DTD or schema
            // location, resolve against where the input came from.
            inSource.setSystemId(m_inputEdge.getSystemId());
            try {
                m_reader.parse(inSource);
            } catch (SAXParseException e) {
                // if aggressive validation has not sent an error message yet,
                // let's do that now.
                if (m_errorCount == 0) {
                    // A fatal parse error therefore always leaves the count at one or more, so the
                    // input is routed as invalid below.
                    m_errorCount++;
                }
            }
        } finally {
            // The stream is closed even when parsing throws something other than
            // SAXParseException, and close failures are ignored so they cannot replace the parse
            // outcome.
            try {
                m_inputStream.close();
            } catch (Exception e) {
            }
            m_inputStream = null;
        }
        if (m_errorCount == 0) { // valid!
            if (m_stopIfValid != null) {
               m_stopIfValid.doStop();
            }
            // m_doc was filled during the parse, because the reader passes its events to the
            // transformer handler whose result node is m_doc.
            sendOutputToEdges(
                    new DataWrapper.DOMWrapper(m_doc, getEnvironment()),
                    m_validEdgeList);
            turnOffOutputEdges(m_invalidEdgeList);
        } else {
            // not valid for some reason
            getManager().println(
                    Translate.format("pp.jv.ValFailCount", //$NON-NLS-1$
                        getName(),
                        Integer.toString(m_errorCount)));
            if (m_stopIfInvalid != null) {
                m_stopIfInvalid.doStop();
            }
            // Invalid edges receive the copy from getInvalidCopy() rather than the DOM built
            // during the parse.
            sendOutputToEdges(
                    getInvalidCopy(),
                    m_invalidEdgeList);
            turnOffOutputEdges(m_validEdgeList);
        }
    }

    /**
     * A non-null m_reader marks that getXMLReader has already run.
     */
    protected XMLReader m_reader;
    protected Document m_doc;

    private void getXMLReader() throws Exception {
        if (m_reader != null) {
            // A second run would replace m_doc and reconfigure the shared reader, so it is
            // refused.
            throw new RuntimeException(Translate.format("pp.xv.Twice", //$NON-NLS-1$
                    getName()));
        }
        DOMResult result = new DOMResult();
        m_doc = getManager().getDocumentBuilder().newDocument();
        result.setNode(m_doc);
        m_result = result;

        TransformerHandler sh = getManager().getSAXTransformer();
        sh.setResult(result);

        // Set up a reader to register as an error handler and to read
        m_reader = getManager().getXMLReader(sh);

        m_reader.setErrorHandler(this);

        // Set the reader features for validation
        m_reader.setFeature("http://xml.org/sax/features/validation", true);
        // Schema validation with full checking is switched on in addition to DTD validation.
        m_reader.setFeature("http://apache.org/xml/features/validation/schema", true);
        m_reader.setFeature(
                "http://apache.org/xml/features/validation/schema-full-checking", true);

        // Do not expand external entities declared in the input document
        m_reader.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        m_reader.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        // Schema properties are set only when schema URLs were given; otherwise validation relies
        // on what the document itself declares.
        if (m_schemaUrlArray != null && m_schemaUrlArray.length > 0) {
            // Convert any urls to canonical form
            for (int i = 0; i < m_schemaUrlArray.length; i++) {
                // Each entry is replaced in place by its canonical form, resolved against
                // getBaseURI(), so the field's array itself changes.
                m_schemaUrlArray[i] =
                    FileHelpers.getCanonical(m_schemaUrlArray[i], getBaseURI());
            }
            // set the schema and a hint
            m_reader.setProperty(
                    JAXP_SCHEMA_LANGUAGE_PROPERTY,
                    JAXP_SCHEMA_LANGUAGE_VALUE);
            m_reader.setProperty(
                    JAXP_SCHEMA_SOURCE, m_schemaUrlArray);
        }
	}

    static final String JAXP_SCHEMA_SOURCE =
            "http://java.sun.com/xml/jaxp/properties/schemaSource";
    static final String JAXP_SCHEMA_LANGUAGE_PROPERTY =
            "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String JAXP_SCHEMA_LANGUAGE_VALUE =
            "http://www.w3.org/2001/XMLSchema";

    private static final List s_InputChoices =
        Arrays.asList(new Integer[] {
                DataWrapper.DATA_FILE,
                DataWrapper.DATA_URL,
                DataWrapper.DATA_INPUT_STREAM,
                DataWrapper.DATA_TEXT,
        });

    /**
     * The same list is returned for every port name and data type.
     */
    public List getInputChoices(String portName, DataType type) {
        return s_InputChoices;
    }
}
