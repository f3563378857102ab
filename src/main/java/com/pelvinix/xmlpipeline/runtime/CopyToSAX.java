/*
 * Forwards data to a fixed ContentHandler. SAX-capable producers receive the handler directly, and
 * setData replays any other accepted wrapper into it through writeSAX.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.ContentHandler;

// Title:       <code>CopyToSAX.java</code>


public class CopyToSAX
	extends AbstractEdge
{
	protected ContentHandler m_handler;

	public CopyToSAX( ContentHandler handler, Environment env )
	{
		super( "CopyToSAX", env, DataType.NONE, DataType.NONE );
		m_handler = handler;
	}
	
	public List getSinkChoices()
	{
		return s_InputChoices;
	}
	
	/**
	 * Sink formats this edge accepts; DOM is not among them.
	 */
	private static final List s_InputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_SAX,
			DataWrapper.DATA_INPUT_STREAM,
			DataWrapper.DATA_FILE,
			DataWrapper.DATA_URL,
			DataWrapper.DATA_TEXT } );

	/**
	 * Always throws.
	 */
	protected void safeSetData( DataWrapper obj )
	{
		throw new UnsupportedOperationException(
			Translate.format( "pp.copy.IntError1", "CopyToSAX" ) );
	}
	
	/**
	 * Sets the data to be associated with this edge.
	 */
	public void setData( DataWrapper obj )
	 throws PipelineException
	{
		// Replays the wrapper as events into the handler. On failure a PipelineException gets a
		// prefixed message, and any other exception is wrapped.
		try { obj.writeSAX( getContentHandler() ); }
		catch( Exception e )
		{
			PipelineException pe;
			if( e instanceof PipelineException )
			{
				pe = (PipelineException) e;
				pe.prefixMessage(
					Translate.format( "pp.copy.Error1", "SAX" ) );
			}
			else
				pe = new PipelineException(
					Translate.format( "pp.copy.Error1", "SAX" ),
					e );
			throw pe;
		}
	}
	
	/**
	 * @see com.pelvinix.xmlpipeline.runtime.AbstractEdge#setReady()
	 */
	public void setReady()
		throws IOException
	{
	}

	/**
	 * @see com.pelvinix.xmlpipeline.runtime.Edge#canAcceptSAX()
	 */
	public boolean canAcceptSAX()
	{
		return true;
	}
	
	/**
	 * @see com.pelvinix.xmlpipeline.runtime.Edge#getContentHandler()
	 */
	public ContentHandler getContentHandler()
	 throws PipelineException
	{
		// Returns the same handler on every call, with no per-call setup.
		return m_handler;
	}
}
