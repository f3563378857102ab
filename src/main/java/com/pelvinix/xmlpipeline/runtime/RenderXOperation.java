/*
 * Renders XSL-FO to PDF with the RenderX XEP formatter, taking its input either as SAX events or
 * as a stream. When getContentHandler is called first, it opens the binary output and returns the
 * formatter's handler, and it sets m_SAXInput. That flag makes init skip input setup and makes
 * process only distribute output. Otherwise init gets the default input and output, and process
 * builds a fresh formatter and renders the input edge's stream. The formatter reads a static
 * Properties whose CONFIG is xep.xml under a directory found from where FormatterImpl was loaded,
 * and this class also serves as its Logger, forwarding messages to the manager's log.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;
import com.renderx.xep.FOTarget;
import com.renderx.xep.FormatterImpl;
import com.renderx.xep.lib.ConfigurationException;
import com.renderx.xep.lib.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

public class RenderXOperation extends AbstractOperation implements Logger {
	  
   /**
    * Set only by getContentHandler, and read by init and process to skip the stream-based path,
    * which would otherwise read input a second time.
    */
   private boolean 				m_SAXInput = false;
   protected InputStream		m_inputStream;
   private FormatterImpl		m_formatter;
   
  	private static final List s_inputChoices = Arrays.asList(
    		new Integer[] 
    		{
    	  	DataWrapper.DATA_SAX,
	        DataWrapper.DATA_INPUT_STREAM,
	        DataWrapper.DATA_FILE,
	        DataWrapper.DATA_URL,
	        DataWrapper.DATA_TEXT
    		});

  	private static final List s_outputChoices = Arrays.asList(new Integer[]
     {
        DataWrapper.DATA_OUTPUT_STREAM,
        DataWrapper.DATA_FILE,
        DataWrapper.DATA_URL
     });

    /**
     * Shared by all instances and built once on first use, so every formatter gets the same CONFIG
     * path.
     */
    private static Properties s_XEPProperties;

  	
  	/**
  	 * Resource path of the formatter's class file; its location is where the XEP home directory is
  	 * worked out from.
  	 */
  	private static final String TARGET_CLASS_NAME =
  		"com/renderx/xep/FormatterImpl.class";

    public RenderXOperation(String name, Environment env)
    {
        super(name, env);
    }

    public boolean hasContentHandler(String portName)
    {
        return true;
    }

    public ContentHandler getContentHandler() throws PipelineException
    {
      traceContentHandler();
      m_SAXInput = true;
      try
      {
        // When the output cannot be set up, no handler is returned and nothing is rendered.
        if (! initOutput(ContentType.BINARY))
        {
          return null;
        }

	      FOTarget foTarget = new FOTarget(m_outputStream, "PDF");
	      		
	      // Replaces m_formatter with a new one; close later cleans up whichever formatter was
	      // created last.
	      getDriver();
	      return m_formatter.createContentHandler(getBaseURI(),foTarget);
      }
      catch (PipelineException pipelineException)
      {
      	// PipelineExceptions are already translated.
         // Just pass it along.
         throw pipelineException;
      }
      catch (Exception exception)
      {
         // Any other failure is wrapped with a translated message that names this operation.
         throw new PipelineException(Translate.format("pp.cx.Error1",
            getName()),exception);
      }
    }

    @Override
	public boolean init() throws Exception
    {
      // The SAX path already opened the output in getContentHandler.
      if (m_SAXInput)
      {
        return true;
      }
    
      if (! getRequiredDefaultInput())
      {
        return false;
      }
    
      if (! initOutput(ContentType.BINARY))
      {
        return false;
      }
    
      return true;
    }

    @Override
	public void process() throws Exception
    {
      // Note that we only want to process now if we have not
      // already gotten a SAX input stream, which would
      // already have been processed.
      //
      if (! m_SAXInput)
      {
      	getDriver(); // Create a new formatter.
      	
      	m_inputStream = m_inputEdge.getInputStream();

      	// Now we render the stream through RenderX to generate the PDF
      	// output.
      	//
  			StreamSource source = new StreamSource(m_inputStream);
        FOTarget foTarget = new FOTarget(m_outputStream, "PDF");
	      m_formatter.render(source,foTarget);
      }
      
      // Runs on both paths, so SAX-fed output is also distributed here.
      distributeOutput();
    }

    private void getDriver() throws ConfigurationException
    {
  		m_formatter = new FormatterImpl(getXEPProperties(),this);
    }
    
    @Override
	public void close()
    {
      // Each close error is swallowed so the remaining streams and the formatter are still
      // released before super.close.
      if (m_inputStream != null)
      {
        try { m_inputStream.close(); } catch (Throwable t){}
        m_inputStream = null;
      }
    
      if (m_outputStream != null)
      {
        try { m_outputStream.close(); } catch (Throwable t){}
        m_outputStream = null;
      }
    
    	if (m_formatter != null)
    	{
      	m_formatter.cleanup();
      	m_formatter = null;
    	}
      super.close();
    }

    public List getInputChoices(String portName, DataType type)
    {
      return s_inputChoices;
    }

    public List getOutputChoices()
    {
      return s_outputChoices;
    }

    public List getOutputChoices(String portName)
    {
      return s_outputChoices;
    }
    
    private Properties getXEPProperties()
    {
    	if (s_XEPProperties == null)
    	{
    		s_XEPProperties = new Properties();
    		s_XEPProperties.setProperty("CONFIG",
    				getXEPDirectory()+ File.separator + "xep.xml");
    	}
    	return s_XEPProperties;
    }
    
    static private String s_xepHomeDir;
    private String getXEPDirectory()
    {
    	// Cached statically, so the class-loader lookup happens at most once per successful run.
    	if (s_xepHomeDir != null) return s_xepHomeDir;
    	
    	URL url = null;
    	String localFileName;

		  try
			{
		    url = FormatterImpl.class.getClassLoader().getResource(TARGET_CLASS_NAME);
	
		    String urlString = url.toString();
		    if (url.getProtocol().equalsIgnoreCase("jar"))
		    {
		    	// For a URL such as
		    	// jar:file:/opt/xep/lib/xep.jar!/com/renderx/xep/FormatterImpl.class, this keeps
		    	// file:/opt/xep/lib/xep.jar.
		    	urlString = urlString.substring(4,urlString.indexOf('!'));
		    }

	    	// Without blanks the string is parsed as a URI so that
	    	// escapes such as %20 are decoded; with blanks it can't
	    	// be parsed as a URI, so the URL path is used instead.
	    	//
      	if (urlString.indexOf(" ") < 0)
      	{
        	URI uri = new URI(urlString);
        	localFileName = uri.getSchemeSpecificPart();
      	}
      	else
      	{  		
		    	url = new URL(urlString);
      		localFileName = url.getPath();
      	}
			}
		  catch (Throwable throwable)
			{
		    getManager().println(Translate.format("pp.rx.NoJar",throwable.toString()));
		    // The failure is logged first, then rethrown unchecked because this method declares no
		    // exceptions.
		    throw new RuntimeException(throwable);
			}

		 // Two parent steps follow: /opt/xep/lib/xep.jar gives /opt/xep/lib, then /opt/xep, so
		 // CONFIG becomes /opt/xep/xep.xml.
		 String xepLibDir = (new File(localFileName)).getParent();
		    
		    // Go up to the parent of the "lib" directory.
		    //
		 s_xepHomeDir = (new File(xepLibDir)).getParent();
		 return s_xepHomeDir;
    }
    
    /**
     * Logger callbacks from the formatter; each one prints a translated message to the manager's
     * log.
     */
    public void openDocument()
    {
    	getManager().println(Translate.format("pp.rx.Msg1"));
    }
		public void closeDocument()
		{
    	getManager().println(Translate.format("pp.rx.Msg2"));
		}
		/**
		 * Events and state changes are ignored; only document, info, warning, error and exception
		 * messages are logged.
		 */
		public void event(String name, String value) {}
		public void openState(String state) {}
		public void closeState(String state) {}
		public void info(String message)
		{
    	getManager().println(Translate.format("pp.rx.Msg3",message));
		}
		public void warning(String message)
		{
    	getManager().println(Translate.format("pp.rx.Msg4",message));
		}
		public void error(String message)
		{
    	getManager().println(Translate.format("pp.rx.Msg5",message));
		}
		public void exception(String message, Exception exception)
		{
    	getManager().println(Translate.format("pp.rx.Msg6",message, exception.toString()));
		}
}
