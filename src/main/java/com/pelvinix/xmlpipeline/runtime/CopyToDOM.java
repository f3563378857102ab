/*
 * Collects XML into a caller-supplied DOMResult, either from a data wrapper passed to setData or
 * from SAX events through a transformer handler. setData converts non-DOM data to DOM. It then
 * adopts the document as the result node, or, if the result already holds a node, imports the
 * incoming root element into it. safeSetData always throws, so data arrives only through setData
 * or the handler.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

// Title:       <code>CopyToDOM.java</code>

public class CopyToDOM
	extends AbstractEdge
{
	protected DOMResult m_domResult;

	public CopyToDOM( DOMResult domResult, Environment env )
	{
		super( "CopyToDOM", env, DataType.NONE, DataType.DOCUMENT );
		m_domResult = domResult;
	}
	
	public List getSinkChoices()
	{
		return s_InputChoices;
	}
	
	private static final List s_InputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_DOM,
			DataWrapper.DATA_INPUT_STREAM,
			DataWrapper.DATA_FILE,
			DataWrapper.DATA_URL,
			DataWrapper.DATA_TEXT,
			DataWrapper.DATA_SAX } );

	/**
	 * Always throws.
	 */
	protected void safeSetData( DataWrapper obj )
	{
		throw new UnsupportedOperationException(
			Translate.format( "pp.copy.IntError1", "CopyToDOM" ) );
	}
	
	/**
	 * Sets the data to be associated with this edge.
	 */
	public void setData( DataWrapper obj )
	 throws PipelineException
	{
		DataWrapper.DOMWrapper domWrapper;
		// A DOM wrapper is used as is. Other data is converted, and on failure a PipelineException
		// gets a prefixed message while any other exception is wrapped.
		if( obj instanceof DataWrapper.DOMWrapper )
			domWrapper = (DataWrapper.DOMWrapper) obj;
		else
		{
			try { domWrapper = (DataWrapper.DOMWrapper)
				obj.convertTo( DataWrapper.DATA_DOM ); }
			catch( Exception e )
			{
				PipelineException pe;
				if( e instanceof PipelineException )
				{
					pe = (PipelineException) e;
					pe.prefixMessage(
						Translate.format( "pp.copy.Error1", "DOM" ) );
				}
				else
					pe = new PipelineException(
						Translate.format( "pp.copy.Error1", "DOM" ),
						e );
				throw pe;
			}
		}
		
		// An existing node is cast to Document. The incoming root is deep-copied with importNode,
		// because DOM does not allow appending a node owned by another document.
		if( m_domResult.getNode() != null )
		{
			Document dom = (Document) m_domResult.getNode();
			dom.appendChild(
				dom.importNode( 
					domWrapper.getDocument().getDocumentElement(), true ) );
		}
		else
			m_domResult.setNode( domWrapper.getDocument() );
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
		// Every call points a transformer handler from the manager at the same DOMResult, so the
		// parsed events build the tree there.
		TransformerHandler xThandler = getManager().getSAXTransformer();
		xThandler.setResult( m_domResult );
		return xThandler;
	}
}
