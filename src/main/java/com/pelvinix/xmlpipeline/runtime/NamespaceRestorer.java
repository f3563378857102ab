package com.pelvinix.xmlpipeline.runtime;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Restore namespace declarations
 */
public class NamespaceRestorer extends TransformerHandlerFilter 
{
    /**
     * Stack of per-element prefix lists; the top is always the list that currentPrefixes refers
     * to.
     */
    Stack prefixes = new Stack();
    LinkedList currentPrefixes;
    
    public NamespaceRestorer( TransformerHandler contentHandler )
    {
		super( contentHandler, false );
    }
    
    NamespaceRestorer( TransformerHandler contentHandler, boolean trace )
    {
		super( contentHandler, trace );
    }
    
    public void startDocument() throws SAXException
    {
		// startDocument must run before any other event, since every other handler dereferences
		// currentPrefixes.
		currentPrefixes = new LinkedList();
		prefixes.push( currentPrefixes );
		super.startDocument();
    }
    
    public void startPrefixMapping(String prefix, String uri)
	throws SAXException
    {
		currentPrefixes.add( new Pair(prefix, uri) );
		super.startPrefixMapping( prefix, uri );
    }
    
    public void endPrefixMapping(String prefix)
	throws SAXException
    {
		// Removal matches by prefix alone because Pair.equals compares only the prefix.
		currentPrefixes.remove( new Pair(prefix, null) );
		super.endPrefixMapping(prefix);
    }
    
    public void startElement(String namespaceURI, String localName, 
							 String qName, Attributes atts)
	throws SAXException
    {
		// Prefixes declared since the last startElement belong to this element and are written
		// back as xmlns attributes.
		if ( currentPrefixes.size() > 0 ) {
			// Only the first pending prefix is checked; if the attributes already declare it, all
			// pending declarations are taken as present and none are added.
			if ( (atts == null) ||
				 (atts.getIndex(((Pair)currentPrefixes.getFirst()).getQName() ) < 0 ) ) {
				// insert the pending prefix declarations as attributes
				AttributesImpl newatts;
				if (atts == null) {
					newatts = new AttributesImpl();
				}
				else {
					newatts = new AttributesImpl( atts );
				}
				atts = newatts;
				Iterator iter = currentPrefixes.iterator();
				while( iter.hasNext() )
				{
					Pair pair = (Pair)iter.next();
					// A prefix "p" bound to "urn:a" becomes the attribute xmlns:p="urn:a" with
					// local name p; the default namespace becomes xmlns="urn:a".
					newatts.addAttribute( "", pair.m_prefix, pair.getQName(), "CDATA", pair.m_uri );
				}
			}
		}
		
		super.startElement( namespaceURI, localName, qName, atts );
		
		// push a new prefix map
		currentPrefixes = new LinkedList();
		// Each element opens a fresh list for prefixes declared on its children; endElement pops
		// the list for that level.
		prefixes.push( currentPrefixes );
    }
    
    public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException
    {
		super.endElement( namespaceURI, localName, qName );
		
		// pop the prefix map; the parent's list becomes current again
		prefixes.pop();
		currentPrefixes = (LinkedList)prefixes.peek();
    }
    
    private class Pair
    {
		String m_prefix;
		String m_uri;
		
		Pair( String prefix, String uri)
		{
			m_prefix = prefix;
			m_uri = uri;
		}
		
		String getQName()
		{
			return m_prefix.length() == 0 ? "xmlns" : "xmlns:" + m_prefix;
		}
		
		/**
		 * Equality compares only the prefix, against either a String or another Pair, so
		 * LinkedList.remove(new Pair(prefix, null)) finds the entry.
		 */
		public boolean equals( Object o )
		{
			if ( o instanceof String )
			{
				if ( m_prefix.equals(o) )
					return true;
			}
			else if ( o instanceof Pair )
			{
				if ( m_prefix.equals( ((Pair)o).m_prefix ) )
					return true;
			}
			return false;
		}
    }
}
