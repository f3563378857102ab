package com.pelvinix.xmlpipeline.runtime;

import java.util.List;

import org.xml.sax.ContentHandler;

public interface Operation
{
    /**
     * Overloads without a port name address the default input port.
     */
    public void setInputUrl( String url, DataType type );

    public void setInputUrl( String portName, String url, DataType type );

    /**
     * Edges connect this operation to the output of another operation.
     */
    public void addInputEdge( Edge edge );

    public void addInputEdge( String portName, Edge edge );

    public void setInputLiteral( String literal, DataType type );

    public void setInputLiteral( String portName, String literal, DataType type );

    /**
     * Get the name of this Operation
     * @return this Operation's name
     */
    public String getName();

    /**
     * Perform the transformation and output the results 
     * @throws Exception if there is an error during processing
     */
    public void go() throws Exception;

    public void abort();
    public void close();
    
    /**
     * True when the named input port can take SAX events directly through
     * getContentHandler(portName) in place of a URL or literal.
     */
    public boolean canAcceptSAX(String portName) throws PipelineException;
    
    public boolean hasContentHandler(String portName);

    /**
     * Returns the content handler of the default input port.
     */
    public ContentHandler getContentHandler() throws PipelineException;
    public ContentHandler getContentHandler(String portName) throws PipelineException;

    public void addOutputEdge( Edge edge );
    public void addOutputEdge( String portName, Edge edge );

    /**
     * Binds the default output to a URL with the given data type; a failure is reported as
     * PipelineException.
     */
    public void setOutputUrl( String urlString, DataType type ) throws PipelineException;
    public void setOutputUrl( String portName, String urlString, DataType type ) throws PipelineException;

    /**
    * Get all valid URL types for the input of this operation.
    */
	public List getInputChoices(String portName, DataType type);

    /**
    * Get all valid URL types for the output of this operation.
    */
	public List getOutputChoices();
	/**
	 * Same as getOutputChoices() but for a named output port.
	 */
	public List getOutputChoices(String portName);
}
