/*
 * Supplies a fixed value (a URL, an input stream, text, a DOM document or an XQuery expression) as
 * the data of an edge that feeds an operation's port. Each subclass wraps its value in a
 * DataWrapper when it is constructed. Once the sink operation and port are set, convertObject
 * turns that wrapper into one of the data types the sink port accepts, trying them in order. The
 * content type comes either directly from the caller or from the sink data type. The XQuery
 * variant instead evaluates its expression the first time the edge status is asked for, and turns
 * the edge off when no value results.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.runtime.DataWrapper.DOMWrapper;
import com.pelvinix.xmlpipeline.runtime.DataWrapper.InputStreamWrapper;
import com.pelvinix.xmlpipeline.runtime.DataWrapper.TextWrapper;
import com.pelvinix.xmlpipeline.runtime.DataWrapper.UrlWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
  This implementation is used to handle default values for operation
  attributes.
*/
public class DefaultInput extends AbstractEdge
{
  /**
   * Content type handed to each wrapper, fixed at construction.
   */
  private ContentType m_contentType;
  
  private DefaultInput ( String name, Environment env, DataType sourceType, DataType sinkType )
  {
    super ( name, env, sourceType, sinkType );
    // The content type is derived from the sink type, while the source type stays whatever the
    // caller passes.
    m_contentType = ContentType.convertDataTypeToContentType ( sinkType );
  }
  
  private DefaultInput ( String name, Environment env, ContentType contentType )
  {
    // Used when the caller knows the content type but no data types, so both ends are typed NONE.
    super ( name, env, DataType.NONE, DataType.NONE);
    m_contentType = contentType;
  }
  
  protected ContentType getContentType ()
  {
    return m_contentType;
  }
  
  protected void convertObject ()
  {
    // Must run after the sink operation is set, since the choices come from the sink port; each
    // setSinkOperation override below calls it in that order.
    List choices = getSinkChoices ();
    DataWrapper obj = getData ();
    
    // first check to see if it is already one of the choices
    if ( choices.contains ( obj.getType () ))
    {
      super.safeSetReady (); // we are always ready to read if we were passed
      // in as a valid data wrapper
      return;
    }
    
    // Otherwise, we need to convert to one of the choices
   
    Iterator iter = choices.iterator ();
    // Choices are tried in list order. The first one the wrapper can convert to, and that converts
    // without an exception, ends the search; a null result leaves the current data in place. A
    // failed attempt is logged with its stack trace and the next choice is tried.
    while ( iter.hasNext () )
    {
      try
      {
        Integer choice = (Integer) iter.next ();
        if ( !obj.canConvertTo ( choice ))
          continue;
        DataWrapper newObj = obj.convertTo ( choice );
        if ( newObj != null )
        {
          setData ( newObj ); // may have to convert to another format!
        }
        return;
      }
      catch ( Exception e )
      {
        getManager().println ( Translate.format ( "pp.di.Error1", e.toString() ));
        e.printStackTrace ( getManager().getErrorStream());
        // carry on, we try the next choice
      }
    }
    // None of the choices could be converted to.
    getManager().println (  Translate.format ( "pp.di.Error2",
      getSinkOperation().getName(), getSinkPortName()  ));
      // When no choice works, the sink operation and port, this edge and the names of all
      // acceptable types are printed before the failure is thrown.
      getManager().println ( Translate.format ( "pp.di.Error3", this.toString ()));
      getManager().print ( Translate.format ( "pp.di.Error4" ));
    Iterator iter2 = choices.iterator ();
    while ( iter2.hasNext () )
    {
      Integer choice = (Integer) iter2.next ();
      getManager().print (" "+ DataWrapper.getDataName ( choice ));
    }
    getManager().println ();
    throw new RuntimeException ( Translate.format ( "pp.di.Error5" ));
  }
  
  public static class Url extends DefaultInput
  {
    /**
     * Location as given by the caller; it is resolved against the base URI each time it is used.
     */
    protected String m_urlString;

    public Url ( String url, Environment env, DataType type )
    {
      super ( url, env, DataType.NONE, type );
      m_urlString = url;
      safeSetData ( new UrlWrapper ( url, getBaseURI(), getEnvironment (), getContentType() ));
    }
    
    public Url ( String url, Environment env, ContentType type )
    {
      super ( url, env, type );
      m_urlString = url;
      safeSetData ( new UrlWrapper ( url, getBaseURI (), getEnvironment (), getContentType() ));
    }
    
    public void setSinkOperation ( Operation target, String targetPort )
    {
      super.setSinkOperation ( target, targetPort );
      convertObject ();
    }
    
        
    public InputStream getInputStream () throws IOException
    {
      // Goes through getSource, so each call opens a fresh stream through the resolver.
      return ((StreamSource) getSource() ).getInputStream ();
    }
    
    public Source getSource () throws IOException
    {
      // The URL is resolved against the base URI and canonicalized, and the resolver supplies the
      // stream rather than a direct open; a null stream becomes an IOException naming the URI.
      String uri = StUrl.newInstance ( m_urlString, getBaseURI() ).getCanonical ();

      // ask the resolver for the stream (it may redirect the URL)
      InputStream is = getManager().getResolver().createInputStream ( uri, null );
      if ( is == null )
        throw new IOException (Translate.format( "pp.data.CantOpen", uri ));
      
      return new StreamSource( is, uri );
    }
  
    public String getSystemId()
    {
      // Uses the same canonical form that getSource opens, so the system id matches the stream's.
      return StUrl.newInstance ( m_urlString, getBaseURI() ).getCanonical ();
    }
  }
  
  public static class InStream extends DefaultInput
  {
    /**
     * Caller's stream, shared by the wrapper, getInputStream and getSource.
     */
    protected InputStream m_inputStream;

    public InStream ( InputStream inputStream, Environment env, DataType type )
    {
      super ( "InputStream", env, DataType.NONE, type );
      m_inputStream = inputStream;
      // The wrapper gets a localized "unknown" system id and no backing file.
      safeSetData ( new InputStreamWrapper ( m_inputStream, Translate.format ( "pp.copy.Unknown" ),null, getEnvironment (), getContentType() ));
    }
    
   public InStream ( InputStream inputStream, Environment env, ContentType type )
    {
      super ( "InputStream", env, type );
      m_inputStream = inputStream;
      safeSetData ( new InputStreamWrapper ( m_inputStream, Translate.format ( "pp.copy.Unknown" ),null, getEnvironment (), getContentType() ));
    }
    
     public void setSinkOperation ( Operation target, String targetPort )
    {
      super.setSinkOperation ( target, targetPort );
      convertObject ();
    }
    
    public InputStream getInputStream () throws IOException
    {
      // Returns the same stream object every time, so bytes already read through it, or through
      // getSource, are not available again.
      return m_inputStream;
    }
    
    public Source getSource () throws IOException
    {
      return new StreamSource( m_inputStream, getSystemId() );
    }
  
    public String getSystemId()
    {
      return Translate.format( "pp.copy.Unknown" );
    }
  }
  
  public static class TextValue extends DefaultInput
  {
    protected String m_valueString;

    public TextValue ( String value,  Environment env, DataType type )
    {
      super ( "", env, DataType.NONE, type );
      m_valueString = value;
      safeSetData ( new TextWrapper ( value, env, getContentType() ));
    }
    
    public TextValue ( String value,  Environment env, ContentType type )
    { 
      super ( "", env, type );
      m_valueString = value;
      safeSetData ( new TextWrapper ( value, env, getContentType() ));
    }
    
    public void setSinkOperation ( Operation target, String targetPort )
    {
      super.setSinkOperation ( target, targetPort );
      convertObject ();
    }
    
    public InputStream getInputStream ()
    {
      // A new stream over the text is made on each call, so the value can be read repeatedly;
      // getBytes uses the platform default charset.
      return new ByteArrayInputStream ( m_valueString.getBytes () );
    }
    
    public String getSystemId()
    {
      return Translate.format ( "pp.copy.Unknown" );
    }
    
    public Source getSource ()
    {
      return new StreamSource( getInputStream(), getSystemId() );
    }
  }
  
  public static class DOM extends DefaultInput
  {
    protected Document m_document;

    public DOM ( Document document, Environment env )
    {
      // The sink type is fixed to DataType.DOCUMENT, so the content type comes from it.
      super ( "", env, DataType.NONE, DataType.DOCUMENT );
      m_document = document;
      safeSetData ( new DOMWrapper ( document, env ));
    }
    
    public void setSinkOperation ( Operation target, String targetPort )
    {
      super.setSinkOperation ( target, targetPort );
      convertObject ();
    }
            
    public String getSystemId()
    {
      return Translate.format ( "pp.copy.Unknown" );
    }
  }
  
  public static class XQuery extends DefaultInput
  {
    protected String m_xquery;
    /**
     * Result of evaluating the expression; it stays null until convertData has produced one.
     */
    protected DataWrapper m_convertedData = null;
    protected XQueryOperation m_xqueryOperation;

    public XQuery (String value, XQueryOperation xqueryOperation,  DataType type )
    {
      super ( "", xqueryOperation.getEnvironment(), DataType.NONE, type );
      m_xquery = value;
      m_xqueryOperation = xqueryOperation;
      
      ContentType contentType = ContentType.convertDataTypeToContentType ( type );
      // Until the expression is evaluated, the edge holds the query text itself.
      DataWrapper wrapper = new TextWrapper ( value, xqueryOperation.getEnvironment(), contentType);
      safeSetData ( wrapper );
    }
    
    /**
     * Each status query first checks the off state without side effects, then evaluates the
     * expression if no value exists yet, so readiness reflects the evaluated value rather than the
     * query text.
     */
    public boolean isReady ()
    {
      if ( super.isAlreadyOff() )
        return false;
      
      convertData ();
      return super.isReady();
    }
    
    public boolean isOff()
    {
      if ( super.isAlreadyOff() )
        return true;
      
      convertData ();
      return super.isOff();
    }
    
    public int getStatus ()
    {
      if ( super.isAlreadyOff() )
        return super.getStatus();
      
      convertData ();
      return super.getStatus();
    }
    
    private void convertData ()
    {
      // Evaluation runs only while no converted value exists. A value replaces the query text as
      // edge data, and a null result turns the edge off and leaves m_convertedData null.
      if ( m_convertedData == null )
      {
        m_convertedData =  m_xqueryOperation.convertDefault (m_xquery, this.getContentType() );
        if ( m_convertedData != null )
          safeSetData ( m_convertedData );
        else
          turnOff ();
      }
    }
  }
}
