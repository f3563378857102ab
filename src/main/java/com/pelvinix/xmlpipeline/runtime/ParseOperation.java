/*
 * Parses the byte stream on the default input edge as XML and sends the SAX events to this
 * operation's result. init must run before process: it checks the default input, prepares an XML
 * result, builds the input source and chooses how the reader is wired. process then parses and
 * passes the output on, and close releases both streams.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parse an XML document.
 */
public class ParseOperation
    extends AbstractOperation
{
    private InputSource m_inputSource;
    private XMLReader m_XMLReader;
    private TransformerHandler m_transformerHandler;
    
    public ParseOperation( String name, Environment env )
    {
	super( name, env );
    }

    public boolean init() throws Exception
    {
	if ( ! getRequiredDefaultInput() )
	    return false;

	if ( ! initOutput( ContentType.XML ) ) 
	    return false;

	initInputSource();
	// A SAX result already carries a handler, so the reader feeds it directly; any other result
	// kind goes through a transformer handler that writes the events into it.
	if ( m_result instanceof SAXResult ) {
	    m_XMLReader = getManager().getXMLReader( ((SAXResult)m_result).getHandler() );
	}
	else {
	    // Use a transformer handler to write the parsed SAX events
	    // to the result
	    m_transformerHandler = getManager().getSAXTransformer();
	    // The handler gets its target here, before the reader is built on it and long before parse
	    // sends any event.
	    m_transformerHandler.setResult( m_result );
	    
	    m_XMLReader =  getManager().getXMLReader( m_transformerHandler );
	}

	return true;
    }

    public void process() throws Exception
    {
	m_XMLReader.parse( m_inputSource );
	distributeOutput();
    }
    
    private void initInputSource()
	throws IOException
    {
	m_inputSource = new InputSource( m_inputEdge.getInputStream() );
	// The system ID gives the parser a base for resolving relative references inside the document.
	m_inputSource.setSystemId( m_inputEdge.getSystemId() );
    }

    public void close()
    {
	if (m_inputSource != null) {
	    // Any failure here, including a null byte stream, is swallowed so close still reaches the
	    // output stream and super.close.
	    try {
		m_inputSource.getByteStream().close();
	    } catch (Throwable e) { }		
	    m_inputSource = null;
	}
		
	if (m_result instanceof StreamResult)
	{
	    try {
		((StreamResult)m_result).getOutputStream().close();
	    } catch (Throwable t) { }
	}
		
	m_result = null;

	super.close();
    }
    
    private static final List s_inputChoices =
	Arrays.asList( new Integer [] { DataWrapper.DATA_INPUT_STREAM,
						    DataWrapper.DATA_FILE, DataWrapper.DATA_URL, DataWrapper.DATA_TEXT } );

    private static final List s_outputChoices =
	Arrays.asList( new Integer [] { DataWrapper.DATA_DOM, 
					DataWrapper.DATA_OUTPUT_STREAM, DataWrapper.DATA_FILE } );

    public boolean canGenerateSAX()
    {return true;}

    public List getInputChoices( String portName, DataType type )
    {return s_inputChoices;}

    public List getOutputChoices()
    {return s_outputChoices;}

    public List getOutputChoices( String portName )
    {return s_outputChoices;}
}
