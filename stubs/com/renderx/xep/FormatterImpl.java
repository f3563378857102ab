/*
 * Stand-in for the RenderX XEP formatter (com.renderx.xep.FormatterImpl): hands the XSL-FO on to
 * Apache FOP 0.20.5, which writes the PDF. The CONFIG property (XEP's xep.xml) is not read; FOP's
 * messages go to the given Logger, or to the console from warnings up.
 */
package com.renderx.xep;

import com.renderx.xep.lib.Logger;

import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.xml.sax.ContentHandler;

public class FormatterImpl
{
	private Logger m_logger;
	private Driver m_driver;

	public FormatterImpl(Properties properties)
	{
	}

	public FormatterImpl(Properties properties, Logger logger)
	{
		m_logger = logger;
	}

	/**
	 * A handler that takes the FO as SAX events; the target is written at the end of the document.
	 */
	public ContentHandler createContentHandler(String systemId, FOTarget target)
	{
		// Formats other than PDF are refused here, unlike XEP, which also writes PostScript.
		if (!"PDF".equals(target.m_format))
			throw new IllegalArgumentException("Only PDF output is served: " + target.m_format);
		org.apache.avalon.framework.logger.Logger logger =
			m_logger == null ? new ConsoleLogger(ConsoleLogger.LEVEL_WARN) : new FopLogger(m_logger);
		m_driver = new Driver();
		MessageHandler.setScreenLogger(logger);
		m_driver.setLogger(logger);
		m_driver.setRenderer(Driver.RENDER_PDF);
		m_driver.setOutputStream(target.m_stream);
		return m_driver.getContentHandler();
	}

	public void render(Source source, FOTarget target) throws Exception
	{
		ContentHandler handler = createContentHandler(source.getSystemId(), target);
		if (m_logger != null) m_logger.openDocument();
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(handler));
		}
		catch (Exception e)
		{
			if (m_logger != null) m_logger.exception(e.getMessage(), e);
			throw e;
		}
		if (m_logger != null) m_logger.closeDocument();
	}

	public void cleanup()
	{
		if (m_driver != null) m_driver.reset();
		m_driver = null;
	}

	/** FOP's messages handed on to the XEP logger. */
	private static class FopLogger implements org.apache.avalon.framework.logger.Logger
	{
		private Logger m_xep;

		FopLogger(Logger xep) { m_xep = xep; }

		public void debug(String message) {}
		public void debug(String message, Throwable t) {}
		public boolean isDebugEnabled() { return false; }
		public void info(String message) { m_xep.info(message); }
		public void info(String message, Throwable t) { m_xep.info(message); }
		public boolean isInfoEnabled() { return true; }
		public void warn(String message) { m_xep.warning(message); }
		public void warn(String message, Throwable t) { m_xep.warning(message); }
		public boolean isWarnEnabled() { return true; }
		public void error(String message) { m_xep.error(message); }
		public void error(String message, Throwable t) { m_xep.error(message); }
		public boolean isErrorEnabled() { return true; }
		public void fatalError(String message) { m_xep.error(message); }
		public void fatalError(String message, Throwable t) { m_xep.error(message); }
		public boolean isFatalErrorEnabled() { return true; }
		public org.apache.avalon.framework.logger.Logger getChildLogger(String name) { return this; }
	}
}
