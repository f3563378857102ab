/*
 * Writes XML from the default input to the operation's result, with options for indenting, the XML
 * declaration and the encoding. Input takes one of two paths. If getContentHandler is called
 * first, upstream SAX events flow through a transformer handler straight into the result, and init
 * has nothing more to do. Otherwise init takes a Source from the required default input, and
 * process copies it through the manager's null transformer. Values given to setProperty only take
 * effect when setOutputProperties runs later, so they must be set before either path starts.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

public class SerializeOperation extends AbstractOperation
{
 
  private Transformer m_transformer;

  private boolean m_SAXInput = false; // True when input arrives as SAX events
  private Source m_source;

  // Serialize options

  private String m_indent = "false";
  /**
   * Along with m_indent, these hold string values that go unchanged into the transformer's output
   * properties.
   */
  private String m_omitxmlpi = "false";
  private String m_encoding = "utf-8";

  public SerializeOperation(String name, Environment env)
  {
    super(name, env);
  }

  public void setProperty(String name, String value)
  {
    // The property name format-pretty-print is stored for the indent output property, and names
    // that match no branch are ignored.
    if (name.equals("format-pretty-print"))
    {
      m_indent = value;
    }
    else
      if (name.equals("omit-xml-declaration"))
      {
        m_omitxmlpi = value;
      }
      else
        if (name.equals("encoding"))
        {
          m_encoding = value;
        }
        else
        {
          // ignore
        }
  }

  public boolean hasContentHandler(String portName)
  {
    return true;
  }

  public ContentHandler getContentHandler() throws PipelineException
  {
    traceContentHandler();
    try
    {
      // When initOutput declines, no handler is made and the caller gets null.
      if (!initOutput(ContentType.XML))
      {
        return null;
      }

      // Once this is set, init returns at once and process skips the transform.
      m_SAXInput = true;

      TransformerHandler tHandler = getManager().getSAXTransformer();
      
      tHandler.setResult(m_result);

      setOutputProperties(tHandler.getTransformer());

      return tHandler;
    }
    catch (PipelineException pe)
    {
      throw pe;
    }
    catch (Exception e)
    {
      throw new PipelineException(Translate.format("pp.cx.Error1", getName()), e);
    }
  }
  
  private void setOutputProperties(Transformer t)
  {
    t.setOutputProperty("indent", m_indent);
    t.setOutputProperty("omit-xml-declaration", m_omitxmlpi);
    t.setOutputProperty("encoding", m_encoding);
  }

  public boolean init() throws Exception
  {
    // nothing to do to get ready for SAX events
    if (m_SAXInput)
    {
      return true; // events are coming
    }

    if (!getRequiredDefaultInput())
    {
      return false;
    }

    if (!initOutput(ContentType.XML))
    {
      return false;
    }

    // Ready to process:
    m_source = m_inputEdge.getSource();

    // This transformer copies m_source into m_result unchanged, except for the output properties
    // applied next.
    m_transformer = getManager().getNullTransformer();

    setOutputProperties(m_transformer);
    
    return true;
  }

  public void process() throws Exception
  {
    // SAX input has already been serialized by the handler.

    if (!m_SAXInput)
    {
      try
      {
        m_transformer.transform(m_source, m_result);
      }
      finally
      {
        // The output stream is closed even if the transform fails, with any error ignored, before
        // distributeOutput runs.
        if (m_result instanceof StreamResult)
        {
          try
          {
            ((StreamResult) m_result).getOutputStream().close();
          }
          catch (Throwable t)
          {
          }
        }
      }
    }
    // Both paths end here; on the SAX path the handler has already written everything.
    distributeOutput();
  }

  /*
   * Closes the source and result streams before the default close.
   */
  public void close()
  {
    // Errors while closing streams are swallowed so that super.close is still reached.
    if (m_source instanceof StreamSource)
    {
      try
      {
        ((StreamSource) m_source).getInputStream().close();
      }
      catch (Throwable t)
      {
        ;
      }
    }
    m_source = null;

    if (m_result instanceof StreamResult)
    {
      try
      {
        ((StreamResult) m_result).getOutputStream().close();
      }
      catch (Throwable t)
      {
        ;
      }
    }
    m_result = null;

    super.close();
  }
  
  ///////////////////////////////////////////////////////////////////
  // Display interface:

  private static final List s_InputChoices = Arrays
                  .asList(new Integer[] { DataWrapper.DATA_SAX, DataWrapper.DATA_DOM,
                            DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE,
                            DataWrapper.DATA_URL, DataWrapper.DATA_TEXT });

  private static final List s_OutputChoices = Arrays.asList(new Integer[] {
            DataWrapper.DATA_OUTPUT_STREAM, DataWrapper.DATA_FILE });

  /**
   * @return list of Integer data kinds accepted for any input port
   */
  public List getInputChoices(String portName, DataType type)
  {
    return s_InputChoices;
  }

  public List getOutputChoices()
  {
    return s_OutputChoices;
  }
}
