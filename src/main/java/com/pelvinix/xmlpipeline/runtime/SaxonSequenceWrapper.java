/*
 * Wraps a Saxon SequenceIterator as pipeline data and turns it into other forms: SAX events, a DOM
 * document or its root element, serialized bytes on a stream, or a temporary file. Reading items
 * consumes the iterator, so canReuse reports false and getCopy builds a new wrapper around
 * getAnother() instead. SAX and DOM output need the sequence to be empty or a single node, while
 * serialized output accepts any sequence. Output properties are built once, lazily, and shared by
 * writeOutputStream and file conversion.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.QueryResult;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

public class SaxonSequenceWrapper 
	extends DataWrapper {
		
	/**
	 * Serialization properties, set on first stream or file output from the content type and
	 * reused afterwards.
	 */
	Properties m_props;
	Configuration m_cfg;
	/**
	 * Calls to next() advance this iterator, so writeSAX and DOM conversion leave it consumed.
	 */
	SequenceIterator m_iter;
	
	SaxonSequenceWrapper(SequenceIterator iter, Environment env, 
		Configuration cfg, ContentType contentType) {
		super(iter, DataWrapper.DATA_SAXON_SEQUENCE, env, contentType);
		m_iter = iter;
		m_cfg = cfg;
		}
	
	/**
	 * getAnother() gives a fresh iterator over the same sequence from its start, so the copy reads
	 * independently of this one.
	 */
	public DataWrapper getCopy() throws Exception {
		return new SaxonSequenceWrapper(
			m_iter.getAnother(),
			getEnvironment(),
			getConfiguration(),
			getContentType());
		}
		
	public Configuration getConfiguration() {
		return m_cfg;
		}
		
 	public boolean canReuse() {
 		return false;
 		}

 	public boolean canCopy() {
 		return true;
 	}
 	
	public void writeSAX(ContentHandler handler) 
		throws Exception {
		getManager().traceConversions(this, DATA_SAX);
		// Reads at most two items: one to output and one to prove there is no second.
		Item thisItem = m_iter.next();
		if(thisItem != null && m_iter.next() != null)
			throw new RuntimeException(
				Translate.format("pp.ssw.2NodesSAX",
					getClass().getName()));
		// An empty sequence still yields a well-formed empty event stream, startDocument then
		// endDocument.
		if(thisItem == null) {
			handler.startDocument();
			handler.endDocument();
			}
		else if(thisItem instanceof NodeInfo) {
			getManager().
				getSaxonNullTransformer().
				transform(
					(NodeInfo)thisItem,
					new SAXResult(handler));
			}
		else
			throw new RuntimeException(
				Translate.format("pp.ssw.AtomSAX",
					getClass().getName()));
		}
		
	public void writeOutputStream(OutputStream os, String systemId) 
		throws Exception {
		getManager().traceConversions(this, DATA_OUTPUT_STREAM);
		// XML content keeps the XML declaration; any other content type omits it.
		if(m_props == null) {
			m_props = new Properties();
			if(getContentType() == ContentType.XML)
				m_props.setProperty("omit-xml-declaration","no");
			else
				m_props.setProperty("omit-xml-declaration","yes");
			}
		// Any number of items, atomic values included, is serialized here, unlike SAX and DOM
		// output.
		QueryResult.serializeSequence(m_iter, getConfiguration(), os, m_props);
		}
		
	public boolean canConvertTo(Integer type) {
		if(getContentType() == ContentType.XML) {
			if(type == DATA_DOM)
				return true;
			if(type == DATA_NODE)
				return true;
			if(type == DATA_SAX) {
				// SAX output is only possible for an empty sequence or a single node
				try {
					// Probes a fresh iterator so m_iter is not advanced; any exception while
					// reading makes SAX unavailable.
					SequenceIterator iter = m_iter.getAnother();
					Item thisItem = iter.next();
					if(thisItem == null)
						return true;
					else if(thisItem instanceof NodeInfo) {
						if(iter.next() == null) 
							return true;
						}}
				catch(Exception e) {
					}
				return false;
				}
			}
		// File and input stream output are offered for every content type, since serialization
		// handles any sequence.
		if(type == DATA_FILE)
			return true;
		if(type == DATA_INPUT_STREAM)
			return true;
		return false;
		}
		
	public DataWrapper convertTo(Integer type) throws Exception {
		getManager().traceConversions(this, type);
		// For DATA_NODE, an empty sequence leaves dom with no element, so getDocumentElement
		// returns null.
		if(type == DATA_DOM || type == DATA_NODE) {
			Item thisItem = m_iter.next();
			if(thisItem != null && m_iter.next() != null)
				throw new RuntimeException(
					Translate.format("pp.ssw.2NodesDOM",
						getClass().getName()));
			Document dom = getManager().getDocumentBuilder().newDocument();
			if(thisItem == null)
				;
			else if(thisItem instanceof NodeInfo) {
				getManager().
					getSaxonNullTransformer().
					transform(
						(NodeInfo)thisItem,
						new DOMResult(dom));
				}
			else
				throw new RuntimeException(
					Translate.format("pp.ssw.AtomDOM",
						getClass().getName()));
			if(type == DATA_DOM)
				return new DOMWrapper(
					dom,
					getSystemId(),
					getEnvironment());
			return new NodeWrapper(
				dom.getDocumentElement(),
				getSystemId(),
				getEnvironment());
			}
		else if(type == DATA_SAX)
			throw noConvertTo(type);
		else if(type == DATA_FILE ||
				type == DATA_INPUT_STREAM) {
			File tmpFile = getManager().createTempFile("ppSS",".xml");
			OutputStream os = null;
			try {
				if(m_props == null) {
					m_props = new Properties();
					if(getContentType() == ContentType.XML)
						m_props.setProperty("omit-xml-declaration","no");
					else
						m_props.setProperty("omit-xml-declaration","yes");
					}
				os = new FileOutputStream(tmpFile);
				SequenceIterator iter = (SequenceIterator)getObject();
				QueryResult.serializeSequence(iter, getConfiguration(), os, m_props);
				}
			finally {
				// Errors on close are ignored, so a completed write still leads to the temp file
				// being wrapped and returned.
				if(os != null)
					try { os.close(); } catch(Throwable t) { }
				}
			if(type == DATA_FILE)
				return new FileWrapper(tmpFile,getEnvironment(),true,getContentType());
			else if(type == DATA_INPUT_STREAM)
				return new InputStreamWrapper(new FileInputStream(tmpFile),
					tmpFile.toURI().toString(),
					tmpFile,getEnvironment(),getContentType());
			}
		throw noConvertTo(type);
		}
	}
