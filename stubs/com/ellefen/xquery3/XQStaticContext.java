/*
 * Stand-in for the XQuery API's static context (com.ellefen.xquery3.XQStaticContext): a static
 * context of Saxon's XQJ.
 */
package com.ellefen.xquery3;

public class XQStaticContext
{
	javax.xml.xquery.XQStaticContext m_context;

	XQStaticContext(javax.xml.xquery.XQStaticContext context)
	{
		m_context = context;
	}

	public void setBindingMode(int mode) throws XQException
	{
		try { m_context.setBindingMode(mode); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}

	public void setBaseURI(String baseUri) throws XQException
	{
		try { m_context.setBaseURI(baseUri); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
