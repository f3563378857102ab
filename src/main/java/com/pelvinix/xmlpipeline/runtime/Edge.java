package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

/**
 * A connection that carries data from a source operation to a sink port, with status pending,
 * ready or off.
 */
public interface Edge
{
  
  /**
   * These status values are returned by getStatus and accepted by setStatus.
   */
  public static final int STATUS_PENDING = 1;
  public static final int STATUS_READY   = 2;
  public static final int STATUS_OFF     = 3;
  
  public void setSinkOperation ( Operation operation, String port );
  public void setSourceOperation (Operation operation);
    
  /**
    Do all necessary processing to release this edge.
  */
  public void close ();
  
  /**
    The current status of the edge.
  */
  public int getStatus ();

  public void setStatus ( int status );
  
  /**
    Returns true if the edge is "off"  (no more data will ever flow through this edge).
    @return true if the edge is "off" 
  */
  public boolean isOff ();
  
  /**
    Returns true if the edge is "off", without changing any internal state
    (Everything else will recompute the state lazily like the above method)
   @return true if the edge is "off" 
  */
  public boolean isAlreadyOff();
  
  /**
    Returns true if the edge is ready.  If the sink operation is pending, 
    then a readiness agreement will be checked.
    If in agreement, the edge sets itself to "ready" else it turns itself off.
    
    Otherwise it just returns the current status.
    
    @return true if the edge is ready.
  */
  public boolean isReady ();
  
  
  /**
    Sets this edge to be ready to be read.
  */
  public void setReady () throws IOException;
  
  /**
    Turns this Edge off.
  */
  public void turnOff ();
  
  /**
    Returns the file or URL used to refer to the document referenced by this edge
  */
  public String getSystemId ();
  
  public InputStream getInputStream () throws IOException;
  
  public OutputStream getOutputStream () throws IOException;
  
  public ContentHandler getContentHandler () throws PipelineException;
  
  /**
   * Names returned by getSinkChoices are DataWrapper DATA_* codes as Integer; DefaultInput tries
   * them in list order.
   */
  public String getName ();

  /**
    Tells all possible object types that this Edge can deliver when data is read.
    Note that the type "Integer" are the Sink side type definitions 
    (eg: DataWrapper.DATA_FILE)
    
    This is important because the sinkPort may only be able to handle one type 
    of data
    
    @return List of legal types
  */
  public List getSinkChoices ();

  /**
    Tells what sort of data this Edge can deliver when data is read.
    Note that this is the Source side type definition.
    
    @return the source data type
  */
  public DataType getSourceDataType ();
  
  /**
    Tells what sort of data the downstream target can handle
  */
  public DataType getSinkDataType ();
  
  /**
    Tells if the SinkOperation of this Edge can accept SAX
  */
  public boolean canAcceptSAX () throws PipelineException;
  
  public void setData (DataWrapper obj) throws PipelineException;
  
  public DataWrapper getData ();
  
  /**
    Retrieves the data (converting as required) and then returns it.
    When Edges are being traversed, there will typically be source data
    and sink data.
    This method is used to fetch data as it would from the source side.
  */
  public DataWrapper getConvertedData ( ) throws Exception;
  
  public Source getSource () throws IOException;
  
  public boolean isStop ();
  public void doStop () throws PipelineException;

  public boolean isWarning ();
  public void doWarning (DataWrapper msg)  throws PipelineException;
  
  public Operation getSinkOperation();


}
