/*
 * Stand-in for the XQuery API's prepared expression (com.ellefen.xquery3.XQPreparedExpression):
 * a query compiled by Saxon's XQJ.
 */
package com.ellefen.xquery3;

public class XQPreparedExpression extends XQDynamicContext
{
	private javax.xml.xquery.XQPreparedExpression m_expression;

	XQPreparedExpression(javax.xml.xquery.XQPreparedExpression expression)
	{
		super(expression);
		m_expression = expression;
	}

	public XQSequence executeQuery() throws XQException
	{
		try { return new XQSequence(m_expression.executeQuery()); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void close() throws XQException
	{
		try { m_expression.close(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
