/*
 * Logs a one-time warning when data reaches this operation and then passes that data on to its
 * output edges. In pull mode init calls process, which hands the ready input edge's data to
 * issueWarning. Because issueWarning is public, it can also be called with data directly.
 * m_warningIssued limits both the message and the forwarding to a single time.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.ContentHandler;

/**

*** A no-output operation which issues a warning when it is reached.
***/

public class WarningOperation
   extends AbstractOperation
{
// Data:
   protected boolean m_SAXInput = false;
   private boolean m_warningIssued = false;
   private String m_message;

// Construction:
   public WarningOperation(String name, Environment env)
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
    * Always returns false, after process has had its chance to warn.
    */
   public boolean init()
      throws Exception
   {
      // Hand over control immediately.
      process();
      return false;
   }

   public void process()
      throws Exception
   {
      if (m_SAXInput)
         return;
      
      if (m_warningIssued) 
         return;

      if (getReadyInputEdge() != null)
         issueWarning(getReadyInputEdge().getData());
   }

   public void issueWarning(DataWrapper obj)
      throws PipelineException
   {
      if (m_warningIssued) 
         return;

      if (m_message == null)
         m_message = Translate.format("pp.warn.Warn1");

      // Set before printing and sending, so a failure in sendOutputToEdges still leaves the
      // warning counted as issued.
      m_warningIssued = true;
      getManager().println(Translate.format("pp.warn.Warn2", getName(), m_message));

      try
      {
         sendOutputToEdges(obj);
      }
      catch (Throwable t)
      {
         // Any failure, checked or unchecked, is rethrown as a PipelineException.
         throw PipelineException.createPipelineException(t);
      }
   }


   private static final List s_standardInputChoices = Arrays.asList(new Integer[] {
       DataWrapper.DATA_FILE, DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_URL,
       DataWrapper.DATA_TEXT, DataWrapper.DATA_TINYTREE, DataWrapper.DATA_DOM,
       DataWrapper.DATA_OBJECT, DataWrapper.DATA_SAXON_SEQUENCE, DataWrapper.DATA_XQJ_SEQUENCE,
       DataWrapper.DATA_DDXQ_SEQUENCE, DataWrapper.DATA_NODE});

   public List getInputChoices(String portName, DataType type)
   {
      return s_standardInputChoices;
   }

}
