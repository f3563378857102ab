package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterResolver;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 *
 * <p>Title: Stylus Studio(R) Java Deployer </p>
 *
 * <p>Description: Contains shared transformer and other factories needed
 * to run pipelines.</p>
 */

public class RuntimeManager implements ErrorListener
{
	private static final String VERSION = "Java Deployer 1.06";

	private static final String SAXON_CLASSNAME =
		"net.sf.saxon.TransformerFactoryImpl";

	private static final String SAXONSA_CLASSNAME=
		"com.saxonica.SchemaAwareTransformerFactory";

	private static final String JAVA14_BUILTIN_CLASSNAME =
		"org.apache.xalan.processor.TransformerFactoryImpl";

	private TransformerFactory m_transformerFactory;
	private TransformerFactory m_saxonTransformerFactory;
	private SAXParserFactory m_saxParserFactory;
	private DocumentBuilderFactory m_documentBuilderFactory;
	private ConverterFactory m_converterFactory;
	private ConverterResolver m_resolver;
	private Properties m_runtimeProperties = new Properties();
	private int m_transformerProcessorCode = Processors.UNKNOWN_PROCESSOR;

	// Contains the TransformerFactory we'll use for the NullTransformer.
	// First we try the Saxon factory; if that fails, we fall back
	// to the default.
	private TransformerFactory m_nullTransformerFactory = null;


	/**
	 * Maps an operation code of PipelineNode to a default processor code; other operations give
	 * UNKNOWN_PROCESSOR.
	 */
	public static int getDefaultProcessorCode(int operation)
	{
		switch(operation)
		{
			case PipelineNode.OP_PARSE :
			case PipelineNode.OP_SERIALIZE :
				return Processors.JVM_PROCESSOR;

			case PipelineNode.OP_FOP :
				return Processors.RENDERX_PROCESSOR;

	    case PipelineNode.OP_XSLT :
				return Processors.JVM_PROCESSOR;

	    case PipelineNode.OP_XQUERY :
				return Processors.DDXQ_PROCESSOR;

	    case PipelineNode.OP_VALIDATE :
				return Processors.JVM_PROCESSOR;

	    case PipelineNode.OP_TOXML :
	    case PipelineNode.OP_FROMXML :
				return Processors.CONVERTER_PROCESSOR;

	    default:
				return Processors.UNKNOWN_PROCESSOR;
		}
	}

	private LinkedList m_tempFileList = new LinkedList();

	public RuntimeManager()
	{
	}

	public void close()
	{
		flushLog();
		deleteTempFiles();
	}

	/**
	 * Setting "XSLT" also changes which factory later getTransformerFactory() calls return, unless
	 * that factory is already cached.
	 */
	public void setProperty(String propertyName, String value)
	{
		m_runtimeProperties.setProperty(propertyName,value);
		if (propertyName.equals("XSLT"))
		{
			m_transformerProcessorCode = Processors.DeserializeProcessor(value);
		}
	}

	public String getProperty(String propertyName)
	{
		return m_runtimeProperties.getProperty(propertyName);
	}

	public String getProperty(String propertyName, String defaultValue)
	{
		return m_runtimeProperties.getProperty(propertyName,defaultValue);
	}

	/**
	 * Returns the converter factory, creating it on first use.
	 *
	 * @return ConverterFactory
	 */
	public ConverterFactory getConverterFactory()
	{
		if (m_converterFactory == null)
		{
			m_converterFactory = new ConverterFactory();
		}
		return m_converterFactory;
	}
	
	/**
	 * Gets the ConverterResolver, creating it from the converter factory
	 * on first use.
	 *
	 * @return Converter resolver
	 */
	public ConverterResolver getResolver()
	{
		if (m_resolver == null)
		{
			m_resolver = getConverterFactory().newResolver();
		}
		return m_resolver;
	}

	/**
	 * Returns the default Transformer factory that will be used to get the
	 * appropriate transformer based on the "XSLT" property.
	 *
	 * @return TransformerFactory
	 * @throws PipelineException if unable to get the factory
	 */
	public TransformerFactory getTransformerFactory() throws PipelineException
	{
		return getTransformerFactory(m_transformerProcessorCode);
	}

	/**
	 * Returns a specific Transformer factory
	 *
	 * @return TransformerFactory
	 * @throws PipelineException if unable to get the factory
	 */
	private synchronized TransformerFactory getTransformerFactory(int transformerProcessorCode) throws
			PipelineException
	{
		// If the user is asking for a Saxon Transformer, handle things
		// differently, by using a Saxon-specific TransformerFactoryImpl
		// class, if we can.
		//
		if (transformerProcessorCode == Processors.SAXON_PROCESSOR)
		{
			if (m_saxonTransformerFactory != null)
			{
				return m_saxonTransformerFactory;
			}

			try
			{
				m_saxonTransformerFactory = (TransformerFactory)
					Class.forName(SAXON_CLASSNAME).newInstance();
				// If the default factory is not set yet, Saxon becomes the default, so a later
				// non-Saxon request also gets Saxon.
				if (m_transformerFactory == null) m_transformerFactory =
						m_saxonTransformerFactory;
			}
			catch (Exception e)
			{
				// newInstance can wrap a constructor failure; the wrapped cause is reported
				// because it holds the real reason.
				if ((e instanceof InstantiationException) &&
						(e.getCause() instanceof Exception))
				{
					e = (Exception) e.getCause();
				}

				throw new PipelineException(Translate.format("pp.rm.ClassErr",
						SAXON_CLASSNAME), e);
			}

			// Turn off the version warning if possible
			//
			m_saxonTransformerFactory.setAttribute(
					"http://saxon.sf.net/feature/version-warning", new Boolean(false));
			m_saxonTransformerFactory.setErrorListener(this);
			m_saxonTransformerFactory.setURIResolver(getResolver());
			traceFactory("SaxonTransformerFactory",
					m_saxonTransformerFactory);
			return m_saxonTransformerFactory;
		}

		// Else get the default TransformerFactory
		//
		if (m_transformerFactory != null) return m_transformerFactory;

		m_transformerFactory = TransformerFactory.newInstance();

		if (m_transformerFactory.getClass().getName().equals(SAXON_CLASSNAME)
				|| m_transformerFactory.getClass().getName().equals(
				SAXONSA_CLASSNAME))
		{
			if (m_saxonTransformerFactory == null)
			{
				m_saxonTransformerFactory = m_transformerFactory;
			}
			m_transformerFactory.setAttribute("http://saxon.sf.net/feature/version-warning",
					new Boolean(false));

		}
		m_transformerFactory.setErrorListener(this);
		m_transformerFactory.setURIResolver(getResolver());
		traceFactory("TransformerFactory", m_transformerFactory);

		return m_transformerFactory;
	}

	/**
	 * Returns the TransformerFactory that will be used by getNullTransformer
	 * and getSAXTransformer. We try to use a Saxon TransformerFactory
	 * that can support XSLT 2, but if this isn't available we fall back
	 * to the default factory.
	 *
 	 * @return TransformerFactory
 	 * @throws PipelineException if unable to get the factory
	 */
	private TransformerFactory getNullTransformerFactory()
		throws PipelineException
	{
		// Try the TransformerFactory the first time,
		// then just use it or what comes back from
		// getTransformerFactory.
		//
		if (m_nullTransformerFactory == null)
		{
			try
			{
				// Failure is ignored on purpose so the fallback below can run.
				m_nullTransformerFactory = getTransformerFactory(Processors.SAXON_PROCESSOR);
			}
			catch (Exception e)
			{
			}

			if (m_nullTransformerFactory == null)
			{
				m_nullTransformerFactory = getTransformerFactory();
			}
		}

		return m_nullTransformerFactory;
	}

	public void error(TransformerException e) throws
			TransformerException
	{
		printlnError(Translate.format("pp.rm.Error",e.toString()));
	}

	public void fatalError(TransformerException e) throws
			TransformerException
	{
		printlnError(Translate.format("pp.rm.Fatal",e.toString()));
		// Rethrown so the transformation stops; plain errors are only logged.
		throw e;
	}

	public void warning(TransformerException e) throws
			TransformerException
	{
		// Warnings always go to stderr, even when the log is set to Quiet.
		System.err.println(Translate.format("pp.rm.Warn",e.toString()));
	}

	/**
	 * Returns a Transformer for use in XSLT transformations.
	 *
	 * @param scriptSource Source for an XSLT script that will be executed by
	 * the Transformer instance returned
	 * @param listener ErrorListener that will be used with the transformer.
	 * @return Transformer for use in XSLT transformations.
	 * @throws PipelineException if unable to get the transformer
	 * @throws TransformerConfigurationException if XSLT script has errors
	 */
	public Transformer getSourceTransformer(Source scriptSource, ErrorListener listener)
			throws
			TransformerConfigurationException, PipelineException
	{
		TransformerFactory tFactory = getTransformerFactory();

		// This replaces the shared factory's listener, so later users of the factory report to
		// this listener until it is reset.
		tFactory.setErrorListener(listener);

    Transformer transformer = tFactory.newTransformer(scriptSource);
    transformer.setURIResolver(getResolver());
		return transformer;
	}

	private static Properties s_NullTransformerProperties;

	/**
	 * Output settings for copy transforms are shared by all managers and built once: xml output,
	 * no declaration, indented.
	 */
	private static synchronized Properties getNullTransformerProperties()
	{
		if (s_NullTransformerProperties == null)
		{
			s_NullTransformerProperties = new Properties();
			s_NullTransformerProperties.setProperty(OutputKeys.METHOD,"xml");
			s_NullTransformerProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			s_NullTransformerProperties.setProperty(OutputKeys.INDENT,"yes");
		}

		return s_NullTransformerProperties;
	}

	/**
	 * Returns a Transformer for use in copy transformations.
	 *
	 * @return Transformer for use in copy transformations.
	 * @throws PipelineException if unable to get the transformer
	 */
	public Transformer getNullTransformer() throws PipelineException
	{
		return getNullTransformer(getNullTransformerFactory());
	}


	/**
	 * Returns a Saxon Transformer for use in copy transformations.
	 *
	 * @return Transformer for use in copy transformations.
	 * @throws PipelineException if unable to get the transformer
	 */
	public Transformer getSaxonNullTransformer() throws PipelineException
	{
		return getNullTransformer(getTransformerFactory(Processors.SAXON_PROCESSOR));
	}

	private Transformer getNullTransformer(TransformerFactory tFactory)
		throws PipelineException
	{
		Transformer transformer;
		try
		{
			tFactory.setErrorListener(this);
			transformer = tFactory.newTransformer();
		}
		catch (TransformerConfigurationException e)
		{
			throw new PipelineException(
					Translate.format("pp.rm.NoTrans",tFactory.getClass().getName()),
					e);
		}

		transformer.setURIResolver(getResolver());
		transformer.setOutputProperties(getNullTransformerProperties());
		return transformer;
	}

	/**
	 * Returns a SAXTransformerFactory for use in SAX-based transformations.
	 *
	 * @param scriptSource Source for an XSLT script that will be executed by
	 * the Transformer instance returned
	 * @param listener ErrorListener that will be used with the transformer.
	 * @return Transformer SAXTransformerFactory for use in SAX-based transformations.
	 * @throws PipelineException if unable to determine the general transformer factory
	 * @throws TransformerConfigurationException if unable to create SAX transformer factory
	 */
	public TransformerHandler getSAXTransformer(Source scriptSource, ErrorListener listener)
			throws
			PipelineException, TransformerConfigurationException
	{
		// A null script means an identity copy handler from the null-transformer factory.
		if (scriptSource == null) return getSAXTransformer();

		TransformerFactory tFactory = getTransformerFactory();
		if (!(tFactory instanceof SAXTransformerFactory))
		{
			throw new PipelineException(Translate.format("pp.rm.NotSAX",
					tFactory.getClass().getName()));
		}
		tFactory.setErrorListener(listener);

    SAXTransformerFactory saxFactory = (SAXTransformerFactory) tFactory;
		TransformerHandler tHandler = saxFactory.newTransformerHandler(scriptSource);

		tHandler.getTransformer().setURIResolver(getResolver());
		return tHandler;
	}

	/**
	 * Gets a SAXTransformerFactory for use in SAX-based transformations using a
	 * general TransformerFactory and an unspecified transformation.
	 *
	 * @return SAXTransformerFactory for use in SAX-based transformations.
	 * @throws PipelineException if unable to instantiate
	 */
	public TransformerHandler getSAXTransformer() throws PipelineException
	{
		return getTransformerHandler(getNullTransformerFactory());
	}

	/**
	 * Gets a Saxon SAXTransformerFactory for use in SAX-based transformations
	 * using an unspecified transformation.
	 *
	 * @return SAXTransformerFactory for use in SAX-based transformations.
	 * @throws PipelineException if unable to instantiate
	 */
	public TransformerHandler getSaxonSAXTransformer() throws PipelineException
	{
		return getTransformerHandler(getTransformerFactory(Processors.SAXON_PROCESSOR));
	}

	private TransformerHandler getTransformerHandler(
			TransformerFactory tFactory)
		throws PipelineException
	{
		if (!(tFactory instanceof SAXTransformerFactory))
		{
			throw new PipelineException(Translate.format("pp.rm.NotSAX",
					tFactory.getClass().getName()));
		}
		tFactory.setErrorListener(this);

		TransformerHandler tHandler;
		try
		{
			tHandler = ((SAXTransformerFactory)tFactory).
					newTransformerHandler();
		}
		catch (TransformerConfigurationException e)
		{
			throw new PipelineException(Translate.format("pp.rm.ConfExc"),e);
		}

		tHandler.getTransformer().setURIResolver(getResolver());
		tHandler.getTransformer().setOutputProperties(getNullTransformerProperties());

	  // Only the built-in Xalan factory on Java 1.4 gets the namespace-restoring wrapper.
	  if (usingJava14() &&
	  		tFactory.getClass().getName().equals(JAVA14_BUILTIN_CLASSNAME))
	  {
	  	// Wrap the Java 1.4 built-in handler so that namespace nodes
	  	// at the top of the document are restored.
	  	//
			tHandler = new NamespaceRestorer(tHandler);
	  }

		return tHandler;
	}

	public XMLReader getXMLReader()
			throws SAXException, ParserConfigurationException
	{
		if (m_saxParserFactory == null)
		{
			m_saxParserFactory = SAXParserFactory.newInstance();

			m_saxParserFactory.setNamespaceAware(true);
			traceFactory("SAXParserFactory",m_saxParserFactory);
		}

		// A new reader is made on every call; only the factory is cached.
		XMLReader rdr = m_saxParserFactory.newSAXParser().getXMLReader();

		if (usingJava14())
		{
		  // Under Java 1.4 the namespace-prefixes feature is turned on
		  // so that namespaces are handled correctly when documents
		  // are parsed and serialized.
		  //
			rdr.setFeature("http://xml.org/sax/features/namespace-prefixes",true);
		}

		return rdr;
	}

	/**
	 * Returns a SAX XMLReader whose ContentHandler will call specified
	 *   handler
	 *
	 * @param handler ContentHandler to be called by the XMLReader
	 * @return SAX XMLReader whose ContentHandler will call specified
	 *   handler
	 * @throws SAXException if unable to create the XMLReader
	 * @throws ParserConfigurationException if unable to configure the XMLReader
	 */
	public XMLReader getXMLReader(ContentHandler handler)
		throws SAXException, ParserConfigurationException
	{
		XMLReader xmlReader = getXMLReader();

		try
		{
			// Namespace handling is best effort; parsers that reject the feature keep their
			// defaults.
			xmlReader.setFeature
		    ("http://xml.org/sax/features/namespaces",true);
		}
		catch (SAXNotRecognizedException e)
		{
		}
		catch (SAXNotSupportedException e)
		{
		}

		xmlReader.setContentHandler(handler);

		if (handler instanceof DTDHandler)
		{
			xmlReader.setDTDHandler((DTDHandler)handler);
		}

		// A lexical handler is attached only if the parser supports the property; otherwise
		// comments and CDATA events are dropped without notice.
		if (handler instanceof LexicalHandler)
		{
			try
			{
				xmlReader.setProperty
		    	("http://xml.org/sax/properties/lexical-handler",
		    	    handler);
			}
			catch (SAXNotRecognizedException e)
			{
			}
			catch (SAXNotSupportedException e)
			{
			}
		}
		return xmlReader;
	}

	public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		if (m_documentBuilderFactory == null)
		{
			m_documentBuilderFactory = DocumentBuilderFactory.newInstance();
			m_documentBuilderFactory.setNamespaceAware(true);
			traceFactory("DocumentBuilderFactory",m_documentBuilderFactory);
		}

		return m_documentBuilderFactory.newDocumentBuilder();
	}

	public Document newDocument() throws PipelineException
	{
		try
		{
			return getDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new PipelineException(Translate.format("pp.rm.DocErr"), e);
		}
	}

	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Checks to make sure that a Java Deployer version is still compatible
	 * with the version used to generate a pipeline.
	 *
	 * @param compatibilityVersion Version information from generated pipeline
	 * to assure compatibility.
	 * @param pipeline Pipeline to validate.
	 */
	public void checkVersion(String compatibilityVersion, AbstractPipeline pipeline)
	{
		// Version strings are compared ignoring case; any other difference rejects the pipeline.
		if (compatibilityVersion.equalsIgnoreCase(VERSION)) return;

		throw new RuntimeException(
				Translate.format("pp.rm.VersErr",
				getVersion(),
				pipeline.getClass().getName(),
				compatibilityVersion));
	}

	/**
	 * Creates a temporary file and adds it to the object's temporary
	 * file list.  All temporary files are deleted by deleteTempFiles,
	 * which close also calls.
	 *
	 * @param prefix Prefix for temporary filename.
	 * @param suffix Suffix for temporary filename.
	 * @return File object for created temporary file.
	 * @throws PipelineException if unable to create temporary file
	 */
	public synchronized File createTempFile(String prefix, String suffix) throws
			PipelineException
	{
		File tempFile;

		try
		{
			tempFile = File.createTempFile(prefix,suffix);
		}
		catch (IOException e)
		{
			throw new PipelineException(Translate.format("pp.rm.TempErr"),e);
		}
		m_tempFileList.addLast(tempFile);

		return tempFile;
	}

	/**
	 * Delete results are ignored, and the list is cleared even for files that could not be
	 * deleted.
	 */
	public synchronized void deleteTempFiles()
	{
		Iterator iter = m_tempFileList.iterator();
		while (iter.hasNext())
		{
			((File)iter.next()).delete();
		}

		m_tempFileList.clear();
	}

	/**
	 * This subclass of PrintStream does not close the underlying
	 * stream, allowing us to provide multiple wrappers around a
	 * single non-closable stream.
	 */
	private static class UnclosableStream extends PrintStream
	{
		/**
		 * close only flushes, so callers can close the log stream they were given without closing
		 * System.out or System.err.
		 */
		private PrintStream m_delegatePrintStream;
		private final RuntimeManager manager;

		private UnclosableStream(RuntimeManager manager, PrintStream delegatePrintStream)
		{
			super(delegatePrintStream,true);
			this.manager = manager;
			m_delegatePrintStream = delegatePrintStream;
		}

		public void close()
		{
			m_delegatePrintStream.flush();
		}
	}

	private PrintStream m_logStream = System.out;
	private PrintStream m_errorStream = System.out;

	/**
	 * Defines whether the log will be sent to the output window or suppressed.
	 *
	 * @param execLog Value of execution log property passed in arguments.
	 * Set to "Quiet" to suppress the log, "System.out" or "stdout" to write
	 * it to stdout, or "System.err" or "stderr" to write it to stderr; any
	 * other value is rejected.
	 */
	public void setExecutionLog(String execLog)
	{
		// Flushed before the switch so buffered text reaches the old streams.
		flushLog();
		flushError();

		if (execLog.equalsIgnoreCase("Quiet") ||
				execLog.equalsIgnoreCase(Translate.format("pp.rm.Quiet")))
		{
			// In Quiet mode the log is null and the print methods skip it, but errors still go to
			// stderr.
			m_logStream = null;
			m_errorStream = System.err;
		}
		else if (execLog.equalsIgnoreCase("System.out") ||
				execLog.equalsIgnoreCase("stdout"))
		{
			m_logStream = System.out;
			m_errorStream = System.out;
		}
		else if (execLog.equalsIgnoreCase("System.err") ||
				execLog.equalsIgnoreCase("stderr"))
		{
			m_logStream = System.err;
			m_errorStream = System.err;
		}
		else throw new IllegalArgumentException(
				Translate.format("pp.rm.NotRecog2",execLog));
	}

	/**
	 * Writes a message String, terminated by a newline, to the output window (the
	 * execution log).
	 *
	 * @param data String to be written
	 */
	public void println(String data)
	{
		if (m_logStream != null) m_logStream.println(data);
	}

	/**
	 * Writes a newline to the output window (the execution log).
	 *
	 */
	public void println()
	{
		if (m_logStream != null) m_logStream.println();
	}

	/**
	 * Writes a message String to output window (the execution log) unterminated by a newline.
	 *
	 * @param data String to be written
	 */
	public void print(String data)
	{
		if (m_logStream != null) m_logStream.print(data);
	}

	/**
	 * Flushes unwritten data in the execution log.
	 *
	 */
	public void flushLog()
	{
		if (m_logStream != null) m_logStream.flush();
	}

	/**
	 * Writes a message String, terminated by a newline, to the error log.
	 *
	 * @param data String to be written
	 */
	public void printlnError(String data)
	{
		// The error stream is never set to null except through setLogStream(null), which would
		// make this throw.
		m_errorStream.println(data);
	}

	/**
	 * Writes a message String to the error log unterminated by a newline.
	 *
	 * @param data String to be written
	 */
	public void printError(String data)
	{
		m_errorStream.print(data);
	}


	/**
	 * Flushes unwritten data in the error log.
	 *
	 */
	public void flushError()
	{
		m_errorStream.flush();
	}

	/**
	 * Get the PrintStream for the execution log.
	 *
	 * @return PrintStream for the execution log or null if the execution
	 * log window is not being used.
	 */
	public PrintStream getLogStream()
	{
		if (m_logStream == null) return null;

		if (m_logStream instanceof UnclosableStream)
		{
			return m_logStream;
		}

		// The log is wrapped once and shared with the error stream, so both writers print in
		// order.
		m_logStream = new UnclosableStream(this,m_logStream);
		// Since the log and error streams must be the same, set
		// the error stream, too.
		flushError();
		m_errorStream = m_logStream;
		return m_logStream;
	}

	/**
	 * Sets the PrintStream that will be used by the manager's methods for
	 * writing the execution and error logs.
	 *
	 * @param stream Stream that will be used by the manager's methods for
	 * printing and printing lines, as well as errors.
	 */
	public void setLogStream(PrintStream stream)
	{
		flushLog();
		flushError();

		m_logStream = stream;

		// Since the log and error streams must be the same, set
		// the error stream, too.
		m_errorStream = stream;
	}

	/**
	 * Get the PrintStream for the error log.
	 *
	 * @return PrintStream for the error log.
	 */
	public PrintStream getErrorStream()
	{
		if (m_errorStream instanceof UnclosableStream)
		{
			return m_errorStream;
		}

		// When the log is quiet, only the error stream is wrapped.
		if (m_logStream == null)
		{
			flushError();
			m_errorStream = new UnclosableStream(this,m_errorStream);
			return m_errorStream;
		}

		return getLogStream();
	}

	/**
	 * Captures string in a Set to make sure that we never write to the
	 * same URL twice!
	 *
	 * @param urlString URL write will be done to
	 * @param currentURI Base URI used to resolve the URL
	 * @return canonical form of the URL
	 * @throws IOException if the URL has already been registered
	 */
	private Set m_urlSet;
	/**
	 * Each canonical URL may be written to once per manager; a second registration throws
	 * IOException even if the text spelled it differently.
	 */
	public String registerUrl(String urlString, String currentURI) throws IOException
	{
		if (m_urlSet == null)
		{
			m_urlSet = new HashSet();
		}

    String canonical = StUrl.newInstance(urlString,currentURI).getCanonical();

		if (m_urlSet.contains(canonical))
		{
			throw new IOException(Translate.format("pp.rm.Twice",canonical));
		}
		m_urlSet.add(canonical);

		return canonical;
	}

	private String m_javaVersion;
	private boolean m_usingJava14;

	/**
	 * Returns true if you can stop the SAX Reader in the middle of scanning
	 * an XML document and restart it later in a different thread.
	 *
	 * @return  always true
	 */
	boolean canSAXStop()
	{
		return true;
	}

	/**
	 * Returns true if we are running in Java 1.4.xx.
	 *
	 * @return true if we are running in Java 1.4.xx.
	 */
	private boolean usingJava14()
	{
		if (m_javaVersion == null)
		{
			m_javaVersion = System.getProperty("java.version");
			// Matches any version string starting with "1.4", such as 1.4.2_19. The result is
			// cached on first call.
			m_usingJava14 = m_javaVersion.startsWith("1.4");
		}

		return m_usingJava14;
	}

	protected static boolean s_traceFactory = false;
	protected static boolean s_traceInputs = false;
	protected static boolean s_traceConversions = false;

	/**
	 * Tracing is switched on just by defining the system property; its value does not matter.
	 */
	static
	{
		s_traceFactory = (System.getProperty(
				"com.ss.xmlpipeline.trace.factories") != null);

		s_traceInputs = (System.getProperty(
				"com.ss.xmlpipeline.trace.inputs") != null);

		s_traceConversions = (System.getProperty(
				"com.ss.xmlpipeline.trace.conversions") != null);
	}

	private void traceFactory(String title, Object factory)
	{
		if (!s_traceFactory) return;

		println("    Got " + title + " " + factory.getClass().getName());
		Object o = getClass().getClassLoader().getResource(
			factory.getClass().getName().replace('.','/') + ".class");

		// Prints the jar that holds the factory class, found from the text before '!' in a jar
		// URL.
		if (o != null && o.toString().indexOf('!') > 0)
		{
			println("    From " + o.toString().substring(0,o.toString().indexOf('!')));
		}
	}

	void traceInputEdge(Edge inputEdge)
	{
		if (!s_traceInputs) return;

		if (inputEdge == null)
		{
			println("    Input Edge is null");
		}
		else
		{
			println("    Input Edge \"" + inputEdge.getName() + "\"" +
				" data is " + inputEdge.getData());
		}
	}

	void traceConversions(Object o, Integer outputChoice)
	{
		if (!s_traceConversions) return;

		println("    Converting " + o + " to " + DataWrapper.getDataName(outputChoice));
	}

	void traceConversions(Object o, Object name)
	{
		if (!s_traceConversions) return;

		println("    Converting " + o + " to " + name);
	}
}
