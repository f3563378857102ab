/*
 * Stand-in for the converter library's XMLStreamReaderSource
 * (com.ellefen.xmlconverter.XMLStreamReaderSource): a SAXSource whose XMLReader reads the events
 * of an XMLStreamReader and hands them on as SAX events.
 */
package com.ellefen.xmlconverter;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XMLStreamReaderSource extends SAXSource
{
	public XMLStreamReaderSource(XMLStreamReader reader)
	{
		super(new StreamReader(reader), new InputSource());
	}

	private static class StreamReader implements XMLReader
	{
		private XMLStreamReader m_reader;
		private ContentHandler m_handler;
		private ErrorHandler m_errorHandler;
		private EntityResolver m_entityResolver;
		private DTDHandler m_dtdHandler;

		StreamReader(XMLStreamReader reader)
		{
			m_reader = reader;
		}

		/**
		 * The system ID is ignored, unlike a SAX parser, which reads the document that ID names;
		 * the events still come only from the wrapped stream reader.
		 */
		public void parse(String systemId) throws SAXException
		{
			parse((InputSource) null);
		}

		/**
		 * Hands on the events from the reader's current one to the end; the input is ignored.
		 */
		public void parse(InputSource input) throws SAXException
		{
			try
			{
				// Nothing checks whether a content handler is set, whereas under the SAX contract
				// a reader with no content handler silently ignores content events.
				m_handler.startDocument();
				for (int event = m_reader.getEventType(); ; event = m_reader.next())
				{
					if (event == XMLStreamConstants.START_ELEMENT)
					{
						for (int i = 0; i < m_reader.getNamespaceCount(); i++)
							m_handler.startPrefixMapping(text(m_reader.getNamespacePrefix(i)), text(m_reader.getNamespaceURI(i)));
						AttributesImpl attributes = new AttributesImpl();
						for (int i = 0; i < m_reader.getAttributeCount(); i++)
							attributes.addAttribute(text(m_reader.getAttributeNamespace(i)), m_reader.getAttributeLocalName(i),
								qName(m_reader.getAttributePrefix(i), m_reader.getAttributeLocalName(i)), "CDATA",
								m_reader.getAttributeValue(i));
						m_handler.startElement(text(m_reader.getNamespaceURI()), m_reader.getLocalName(),
							qName(m_reader.getPrefix(), m_reader.getLocalName()), attributes);
					}
					else if (event == XMLStreamConstants.END_ELEMENT)
					{
						m_handler.endElement(text(m_reader.getNamespaceURI()), m_reader.getLocalName(),
							qName(m_reader.getPrefix(), m_reader.getLocalName()));
						for (int i = 0; i < m_reader.getNamespaceCount(); i++)
							m_handler.endPrefixMapping(text(m_reader.getNamespacePrefix(i)));
					}
					else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
						|| event == XMLStreamConstants.SPACE)
						m_handler.characters(m_reader.getTextCharacters(), m_reader.getTextStart(), m_reader.getTextLength());
					else if (event == XMLStreamConstants.PROCESSING_INSTRUCTION)
						m_handler.processingInstruction(m_reader.getPITarget(), text(m_reader.getPIData()));
					if (!m_reader.hasNext())
						break;
				}
				m_handler.endDocument();
			}
			catch (XMLStreamException e)
			{
				throw new SAXException(e);
			}
		}

		private static String text(String value)
		{
			return value == null ? "" : value;
		}

		private static String qName(String prefix, String localName)
		{
			return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
		}

		public boolean getFeature(String name) throws SAXNotRecognizedException
		{
			if (name.equals("http://xml.org/sax/features/namespaces"))
				return true;
			if (name.equals("http://xml.org/sax/features/namespace-prefixes"))
				return false;
			throw new SAXNotRecognizedException(name);
		}

		/**
		 * Namespaces are always reported, prefix attributes never; other settings are kept as
		 * they are.
		 */
		public void setFeature(String name, boolean value)
		{
		}

		public Object getProperty(String name) throws SAXNotRecognizedException
		{
			throw new SAXNotRecognizedException(name);
		}

		public void setProperty(String name, Object value) throws SAXNotRecognizedException
		{
			throw new SAXNotRecognizedException(name);
		}

		public void setEntityResolver(EntityResolver resolver)
		{
			m_entityResolver = resolver;
		}

		public EntityResolver getEntityResolver()
		{
			return m_entityResolver;
		}

		public void setDTDHandler(DTDHandler handler)
		{
			m_dtdHandler = handler;
		}

		public DTDHandler getDTDHandler()
		{
			return m_dtdHandler;
		}

		public void setContentHandler(ContentHandler handler)
		{
			m_handler = handler;
		}

		public ContentHandler getContentHandler()
		{
			return m_handler;
		}

		public void setErrorHandler(ErrorHandler handler)
		{
			m_errorHandler = handler;
		}

		public ErrorHandler getErrorHandler()
		{
			return m_errorHandler;
		}
	}
}
