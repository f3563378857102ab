/*
 * Stand-in for the converter library's Converter (com.ellefen.xmlconverter.Converter): converts
 * delimited text, such as comma-separated values, to XML and back, as its converter: URL says
 * (see AdapterUrl; the options are sep, first and enc). The XML is
 * <table><row><name>value</name>...</row>...</table>, the fields named by the first line or col.
 */
package com.ellefen.xmlconverter;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Converter
{
	protected ConverterFactory m_factory;
	protected boolean m_toXML;
	protected ErrorListener m_listener;
	protected char m_separator;
	protected boolean m_first;
	protected String m_encoding;

	Converter(ConverterFactory factory, String url, boolean toXML) throws IOException
	{
		m_factory = factory;
		m_toXML = toXML;
		AdapterUrl adapter = (AdapterUrl) StUrl.newInstance(AdapterUrl.isConverter(url) ? url : "converter:" + url);
		if (!"CSV".equalsIgnoreCase(adapter.getName()))
			throw new IOException(Translate.format("pp.cv.Unknown", adapter.getName(), url));
		String separator = adapter.getOption("sep", ",");
		m_separator = "tab".equalsIgnoreCase(separator) ? '\t' : separator.charAt(0);
		m_first = "yes".equalsIgnoreCase(adapter.getOption("first", "no"));
		m_encoding = adapter.getOption("enc", "UTF-8");
	}

	public void setErrorListener(ErrorListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Runs the conversion. From XML, a SAXSource with neither reader nor input gives back the
	 * conversion as the ContentHandler that the caller feeds.
	 */
	public Conversion convert(Source source, Result result) throws TransformerException
	{
		if (!m_toXML && source instanceof SAXSource && ((SAXSource) source).getXMLReader() == null
			&& ((SAXSource) source).getInputSource() == null)
			return new TextWriter(result);
		try
		{
			if (m_toXML)
				readText((StreamSource) source, result);
			else
				TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(new TextWriter(result)));
		}
		catch (TransformerException e)
		{
			fatal(e);
		}
		catch (Exception e)
		{
			fatal(new TransformerException(e));
		}
		return new Conversion();
	}

	private void fatal(TransformerException e) throws TransformerException
	{
		if (m_listener != null)
			m_listener.fatalError(e);
		throw e;
	}

	/**
	 * The handler of the XML to convert to text.
	 */
	public ContentHandler getContentHandler(Result result)
	{
		return new TextWriter(result);
	}

	/**
	 * A stream to write the input into; closing it runs the conversion and closes the result.
	 */
	public OutputStream getOutputStream(final Result result)
	{
		return new ByteArrayOutputStream()
		{
			private boolean m_closed;

			public void close() throws IOException
			{
				if (m_closed)
					return;
				m_closed = true;
				try
				{
					convert(new StreamSource(new ByteArrayInputStream(toByteArray())), result);
				}
				catch (TransformerException e)
				{
					throw new IOException(e.getMessage(), e);
				}
				if (result instanceof StreamResult && ((StreamResult) result).getOutputStream() != null)
					((StreamResult) result).getOutputStream().close();
				if (result instanceof StreamResult && ((StreamResult) result).getWriter() != null)
					((StreamResult) result).getWriter().close();
			}
		};
	}

	/**
	 * A reader of the XML converted from the source.
	 */
	public XMLStreamReader getXMLStreamReader(Source source) throws TransformerException, XMLStreamException
	{
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		convert(source, new StreamResult(xml));
		return XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(xml.toByteArray()));
	}

	private void readText(StreamSource source, Result result) throws Exception
	{
		ConverterResolver resolver = new ConverterResolver(m_factory);
		InputStream opened = null;
		OutputStream out = null;
		Reader in = source.getReader();
		if (in == null)
		{
			InputStream bytes = source.getInputStream();
			if (bytes == null)
				bytes = opened = resolver.createInputStream(source.getSystemId(), null);
			in = new InputStreamReader(bytes, m_encoding);
		}
		try
		{
			ContentHandler handler;
			if (result instanceof SAXResult)
				handler = ((SAXResult) result).getHandler();
			else
			{
				if (result instanceof StreamResult && ((StreamResult) result).getWriter() == null
					&& ((StreamResult) result).getOutputStream() == null)
					result = new StreamResult(out = resolver.createOutputStream(result.getSystemId(), null));
				TransformerHandler identity = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
				identity.setResult(result);
				handler = identity;
			}
			writeXML(new BufferedReader(in), handler);
		}
		finally
		{
			if (opened != null)
				opened.close();
			if (out != null)
				out.close();
		}
	}

	private void writeXML(Reader in, ContentHandler handler) throws Exception
	{
		AttributesImpl none = new AttributesImpl();
		handler.startDocument();
		handler.startElement("", "table", "table", none);
		List names = null;
		int count = 0;
		for (List row; (row = readRow(in)) != null; )
		{
			count++;
			if (m_first && names == null)
			{
				names = new ArrayList();
				for (int i = 0; i < row.size(); i++)
					names.add(elementName((String) row.get(i)));
				continue;
			}
			if (names != null && row.size() != names.size() && m_listener != null)
				m_listener.warning(new TransformerException(
					Translate.format("pp.cv.Fields", String.valueOf(count), String.valueOf(row.size()), String.valueOf(names.size()))));
			handler.startElement("", "row", "row", none);
			for (int i = 0; i < row.size(); i++)
			{
				String name = names != null && i < names.size() ? (String) names.get(i) : "col";
				char[] value = ((String) row.get(i)).toCharArray();
				handler.startElement("", name, name, none);
				handler.characters(value, 0, value.length);
				handler.endElement("", name, name);
			}
			handler.endElement("", "row", "row");
		}
		handler.endElement("", "table", "table");
		handler.endDocument();
	}

	/**
	 * Reads the fields of one row, or null at the end. A field in double quotes may hold the
	 * separator, line ends and doubled quotes.
	 */
	private List readRow(Reader in) throws IOException
	{
		int c = in.read();
		if (c < 0)
			return null;
		List fields = new ArrayList();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		for (int last = -1; c >= 0 && (quoted || c != '\n'); last = c, c = in.read())
		{
			if (c == '"')
			{
				if (last == '"' && !quoted)
					field.append('"');
				quoted = !quoted;
			}
			else if (c == m_separator && !quoted)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c != '\r' || quoted)
				field.append((char) c);
		}
		fields.add(field.toString());
		return fields;
	}

	/**
	 * A field name made into an element name: other characters become '_'.
	 */
	private static String elementName(String name)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			result.append(Character.isLetterOrDigit(c) || c == '-' || c == '.' ? c : '_');
		}
		if (result.length() == 0 || !Character.isLetter(result.charAt(0)))
			result.insert(0, '_');
		return result.toString();
	}

	/**
	 * Writes the rows of the XML as lines of text: each child of the root is a row, each child
	 * of a row a field; with first=yes the first row's field names make the first line.
	 */
	private class TextWriter extends Conversion
	{
		private Result m_result;
		private Writer m_out;
		private boolean m_close;
		private int m_depth;
		private boolean m_started;
		private StringBuffer m_text = new StringBuffer();
		private List m_names = new ArrayList();
		private List m_fields = new ArrayList();

		TextWriter(Result result)
		{
			m_result = result;
		}

		public void startDocument() throws SAXException
		{
			StreamResult stream = (StreamResult) m_result;
			OutputStream out = stream.getOutputStream();
			try
			{
				if (stream.getWriter() != null)
					m_out = stream.getWriter();
				else
				{
					if (out == null)
					{
						out = new ConverterResolver(m_factory).createOutputStream(stream.getSystemId(), null);
						m_close = true;
					}
					m_out = new OutputStreamWriter(out, m_encoding);
				}
			}
			catch (IOException e)
			{
				throw new SAXException(e);
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			if (++m_depth == 3)
			{
				m_text.setLength(0);
				if (!m_started)
					m_names.add(localName.length() > 0 ? localName : qName);
			}
		}

		public void characters(char[] ch, int start, int length)
		{
			if (m_depth >= 3)
				m_text.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			if (m_depth == 3)
				m_fields.add(m_text.toString());
			if (m_depth-- == 2)
			{
				if (!m_cancelled)
				{
					if (m_first && !m_started)
						writeLine(m_names);
					m_started = true;
					writeLine(m_fields);
				}
				m_fields.clear();
			}
		}

		public void endDocument() throws SAXException
		{
			try
			{
				if (m_close)
					m_out.close();
				else
					m_out.flush();
			}
			catch (IOException e)
			{
				throw new SAXException(e);
			}
		}

		private void writeLine(List values) throws SAXException
		{
			try
			{
				for (int i = 0; i < values.size(); i++)
				{
					String value = (String) values.get(i);
					if (i > 0)
						m_out.write(m_separator);
					if (value.indexOf(m_separator) >= 0 || value.indexOf('"') >= 0
						|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)
						value = '"' + value.replace("\"", "\"\"") + '"';
					m_out.write(value);
				}
				m_out.write('\n');
			}
			catch (IOException e)
			{
				throw new SAXException(e);
			}
		}
	}
}
