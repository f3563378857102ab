package com.pelvinix.xmlpipeline.runtime;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

// Title:       <code>ContentHandlerFilter.java</code>

// Description: This class implements a SAX filter that passes each
//              event along to the next ContentHandler and can optionally
//              dump out a log of SAX events as they go by.
//
public class ContentHandlerFilter
	implements ContentHandler, LexicalHandler
{
	/**
	 * Never null-checked before forwarding, so every ContentHandler event throws
	 * NullPointerException until setHandler has been given a non-null handler.
	 */
	protected ContentHandler m_handler;
	/**
	 * Stays null unless the handler also implements LexicalHandler; lexical events are then
	 * dropped without error.
	 */
	protected LexicalHandler m_lexHandler;
	/**
	 * When true, each ContentHandler event is printed to standard output before it is forwarded;
	 * lexical events are never traced.
	 */
	protected boolean m_trace = false;

	/**
	 * Construct a ContentHandlerFilter that passes SAX events
	 * to a specified ContentHandler (without tracing).
	 *
	 * @param handler
	 *		The ContentHandler to which SAX events will be passed.
	 */
	public ContentHandlerFilter( ContentHandler handler )
	{
		this( handler, false );
	}
	
	/**
	 * Construct a ContentHandlerFilter that passes SAX events
	 * to a specified ContentHandler and optionally traces these
	 * events.
	 *
	 * @param handler
	 *		The ContentHandler to which SAX events will be passed.
	 *
	 * @param trace
	 *		If <code>true</code> SAX events are traced. Otherwise, SAX
	 *		events are simple passed to the specified ContentHandler.
	 */
	public ContentHandlerFilter( ContentHandler handler, boolean trace )
	{
		setHandler( handler );
		m_trace = trace;
	}
		
	/**
	 * Construct a ContentHandlerFilter, without initializing the
	 * default ContentHandler. This constructor allows a derived class
	 * to pass in its own ContentHandler.
	 *
	 */
	ContentHandlerFilter( boolean trace )
	{
		// m_handler starts as null, and a derived class must call setHandler before any event
		// arrives.
		this( null, trace );
	}
		
	//
	// Construction Helpers
	//

	void setHandler( ContentHandler handler )
	{
		m_handler = handler;
		// A later call with a non-lexical handler leaves the previous m_lexHandler in place, so
		// lexical events can still reach the old handler.
		if( handler instanceof LexicalHandler )
			m_lexHandler = (LexicalHandler) handler;
	}
	
	//
	// Receiver interface
	//

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters( char[] ch, int start, int length )
		throws SAXException
	{
		if( m_trace )
			sniff( "characters()" );
		m_handler.characters( ch, start, length );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException
	{
		if( m_trace )
			sniff( "endDocument()" );
		m_handler.endDocument();
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement( String namespaceURI,
							String localName,
							String qName )
	 throws SAXException
	{
		if( m_trace )
			sniff( "endElement(" + namespaceURI + ", " + localName + ", "
				+ qName );
		m_handler.endElement( namespaceURI, localName, qName );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(String)
	 */
	public void endPrefixMapping( String prefix )
		throws SAXException
	{
		if( m_trace )
			sniff( "endPrefixMapping(" + prefix );
		m_handler.endPrefixMapping( prefix );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace( char[] ch, int start, int length )
	 throws SAXException
	{
		if( m_trace )
			sniff( "ignorableWhitespace()" );
		m_handler.ignorableWhitespace( ch, start, length );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(String, String)
	 */
	public void processingInstruction( String target, String data )
	 throws SAXException
	{
		if( m_trace )
			sniff( "processingInstruction(" + target + ", " + data );
		m_handler.processingInstruction( target, data );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator( Locator locator )
	{
		if( m_trace )
			sniff( "setDocumentLocator(" + locator );
		m_handler.setDocumentLocator( locator );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(String)
	 */
	public void skippedEntity( String name )
		throws SAXException
	{
		if( m_trace )
			sniff( "skippedEntity(" + name );
		m_handler.skippedEntity( name );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException
	{
		if( m_trace )
			sniff( "startDocument()" );
		m_handler.startDocument();
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, org.xml.sax.Attributes)
	 */
	public void startElement( String namespaceURI,
							  String localName,
							  String qName,
							  Attributes atts )
	 throws SAXException
	{
		if( m_trace )
		{
			sniff( "startElement(" + namespaceURI + ", " + localName + ", "
				+ qName );
			// Attributes are dumped only after the element line, so the log reads element first,
			// then its attributes in index order.
			dmp_attrs( atts );
		}
		// The same Attributes object is forwarded as received; the trace only reads from it.
		m_handler.startElement( namespaceURI, localName, qName, atts );
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(String, String)
	 */
	public void startPrefixMapping( String prefix, String uri )
	 throws SAXException
	{
		if( m_trace )
			sniff( "startPrefixMapping(" + prefix + ", " + uri );
		m_handler.startPrefixMapping( prefix, uri );
	}

	/**
	 * Writes straight to System.out, not to the pipeline manager's output, so trace lines can
	 * interleave with other console output.
	 */
	protected void sniff( String meth )
	{
		System.out.println( "SAX SNIFFER: " + meth );
	}

	protected void dmp_attrs( Attributes atts )
	{
		// Prints two lines per attribute; an element with no attributes prints nothing here.
		for( int i = 0; i < atts.getLength(); i++ )
		{
			System.out.println( "ATTR " + i + " LocalName="
				+ atts.getLocalName( i ) + " QName=" + atts.getQName( i )
				+ " URI=" + atts.getURI( i ) );
			System.out.println( "ATTR " + i + " Type=" + atts.getType( i )
				+ " Value=" + atts.getValue( i ) );
		}
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void startDTD( String name, String publicId, String systemId )
	 throws SAXException
	{
		// Each lexical event is forwarded only when the handler supports LexicalHandler, so DTD,
		// entity, CDATA and comment events disappear silently otherwise.
		if( m_lexHandler != null )
			m_lexHandler.startDTD( name, publicId, systemId );
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	public void endDTD()
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.endDTD();
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	public void startEntity( String name )
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.startEntity( name );
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	public void endEntity( String name )
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.endEntity( name );
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	public void startCDATA()
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.startCDATA();
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	public void endCDATA()
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.endCDATA();
	}
	
	/**
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	public void comment( char[] ch, int start, int length )
	 throws SAXException
	{
		if( m_lexHandler != null )
			m_lexHandler.comment( ch, start, length );
	}
}
