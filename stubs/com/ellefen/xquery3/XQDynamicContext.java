/*
 * Stand-in for the XQuery API's dynamic context (com.ellefen.xquery3.XQDynamicContext), the
 * binding of external variables and the context item shared by XQExpression and
 * XQPreparedExpression: binds them on an expression of Saxon's XQJ.
 */
package com.ellefen.xquery3;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.xquery.XQItemType;

import org.w3c.dom.Node;

public class XQDynamicContext
{
	private javax.xml.xquery.XQDynamicContext m_context;

	XQDynamicContext(javax.xml.xquery.XQDynamicContext context)
	{
		m_context = context;
	}

	public void bindSequence(QName name, XQSequence value) throws XQException
	{
		try { m_context.bindSequence(name, value.m_sequence); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void bindNode(QName name, Node value, XQItemType type) throws XQException
	{
		try { m_context.bindNode(name, value, type); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void bindString(QName name, String value, XQItemType type) throws XQException
	{
		try { m_context.bindString(name, value, type); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void bindDocument(QName name, Source value) throws XQException
	{
		try { m_context.bindDocument(name, value, null); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void bindDocument(QName name, XMLStreamReader value) throws XQException
	{
		try { m_context.bindDocument(name, value, null); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
