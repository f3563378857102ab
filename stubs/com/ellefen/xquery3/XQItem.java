/*
 * Stand-in for the XQuery API's item (com.ellefen.xquery3.XQItem): an item of Saxon's XQJ.
 */
package com.ellefen.xquery3;

public class XQItem
{
	private javax.xml.xquery.XQItem m_item;

	XQItem(javax.xml.xquery.XQItem item)
	{
		m_item = item;
	}

	/**
	 * @return a node as a DOM node, an atomic value as its Java object
	 */
	public Object getObject() throws XQException
	{
		try { return m_item.getObject(); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
