package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

/**
 * Connects two operations. Reads of the input stream, source and system id are passed to the
 * DataWrapper the edge carries, a SAX handler is fetched from the sink operation's port, and an
 * output stream is never offered.
 */
public class EdgeImpl extends AbstractEdge
{
  public EdgeImpl ( String name, Environment env, DataType sourceDataType, DataType sinkDataType )
  {
    super(name, env, sourceDataType, sinkDataType );
  }
  
  public OutputStream getOutputStream() throws IOException
  {
    throw new RuntimeException ( Translate.format ( "pp.ei.Unsupport" ));
  }
  
  public InputStream getInputStream() throws IOException
  {
    return m_object.getInputStream();  // DataWrapper
  }
  
  public String getSystemId()
  {
    // With no data yet, the system id is the localized "unknown" text.
    if ( m_object != null )
      return m_object.getSystemId();   // DataWrapper
    else
      return Translate.format ( "pp.copy.Unknown" );
  }
  
  public ContentHandler getContentHandler() throws PipelineException
  {
    // only obtain the ContentHandler if we know that the SinkOperation
    // can handle it!
    if ( m_sinkOperation.canAcceptSAX ( m_sinkPortName ))
    {
      // A null port name selects the operation's handler without a port; otherwise the named
      // port's handler is used.
      if ( m_sinkPortName == null )
        return m_sinkOperation.getContentHandler();
      else
        return m_sinkOperation.getContentHandler ( m_sinkPortName);
    }
    else
      return null;
  }
  
  public Source getSource() throws IOException
  {
    return m_object.getSource ();  // DataWrapper
  }
  
}
