/*
 * Stand-in for the RenderX XEP output target (com.renderx.xep.FOTarget): the stream the formatter
 * writes to and the name of the output format.
 */
package com.renderx.xep;

import java.io.OutputStream;

public class FOTarget
{
	OutputStream m_stream;
	String m_format;

	public FOTarget(OutputStream stream, String format)
	{
		m_stream = stream;
		m_format = format;
	}
}
