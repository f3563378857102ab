/*
 * Stand-in for the converter library's factory (com.ellefen.xmlconverter.ConverterFactory): makes
 * the resolver that opens the URLs of a pipeline.
 */
package com.ellefen.xmlconverter;

public class ConverterFactory
{
	public ConverterFactory()
	{
	}

	public ConverterResolver newResolver()
	{
		return new ConverterResolver(this);
	}
}
