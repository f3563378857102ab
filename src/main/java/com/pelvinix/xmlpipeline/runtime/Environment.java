/*
 * Passed to edges and wrappers so they share one RuntimeManager and base URI; because setBaseURI
 * replaces the base URI on this instance, every holder of it sees the change.
 */
package com.pelvinix.xmlpipeline.runtime;

/**
  This object holds the current baseURI and the RuntimeManager.
*/

public class Environment
{
  private RuntimeManager m_runtimeManager;
  private String m_baseURI;
  
  public Environment ( RuntimeManager mgr, String baseURI )
  {
    m_runtimeManager = mgr;
    m_baseURI = baseURI;
  }
  
  public RuntimeManager getManager ()
  {
    return m_runtimeManager;
  }

  public String getBaseURI ()
  {
    return m_baseURI;
  }
  
  public void setBaseURI ( String baseURI )
  {
    m_baseURI = baseURI;
  }
}
