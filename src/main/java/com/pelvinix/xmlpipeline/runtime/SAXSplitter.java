/*
 * Fans one stream of SAX events out to several handlers, acting as a single ContentHandler and
 * LexicalHandler towards whatever produces the events. Handlers are kept in two parallel arrays
 * indexed alike: every registered handler sits in m_handlers, and the same object also sits in
 * m_lexHandlers at that index when it implements LexicalHandler, otherwise that slot is null. Each
 * event method walks the first m_count slots in registration order and skips null slots, so a
 * handler dropped after a failure stays dropped for the rest of the stream.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAXSplitter 
	implements ContentHandler, LexicalHandler {
	
	/**
	 * Length of both arrays; m_count is the number of slots used so far, and cleared slots still
	 * count, since nothing lowers m_count.
	 */
	protected int m_capacity = 0;
	protected int m_count = 0;
	/**
	 * A null entry is either a handler registered as null or one removed after it threw a
	 * SAXException.
	 */
	protected ContentHandler[] m_handlers = null;
	/**
	 * Index i holds the same object as m_handlers[i] when that handler is a LexicalHandler,
	 * otherwise null.
	 */
	protected LexicalHandler[] m_lexHandlers = null;
	
	public SAXSplitter() {
		// Zero capacity is allowed: the first register call grows both arrays to DELTA slots.
		this(0);
		}
		
	public SAXSplitter(int capacity) {
		super();
		m_capacity = capacity;
		m_handlers = new ContentHandler[capacity];
		m_lexHandlers = new LexicalHandler[capacity];
		}

	/**
	 * Each element must be a ContentHandler or the cast throws ClassCastException; a null element
	 * becomes a null slot that receives no events.
	 */
	public SAXSplitter(Collection handlers) {
		this(handlers.size());
		Iterator iter = handlers.iterator();
		while(iter.hasNext())
			register((ContentHandler)iter.next());
		}
		
	/**
	 * Handlers get events in the order they were registered, and registering the same handler
	 * twice gives it every event twice.
	 */
	public void register(ContentHandler handler) {
		// Must run before the store, because when m_count equals m_capacity index m_count is past
		// the end of both arrays.
		ensureCapacity();
		m_handlers[m_count] = handler;
		if(handler instanceof LexicalHandler)
			m_lexHandlers[m_count] = (LexicalHandler)handler;
		m_count++;
		}
		
	private static final int DELTA = 3;

	/**
	 * Grows by DELTA rather than doubling: with capacity 2 and 2 handlers, both arrays become
	 * length 5, the 2 old entries are copied and m_capacity becomes 5.
	 */
	private void ensureCapacity() {
		if(m_count >= m_capacity) {
			ContentHandler[] oldhandlers = m_handlers;
			LexicalHandler[] oldlex = m_lexHandlers;
			m_handlers = new ContentHandler[m_capacity+DELTA];
			m_lexHandlers = new LexicalHandler[m_capacity+DELTA];
			System.arraycopy(oldhandlers, 0, m_handlers, 0, m_capacity);
			System.arraycopy(oldlex, 0, m_lexHandlers, 0, m_capacity);
			m_capacity += DELTA;
			}
		}
		
	public void setDocumentLocator(Locator locator) {
		// Runtime exceptions are not caught here or in any event method; one aborts the loop, so
		// later handlers miss that event and it propagates at once.
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			m_handlers[i].setDocumentLocator(locator);
			}
		}
		
	/**
	 * Same pattern in every event method: all handlers get the event even if one throws. A handler
	 * that throws has its slot in both arrays cleared and gets no later events. Only the last
	 * exception is rethrown, once the loop is done.
	 */
	public void startDocument() throws SAXException {
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].startDocument();
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void endDocument() throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				// A handler dropped during an earlier event never receives endDocument.
				m_handlers[i].endDocument();
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void startPrefixMapping(String prefix, String uri) 
		throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].startPrefixMapping(prefix,uri);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void endPrefixMapping(String prefix) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].endPrefixMapping(prefix);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void startElement(String uri, String localname, 
		String qname, Attributes atts) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				// The same Attributes object is passed to every handler in turn.
				m_handlers[i].startElement(uri,localname,qname,atts);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void endElement(String uri, String localname, 
		String qname) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].endElement(uri, localname, qname);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void characters(char[] ch, int start, int length) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				// All handlers share one char array, so a handler that changes ch changes what
				// later handlers receive.
				m_handlers[i].characters(ch,start,length);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void ignorableWhitespace(char[] ch, int start, 
		int length) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].ignorableWhitespace(ch,start,length);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void processingInstruction(String target, String data) 
		throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].processingInstruction(target,data);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void skippedEntity(String name) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_handlers[i] == null)
				continue;
			try {
				m_handlers[i].skippedEntity(name);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	// Lexical events only go to handlers that also implement LexicalHandler
	public void startDTD(String name, String publicId, 
		String systemId) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].startDTD(name,publicId,systemId);
			}catch(SAXException e) {
				// A failure in a lexical event clears the ContentHandler slot too, so this handler
				// also stops getting element and text events.
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void endDTD() throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].endDTD();
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void startEntity(String name) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].startEntity(name);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void endEntity(String name) throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].endEntity(name);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void startCDATA() throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].startCDATA();
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}

	public void endCDATA() throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				m_lexHandlers[i].endCDATA();
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	public void comment(char[] ch, int start, int length) 
		throws SAXException {		
		SAXException save=null;
		for(int i=0;i<m_count;i++) {
			if(m_lexHandlers[i] == null)
				continue;
			try {
				// Handlers that don't implement LexicalHandler never see XML comments, while their
				// content events still arrive.
				m_lexHandlers[i].comment(ch,start,length);
			}catch(SAXException e) {
				m_handlers[i] = null;
				m_lexHandlers[i] = null;
				save = e;
			}}
		if(save != null)
			throw save;
		}
		
	}
