/*
 * Renders an XSL-FO document to PDF bytes with FOP's Driver, writing them to the operation's
 * output stream. Input arrives either as SAX events, where getContentHandler prepares output and a
 * Driver and hands the Driver's handler upstream, or as a stream from the input edge, which
 * process renders itself. The m_SAXInput flag, set by getContentHandler, makes init and process
 * skip their own setup and run. Both paths end in distributeOutput, and close releases both
 * streams.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * <p>Runtime for the <code>FO Transformer</code> Graph Operation.</p>
 */
public class FOPOperation extends AbstractOperation {

    /** FOP Driver */
    protected Driver m_driver;

    /** True if the input arrives as SAX events */
    private boolean m_SAXInput = false;

    /** Input Stream (closed in close) */
    protected InputStream m_inputStream;

    public FOPOperation(String name, Environment env) {
        super(name, env);
    }

    public boolean hasContentHandler(String portName) {
        return true;
    }

    public ContentHandler getContentHandler() throws PipelineException {
        traceContentHandler();
        // Set first so that later init and process calls take the SAX path; if initOutput returns
        // false, null is returned and no Driver is built.
        m_SAXInput = true;
        try {
            if (!initOutput(ContentType.BINARY)) {
                return null;
            }
            getDriver();
        } catch (PipelineException pe) {
            // Rethrown as is so it is not wrapped twice; any other failure is wrapped with the
            // operation name.
            throw pe;
        } catch (Exception e) {
            throw new PipelineException(Translate.format("pp.cx.Error1",
                                                         getName()),
                                        e);
        }
        return m_driver.getContentHandler();
    }

    public boolean init() throws Exception {
        // getContentHandler has already prepared the output in SAX mode.
        if (m_SAXInput) {
            return true;
        }
        if (!getRequiredDefaultInput()) {
            return false;
        }
        if (!initOutput(ContentType.BINARY)) {
            return false;
        }
        return true;
    }

    public void process() throws Exception {

        // SAX transformation starts in getContentHandler.

        if (!m_SAXInput) {
            getDriver();
            // Kept in a field so close can release it after the run.
            m_inputStream = m_inputEdge.getInputStream();
            InputSource source = new InputSource(m_inputStream);
            // Gives the parser a base for resolving relative references in the FO input.
            source.setSystemId(m_inputEdge.getSystemId());
            m_driver.setInputSource(source);
            m_driver.run();
        }
        distributeOutput();
    }

    private void getDriver() throws IOException {
        // Must follow initOutput, because the Driver captures m_outputStream as it is at this
        // call.
        m_driver = new Driver();
        Logger logger =  new ConsoleLogger(ConsoleLogger.LEVEL_INFO);
        // setScreenLogger is a static setter, so this logger is shared beyond this instance.
        MessageHandler.setScreenLogger(logger);
        m_driver.setLogger(logger);
        m_driver.setRenderer(Driver.RENDER_PDF);
        m_driver.setOutputStream(m_outputStream);
    }

    public void close() {
        if (m_inputStream != null) {
            try {
                // Close failures are ignored so the other stream and super.close still run;
                // nulling the fields makes a second close do nothing.
                m_inputStream.close();
            } catch (Throwable th) {
            }
            m_inputStream = null;
        }
        if (m_outputStream != null) {
            try {
                m_outputStream.close();
            } catch (Throwable th) {
            }
            m_outputStream = null;
        }
        super.close();
    }

    /**
     * The same input forms are offered for every port and data type.
     */
    private static final List s_inputChoices = Arrays.asList(new Integer[] {
        DataWrapper.DATA_SAX,
        DataWrapper.DATA_INPUT_STREAM,
        DataWrapper.DATA_FILE,
        DataWrapper.DATA_URL,
        DataWrapper.DATA_TEXT,
    });

    private static final List s_outputChoices = Arrays.asList(new Integer[] {
        DataWrapper.DATA_OUTPUT_STREAM,
        DataWrapper.DATA_FILE,
        DataWrapper.DATA_URL,
    });

    public List getInputChoices(String portName, DataType type) {
        return s_inputChoices;
    }

    public List getOutputChoices() {
        return s_outputChoices;
    }

    public List getOutputChoices(String portName) {
        return s_outputChoices;
    }
}
