/*
 * Runs an XSLT stylesheet in one of two modes. In SAX mode a caller takes the TransformerHandler
 * from getContentHandler and pushes events into it; m_SAXInput then makes init succeed at once,
 * and process only distributes the output. In pull mode init waits for the default input, compiles
 * a Transformer, sets parameters from ready edges, prepares the result and takes the source, and
 * process then runs the transform. Both modes resolve the stylesheet the same way. The error
 * callbacks record the first stylesheet location so that configuration failures can name it.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
*** Operation which runs an XSLT transformation
***/

public class XSLTOperation
   extends XMLOperation
{
   /**
    * Built once by getSAXTransformer and reused on later getContentHandler calls.
    */
   private TransformerHandler m_tHandler = null;
   protected Transformer m_transformer;
   protected Source m_source;
   /**
    * Set by getContentHandler; switches init and process to SAX mode.
    */
   protected boolean m_SAXInput = false;
   protected InputStream m_scriptStream;
   protected InputStream m_inputStream;
   /**
    * First location reported by error or fatalError, used in the message when compiling the
    * stylesheet fails.
    */
   protected String m_locationString;

// Constants for calling Xalan explicitly:
   private static final String XALAN_TRANSFORMER  = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerImpl";
   /**
    * These JDK-internal XSLTC class names, together with XALAN_TRANSFORMER above, are used only
    * through reflection in setOneParameter.
    */
   private static final String XALAN_DTMMGR       = "com.sun.org.apache.xalan.internal.xsltc.dom.XSLTCDTMManager";
   private static final String XALAN_WHITESPACE   = "com.sun.org.apache.xml.internal.dtm.DTMWSFilter";
   private static final String XALAN_SINGLE_ITER  = "com.sun.org.apache.xalan.internal.xsltc.dom.SingletonIterator";

// Choices for setOutputMethod:
   private static final List s_outputChoices = Arrays.asList(new Integer[] { 
      DataWrapper.DATA_DOM, DataWrapper.DATA_OUTPUT_STREAM, DataWrapper.DATA_FILE });

// Choices for setInputPort:
   private static final List s_JAXPInputChoices = Arrays.asList(new Integer[] { 
      DataWrapper.DATA_DOM, DataWrapper.DATA_SAX, DataWrapper.DATA_INPUT_STREAM, 
      DataWrapper.DATA_FILE, DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });

   /**
    * Same as s_JAXPInputChoices without DATA_SAX, matching hasContentHandler, which refuses named
    * ports.
    */
   private static final List s_JAXPDOMChoices = Arrays.asList(new Integer[] { 
       DataWrapper.DATA_DOM, DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE, 
       DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });

   /**
    * Text-like inputs only, for parameters of all other types.
    */
   private static final List s_TextChoices = Arrays.asList(new Integer[] { 
      DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE, 
      DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });

    // Construction:
   public XSLTOperation(String name, ContentType contentType, Environment env)
   {
      super(name, contentType, env);
      m_inputPortMap = new LinkedHashMap();
   }

   public void setOutputMethod(String portName, String value)
   {
      // Not used by this operation.
   }

   // In the next three methods, "SAXInput" really means a direct feed through a ContentHandler, not a parser!
   public boolean hasContentHandler(String portName)
   {
      // Only the default input (no portname) can receive SAX input;
      // a portname indicates a parameter.
      if (portName == null)
         return true;
      return false;
   }

   public ContentHandler getContentHandler()
      throws PipelineException
   {
      traceContentHandler();

      try
      {
         // initOutput comes first so that m_result is set when getSAXTransformer passes
         // getResult() to the handler.
         initOutput(getContentType());
         getSAXTransformer();
         // Parameters come after the transformer exists, because setOneParameter calls
         // m_transformer.
         if (!setParameters())
            throw new RuntimeException(Translate.format("pp.xslt.ParmFail", getName()));
      }
      catch (PipelineException e)
      {
         throw e; // already processed
      }
      catch (Exception e)
      {
         throw new PipelineException(Translate.format("pp.cx.Error1", getName()), e);
      }
      
      // From here on, init returns true immediately and process skips its own transform.
      m_SAXInput = true;
      return m_tHandler;
   }


   public boolean init()
      throws Exception
   {
      if (m_SAXInput)
         return true;

      // Returns false while the default input is not ready; nothing else is prepared until it is.
      if (!getRequiredDefaultInput())
         return false; // needed source is not yet ready
      getTransformer();
      if (!setParameters())
         return false;
      initOutput(getContentType());
      // process later transforms this source into m_result.
      m_source = m_inputEdge.getSource();
      return true;
   }

   protected boolean setParameters()
      throws Exception
   {
      for (Iterator iter = m_inputPortMap.keySet().iterator(); iter.hasNext(); )
      {
         String parmName = (String) iter.next();
         // Parameters whose edges are not ready are skipped rather than waited for, and the method
         // still returns true.
         Edge edge = getReadyInputEdge(parmName);
         if (edge == null)
            continue; // not yet ready
         setOneParameter(parmName, edge.getConvertedData());
      }
      return true;
   }

   protected boolean initOutput(ContentType contentType)
      throws Exception
   {
      super.initOutput(contentType);
      if (m_result == null)
         // The only other option is "no output".
         // In this case, sending the output to a DefaultHandler causes no disk output.
         m_result = new SAXResult(new DefaultHandler());
      return true;
   }

   protected void setOneParameter(String parmName, DataWrapper wrapper)
   {
      Object parmObject = wrapper.getObject();
      // The exact class-name match means only the JDK's built-in XSLTC transformer gets the
      // wrapped form; any other transformer receives the Document as is.
      if ((parmObject instanceof Document) && m_transformer.getClass().getName().equals(XALAN_TRANSFORMER))
      {
         // Wrap the DOM as a node iterator usable by the built-in XSLTC transformer
         try
         {
            Document dom = (Document)(parmObject);
            // Through reflection, the DOM is built into a DTM with getDTM(source, false, no
            // whitespace filter, false, false), its document handle is taken from getDocument, and
            // that handle is wrapped in a SingletonIterator.
            Object dtmMgr = Class.forName(XALAN_DTMMGR).newInstance();

            Class whitespaceFilterClass = Class.forName(XALAN_WHITESPACE);
            Class[] parmTypes = { 
                Source.class, boolean.class, 
                whitespaceFilterClass, boolean.class, boolean.class
                };
            Method getDTM = dtmMgr.getClass().getMethod("getDTM", parmTypes);

            Object[] args = { new DOMSource(dom), Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE };
            Object dtmDom = getDTM.invoke(dtmMgr, args);

            Integer doc = (Integer) dtmDom.getClass().getMethod("getDocument", null).invoke(dtmDom, null);

            Constructor ctor = Class.forName(XALAN_SINGLE_ITER).getConstructor(new Class[] { int.class, boolean.class });
            parmObject = ctor.newInstance(new Object[] { doc, Boolean.TRUE });
         }
         catch (Exception e)
         {
            // On any reflection failure the stack trace goes to System.out, and parmObject stays
            // the original Document.
            e.printStackTrace(System.out);
         }
      }
      m_transformer.setParameter(parmName, parmObject);
   }

   public void process()
      throws Exception
   {
      if (!m_SAXInput)
      {
         // Only a StreamResult backed by an OutputStream gets the BASE element, written as bytes
         // in the platform default charset ahead of the transform output.
         if (getHtmlBase() != null
             && m_result instanceof StreamResult
             && ((StreamResult) m_result).getOutputStream() != null)
         {
            // Write the HTML BASE element if the output is a stream.
            ((StreamResult) m_result).getOutputStream().write(getHtmlBase().getBytes());
         }
         m_transformer.transform(m_source, m_result);
      }
      // Runs in both modes; in SAX mode the output was produced as events were pushed into
      // m_tHandler.
      distributeOutput();
   }

   private void getSAXTransformer() 
      throws PipelineException, IOException, TransformerException
   {
      if (m_tHandler != null)
         return;

      if (getScriptUrl() == null)
         throw new RuntimeException(Translate.format("pp.xslt.NoXSL",getName()));

      StreamSource scriptSource = getScriptSource();
      if (scriptSource == null)
         throw new RuntimeException(Translate.format("pp.xslt.NoOpen", getName(), getScriptUrl()));
      // The script stream is kept so that close can release it.
      m_scriptStream = scriptSource.getInputStream();

      try
      {
         m_tHandler = getManager().getSAXTransformer(scriptSource, this);
      }
      catch (TransformerConfigurationException e)
      {
         // Any location recorded by the error callbacks during compilation goes into the message;
         // with none, an empty string is used.
         if (m_locationString == null)
            m_locationString = "";
         throw new PipelineException(Translate.format("pp.cx.Error", getName(), m_locationString), e);
      }
      // The transformer inside the handler gets this operation as its error listener, and the
      // result is attached before any SAX events arrive.
      m_transformer = m_tHandler.getTransformer();
      m_transformer.setErrorListener(this);
      m_tHandler.setResult(getResult());
   }

   private void getTransformer()
      throws PipelineException, TransformerException, IOException
   {
      if (getScriptUrl() == null)
         throw new RuntimeException(Translate.format("pp.xslt.NoXSL",getName()));

      StreamSource scriptSource = getScriptSource();
      if (scriptSource == null)
         throw new RuntimeException(Translate.format("pp.xslt.NoOpen", getName(), getScriptUrl()));
      m_scriptStream = scriptSource.getInputStream();

      try
      {
         // Unlike getSAXTransformer, this compiles a new transformer on every call rather than
         // reusing one.
         m_transformer = getManager().getSourceTransformer(scriptSource, this);
      }
      catch (TransformerConfigurationException e)
      {
         if (m_locationString == null)
            m_locationString = "";
         throw new PipelineException(Translate.format("pp.cx.Error", getName(), m_locationString), e);
      }

      m_transformer.setErrorListener(this);
   }

   public void error(TransformerException exception)
      throws TransformerException
   {
      // Report the location of the error in the stylesheet, if one can be found.
      
      String msg = digForSourceLocation(exception);
      // Only the first located error is kept, so later errors do not replace the location used in
      // configuration failure messages.
      if (msg != null
          && m_locationString == null) 
         m_locationString = msg;

      if (msg != null)
         getManager().println(getName() + ": " + msg);

      getManager().println(getName() + ": " + exception);
   }

   public void fatalError(TransformerException exception)
      throws TransformerException
   {
      // Records the location like error does, then rethrows after logging, which ends the
      // transform.
      String msg = digForSourceLocation(exception);
      if (msg != null
          && m_locationString == null) 
         m_locationString = msg;

      if (msg != null)
         getManager().println(getName() + ": " + msg);

      getManager().println(getName() + ": " + exception);

      throw exception;
   }

   public void warning(TransformerException exception)
      throws TransformerException
   {
      String msg = digForSourceLocation(exception);

      // Warnings are not saved as the locationString.

      if (msg != null)
         getManager().println(getName() + ": " + msg);

      getManager().println(getName() + ": " + exception);
   }

   /**
    * Walks the exception chain. A TransformerException with a locator gives column, line and
    * system ID, with the column passed first to the message. Otherwise it tries the wrapped
    * exception and then the cause, returning null when the chain runs out.
    */
   private String digForSourceLocation(Throwable e)
   {
      if (e == null)
         return null;

      SourceLocator loc = null;

      if (e instanceof TransformerException)
         loc = ((TransformerException) e).getLocator();

      if (loc != null)
         return Translate.format("pp.xslt.LocationId", 
                                 Integer.toString(loc.getColumnNumber()),
                                 Integer.toString(loc.getLineNumber()),
                                 loc.getSystemId());

      String result = null;
      if (e instanceof TransformerException)
         result = digForSourceLocation(((TransformerException) e).getException());
      if (result == null)
         result = digForSourceLocation(e.getCause());
      return result;
   }
   
   public void close()
   {
      // Each stream is nulled after closing, so a second close call skips it, and the superclass
      // cleanup runs last.
      if (m_scriptStream != null)
      {
         try
         {
            m_scriptStream.close();
         }
         catch (Throwable t)
         {
            // ignore
         }
         m_scriptStream = null;
      }
      if (m_inputStream != null)
      {
         try 
         {
            m_inputStream.close();
         }
         catch (Throwable t)
         {
            // ignore
         }
         m_inputStream = null;
      }
      if (m_outputStream != null)
      {
         try
         {
            m_outputStream.close();
         }
         catch (Throwable t)
         {
            // ignore
         }
        m_outputStream = null; // prevent it being closed again
      }
      super.close();
   }

   public boolean canGenerateSAX()
   {
      // True only for ContentType.XML; every other content type reports false.
      return getContentType() == ContentType.XML;
   }

   public List getOutputChoices()
   {
      return s_outputChoices;
   }

   /**
    * The default input accepts SAX, so a DOM or text can be fed straight in. For parameters, the
    * document and node types accept DOM choices, and every other type accepts text-like inputs only.
    */
   public List getInputChoices(String portName, DataType type)
   {
      if (portName == null)
      {
         // Only this default-port list includes DATA_SAX, which matches hasContentHandler
         // accepting only the null port.
         return s_JAXPInputChoices;
      }
      switch (type.getType())
      {
         case DataType.TYPE_DOCUMENT:
         case DataType.TYPE_NODE:
            return s_JAXPDOMChoices;
         default:
            return s_TextChoices;
      }
   }

}
