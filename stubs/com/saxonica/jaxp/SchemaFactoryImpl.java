/*
 * Stand-in for the schema-aware processor's JAXP SchemaFactory (com.saxonica.jaxp.SchemaFactoryImpl):
 * a W3C XML Schema factory that hands each call on to the JDK's own XML Schema SchemaFactory.
 */
package com.saxonica.jaxp;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class SchemaFactoryImpl extends SchemaFactory
{
	/**
	 * Schemas get the JDK's XSD 1.0 here; Saxon-EE also accepts XSD 1.1.
	 */
	private SchemaFactory m_factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

	public boolean isSchemaLanguageSupported(String schemaLanguage)
	{
		return m_factory.isSchemaLanguageSupported(schemaLanguage);
	}

	public void setErrorHandler(ErrorHandler errorHandler)
	{
		m_factory.setErrorHandler(errorHandler);
	}

	public ErrorHandler getErrorHandler()
	{
		return m_factory.getErrorHandler();
	}

	public void setResourceResolver(LSResourceResolver resourceResolver)
	{
		m_factory.setResourceResolver(resourceResolver);
	}

	public LSResourceResolver getResourceResolver()
	{
		return m_factory.getResourceResolver();
	}

	public Schema newSchema(Source[] schemas) throws SAXException
	{
		return m_factory.newSchema(schemas);
	}

	public Schema newSchema() throws SAXException
	{
		return m_factory.newSchema();
	}
}
