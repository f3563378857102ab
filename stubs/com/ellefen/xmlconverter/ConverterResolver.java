/*
 * Stand-in for the converter library's resolver (com.ellefen.xmlconverter.ConverterResolver): a
 * URIResolver that opens input and output streams for file: URLs and other java.net URLs. A
 * converter: URL reads its data converted to XML, and writes XML converted to its data.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class ConverterResolver implements URIResolver
{
	protected ConverterFactory m_factory;

	public ConverterResolver(ConverterFactory factory)
	{
		m_factory = factory;
	}

	/**
	 * Opens the URL resolved against the base as a StreamSource.
	 */
	public Source resolve(String href, String base) throws TransformerException
	{
		String uri = StUrl.newInstance(href, base).getCanonical();
		try
		{
			return new StreamSource(createInputStream(uri, null), uri);
		}
		catch (IOException e)
		{
			throw new TransformerException(e.getMessage(), e);
		}
	}

	public InputStream createInputStream(String url, String base) throws IOException
	{
		StUrl stUrl = StUrl.newInstance(url, base);
		if (stUrl instanceof AdapterUrl)
		{
			InputStreamResult result = new InputStreamResult();
			try
			{
				m_factory.newConvertToXML(stUrl.getCanonical()).convert(new StreamSource(dataUrl(stUrl)), result);
			}
			catch (TransformerException e)
			{
				throw new IOException(e.getMessage(), e);
			}
			return result.getInputStream();
		}
		String path = stUrl.getLocalFilePath();
		if (path != null)
			return new FileInputStream(path);
		return new URL(stUrl.getCanonical()).openStream();
	}

	/**
	 * Opens the URL for writing; a local file gets its folder made first.
	 */
	public OutputStream createOutputStream(String url, String base) throws IOException
	{
		StUrl stUrl = StUrl.newInstance(url, base);
		if (stUrl instanceof AdapterUrl)
			return m_factory.newConvertFromXML(stUrl.getCanonical()).getOutputStream(new StreamResult(dataUrl(stUrl)));
		String path = stUrl.getLocalFilePath();
		if (path != null)
		{
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null)
				parent.mkdirs();
			return new FileOutputStream(path);
		}
		final URLConnection connection = new URL(stUrl.getCanonical()).openConnection();
		connection.setDoOutput(true);
		// An http connection sends what was written only when its answer is read.
		return new FilterOutputStream(connection.getOutputStream())
		{
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}

			public void close() throws IOException
			{
				super.close();
				connection.getInputStream().close();
			}
		};
	}

	private static String dataUrl(StUrl url) throws IOException
	{
		if (((AdapterUrl) url).getDataUrl() == null)
			throw new IOException(Translate.format("pp.cv.NoData", url.getCanonical()));
		return ((AdapterUrl) url).getDataUrl();
	}

	public Result outputStreamResolver(String url, String base) throws IOException
	{
		String uri = StUrl.newInstance(url, base).getCanonical();
		StreamResult result = new StreamResult(createOutputStream(uri, null));
		result.setSystemId(uri);
		return result;
	}
}
