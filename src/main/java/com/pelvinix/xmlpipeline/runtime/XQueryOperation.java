package com.pelvinix.xmlpipeline.runtime;

import java.util.LinkedHashMap;

/**
*** Abstract class for operations based on XQuery
***/
public abstract class XQueryOperation 
   extends XMLOperation
{
// Construction:
   public XQueryOperation(String name, ContentType contentType, Environment env)
   {
      // Parameter ports are kept in insertion order.
      super(name, contentType, env);
      m_inputPortMap = new LinkedHashMap();
   }

  /**
   *** convert data for the given parameter
   *** @param parmName the name of the parameter
   *** @param xmlOutputMethod the content type
   *** @return a converted DataWrapper
   **/
  protected abstract DataWrapper convertDefault(String parmName, ContentType xmlOutputMethod);

}
