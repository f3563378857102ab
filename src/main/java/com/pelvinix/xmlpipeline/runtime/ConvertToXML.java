/*
 * Converts raw input (stream, file, URL or text) into XML with a converter chosen by a
 * base-URI-resolved adapter. init checks the default input, adapter and output edges, prepares the
 * result, captures the input source and creates the converter. process then runs the conversion,
 * closes any input stream and distributes the result. close releases streams and cancels any
 * conversion, and the error callbacks log through the manager, with fatal errors rethrown.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.Conversion;
import com.ellefen.xmlconverter.Converter;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

// Title:	ConvertXToXML

public class ConvertToXML
	extends AbstractOperation
	implements ErrorListener
{
	private String		m_adapterString;
	private Converter		m_converter;
	private Conversion		m_conversion;

	private Source			m_source;
	private DataWrapper	m_dataWrapper;

	public ConvertToXML( String name, Environment env )
	{
		super( name, env );
	}

	/**
	 * getBaseURI is read at call time, so a relative adapter resolves against whatever base is set
	 * when setAdapter runs.
	 */
	public void setAdapter( String adapter )
	{
		// Resolve the adapter relative to the base URI.
		m_adapterString = StUrl.newInstance( adapter, getBaseURI() ).getCanonical();
	}

	public boolean init() throws Exception
	{
		if( ! getRequiredDefaultInput() )
			return false;
		// Each failed check returns false without throwing. A missing adapter or missing outputs
		// is traced as a skip.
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

		if( ! initOutput( ContentType.XML ) )
			return false;
		// A DOMResult is given a new empty document from the manager's builder, so the converter
		// has a document node to write into.
		if( m_result instanceof DOMResult )
			((DOMResult) m_result).setNode(
				getManager().getDocumentBuilder().newDocument() );

		m_dataWrapper = m_inputEdge.getData();
		m_source = m_dataWrapper.getSource();

		m_converter
			= getManager().getConverterFactory().newConvertToXML(
				m_adapterString );

		return true;
	}

	public void process() throws Exception
	{
		m_converter.setErrorListener( this );
		m_conversion = m_converter.convert( m_source, m_result );

		// The input stream is closed and the source cleared immediately after conversion, so close
		// later has nothing of it to release.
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
		// Cancels a conversion that process started before the references are dropped.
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
	 * Accepts raw input forms only; SAX and DOM are not among them.
	 */
	private static final List s_InputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_INPUT_STREAM,
			DataWrapper.DATA_FILE,
			DataWrapper.DATA_URL,
			DataWrapper.DATA_TEXT
			} );
	/**
	 * DOM or stream output, matching the DOMResult handling in init and the StreamResult handling
	 * in close.
	 */
	private static final List s_OutputChoices
		= Arrays.asList( new Integer[] {
			DataWrapper.DATA_DOM,
			DataWrapper.DATA_OUTPUT_STREAM
			} );

	/**
	 * Returns true unconditionally, whatever the adapter or input.
	 */
	public boolean canGenerateSAX()
	{
		return true;
	}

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
		// Rethrown after logging; warning and error only log.
		throw exception;
	}
}
