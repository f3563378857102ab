/*
 * Stand-in for the converter library's Conversion (com.ellefen.xmlconverter.Conversion): one run of
 * a converter. A conversion from XML that its caller feeds with SAX events is itself the
 * ContentHandler that takes them; cancel stops it from writing any more.
 */
package com.ellefen.xmlconverter;

import org.xml.sax.helpers.DefaultHandler;

public class Conversion extends DefaultHandler
{
	protected boolean m_cancelled;

	public void cancel()
	{
		m_cancelled = true;
	}
}
