/*
 * Defines a fixed set of content kinds as singleton instances that are compared by reference. It
 * also maps a pipeline data type to one of those kinds.
 */
package com.pelvinix.xmlpipeline.runtime;

public class ContentType
{
	private static final int CONTENT_UNKNOWN = 0;
	private static final int CONTENT_TEXT    = 1;
	private static final int CONTENT_HTML    = 2;
	private static final int CONTENT_XML     = 3;
	private static final int CONTENT_BINARY  = 4;

	public static final ContentType UNKNOWN = new ContentType( CONTENT_UNKNOWN );
	public static final ContentType TEXT = new ContentType( CONTENT_TEXT );
	public static final ContentType HTML = new ContentType( CONTENT_HTML );
	public static final ContentType XML = new ContentType( CONTENT_XML );
	public static final ContentType BINARY = new ContentType( CONTENT_BINARY );

	private ContentType( int contentType )
	{
	}

	/**
	 * Only DOCUMENT and NODE map to XML. Every other value, including null, falls through both
	 * comparisons and yields UNKNOWN.
	 */
	static ContentType convertDataTypeToContentType( DataType dataType )
	{
		if( dataType == DataType.DOCUMENT || dataType == DataType.NODE )
			return XML;

		// Text and HTML content are not recognized from the data type.
		return UNKNOWN;
	}
}
