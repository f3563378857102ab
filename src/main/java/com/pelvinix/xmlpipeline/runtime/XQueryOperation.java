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
   *** evaluate the XQuery expression of a default value
   *** @param xquery the expression
   *** @param contentType the content type
   *** @return a converted DataWrapper
   **/
  protected abstract DataWrapper convertDefault(String xquery, ContentType contentType);

}
