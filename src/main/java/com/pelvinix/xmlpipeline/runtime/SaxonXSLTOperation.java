/*
 * Binds XSLT parameters for a transform run by Saxon and reports which data kinds each port and
 * the output accept. A parameter that arrives as a DOM is wrapped as a Saxon document under the
 * transformer's own configuration. Any other wrapper hands its object over as is.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.dom.DocumentWrapper;

/**
 * XSLT operation run with Saxon; DOM parameters are wrapped for Saxon.
 */
public class SaxonXSLTOperation extends XSLTOperation
{
  
  /** Keeps the input ports in insertion order */
  public SaxonXSLTOperation(String name, ContentType contentType, Environment env)
  {
    super(name, contentType, env);
  }

  /**
   * The cast to Controller means m_transformer must be a Saxon transformer whenever a DOM
   * parameter arrives. The DocumentWrapper lets Saxon read the DOM in place under that
   * configuration.
   */
  protected void setOneParameter(String parmName, DataWrapper wrapper)
  {
      
    Object obj;
    
    if (wrapper instanceof DataWrapper.DOMWrapper)
    {
      obj = new DocumentWrapper(((DataWrapper.DOMWrapper) wrapper).getDocument(),
                ((DataWrapper.DOMWrapper) wrapper).getSystemId(),
                ((Controller) m_transformer).getConfiguration());
    }
    else
    {
      obj = wrapper.getObject();
    }
    
    m_transformer.setParameter(parmName, obj);
  }
  
  ///////////////////////////////////////////////////////////////////
  // Display interface:

    private static final List s_outputChoices = Arrays
        .asList(new Integer[] { DataWrapper.DATA_DOM, DataWrapper.DATA_OUTPUT_STREAM,
            DataWrapper.DATA_FILE });

    private static final List s_saxonInputChoices = Arrays
        .asList(new Integer[] { DataWrapper.DATA_DOM, DataWrapper.DATA_SAX,
            DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE,
            DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });

    private static final List s_saxonDOMChoices = Arrays
      .asList(new Integer[] { DataWrapper.DATA_DOM, DataWrapper.DATA_INPUT_STREAM,
          DataWrapper.DATA_FILE, DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });


    private static final List s_TextChoices = Arrays.asList(new Integer[] {
        DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE, DataWrapper.DATA_URL,
        DataWrapper.DATA_TEXT });

    
  public List getOutputChoices()
  {
    return s_outputChoices;
  }

  /**
   * @return list of Integer data kinds accepted for the port's type
   */
  public List getInputChoices(String portName, DataType type)
  {
    // A null port name is the main input, and it is the only port whose choices include SAX
    // events.
    if (portName == null)
    {
      return s_saxonInputChoices;
    }

    // Named ports with document or node types take the kinds that can become a DOM. Every other
    // type, such as string or atomic, takes the text-like kinds.
    switch (type.getType())
    {
      // These go to DOM in a single parm
      case DataType.TYPE_DOCUMENT:
      case DataType.TYPE_NODE:
        return s_saxonDOMChoices;

      default:
         return s_TextChoices;
    }
  }
  
}
