/*
 * Wraps a TransformerHandler so it can sit in the pipeline as a ContentHandlerFilter while still
 * exposing the TransformerHandler interface. Content events go through the superclass, which
 * receives the same handler and the trace flag. The result, system ID, transformer, and DTD
 * notation and unparsed entity callbacks are forwarded directly to the wrapped handler kept in
 * m_handler.
 */
package com.pelvinix.xmlpipeline.runtime;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
*** Adapter for a foreign TransformerHandler.
***/

public class TransformerHandlerFilter 
       extends ContentHandlerFilter
       implements TransformerHandler
{
   TransformerHandler m_handler;

   public TransformerHandlerFilter(TransformerHandler handler)
   {
      // Tracing is off unless the two-argument constructor asks for it.
      this(handler, false);
   }

   public TransformerHandlerFilter(TransformerHandler handler, boolean trace)
   {
      super(handler, trace);
      m_handler = handler;
   }

   public void setResult(Result result)
      throws IllegalArgumentException
   {
      m_handler.setResult(result);
   }

   public void setSystemId(String systemID)
   {
      m_handler.setSystemId(systemID);
   }
   
   public String getSystemId()
   {
      return m_handler.getSystemId();
   }

   public Transformer getTransformer()
   {
      return m_handler.getTransformer();
   }

   public void notationDecl(String name, String publicId, String systemId)
      throws SAXException
   {
      m_handler.notationDecl(name, publicId, systemId);
   }

   public void unparsedEntityDecl(String name, String publicId, String systemId,
                                  String notationName)
      throws SAXException
   {
      m_handler.unparsedEntityDecl(name, publicId, systemId, notationName);
   }

}
