/*
 * Stand-in for the XQuery API's expression (com.ellefen.xquery3.XQExpression): runs a query
 * with an expression of Saxon's XQJ.
 */
package com.ellefen.xquery3;

import java.io.InputStream;

public class XQExpression extends XQDynamicContext
{
	private javax.xml.xquery.XQExpression m_expression;

	XQExpression(javax.xml.xquery.XQExpression expression)
	{
		super(expression);
		m_expression = expression;
	}

	public XQSequence executeQuery(String query) throws XQException
	{
		try { return new XQSequence(m_expression.executeQuery(query)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public XQSequence executeQuery(InputStream query) throws XQException
	{
		try { return new XQSequence(m_expression.executeQuery(query)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void close() throws XQException
	{
		try { m_expression.close(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
