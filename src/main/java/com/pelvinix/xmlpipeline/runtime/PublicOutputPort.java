/*
 * Passes the data on its default input to each of its output edges, or to the manager's log stream
 * when it has none, then closes itself. The constructor registers the port in the pipeline's
 * public output map under its name, so names are expected to be unique there.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Copy to a file or stream.
 */
public class PublicOutputPort
    extends AbstractOperation
{
    private boolean m_SAXInput = false;
	private boolean m_isReady = false;
    
    public PublicOutputPort(  String name,
			      AbstractPipeline pipeline )
    {
	super( name, pipeline.getEnvironment() );

	pipeline.getPublicOutputPortMap().put( getName(), this );
    }

    public boolean init() throws Exception
    {
	if ( m_SAXInput )
	    return true;

	if ( ! getRequiredDefaultInput() )
	    return false;

	return true;
    }

    public void process() throws Exception
    {
	// With no edges and no log stream, nothing is sent and the port stays not ready.
	if ( ( m_outputEdgeList == null ) || ( m_outputEdgeList.size() == 0 ) )
	{
	    // No output edges: copy the input to the log stream
	    PrintStream log = getManager().getLogStream();
	    if ( log != null)
	    {
		log.println( Translate.format("pp.pub.Msg1",getName()) );
				
		// The log stream is not closed here
		addOutputEdge( new CopyToStream( log, getEnvironment() ) );
		sendOutputToEdges( m_inputEdge.getData() );

		log.println();
		log.println( Translate.format("pp.pub.Msg2",getName()) );
	    }
			
	}
	else
	{
	    sendOutputToEdges( m_inputEdge.getData() );

		// Readiness is set only in this branch; copying to the log never marks the port ready.
		m_isReady = true;
	}
	
	// Runs after either branch completes, so the port cannot be processed again without fresh
	// setup.
	close();
  }

	public boolean isReady()
	{
		return m_isReady;
	}

	public void close()
	{
		super.close();
	}

	private static final List s_Choices =
		Arrays.asList( new Integer[] { DataWrapper.DATA_FILE } );

	public List getInputChoices( String portName, DataType type )
	{return s_Choices;}

	public List getOutputChoices()
	{return s_Choices;}

	public List getOutputChoices( String portName )
	{return s_Choices;}
}
