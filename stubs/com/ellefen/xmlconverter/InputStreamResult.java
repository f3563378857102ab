/*
 * Stand-in for the converter library's InputStreamResult (com.ellefen.xmlconverter.InputStreamResult):
 * a StreamResult that keeps what is written to it, to be read back as an InputStream.
 */
package com.ellefen.xmlconverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.stream.StreamResult;

public class InputStreamResult extends StreamResult
{
	private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();

	public InputStreamResult()
	{
		setOutputStream(m_buffer);
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(m_buffer.toByteArray());
	}
}
