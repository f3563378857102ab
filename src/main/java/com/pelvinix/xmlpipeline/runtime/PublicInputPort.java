package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

/**
 * A named input of a pipeline, the mirror of PublicOutputPort: it takes the data bound to it,
 * else its default value, and hands it on to the nodes it feeds.
 */
public class PublicInputPort
    extends AbstractOperation
{
    /**
     * Default values only count when nothing is bound to the port.
     */
    private List m_defaultEdgeList = new LinkedList();

    /**
     * The port adds itself to the pipeline's map of public input ports under its own name, so
     * callers can find it by that name.
     */
    public PublicInputPort( String name,
			    AbstractPipeline pipeline )
    {
	super( name, pipeline.getEnvironment() );

	// Registers itself with the pipeline under its name.
	pipeline.getPublicInputPortMap().put( getName(), this );
    }

    /**
     * Default edges are kept apart from bound input edges, so init() uses them only when no bound
     * edge is ready.
     */
    public void addDefaultInputEdge( Edge edge )
    {
	m_defaultEdgeList.add( edge );
	edge.setSinkOperation( this, null );
    }

    /**
     * The default value of the input node itself.
     */
    public void setInputUrl( String inputUrl, DataType dataType )
    {
	// A default given as a URL is read only if nothing is bound to the port.
	addDefaultInputEdge( new DefaultInput.Url( inputUrl, getEnvironment(), dataType ) );
    }

    public void setInputLiteral( String value, DataType dataType )
    {
	addDefaultInputEdge( new DefaultInput.TextValue( value, getEnvironment(), dataType ) );
    }

    /**
     * A literal bound to the port by the pipeline's caller.
     */
    public void setInputLiteral( String value, ContentType contentType )
    {
	// Unlike the DataType overload, this one binds the literal as real input, so it takes
	// precedence over every default of the port.
	addInputEdge( new DefaultInput.TextValue( value, getEnvironment(), contentType ) );
    }

    /**
     * SAX input is built into a document, which the port hands on when it runs.
     */
    public ContentHandler getContentHandlerInner() throws PipelineException
    {
	// The edge is added before any SAX event arrives. The document fills as the caller writes to
	// the returned handler, so it is complete only once the caller ends the document.
	Document document = getManager().newDocument();
	TransformerHandler handler = getManager().getSAXTransformer();
	handler.setResult( new DOMResult( document ) );
	addInputEdge( new DefaultInput.DOM( document, getEnvironment() ) );
	return handler;
    }

    public boolean init() throws Exception
    {
	// A bound edge wins; the default edges are tried only when no bound edge is ready.
	m_inputEdge = getReadyInputEdge();
	if ( m_inputEdge == null )
	    m_inputEdge = getReadyInputEdge( m_defaultEdgeList );
	// The trace comes before the null check, so a skipped port is traced too.
	getManager().traceInputEdge( m_inputEdge );
	if ( m_inputEdge == null )
	{
	    traceSkipping( Translate.format("pp.ao.SkipMsg1") );
	    // With nothing bound and no default, the outputs are turned off so the nodes fed from here
	    // get no data.
	    turnOffAllOutputEdges();
	    return false;
	}
	return true;
    }

    public void process() throws Exception
    {
	// This uses the edge that init() chose.
	sendOutputToEdges( m_inputEdge.getData() );
    }

    /**
     * The port takes its input as a file or a DOM, whatever the port name or type.
     */
    private static final List s_Choices =
	Arrays.asList( new Integer[] { DataWrapper.DATA_FILE, DataWrapper.DATA_DOM } );

    public List getInputChoices( String portName, DataType type )
    {return s_Choices;}
}
