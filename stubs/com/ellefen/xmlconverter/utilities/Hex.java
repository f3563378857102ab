/*
 * Stand-in for the converter library's hex codec (com.ellefen.xmlconverter.utilities.Hex): turns a
 * string written as hex pairs, such as the password of a connection URL, back into its text.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.UnsupportedEncodingException;

public class Hex
{
	private String m_charset;

	/**
	 * @param charset the character set of the coded bytes; null means UTF-8
	 */
	public Hex(String charset)
	{
		m_charset = (charset == null) ? "UTF-8" : charset;
	}

	public String convertFromHex(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		try
		{
			return new String(bytes, m_charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
