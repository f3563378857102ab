/*
 * Stand-in for the converter library's factory (com.ellefen.xmlconverter.ConverterFactory): makes
 * the resolver that opens the URLs of a pipeline, and the converters of converter: URLs.
 */
package com.ellefen.xmlconverter;

import java.io.IOException;

public class ConverterFactory
{
	public ConverterFactory()
	{
	}

	public ConverterResolver newResolver()
	{
		return new ConverterResolver(this);
	}

	public Converter newConvertToXML(String url) throws IOException
	{
		return new Converter(this, url, true);
	}

	public Converter newConvertFromXML(String url) throws IOException
	{
		return new Converter(this, url, false);
	}
}
