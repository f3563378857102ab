/*
 * Stand-in for the XQuery API's connection (com.ellefen.xquery3.XQConnection): a connection of
 * Saxon's XQJ, which compiles and runs the queries.
 */
package com.ellefen.xquery3;

import java.io.Reader;

public class XQConnection extends XQDataFactory
{
	private javax.xml.xquery.XQConnection m_connection;

	public XQConnection(javax.xml.xquery.XQConnection connection)
	{
		super(connection);
		m_connection = connection;
	}

	public XQStaticContext getStaticContext() throws XQException
	{
		try { return new XQStaticContext(m_connection.getStaticContext()); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void setStaticContext(XQStaticContext context) throws XQException
	{
		try { m_connection.setStaticContext(context.m_context); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XQExpression createExpression(XQStaticContext context) throws XQException
	{
		try { return new XQExpression(m_connection.createExpression(context.m_context)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XQPreparedExpression prepareExpression(String query) throws XQException
	{
		try { return new XQPreparedExpression(m_connection.prepareExpression(query)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XQPreparedExpression prepareExpression(Reader query) throws XQException
	{
		try { return new XQPreparedExpression(m_connection.prepareExpression(query)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void close() throws XQException
	{
		try { m_connection.close(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
