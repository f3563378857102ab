/*
 * Runs a composite operation whose outside connections go through named public ports. Each bind or
 * set method looks the port up by name in one of two insertion-ordered maps and attaches a new
 * edge to that port's operation. A name that is not found raises a port-not-found error. Set
 * methods build their edges against the parent environment, while bind methods use the pipeline's
 * own environment. go runs the inherited execution and reduces any failure to a StopException, the
 * original PipelineException, or a PipelineException wrapping the cause.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** This class is used in the pipeline engine for composite operations */
public abstract class AbstractPipeline extends AbstractOperation implements PipelineOperation {
    
    /**
     * Maps a public port name to the PublicInputPort operation that feeds data into the inner
     * graph. The map is created lazily by getPublicInputPortMap, and LinkedHashMap keeps ports in
     * the order they were registered.
     */
    private Map m_publicInputPortMap; // <(String)public-port-name, (PublicInputPort)ptr>
    private Map m_publicOutputPortMap; // <(String)public-port-name, (PublicOutputPort)ptr>
    /**
     * Environment of the enclosing pipeline. setInputUrl, setInputLiteral, setOutputUrl and
     * setRelativeURI all resolve against it, so it must be set before any of them is called.
     */
    private Environment m_parentEnvironment;
    
   /** Construct an AbstractPipeline with a name
    * @param name The name of the pipeline */
    protected AbstractPipeline(String name, Environment env, String runtimeVersion) {
        super(name, env);
        // The runtime version this pipeline was built for is handed to the manager's check before
        // any port is registered.
        getManager().checkVersion(runtimeVersion, this);
    }

   /** Construct an AbstractPipeline with a name and a manager
    * @param name The name of the pipeline
    * @param manager The RuntimeManager */
    protected AbstractPipeline(String name, RuntimeManager manager, String baseURI, String runtimeVersion) {
        super(name, new Environment(manager, baseURI));
        manager.checkVersion(runtimeVersion, this);
        // A com.pelvinix.xmlpipeline.baseuri system property overrides the baseURI argument, which
        // by this point has only been used to seed the environment.
        baseURI = System.getProperty("com.pelvinix.xmlpipeline.baseuri");
        if (baseURI != null) {
            // Backslashes become slashes, and a path naming a directory gets a trailing slash so
            // relative URIs resolve inside it. For example, a property of C:\data\in that names a
            // directory becomes C:/data/in/, while a file path keeps its file name as the last
            // segment.
            baseURI = baseURI.replace('\\', '/');
            if (!baseURI.endsWith("/") && new File(baseURI).isDirectory()) {
                baseURI += '/';
            }
            setBaseURI(baseURI);
        }
    }

   /** Construct an AbstractPipeline with a name and a manager
    * @param name The name of the pipeline
    * @param manager The RuntimeManager */
    protected AbstractPipeline(String name, RuntimeManager manager) {
        // No base URI is given here; setBaseURI or setRelativeURI can supply one later.
        super(name, new Environment(manager, null));
    }

    /** Sets the base URI for use when resolving relative URIs.
     * @param baseURI The base URI */
    public void setBaseURI(String baseURI) {
        getEnvironment().setBaseURI(baseURI);
    }
    
    protected void setParentEnvironment(Environment parentEnvironment) {
        m_parentEnvironment = parentEnvironment;
    }
    
    protected Environment getParentEnvironment() {
        return m_parentEnvironment;
    }
    
    protected void setRelativeURI(String relativeURI) {
        // Resolves the relative URI against the parent's base URI and stores the canonical form
        // from StUrl as this pipeline's base. setParentEnvironment must therefore have been called
        // first.
        getEnvironment().setBaseURI(StUrl.newInstance(relativeURI, getParentEnvironment().getBaseURI()).getCanonical());
    }
    
    public void addOutputEdge(Edge edge) {
        // Callers must use the overloads that take a port name; these port-less forms go to
        // throwUnimplemented instead.
        throwUnimplemented("addOutputEdge(edge)");
    }

    public void setOutputUrl(String urlString, DataType sourceDataType) {
        throwUnimplemented("setOutputUrl(url, dataType)");
    }
    
    public void setInputUrl(String inputUrl, int dataType) {
        throwUnimplemented("setInputUrl(url, dataType)");
    }
    
    public void setInputLiteral(String value, int dataType) {
        throwUnimplemented("setInputLiteral(value, dataType)");
    }
    
    public void addInputEdge(Edge edge) {
        throwUnimplemented("setInputEdge(Edge edge)");
    }
    
    private void throwPortNotExist(String methodName, String portName) {
        // Always throws, so the null checks that call it never fall through to the port
        // dereference that follows them.
        throw new RuntimeException(Translate.format("pp.ap.NoPort", getName(), methodName, portName));
    }
    
    public void addInputEdge(String portName, Edge edge) {
        PublicInputPort portOperation =  (PublicInputPort) getPublicInputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("addInputEdge", portName);
        }
        portOperation.addInputEdge(edge);
    }
    
    public void setInputUrl(String portName, String inputUrl, DataType dataType) {
        PublicInputPort portOperation = (PublicInputPort) getPublicInputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("setInputUrl", portName);
        }
        // The default input is built on the parent environment, so a relative URL is taken against
        // the enclosing pipeline's base URI rather than this pipeline's.
        portOperation.addDefaultInputEdge(new DefaultInput.Url(inputUrl, getParentEnvironment(), dataType));
    }

    public void setInputLiteral(String portName, String value, DataType dataType) {
        PublicInputPort portOperation = (PublicInputPort) getPublicInputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("setInputLiteral", portName);
        }
        portOperation.addDefaultInputEdge(new DefaultInput.TextValue(value, getParentEnvironment(), dataType));
    }
    
    public void addOutputEdge(String portName, Edge edge) {
        PublicOutputPort portOperation = (PublicOutputPort) getPublicOutputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("addOutputEdge", portName);
        }
        portOperation.addOutputEdge(edge);
    }

    public void setOutputUrl(String portName, String urlString, DataType sourceDataType) throws PipelineException {
        PublicOutputPort portOperation = (PublicOutputPort) getPublicOutputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("setOutputUrl", portName);
        }
        // As with default inputs, the output URL is resolved in the parent environment.
        portOperation.addOutputEdge(new CopyToUrl( urlString, getParentEnvironment(), sourceDataType));
    }

    protected Map getPublicInputPortMap() {
        if (m_publicInputPortMap == null) {
            m_publicInputPortMap = new LinkedHashMap();
        }
        return m_publicInputPortMap;
    }
    
    protected Map getPublicOutputPortMap() {
        if (m_publicOutputPortMap == null) {
            m_publicOutputPortMap = new LinkedHashMap();
        }
        return m_publicOutputPortMap;
    }
    
    protected Map getInputPortMap() {
        // Unlike the public maps, these are the inherited inner port maps. The input map is
        // created on demand, but the output map is returned as is and is null if nothing has set
        // it.
        if (m_inputPortMap == null) {
            m_inputPortMap = new LinkedHashMap();
        }
        return m_inputPortMap;
    }
    
    protected Map getOutputPortMap() {
        return m_outputPortMap;
    }

    /**
     * Public outputs offer only file data to the edge that consumes them, whichever port is asked
     * about.
     */
    private static final List s_Choices = Arrays.asList( new Integer[] {DataWrapper.DATA_FILE});
    
    public List getInputChoices(String portName, DataType type) {
        PublicInputPort inputPort = (PublicInputPort) getPublicInputPortMap().get(portName);
        if (inputPort == null) {
            throwPortNotExist("getInputChoices", portName);
        }
        // Delegates to the public port operation, passing null as its port name; the data type
        // still reaches it.
        return inputPort.getInputChoices(null, type);
    }
    
    public List getOutputChoices() {
        return s_Choices;
    }

    public List getOutputChoices(String portName) {
        return s_Choices;
    }
    
    public void bindInputObject(String portName, Object obj, ContentType contentType) throws PipelineException {
        PublicInputPort portOperation = (PublicInputPort) getPublicInputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("bindInputObject", portName);
        }
        // The object's runtime type picks the edge. A String becomes a literal input typed by
        // contentType, a Document becomes a DOM input, and an InputStream becomes a stream input;
        // anything else is rejected with IllegalArgumentException.
        if (obj instanceof String) {
            portOperation.setInputLiteral((String) obj, contentType);
        } else if (obj instanceof Document) {
            portOperation.addInputEdge(new DefaultInput.DOM((Document) obj, getEnvironment()));
        } else if (obj instanceof InputStream) {
            portOperation.addInputEdge(new DefaultInput.InStream((InputStream) obj, getEnvironment(), contentType));
        } else {
            throw new IllegalArgumentException(Translate.format("pp.ap.UnsupObject1", getName()));
        }
    }
    
    public void bindInputUrl(String portName, String inputUrl, ContentType contentType) {
        PublicInputPort portOperation = (PublicInputPort) getPublicInputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("bindInputUrl", portName);
        }
        portOperation.addInputEdge(new DefaultInput.Url(inputUrl, getEnvironment(), contentType));
    }

    public ContentHandler getContentHandler(String portName) throws PipelineException {
        if (portName == null) {
            throw new IllegalArgumentException(Translate.format("pp.ap.NullPortName", getName()));
        }
        // Returns null when conditionalInit reports false. Otherwise the public input port hands
        // out its inner SAX handler, so a caller can push events straight into the pipeline.
        if (!conditionalInit()) {
            return null;
        }
        PublicInputPort portOperation = (PublicInputPort) getPublicInputPortMap().get(portName);
        return portOperation.getContentHandlerInner();
    }

    public boolean hasContentHandler(String portName) {
        // Answers true for any non-null name without checking that such a port exists.
        if (portName == null) {
            return false;
        }
        return true;
    }
    
    public void bindOutputObject(String portName, Object obj) throws PipelineException {
        PublicOutputPort portOperation = (PublicOutputPort) getPublicOutputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("bindOutputObject", portName);
        }
        // A Document is wrapped in a new DOMResult so that both DOM cases share CopyToDOM, and a
        // ContentHandler receives SAX events through CopyToSAX.
        if (obj instanceof OutputStream) {
            portOperation.addOutputEdge(new CopyToStream((OutputStream) obj, getEnvironment()));
        } else if (obj instanceof Document) {
            portOperation.addOutputEdge(new CopyToDOM(new DOMResult((Document) obj), getEnvironment()));
        } else if (obj instanceof DOMResult) {
            portOperation.addOutputEdge(new CopyToDOM((DOMResult) obj, getEnvironment()));
        } else if (obj instanceof ContentHandler) {
            portOperation.addOutputEdge(new CopyToSAX((ContentHandler) obj, getEnvironment()));
        } else {
            throw new IllegalArgumentException(Translate.format("pp.ap.UnsupObject2", getName()));
        }
    }
    
    public void bindOutputUrl(String portName, String urlString) throws PipelineException {
        PublicOutputPort portOperation = (PublicOutputPort) getPublicOutputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("bindOutputUrl", portName);
        }
        portOperation.addOutputEdge(new CopyToUrl(urlString, getEnvironment()));
    }

    public boolean isReady(String portName) throws PipelineException {
        PublicOutputPort portOperation =  (PublicOutputPort) getPublicOutputPortMap().get(portName);
        if (portOperation == null) {
            throwPortNotExist("isReady", portName);
        }
        return portOperation.isReady();
    }

    public void go() throws PipelineException {
        try {
            super.go();
        } catch (Exception e) {
            // A stop found anywhere in the cause chain takes precedence over every other failure.
            // It is rethrown as a fresh StopException with the same message, so a deliberate stop
            // is not reported as a pipeline error.
            String stopMessage = getStopMessage(e);
            if (stopMessage != null) {
                throw new StopException(stopMessage);
            }
            if (e instanceof PipelineException) {
                throw (PipelineException) e;
            }
            // Any other exception is wrapped with the pipeline name in the message and the
            // original kept as cause.
            throw new PipelineException(Translate.format("pp.ap.Error", getName(), e.toString()), e);
        }
    }
    
    /**
     * Walks the getCause links outward from the thrown exception, and for each SAXException also
     * checks its embedded exception one level deep. For example, a RuntimeException caused by a
     * SAXException that embeds StopException("halt") yields "halt". Returns null when no stop is
     * found.
     */
    private String getStopMessage(Exception e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof StopException) {
                return t.getMessage();
            }
            if (t instanceof SAXException) {
                if (((SAXException) t).getException() instanceof StopException) {
                    return ((SAXException) t).getException().getMessage();
                }
            }
            t = t.getCause();
        }
        return null;
    }

}
