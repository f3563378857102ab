package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;

// Title:       <code>CopyToStream.java</code>

public class CopyToStream
	extends AbstractEdge
{
	protected OutputStream m_outputStream;

	//
	// Fields Affected by State
	//
	protected boolean m_usedOutputStream = false;

	public CopyToStream( OutputStream os, Environment env )
	{
		super( "OutputToStream", env, DataType.NONE, DataType.NONE );
		m_outputStream = os;
	}
	
	public List getSinkChoices()
	{
		return s_InputChoices;
	}
	
	private static final List s_InputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_OUTPUT_STREAM,
			DataWrapper.DATA_FILE,
			DataWrapper.DATA_SAX,
			DataWrapper.DATA_DOM } );
	//
	// OutputStreams
	//

	/**
	 * Marks the stream as used and returns it.
	 * @return The OutputStream for this edge.
	 */
	public OutputStream getOutputStream()
		throws IOException
	{
		// Any caller that fetches the stream counts as having written it, so setData and
		// getContentHandler then do nothing.
		m_usedOutputStream = true;
		return m_outputStream;
	}

	public String getSystemId()
	{
		return Translate.format( "pp.copy.Unknown" );
	}

	protected void safeSetData( DataWrapper obj )
	{
		throw new UnsupportedOperationException(
			Translate.format( "pp.copy.IntError1", "CopyToStream" ) );
	}
	
	/**
	 * Sets the data to be associated with this edge.
	 */
	public void setData( DataWrapper obj )
	 throws PipelineException
	{
		// Skipped when an upstream step already wrote into the stream directly, so the output is
		// never written twice.
		if( ! m_usedOutputStream )
		{
			// The empty second argument passes no system id for the written data.
			try { obj.writeOutputStream( getOutputStream(), "" ); }
			catch( PipelineException e ) { throw e; }
			catch( Exception e )
			{
				throw new PipelineException(
					Translate.format( "pp.copy.Error2" ), e );
			}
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
		// SAX is offered only while the stream is unused, matching getContentHandler, which
		// returns null afterwards.
		return ! m_usedOutputStream;
	}
	
	/**
	 * @see com.pelvinix.xmlpipeline.runtime.Edge#getContentHandler()
	 */
	public ContentHandler getContentHandler()
	 throws PipelineException
	{
		if( m_usedOutputStream )
			return null;
		TransformerHandler xThandler = getManager().getSAXTransformer();
		// Serializes the events into the stream, which counts as written, so setData writes no
		// second copy afterwards.
		m_usedOutputStream = true;
		StreamResult xTres = new StreamResult( m_outputStream );
		xThandler.setResult( xTres );
		return xThandler;
	}
}
