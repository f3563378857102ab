/*
 * Halts the pipeline by throwing a StopException once data reaches this operation; it produces no
 * output and accepts no SAX feed. In pull mode init calls process, which throws only when an input
 * edge is ready, while doSAXStop throws the same exception wrapped in a SAXException for callers
 * inside SAX event handling. The m_exceptionThrown flag makes process return quietly after a
 * throw, and makeException builds the message from the operation name and either the set message
 * or a translated default.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
*** A no-output operation which halts the pipeline with a StopException when it is reached.
***/

public class StopOperation
   extends AbstractOperation
{
// Data:
   protected boolean m_SAXInput = false;
   private boolean m_exceptionThrown = false;
   private String m_message;

// Construction:
   public StopOperation(String name, Environment env)
   {
      super(name, env);
   }

   public void setMessage(String message)
   {
      m_message = message;
   }

   public boolean hasContentHandler(String portName)
   {
      return false;
   }

   public ContentHandler getContentHandler()
      throws PipelineException
   {
      return null;
   }

   /**
    * Returns false whether or not the stop fired; when an input edge is ready, process throws
    * instead of returning.
    */
   public boolean init()
      throws Exception
   {
      // Hand over control immediately.
      process();
      return false;
   }

   public void doStop()
      throws StopException
   {
      m_exceptionThrown = true;
      throw makeException();
   }
     
   /**
    * SAX callbacks may only throw SAXException, so the StopException travels as its wrapped cause.
    */
   public void doSAXStop()
      throws SAXException
   {
      m_exceptionThrown = true;
      throw new SAXException(makeException());
   }
     
   public void process()
      throws StopException
   {
      if (m_SAXInput)
         return; // doSAXStop will do the job
      
      if (m_exceptionThrown)
         return;

      Edge edge = getReadyInputEdge();
      if (edge != null)
      {
         m_exceptionThrown = true;
         throw makeException();
      }
   }

   private StopException makeException()
   {
      // The translated default is stored in m_message, so later calls reuse it.
      if (m_message == null)
         m_message = Translate.format("pp.stop.Stop1");
      return new StopException(Translate.format("pp.stop.Stop2", getName(), m_message));
   }

   /**
    * One fixed list, returned for every port and data type.
    */
   private static final List s_standardInputChoices = Arrays.asList(new Integer[] { 
      DataWrapper.DATA_TINYTREE, DataWrapper.DATA_DOM, DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_OBJECT,
      DataWrapper.DATA_SAXON_SEQUENCE, DataWrapper.DATA_XQJ_SEQUENCE, DataWrapper.DATA_FILE, DataWrapper.DATA_DDXQ_SEQUENCE, 
      DataWrapper.DATA_URL, DataWrapper.DATA_TEXT, DataWrapper.DATA_NODE});

   public List getInputChoices(String portName, DataType type)
   {
      return s_standardInputChoices;
   }

}
