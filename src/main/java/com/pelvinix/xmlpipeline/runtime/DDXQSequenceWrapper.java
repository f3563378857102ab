/*
 * Wraps an XQuery result sequence as pipeline data. It turns the sequence into a DOM document, a
 * DOM node, a temporary file or an input stream, or writes it to SAX or an output stream. A
 * scrollable sequence is kept in m_copy from the start, and any other sequence is buffered into
 * m_copy the first time getCopy runs. When m_copy exists, every read goes through it and rewinds
 * it afterwards, so the sequence can be read again. Without m_copy, a forward-only sequence may be
 * converted only once, which m_used tracks.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xquery3.XQDataFactory;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQItem;
import com.ellefen.xquery3.XQSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

public class DDXQSequenceWrapper extends DataWrapper
{
  /**
   * Rewindable sequence that reads and copies use instead of the wrapped object; it stays null
   * until the wrapped sequence is known to be scrollable or getCopy buffers it.
   */
  XQSequence m_copy;
  /**
   * Set once convertTo has consumed a forward-only sequence, after which a second conversion is
   * refused.
   */
  boolean m_used;
  /**
   * Serialization settings built on the first write and kept for later writes and file
   * conversions.
   */
  Properties m_props;
  XQDataFactory m_dataFactory;

  DDXQSequenceWrapper ( XQSequence obj, Environment env, ContentType contentType, XQDataFactory dataFactory )
  {
    super ( obj, DATA_DDXQ_SEQUENCE, env, contentType );
    m_dataFactory = dataFactory;
    try
    {
      // A scrollable sequence can be rewound, so it serves as its own copy; if the scroll check
      // throws, the sequence is treated as forward-only and m_copy stays null.
      if ( obj.isScrollable() )
        m_copy = obj;
    }
    catch ( XQException xqe ) {}
  }
  
  public DataWrapper getCopy() throws Exception
  {
    // On first use a forward-only sequence is buffered into a new sequence from the data factory,
    // so this copy and later ones no longer depend on the original cursor.
    if ( m_copy == null )
      m_copy = m_dataFactory.createSequence ( (XQSequence) getObject ());
    
    XQSequence seqCopy = m_dataFactory.createSequence ( m_copy );
    // Each new copy is built by reading m_copy, so m_copy is rewound here to leave it at its start
    // for the next copy or read.
    m_copy.beforeFirst ();
    return new DDXQSequenceWrapper ( seqCopy, getEnvironment(),
      getContentType(), m_dataFactory );
  }
  
  public void setUsed ()
  {
    m_used = true;
  }
  
  public boolean canReuse ()
  {
    try
    {
      // Only a scrollable sequence can be read more than once as it stands; a check that fails
      // counts as not reusable.
      return ( ((XQSequence) getObject () ).isScrollable () );
    }
    catch ( Exception e )
    {
      return ( false );
    }
  }

  public boolean canCopy ()
  {
    // Copying is always offered because getCopy buffers a forward-only sequence first.
    return ( true );
  }

  public void writeSAX ( ContentHandler handler ) throws Exception
  {
    getManager().traceConversions ( this, DATA_SAX );
    // Once getCopy has buffered the sequence, the copy is read and rewound, as in convertTo.
    XQSequence seq = ( m_copy != null ) ? m_copy : (XQSequence) getObject ();
    seq.writeSequenceToSAX ( handler );
    if ( seq == m_copy )
      m_copy.beforeFirst ();
  }
  
  public void writeOutputStream ( OutputStream os, String systemId ) throws Exception
  {
    getManager().traceConversions ( this, DATA_OUTPUT_STREAM );
    if ( m_props == null )
    {
      m_props = new Properties ();
      // XML content is written with an XML declaration and other content without one; convertTo
      // builds the same settings when it writes a file, and whichever runs first fills m_props for
      // both.
      if ( getContentType () == ContentType.XML )
        m_props.setProperty ( "omit-xml-declaration", "no" );
      else
        m_props.setProperty ( "omit-xml-declaration", "yes" );
    }
    XQSequence seq = ( m_copy != null ) ? m_copy : (XQSequence) getObject ();
    seq.writeSequence ( os, m_props );
    if ( seq == m_copy )
      m_copy.beforeFirst ();
  }

  public boolean canConvertTo ( Integer type )
  {
    // DOM, node and SAX targets need XML content, while file and input stream targets are allowed
    // for any content type.
    if ( getContentType () == ContentType.XML )
    {
      if ( type == DATA_DOM )
        return ( true );
      else if ( type == DATA_NODE )
        return ( true );
      else if ( type == DATA_SAX )
        return ( true );
    }
    
    if ( type == DATA_FILE )
      return ( true );
    else if ( type == DATA_INPUT_STREAM )
      return ( true );
    else
      return ( false );
  }
  
  public DataWrapper convertTo ( Integer type ) throws Exception
  {
    getManager().traceConversions ( this, type );
    XQSequence seq;
    if ( m_copy != null )
      seq = m_copy;
    else
    {
      seq = (XQSequence) getObject ();
      // Without a buffered copy, a forward-only sequence can be read once: the first conversion
      // marks it used and a second one fails.
      if ( !seq.isScrollable() )
      {
        if ( m_used ) 
          throw new RuntimeException ( Translate.format ( "pp.ddxq.InternalErr2" ));
        setUsed ();
      }
    } 
    
    if ( type == DATA_DOM )
    {
      Document dom = null;
      // The sequence must hold at most one item. An empty sequence gives a new empty document, a
      // Document item is used as it is, and any other node is deep-imported into a new document; a
      // second item or a non-node value raises an error.
      if ( seq.next () )
      {
        XQItem item = seq.getItem ();
        if ( seq.next () )
          throw new RuntimeException ( Translate.format ( "pp.ddxq.SeqErr1" ));
        Object value = item.getObject ();
        if ( value instanceof Document )
          dom = (Document) value;
        else if ( value instanceof Node)
        {
          dom = getManager().getDocumentBuilder ().newDocument ();     
          dom.appendChild ( dom.importNode ( (Node) value, true ));
        }
        else
          throw new RuntimeException ( Translate.format ( "pp.ddxq.SeqErr3", value.getClass().getName()));
      }
      else
        dom = getManager().getDocumentBuilder().newDocument ();
      // m_copy is rewound after each read, so the next read or copy starts from the first item.
      if ( seq == m_copy )
        m_copy.beforeFirst ();

      return new DOMWrapper ( dom, getSystemId(), getEnvironment () );
    }
    else if ( type == DATA_NODE )
    {
      Node node = null;
      // Unlike the DOM case, an empty sequence is an error here, and a Document item yields its
      // root element.
      if ( seq.next () )
      {
        XQItem item = seq.getItem ();
        if ( seq.next () )
          throw new RuntimeException ( Translate.format ( "pp.ddxq.SeqErr1" ));
        Object value = item.getObject ();
        if ( value instanceof Document )
         node = ((Document) value).getDocumentElement ();
        else if ( value instanceof Node)
          node = (Node) value;
        else
          throw new RuntimeException ( Translate.format ( "pp.ddxq.SeqErr2", value.getClass().getName()));
      }
      else
        throw new RuntimeException ( Translate.format ( "pp.ddxq.SeqErr4" ));
      if ( seq == m_copy )
        m_copy.beforeFirst ();

      return new NodeWrapper ( node, getSystemId(), getEnvironment () );
    }
    else if ( type == DATA_SAX )
    {
      // No SAX wrapper is built here; writeSAX streams the sequence to a handler instead.
      throw noConvertTo ( type );
    }
    else if ( type == DATA_FILE || type == DATA_INPUT_STREAM )
    {
      // Both file and stream targets first serialize the whole sequence into one temporary file;
      // the stream target then reads that file back and carries its URI as the system id.
      File tmpFile = getManager().createTempFile ( "ppDD", ".xml" );
      OutputStream os = null;
      try
      {
        os = new FileOutputStream ( tmpFile );
        if ( m_props == null )
        {
          m_props = new Properties ();
          if ( getContentType() == ContentType.XML )
            m_props.setProperty ( "omit-xml-declaration", "no" );
          else
            m_props.setProperty ( "omit-xml-declaration", "yes" );
        }
        seq.writeSequence(os, m_props );
      }
      catch ( Exception e )
      {
        // The stream is closed and cleared before rethrowing, so the finally block does not close
        // it a second time.
        if ( os != null )
        {
          try
          {
            os.close ();
            os = null;
          }
          catch ( IOException ioe ) {}
        }
        throw e;
      }
      finally
      {
        if ( os != null )
          try { os.close (); } catch ( IOException e ) {}
      }
      if ( seq == m_copy )
        m_copy.beforeFirst ();
      
      if ( type == DATA_FILE )
        return new FileWrapper ( tmpFile, getEnvironment (), true, getContentType () );
      else if ( type == DATA_INPUT_STREAM )
        return new InputStreamWrapper ( new FileInputStream ( tmpFile ),
          tmpFile.toURI().toString(), tmpFile, getEnvironment (), getContentType () );
    }
    
    // Reached for any target type not handled above.
    throw noConvertTo ( type );
  } // end of convertTo ()
}
