package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.LexicalHandler;

/**
 * <p>Abstract superclass of all <code>JAXP Document Type Validator Operations</code>.</p>
 */
public abstract class JAXPValidateOperation extends ValidateOperation {

    /** SchemaFactory for this instance */
    protected SchemaFactory m_schemaFactory = null;

    /** Schema for this instance */
    protected Schema m_schema = null;

    /**
     * Constructor.
     *
     * @param name The operation or artifact name
     * @param env The environment
     */
    public JAXPValidateOperation(String name, Environment env) {
        super(name, env);
    }

    /**
     * Returns a <code>SchemaFactory</code> of the appropriate type.
     * Must be implemented in subclasses.
     *
     * @return The <code>SchemaFactory</code>
     */
    public abstract SchemaFactory getSchemaFactory();

    // SAX-based transformation methods

    /**
     * Returns true if the <em>abort on error</em> configurable parameter is
     * set to <code>true</code>.
     *
     * @param portName Null or port name
     * @return True if supported
     */
    public boolean hasContentHandler(String portName) {
        // SAX streaming is offered only in abort-on-error mode. Log-only mode needs the whole
        // document as a DOM, so it can route a valid or invalid copy.
        return getAbortOnError();
    }

    /**
     * Returns a SAX Content Handler (Validator Handler) if <em>abort on error</em>
     * is set to <code>true</code>.
     *
     * @return The SAX Content Handler
     * @throws PipelineException If an error occurred
     */
    public ContentHandler getContentHandler() throws PipelineException {
        // In log-only mode no handler is offered, and the caller falls back to the Source-based
        // path in process.
        if (!getAbortOnError()) {
            return null;
        }
        try {
            if (!initOutput(ContentType.XML)) {
                return null;
            }
            traceContentHandler();
            m_schemaFactory = getSchemaFactory();
            m_schema = loadSchemas();
        } catch (PipelineException pe) {
            throw pe;
        } catch (Exception e) {
            throw new PipelineException(Translate.format("pp.cx.Error1", getName()), e);
        }
        // Set only after the schemas load successfully, so a failed setup leaves the operation on
        // the non-SAX path.
        m_SAXInput = true;
        // A null result means there is no downstream handler, and the validator runs with no
        // content handler attached.
        if (m_result == null || m_result instanceof SAXResult) {
            return validateSAXtoSAX((SAXResult)m_result);
        } else {
            return validateSAXtoNonSAX(m_result);
        }
    }

    /**
     * Initialization.
     *
     * @return True on success
     * @throws Exception On any error
     */
    public boolean init() throws Exception {
        // When input arrived through getContentHandler, setup has already been done there.
        if (m_SAXInput) {
            return true;
        }
        if (!getRequiredDefaultInput()) {
            return false;
        }

        // must be called before initOutput
        initEdgeLists();

        // The invalid-path copy is prepared before validation, so the invalid edges can receive
        // the input even if validation fails partway.
        prepareInvalidCopy();
        m_schemaFactory = getSchemaFactory();
        m_schema = loadSchemas();
        if (!initOutput(ContentType.XML)) {
            return false;
        }
        return true;
    }

    /**
     * Performs the <em>abort on error</em> or <em>log only</em> validation operation.
     *
     * @throws Exception On any error
     */
    public void process() throws Exception {

        // SAX-based transformation starts in getContentHandler.

        Source source = null;
        try {
            if (!m_SAXInput) {
                source = m_inputEdge.getSource();
                // DOM in with DOM or no output: validate in place with no extra transform.
                if ((m_result instanceof DOMResult || m_result == null) && source instanceof DOMSource) {
                    validateDOMtoDOM((DOMSource)source, (DOMResult)m_result);
                } else if (getAbortOnError()) {
                    if (m_result == null || m_result instanceof SAXResult) {
                        validateNonSAXtoSAX(source, (SAXResult)m_result);
                    } else {
                        validateNonSAXtoNonSAX(source, m_result);
                    }
                } else {
                    if (m_result == null || m_result instanceof DOMResult) {
                        validateNonDOMtoDOM(source, (DOMResult)m_result);
                    } else if (source instanceof DOMSource) {
                        validateDOMtoNonDOM((DOMSource)source, m_result);
                    } else {
                        validateNonDOMtoNonDOM(source, m_result);
                    }
                }
            }
        } catch (SAXParseException p) {
            if (m_errorCount == 0) {
                ++m_errorCount;
            }
        } catch (PipelineException pe) {
            if (m_errorCount == 0) {
                ++m_errorCount;
            }
            // Pipeline errors still go through the finally block, which routes outputs before the
            // exception propagates.
            throw pe;
        } catch (Exception e) {
            if (m_errorCount == 0) {
                ++m_errorCount;
            }
            // Any other failure is printed rather than rethrown, and the document is treated as
            // invalid.
            getManager().println(Translate.format("pp.jv.ValError", e.toString()));
        } finally {
            // Only a StreamSource's own input stream is closed here. Other source kinds are left
            // to their owner.
            if (source != null) {
                if (source instanceof StreamSource){
                    if (((StreamSource)source).getInputStream() != null) {
                        try {
                            ((StreamSource)source).getInputStream().close();
                        } catch (IOException ioe){
                        }
                    }
                }
                source = null;
            }
            // Routing step. Zero errors stops the stop-if-valid node, delivers output and disables
            // the invalid edges. Otherwise the mirror of this happens for the invalid path.
            if (m_errorCount == 0) {
                if (m_stopIfValid != null) {
                    m_stopIfValid.doStop();
                }
                distributeOutput();
                turnOffOutputEdges(m_invalidEdgeList);
            } else {
                getManager().println(Translate.format("pp.jv.ValFailCount",
                                                      getName(),
                                                      Integer.toString(m_errorCount)));
                if (m_stopIfInvalid != null) {
                    m_stopIfInvalid.doStop();
                }
                distributeOutput();
                turnOffOutputEdges(m_validEdgeList);
            }
        }
    }

    /**
     * Validate SAX to non-SAX (set up transformer then call validateSAXtoSAX).
     *
     * @param result Result abstraction
     * @return The ValidatorHandler
     * @throws PipelineException If the Transformer cannot be created
     */
    protected ValidatorHandler validateSAXtoNonSAX(Result result) throws PipelineException {
        // An identity TransformerHandler adapts the validator's SAX output to a stream or DOM
        // Result.
        javax.xml.transform.sax.TransformerHandler th = getManager().getSAXTransformer();
        th.setResult(result);
        return validateSAXtoSAX(new javax.xml.transform.sax.SAXResult(th));
    }

    /**
     * Validate SAX to SAX.
     *
     * @param result Result abstraction
     * @return The ValidatorHandler
     */
    protected ValidatorHandler validateSAXtoSAX(SAXResult result) {
        ValidatorHandler vh = getValidatorHandler();
        // With a null result the validator's output events are dropped, leaving validation only.
        if (result != null) {
            vh.setContentHandler(result.getHandler());
        }
        return vh;
    }

    /**
     * Validates non-SAX to SAX (call transform that uses the SAXResult).
     *
     * @param source Source abstraction
     * @param result Result abstraction
     * @throws PipelineException If the Transformer cannont be created
     * @throws TransformerException If a serious Transformer error occurs
     */
    protected void validateNonSAXtoSAX(Source source, SAXResult result) throws PipelineException, TransformerException {
        javax.xml.transform.Transformer t = getManager().getNullTransformer();
        // The null transformer turns any Source into SAX events, which are fed to the validator.
        t.transform(source, new SAXResult(validateSAXtoSAX(result)));
    }

    // DOM-based transformation methods

    /**
     * Validate DOM to DOM.
     *
     * @param source DOM source
     * @param result DOM result
     * @throws SAXException If a serious error occurs
     * @throws IOException If an I/O error occurs
     */
    protected void validateDOMtoDOM(DOMSource source, DOMResult result) throws SAXException, IOException {
        Validator v = getValidator();
        // The Validator reports errors through this operation's error handler, set in
        // getValidator.
        v.validate(source, result);
    }

    /**
     * Validates non-SAX to non-SAX (set up transformer then call validateNonSAXtoSAX).
     *
     * @param source Source abstraction
     * @param result Result abstraction
     * @throws PipelineException If the Transformer cannont be created
     * @throws TransformerException If a serious Transformer error occurs
     */
    protected void validateNonSAXtoNonSAX(Source source, Result result) throws PipelineException, TransformerException {
        javax.xml.transform.sax.TransformerHandler th = getManager().getSAXTransformer();
        th.setResult(result);
        validateNonSAXtoSAX(source, new javax.xml.transform.sax.SAXResult(th));
    }

    /**
     * Validates non-DOM to DOM (call transform that uses the DOMResult, then
     * call validateDOMtoDOM).
     *
     * @param source Source abstraction
     * @param result Result abstraction
     * @throws PipelineException If the Transformer cannont be created
     * @throws TransformerException If a serious Transformer error occurs
     * @throws SAXException If a serious Validator error occurs
     * @throws IOException If an I/O error occurs
     */
    protected void validateNonDOMtoDOM(Source source, DOMResult result) throws PipelineException, TransformerException, SAXException, IOException {
        Transformer t = getManager().getNullTransformer();
        // Non-DOM input is first materialized into a temporary DOM, because the Validator is
        // driven with DOM source and result here.
        DOMResult tempResult = new DOMResult();
        t.transform(source, tempResult);
        DOMSource tempSource = new DOMSource(tempResult.getNode());
        validateDOMtoDOM(tempSource, result);
    }

    /**
     * Validates DOM to non-DOM (call validateDOMtoDOM that uses a temp DOMResult,
     * then call transform with temp DOMSource).
     *
     * @param source DOM source
     * @param result Result abstraction
     * @throws SAXException If a serious Validator error occurs
     * @throws IOException If an I/O error occurs
     * @throws PipelineException If the Transformer cannot be created
     * @throws TransformerException If a serious Transformer error occurs
     */
    protected void validateDOMtoNonDOM(DOMSource source, Result result) throws SAXException, IOException, PipelineException, TransformerException {
        // The DOM is validated into a temporary DOM, which is then serialized to the target Result
        // by an identity transform.
        DOMResult tempResult = new DOMResult();
        validateDOMtoDOM(source, tempResult);
        DOMSource tempSource = new DOMSource(tempResult.getNode());
        javax.xml.transform.Transformer t = getManager().getNullTransformer();
        t.transform(tempSource, result);
    }

    /**
     * Validates non-DOM to non-DOM.
     *
     * @param source Source abstraction
     * @param result Result abstraction
     * @throws PipelineException If the Transformer cannont be created
     * @throws TransformerException If a serious Transformer error occurs
     * @throws SAXException If a serious Validator error occurs
     * @throws IOException If an I/O error occurs
     */
    protected void validateNonDOMtoNonDOM(Source source, Result result) throws PipelineException, TransformerException, SAXException, IOException {
        Transformer t = getManager().getNullTransformer();
        // Two identity passes: source to temporary DOM, then validate and serialize. The whole
        // document is held in memory.
        DOMResult tempResult = new DOMResult();
        t.transform(source, tempResult);
        DOMSource tempSource = new DOMSource(tempResult.getNode());
        validateDOMtoNonDOM(tempSource, result);
    }

    /**
     * Returns an instance of the appropriate <code>Validator</code>.
     *
     * @return The Validator
     */
    protected Validator getValidator() {
        // A fresh Validator is made per call, since one Validator is not meant to be shared across
        // runs.
        Validator v = m_schema.newValidator();
        v.setErrorHandler(this);
        return v;
    }

    /**
     * Returns an instance of the appropriate <code>ValidatorHandler</code>.
     *
     * @return The ValidatorHandler
     */
    protected ValidatorHandler getValidatorHandler() {
        // A new handler is made for each SAX run, in the same way as getValidator.
        ValidatorHandler handler = m_schema.newValidatorHandler();
        // wrapped so that errors thrown by the handler are counted and reported
        return new ValidatorFilter(this, handler);
    }

    /**
     * Loads the schemas.
     *
     * @throws  SAXException        If anything goes wrong
     * @throws  TransformerException    If a serious Transformer error occurs
     * @throws  PipelineException If an error occurs
     * @return the Schema
     */
    protected Schema loadSchemas() throws SAXException, TransformerException, PipelineException {
        // if there are no schemas, return newSchema()
        if (m_schemaUrlArray == null || m_schemaUrlArray.length == 0) {
            // With no schema URLs configured, a schema is built from the factory's no-argument
            // form.
            return m_schemaFactory.newSchema();
        }
        // Each URL is resolved against the base URI, then offered to the manager's resolver. A
        // plain StreamSource on the URL is the fallback.
        StreamSource[] sources = new StreamSource[m_schemaUrlArray.length];
        try {
            for (int i = 0; i < m_schemaUrlArray.length; ++i) {
                String url = FileHelpers.resolve(m_schemaUrlArray[i], getBaseURI());
                sources[i] = (StreamSource)getManager().getResolver().resolve(url, null);
                if (sources[i] == null) {
                    sources[i] = new StreamSource(url);
                }
            }
            return m_schemaFactory.newSchema(sources);
        } finally {
            // Streams the resolver opened are closed whether or not schema compilation succeeds.
            // Entries left null after an early failure are skipped.
            for (int i = 0; i < m_schemaUrlArray.length; ++i) {
                if (sources[i] != null) {
                    if (sources[i].getInputStream() != null) {
                        try {
                            sources[i].getInputStream().close();
                        } catch (IOException ioe){
                        }
                    }
                }
            }
        }
    }

    /**
     * Closes the operation.
     */
    public void close() {
        super.close();
    }

    /**
     * List of all possible input choices.
     */
    private static final List s_InputChoices = Arrays.asList(new Integer[] {
        DataWrapper.DATA_SAX,
        DataWrapper.DATA_DOM,
        DataWrapper.DATA_FILE,
        DataWrapper.DATA_URL,
        DataWrapper.DATA_INPUT_STREAM,
        DataWrapper.DATA_TEXT
    });

    /**
     * Returns a List of all possible input choices.
     *
     * @param portName ignored
     * @param dataType ignored
     * @return the List
     */
    public List getInputChoices(String portName, DataType dataType) {
        return s_InputChoices;
    }


    /**
     * List of possible output choices when operation is reporting
     * errors, but not aborting.
     */
    private static final List s_outputChoices = Arrays.asList(new Integer[] {
        DataWrapper.DATA_DOM,
        DataWrapper.DATA_OUTPUT_STREAM,
        DataWrapper.DATA_FILE
    });

    /**
     * Returns a list of valid output choices.
     *
     * @return the list
     */
    public List getOutputChoices() {
        return s_outputChoices;
    }

    /**
     * Returns true if <em>abort on error</em> is set to true.
     *
     * @return true if able to generate SAX
     */
    public boolean canGenerateSAX() {
        return getAbortOnError();
    }

    /**
     * Initializes the output for the valid and invalid artifact paths.
     *
     * @param contentType unused
     * @return true on success
     * @throws Exception if validation setup fails
     */
    protected boolean initOutput(ContentType contentType) throws Exception {
        ContentHandler ch = null;
        if (getAbortOnError()) {
            // Direct SAX hand-off happens only when there is exactly one valid edge and it
            // supplies a handler. With several edges, a shared DOM is needed.
            if (m_validEdgeList != null && m_validEdgeList.size() == 1) {
                Edge edge = (Edge)m_validEdgeList.get(0);
                if (canGenerateSAX() && edge.canAcceptSAX()
                    && (ch = edge.getContentHandler()) != null) {

                    m_result = new SAXResult(ch);
                    // No distributor is set, because events go straight to the downstream handler.
                    setOutputDistributor(null);
                    return true;
                }
            }
        }
        // Fallback: validate into a DOM, then pick the edge set after validation from the error
        // count.
        m_result = new DOMResult();
        setOutputDistributor(new OutputDistributor() {
                public void distribute() throws PipelineException {
                    // Any counted error sends the invalid copy to the invalid edges. Otherwise the
                    // validated DOM goes to the valid edges.
                    if (m_errorCount != 0) {
                        setOutputEdgesObject(getInvalidCopy(), m_invalidEdgeList);
                    } else {
                        setOutputEdgesObject(new DataWrapper.DOMWrapper((DOMResult)m_result, getEnvironment()),
                                             m_validEdgeList);
                    }
                }
            });
        return true;
    }

    /**
     * Validator handler wrapper that counts and reports the errors
     * thrown by the underlying handler.
     */
    public static class ValidatorFilter extends ValidatorHandler
        implements ContentHandler, LexicalHandler, Locator {

        /** Underlying validator handler */
        private ValidatorHandler m_handler;

        /** Underlying handler as lexical handler, if it is one; else one that drops the events */
        private LexicalHandler m_lexer;

        /** Document locator (the filter itself serves as a dummy one if none is set) */
        private Locator m_locator;

        /** The outer object */
        private final JAXPValidateOperation operation;

        /**
         * Custom constructor saves the underlying validator handler and
         * tests for the lexical handler.
         *
         * @param op              The outer object.
         * @param validatorHander The underlying handler.
         */
        public ValidatorFilter(JAXPValidateOperation op,
                               ValidatorHandler validatorHander) {
            this.operation = op;
            m_handler = validatorHander;
            // Lexical events are passed on only when the handler also implements LexicalHandler.
            // If it does not, they go to a handler that drops them.
            if (validatorHander instanceof LexicalHandler) {
                m_lexer = (LexicalHandler)validatorHander;
            } else {
                m_lexer = new DefaultHandler2();
            }
        }

        // Locator methods

        public String getPublicId() { return null; }

        /**
         * The dummy locator gives no position: null ids and line and column 0.
         */
        public String getSystemId() { return null; }

        public int getLineNumber() { return 0; }

        public int getColumnNumber() { return 0; }

        public void setDocumentLocator(Locator locator) {
            m_locator = locator;
            m_handler.setDocumentLocator(locator);
        }

        // ContentHandler methods

        public void startDocument()  throws SAXException {
            // If the parser set no locator, the filter supplies itself, so the handler always has
            // one.
            if (m_locator == null) {
                setDocumentLocator(this);
            }
            try {
                m_handler.startDocument();
            } catch (SAXException se) {
                // Each wrapped call counts and prints the error before rethrowing it. The same
                // pattern applies to every delegating method below.
                operation.throwAppropriateError(se);
            }
        }

        public void endDocument()  throws SAXException {
            try {
                m_handler.endDocument();
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

            try {
                m_handler.startPrefixMapping(prefix, uri);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void endPrefixMapping(String prefix)
            throws SAXException {

            try {
                m_handler.endPrefixMapping(prefix);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void startElement(String uri, String localName,
                                     String qName, Attributes atts)
            throws SAXException {

            try {
                m_handler.startElement(uri, localName, qName, atts);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void endElement(String uri, String localName, String qName)
            throws SAXException {

            try {
                m_handler.endElement(uri, localName, qName);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void characters(char[] ch, int start, int length)
            throws SAXException {

            try {
                m_handler.characters(ch, start, length);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {

            try {
                m_handler.ignorableWhitespace(ch, start, length);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void processingInstruction(String target, String data)
            throws SAXException {

            try {
                m_handler.processingInstruction(target, data);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void skippedEntity(String name) throws SAXException {
            try {
                m_handler.skippedEntity(name);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        // LexicalHandler methods

        public void startDTD(String name,
                             String publicId,
                             String systemId) throws SAXException {

            try {
                m_lexer.startDTD(name, publicId, systemId);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void endDTD() throws SAXException {
            try {
                m_lexer.endDTD();
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void startEntity(String name) throws SAXException {
            try {
                m_lexer.startEntity(name);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void endEntity(String name) throws SAXException {
            try {
                m_lexer.endEntity(name);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void startCDATA() throws SAXException {
            try {
                m_lexer.startCDATA();
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void endCDATA() throws SAXException {
            try {
                m_lexer.endCDATA();
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        public void comment(char[] ch, int start, int length)
            throws SAXException {

            try {
                m_lexer.comment(ch, start, length);
            } catch (SAXException se) {
                operation.throwAppropriateError(se);
            }
        }

        // Methods delegating to the underlying handler

        public void setContentHandler(ContentHandler receiver) {
            m_handler.setContentHandler(receiver);
        }

        public ContentHandler getContentHandler() {
            return m_handler.getContentHandler();
        }

        public void setErrorHandler(ErrorHandler errorHandler) {
            m_handler.setErrorHandler(errorHandler);
        }

        public ErrorHandler getErrorHandler() {
            return m_handler.getErrorHandler();
        }

        public void setResourceResolver(LSResourceResolver resourceResolver) {
            m_handler.setResourceResolver(resourceResolver);
        }

        public LSResourceResolver getResourceResolver() {
            return m_handler.getResourceResolver();
        }

        public TypeInfoProvider getTypeInfoProvider() {
            return m_handler.getTypeInfoProvider();
        }
    }

    /**
     * Increment error count and report the error; throw the
     * SAX exception.
     *
     * @exception   SAXException If an error occurs
     */
    private void throwAppropriateError(SAXException se) throws SAXException {
        // The error is counted before it is rethrown, so process sees a nonzero count and routes
        // to the invalid path.
        ++m_errorCount;
        getManager().println(Translate.format("pp.jv.ValFail",
                                              getName(),
                                              se.toString()));
        throw se;
    }
}
