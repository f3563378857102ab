/*
 * Stand-in for the XQuery API's item (com.ellefen.xquery3.XQItem): an item of Saxon's XQJ.
 */
package com.ellefen.xquery3;

import javax.xml.transform.dom.DOMResult;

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
		try
		{
			Object value = m_item.getObject();
			if (!(value instanceof org.w3c.dom.Node))
			{
				return value;
			}
			// Saxon hands out its own node wrappers: the node is copied into a DOM of the JDK's
			DOMResult result = new DOMResult();
			m_item.writeItemToResult(result);
			return value instanceof org.w3c.dom.Document ? result.getNode() : result.getNode().getFirstChild();
		}
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
