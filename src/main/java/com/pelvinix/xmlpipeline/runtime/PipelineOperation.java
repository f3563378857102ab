package com.pelvinix.xmlpipeline.runtime;

import org.xml.sax.ContentHandler;

public interface PipelineOperation
{
    public void setBaseURI( String baseURI );

    /**
     * Binds an object already in memory to the named input port, read as the given content type.
     */
    public void bindInputObject(String portName, Object inputObject, ContentType type ) throws PipelineException;
    public void bindInputUrl( String portName, String url, ContentType type ) throws PipelineException;
	
    /**
     * Callers check this before asking getContentHandler for the same port.
     */
    public boolean canAcceptSAX( String portName ) throws PipelineException;
    public ContentHandler getContentHandler( String portName ) throws PipelineException;

    public void bindOutputObject( String portName, Object result ) throws PipelineException;
    public void bindOutputUrl( String portName, String url ) throws PipelineException;

    /**
    * Whether the pipeline has produced a valid result and is able to deliver it.
    */
    public boolean isReady( String portName ) throws PipelineException;

    /**
     * Perform the transformation and output the results 
     * @throws PipelineException if there is an error during processing
     */
    public void go() throws PipelineException;
	
    /**
     * Close the pipeline and release its resources.
     */
    public void close();
}
