/*
 * Runs an adapter-selected converter from XML input to stream output, in one of two modes. In SAX
 * mode, getContentHandler builds the conversion over an empty SAXSource and returns the conversion
 * itself as the ContentHandler, so upstream events drive it and process only distributes the
 * output. Otherwise init takes the default input edge's source and builds the converter, and
 * process runs the conversion over that source. The m_SAXInput flag carries the mode choice from
 * getContentHandler to init and process. The class also serves as the converter's ErrorListener
 * and logs through the manager.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;

// Title:	ConvertXMLToX

public class ConvertFromXML
	extends AbstractOperation
	implements ErrorListener
{
	/**
	 * Adapter name handed to the converter factory. When it is null or empty, init skips and
	 * getContentHandler returns null.
	 */
	private String		m_adapterString;
	/**
	 * Becomes true once getContentHandler has built a SAX-driven conversion. From then on init
	 * skips its input checks and process skips convert.
	 */
	private boolean		m_SAXInput;

	private SAXSource		m_SAXSource;
	private Converter		m_converter;
	private Conversion		m_conversion;

	private Source			m_source;
	private DataWrapper	m_dataWrapper;

	public ConvertFromXML( String name, Environment env )
	{
		super( name, env );
	}

	public void setAdapter( String adapter )
	{
		m_adapterString = adapter;
	}

	public boolean hasContentHandler( String portName )
	{
		return true;
	}

	public ContentHandler getContentHandler()
		throws PipelineException
	{
		// Without an adapter or an output edge there is nothing to convert into, so no handler is
		// offered.
		if( m_adapterString == null || m_adapterString.length() == 0 )
			return null;
		if( m_outputEdgeList.isEmpty() )
			return null;

		traceContentHandler();
		m_SAXSource = new SAXSource();
		try
		{
			// initOutput fills m_result, which is the target passed to convert below, so it has to
			// run before the converter is created.
			if( ! initOutput( ContentType.UNKNOWN ) )
				return null;
			m_converter
				= getManager().getConverterFactory().newConvertFromXML(
					m_adapterString );
			m_converter.setErrorListener( this );
			m_conversion = m_converter.convert( m_SAXSource, m_result );
		}
		catch( PipelineException e ) { throw e; }
		catch( Exception e )
		{
			// Exceptions other than PipelineException are wrapped with a message naming this
			// operation; PipelineExceptions propagate unchanged.
			throw new PipelineException(
				Translate.format( "pp.cx.Error1", getName() ),
				e );
		}
		// Set only once the conversion is set up, so a failed setup leaves init its checks.
		m_SAXInput = true;
		// The cast throws ClassCastException if the returned conversion does not implement
		// ContentHandler.
		return (ContentHandler) m_conversion;
	}

	public boolean init() throws Exception
	{
		// In SAX mode, output and converter were already prepared in getContentHandler, so no
		// input edge is read.
		if( m_SAXInput )
			return true;
		if( ! getRequiredDefaultInput() )
			return false;
		if( m_adapterString == null || m_adapterString.length() == 0 )
		{
			traceSkipping( Translate.format( "pp.cx.Skip1" ) );
			return false;
		}
		if( m_outputEdgeList.isEmpty() )
		{
			traceSkipping( Translate.format( "pp.cx.Skip2" ) );
			return false;
		}

		if( ! initOutput( ContentType.UNKNOWN ) )
			return false;

		// The source is captured here and consumed in process, so init must succeed before process
		// is called.
		m_dataWrapper = m_inputEdge.getData();
		m_source = m_dataWrapper.getSource();

		m_converter
			= getManager().getConverterFactory().newConvertFromXML(
				m_adapterString );

		return true;
	}

	public void process() throws Exception
	{
		if( ! m_SAXInput )
		{
			m_converter.setErrorListener( this );
			m_conversion = m_converter.convert( m_source, m_result );

			// Only a StreamSource holds a stream to release. It is closed and cleared right after
			// conversion, so close finds nothing left to close.
			if( m_source instanceof StreamSource )
			{
				InputStream is = ((StreamSource) m_source).getInputStream();
				if( is != null )
				{
					try { is.close(); }
					catch( Exception e ) {}
				}
				m_source = null;
			}
		}
		// Runs in both modes and passes m_result on to the output edges.
		distributeOutput();
	}

	public void close()
	{
		if( m_source instanceof StreamSource )
		{
			InputStream is = ((StreamSource) m_source).getInputStream();
			if( is != null )
			{
				try { is.close(); }
				catch( Exception e ) {}
			}
		}
		m_source = null;
		// Cancels a conversion started by either process or getContentHandler before the
		// references are dropped.
		if( m_conversion != null )
			m_conversion.cancel();
		m_converter = null;
		m_conversion = null;
		if( m_result instanceof StreamResult )
		{
			OutputStream os = ((StreamResult) m_result).getOutputStream();
			if( os != null )
			{
				try { os.close(); }
				catch( Exception e ) {}
			}
		}
		m_result = null;
		super.close();
	}

	/**
	 * The same list is returned for every port and data type, because getInputChoices ignores both
	 * arguments.
	 */
	private static final List s_InputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_SAX,
			DataWrapper.DATA_DOM,
			DataWrapper.DATA_INPUT_STREAM,
			DataWrapper.DATA_FILE,
			DataWrapper.DATA_URL,
			DataWrapper.DATA_TEXT
			} );
	private static final List s_OutputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_OUTPUT_STREAM
			} );

	public List getInputChoices( String portName, DataType type )
	{
		return s_InputChoices;
	}

	public List getOutputChoices()
	{
		return s_OutputChoices;
	}

	public void warning( TransformerException exception )
		throws TransformerException
	{
		getManager().println(
			Translate.format( "pp.cx.Warning", getName(), exception.toString() ) );
	}

	public void error( TransformerException exception )
		throws TransformerException
	{
		getManager().println(
			Translate.format( "pp.cx.Error", getName(), exception.toString() ) );
	}

	public void fatalError( TransformerException exception )
		throws TransformerException
	{
		getManager().println(
			Translate.format( "pp.cx.Fatal", getName(), exception.toString() ) );
		// Unlike warning and error, which only log and return, a fatal error is logged and then
		// rethrown to the converter.
		throw exception;
	}
}
