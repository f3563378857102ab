/*
 * Stand-in for the XQuery API's result sequence (com.ellefen.xquery3.XQSequence): a sequence of
 * Saxon's XQJ, read item by item, as events or serialized.
 */
package com.ellefen.xquery3;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;

public class XQSequence
{
	javax.xml.xquery.XQSequence m_sequence;

	XQSequence(javax.xml.xquery.XQSequence sequence)
	{
		m_sequence = sequence;
	}

	public boolean isScrollable() throws XQException
	{
		try { return m_sequence.isScrollable(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void beforeFirst() throws XQException
	{
		try { m_sequence.beforeFirst(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public boolean next() throws XQException
	{
		try { return m_sequence.next(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XQItem getItem() throws XQException
	{
		try { return new XQItem(m_sequence.getItem()); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XMLStreamReader getSequenceAsStream() throws XQException
	{
		try { return m_sequence.getSequenceAsStream(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void writeSequenceToSAX(ContentHandler handler) throws XQException
	{
		try { m_sequence.writeSequenceToSAX(handler); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void writeSequence(OutputStream os, Properties props) throws XQException
	{
		try { m_sequence.writeSequence(os, props); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void writeSequence(Writer writer, Properties props) throws XQException
	{
		try { m_sequence.writeSequence(writer, props); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
