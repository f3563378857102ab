package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

/** AbstractEdge is the abstract class for all edges. It provides basic services
 * for Edge. Subclasses implements data copying between edges.
 */

public class AbstractEdge implements Edge {
    
    protected int m_status = STATUS_PENDING;
    
    // Environment
    private String m_baseURI;
    protected Environment m_env;
    
    // Pipeline
    protected AbstractPipeline m_pipeline;

    // Edge name
    private String m_name;
    
    protected DataWrapper m_object;

    protected Operation m_sourceOperation;
    protected Operation m_sinkOperation;
    protected String m_sinkPortName; // null means whatever name the sink gives us

    protected DataType m_sourceDataType;
    protected DataType m_sinkDataType;

    /** Constructor for AbstractEdge.
     * @param name The name of the edge. */
    protected AbstractEdge(String name, Environment env, DataType sourceDataType, DataType sinkDataType) {
        m_name = name;
        m_baseURI = env.getBaseURI();
        m_sinkDataType = sinkDataType;
        m_sourceDataType = sourceDataType;
        setEnvironment(env);
    }

    public Environment getEnvironment() {
        return m_env;
    }

    private void setEnvironment(Environment env) {
        m_env = env;
    }

    public RuntimeManager getManager() {
        return getEnvironment().getManager();
    }

    public String getName() {
        return (m_name);
    }

    public void setSourceOperation(Operation source) {
        m_sourceOperation = source;
    }

    public void setSinkOperation(Operation target, String portName) {
        m_sinkOperation = target;
        m_sinkPortName = portName;
    }

    public Operation getSinkOperation() {
        return m_sinkOperation;
    }

    public String getSinkPortName() {
        // A null port name stands for the sink's default port. It is reported as "Default Input",
        // but the null itself is what is passed to the sink operation.
        return m_sinkPortName == null ? "Default Input" : m_sinkPortName;
    }

    public void close() {}

    public int getStatus() {
        return m_status;
    }
    
    public void setStatus(int status) {
        m_status = status;
    }

    public boolean isOff() {
        // A pending edge (no data yet) also counts as off, so an edge that was never filled reads
        // as off. isAlreadyOff, by contrast, is true only after an explicit turnOff.
        return m_status == STATUS_OFF || m_status == STATUS_PENDING;
    }
    
    public boolean isAlreadyOff() {
        return m_status == STATUS_OFF;
    }

    public boolean isReady() {
        return m_status == STATUS_READY;
    }

    public void setReady() throws IOException {
        safeSetReady();
    }

    public void safeSetReady() {
        m_status = STATUS_READY;
    }
    
    public void turnOff() {
        m_status = STATUS_OFF;
    } 

    private RuntimeException unimplemented(String method) {
        return new RuntimeException(Translate.format("pp.ae.Unimplemented", method, getClass().getName(), getName()));
    }
    
    /**
     * Every access method throws in this base class, so subclasses override only the forms of data
     * they supply.
     */
    public Source getSource() throws IOException {
        throw unimplemented("getSource");
    }

    public InputStream getInputStream() throws IOException {
        throw unimplemented("getInputStream");
    }

    public String getSystemId() {
        throw unimplemented("getSystemId");
    }
    
    protected String getBaseURI() {
        return m_baseURI;
    }

    public OutputStream getOutputStream() throws IOException {
        throw unimplemented("getOutputStream");
    }

    public ContentHandler getContentHandler() throws PipelineException {
        throw unimplemented("getContentHandler");
    }
    
    /**
     * The choices come from the sink operation, so this may only be called after setSinkOperation.
     */
    public List getSinkChoices() {
        if (m_sinkOperation == null) {
            // We need a target operation before we know what our choices are
            throw new RuntimeException(Translate.format("pp.ae.NoTarget", getName()));
        }
        return m_sinkOperation.getInputChoices(m_sinkPortName, m_sinkDataType);
    }
    
    public DataType getSourceDataType() {
        return m_sourceDataType;
    }
    
    public DataType getSinkDataType() {
        return m_sinkDataType;
    }

    public boolean canAcceptSAX() throws PipelineException {
        // This throws NullPointerException if no sink operation has been set.
        return m_sinkOperation.canAcceptSAX(m_sinkPortName);
    }
    
    protected void safeSetData(DataWrapper obj) {
        m_object = obj;
        safeSetReady();
    }

    public void setData(DataWrapper obj) throws PipelineException {
        // When the sink is a stop operation, the stop fires before the data is stored, and the
        // data is stored only if doStop returns normally.
        if (isStop()) {
            ((StopOperation) getSinkOperation()).doStop();
        }
        safeSetData(obj);
    }

    public DataWrapper getData() {
        return m_object;
    }
    
    /**
     * Document and node sink types need a DOM. Every other type needs text, and data that cannot become text
     * raises an error that names the sink port. This throws NullPointerException if no data has
     * been set.
     */
    public DataWrapper getConvertedData() throws Exception {
        DataWrapper converted;
        DataType sinkDataType = getSinkDataType(); 
        if (sinkDataType.getType() == DataType.TYPE_NODE
         || sinkDataType.getType() == DataType.TYPE_DOCUMENT) {
            if (m_object instanceof DataWrapper.DOMWrapper) {
                converted = m_object;
            } else {
                converted = (DataWrapper.DOMWrapper) m_object.convertTo(DataWrapper.DATA_DOM);
            }
        } else {
            if (m_object instanceof DataWrapper.TextWrapper) {
                converted = m_object;
            } else if (m_object.canConvertTo(DataWrapper.DATA_TEXT)) {
                converted = (DataWrapper.TextWrapper) m_object.convertTo(DataWrapper.DATA_TEXT);
            } else {
                throw new RuntimeException(Translate.format("pp.ae.Convert1", getSinkOperation().getName(), getSinkPortName())); 
            }
        }
        return converted;
    }
    
    public boolean isStop() {
        return getSinkOperation() instanceof StopOperation;
    }
    
    public void doStop() throws PipelineException {
        ((StopOperation) getSinkOperation()).doStop();
    }
    
    public boolean isWarning() {
        return getSinkOperation() instanceof WarningOperation;
    }

    public void doWarning(DataWrapper obj) throws PipelineException {
        ((WarningOperation) getSinkOperation()).issueWarning(obj);
    }
}
