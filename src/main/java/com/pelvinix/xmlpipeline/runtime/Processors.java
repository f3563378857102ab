/*
 * Maps processor IDs to serialized names, display names and the library files each processor
 * needs. DeserializeProcessor turns stored names into IDs and SerializeProcessor turns IDs back
 * into names, though not every pair round-trips; display names come from an array indexed by ID;
 * getJars builds file paths from directories the caller supplies. Every member is static and the
 * private constructor blocks instances.
 */
package com.pelvinix.xmlpipeline.runtime;

/**
 * Static processor information:
 * - public processor IDs
 * - string serialization/deserialization
 * - Friendly names for display
 * - required jars
 */
public class Processors
{
	private Processors()
	{
		// Do not allow construction.
	}

	/**
	 * These constants are compared with equals in DeserializeProcessor, so matching is exact and
	 * case-sensitive once the substring test at its start has passed.
	 */
	private static final String SERIAL_DDXQ = "DataDirect XQuery";
	private static final String SERIAL_APACHE_FOP = "Apache FOP";
	private static final String SERIAL_RENDERX = "RenderX XEP";
	private static final String SERIAL_JAVA_BUILTIN = "Java built-in";
	private static final String SERIAL_SAXON = "Saxon";
	private static final String SERIAL_SAXON_SA = "Saxon-SA";
	private static final String SERIAL_SAXON_DOTNET = "Saxon .NET";
	private static final String SERIAL_SAXON_SA_DOTNET = "Saxon-SA .NET";
	private static final String SERIAL_NONE = "<Not Available>";
	/**
	 * SERIAL_XERCES_J and SERIAL_XALAN_25 are only read, both mapping to JVM_PROCESSOR;
	 * SerializeProcessor never returns them.
	 */
	private static final String SERIAL_XERCES_J = "Xerces-J";
	private static final String SERIAL_XALAN_25 = "Xalan-J 2.5.x";
	private static final String SERIAL_DOTNET_1 = ".NET 1.x";
	private static final String SERIAL_DOTNET_2 = ".NET 2.x";
	private static final String SERIAL_MSXML_3 = "MSXML 3";
	private static final String SERIAL_MSXML_4 = "MSXML 4";
	private static final String SERIAL_MSXML_6 = "MSXML 6";
	private static final String SERIAL_RAININGDATA = "rainingdata";
	private static final String SERIAL_CUSTOM = "custom";
	private static final String SERIAL_STYLUS_STUDIO = "Stylus Studio";
	private static final String SERIAL_XERCES_CPP = "Xerces-C++";

	private static final String SERIAL_MSXML_4_DOM = "MSXML4DOM";
	private static final String SERIAL_MSXML_4_SAX = "MSXML4SAX";
	private static final String SERIAL_MSXML_6_DOM = "MSXML6DOM";
	private static final String SERIAL_MSXML_6_SAX = "MSXML6SAX";

	private static final String SERIAL_XSV = "XSV";

	private static final String SERIAL_DOTNET_PARSER = ".NET XmlReader";

	// Display names, indexed by processor ID
    private static final String[] DisplayForm = 
	{
		"Unknown",  "DataDirect XQuery", "Saxon (Java)", "Saxon-SA", 
		"Saxon (.NET)", "Saxon-SA (.NET)", "Apache FOP", "RenderX XEP", "Java builtin", "<Not Available>", "Unsupported", 
		".NET XslCompiledTransform", ".NET XML Parser", "XMLConverters", "MSXML 3", "MSXML 4", "MSXML 6", ".NET XslTransform",
		"Stylus Studio", "Xerces-C++", "MSXML4.0 DOM Parser", "MSXML4.0 SAX Parser", "MSXML6.0 DOM Parser", "MSXML6.0 SAX Parser",
		"XSV 2.10-1", "Custom", "Raining Data"
	};

	/**
	 * Processor IDs.
	 */
	public static final int UNKNOWN_PROCESSOR = 0;
	/**
	 * IDs double as indexes into DisplayForm, whose 27 entries cover 0 through 26, so
	 * EDI_CONVERTER_PROCESSOR (27) has no display entry of its own.
	 */
	public static final int DDXQ_PROCESSOR=1;
	public static final int SAXON_PROCESSOR=2;
	public static final int SAXON_SA_PROCESSOR=3;
	public static final int SAXON_DOTNET_PROCESSOR=4;
	public static final int SAXON_SA_DOTNET_PROCESSOR=5;
	public static final int APACHE_FOP_PROCESSOR=6;
	public static final int RENDERX_PROCESSOR=7;
	public static final int JVM_PROCESSOR=8;
	public static final int NONE_PROCESSOR=9;
	public static final int UNSUPPORTED_PROCESSOR= 10;
	public static final int DOTNET_2_PROCESSOR = 11;
	public static final int DOTNET_PARSER_PROCESSOR = 12;
	public static final int CONVERTER_PROCESSOR = 13;
	public static final int MSXML_3_PROCESSOR = 14;
	public static final int MSXML_4_PROCESSOR = 15;
	public static final int MSXML_6_PROCESSOR = 16;
	public static final int DOTNET_1_PROCESSOR = 17;
	public static final int STYLUS_STUDIO_PROCESSOR = 18;
	public static final int XERCES_CPP_PROCESSOR = 19;

	public static final int MSXML_4_DOM_PROCESSOR = 20;
	public static final int MSXML_4_SAX_PROCESSOR = 21;
	public static final int MSXML_6_DOM_PROCESSOR = 22;
	public static final int MSXML_6_SAX_PROCESSOR = 23;

	public static final int XSV_PROCESSOR = 24;

	public static final int CUSTOM_PROCESSOR = 25;

	public static final int RAININGDATA_PROCESSOR= 26;

	public static final int EDI_CONVERTER_PROCESSOR = 27;

    /**
     * IDs with no case here, such as UNKNOWN_PROCESSOR, UNSUPPORTED_PROCESSOR, CONVERTER_PROCESSOR
     * and EDI_CONVERTER_PROCESSOR, fall through to the empty string.
     */
    public static String SerializeProcessor( int processor )
    {
		switch (processor)
		{
			case DDXQ_PROCESSOR: return SERIAL_DDXQ;

			case SAXON_PROCESSOR: return SERIAL_SAXON;
			case SAXON_SA_PROCESSOR: return SERIAL_SAXON_SA;

			case SAXON_DOTNET_PROCESSOR: return SERIAL_SAXON_DOTNET;
			case SAXON_SA_DOTNET_PROCESSOR: return SERIAL_SAXON_SA_DOTNET;

			case APACHE_FOP_PROCESSOR: return SERIAL_APACHE_FOP;
			case RENDERX_PROCESSOR: return SERIAL_RENDERX;
			case JVM_PROCESSOR: return SERIAL_JAVA_BUILTIN;
			case NONE_PROCESSOR: return SERIAL_NONE;

			case DOTNET_1_PROCESSOR: return SERIAL_DOTNET_1;
			case DOTNET_2_PROCESSOR: return SERIAL_DOTNET_2;

			case MSXML_3_PROCESSOR:
				return SERIAL_MSXML_3;
			case MSXML_4_PROCESSOR:
				return SERIAL_MSXML_4;
			case MSXML_6_PROCESSOR:
				return SERIAL_MSXML_6;
			case STYLUS_STUDIO_PROCESSOR:
				return SERIAL_STYLUS_STUDIO;
			case XERCES_CPP_PROCESSOR:
				return SERIAL_XERCES_CPP;
			case MSXML_4_DOM_PROCESSOR:
				return SERIAL_MSXML_4_DOM;
			case MSXML_4_SAX_PROCESSOR:
				return SERIAL_MSXML_4_SAX;
			case MSXML_6_DOM_PROCESSOR:
				return SERIAL_MSXML_6_DOM;
			case MSXML_6_SAX_PROCESSOR:
				return SERIAL_MSXML_6_SAX;
			case XSV_PROCESSOR:
				return SERIAL_XSV;
			case DOTNET_PARSER_PROCESSOR:
				return SERIAL_DOTNET_PARSER;
			case CUSTOM_PROCESSOR:
				return SERIAL_CUSTOM;
			case RAININGDATA_PROCESSOR:
				return SERIAL_RAININGDATA;
		}

		return "";
    }

    /**
     * A null name throws NullPointerException at the first indexOf, and a name matching no test
     * returns UNKNOWN_PROCESSOR.
     */
    public static int DeserializeProcessor( String name )
    {
		// Saxon products include the "Saxon" prefix on their internal name
		if( name.indexOf("Saxon") >= 0 || name.indexOf("saxon") >= 0) {
		    
			// The SA and NET tests are case-sensitive substrings: SERIAL_SAXON_SA_DOTNET contains
			// both and yields SAXON_SA_DOTNET_PROCESSOR, while SERIAL_SAXON_DOTNET contains NET
			// but no uppercase SA and yields SAXON_DOTNET_PROCESSOR.
			if ( name.indexOf("SA") >= 0) {
			
				if ( name.indexOf("NET") >= 0)
					return SAXON_SA_DOTNET_PROCESSOR;

				return SAXON_SA_PROCESSOR;
			}
			else {
			
				if ( name.indexOf("NET") >= 0)
					return SAXON_DOTNET_PROCESSOR;

				return SAXON_PROCESSOR;
			}
		}

		// other processors
		if ( name.equals( SERIAL_DDXQ ) )
	    return DDXQ_PROCESSOR;

		if ( name.equals( SERIAL_APACHE_FOP ) )
	    return APACHE_FOP_PROCESSOR;

		if ( name.equals( SERIAL_RENDERX ) )
	    return RENDERX_PROCESSOR;


		if ( name.equals( SERIAL_JAVA_BUILTIN ) )
	    return JVM_PROCESSOR;

		if ( name.equals( SERIAL_NONE ) )
	    return NONE_PROCESSOR;

		if ( name.equals( SERIAL_XERCES_J ) ||
			 name.equals( SERIAL_XALAN_25 ) )
	    return JVM_PROCESSOR;

		// SERIAL_DOTNET_1 maps to UNSUPPORTED_PROCESSOR, so serializing DOTNET_1_PROCESSOR (17)
		// and reading the name back gives 10.
		if ( name.equals( SERIAL_DOTNET_1) )
				return UNSUPPORTED_PROCESSOR;
		
		if ( name.equals( SERIAL_DOTNET_2) )
				return DOTNET_2_PROCESSOR;

		if ( name.equals( SERIAL_MSXML_3 ) )
			return MSXML_3_PROCESSOR;

		if ( name.equals( SERIAL_MSXML_4 ) )
			return MSXML_4_PROCESSOR;

		if ( name.equals( SERIAL_MSXML_6 ) )
			return MSXML_6_PROCESSOR;

		if ( name.equals( SERIAL_STYLUS_STUDIO ) )
			return STYLUS_STUDIO_PROCESSOR;

		if ( name.equals( SERIAL_XERCES_CPP ) )
			return XERCES_CPP_PROCESSOR;

		if ( name.equals( SERIAL_MSXML_4_DOM ) )
			return MSXML_4_DOM_PROCESSOR;
		if ( name.equals( SERIAL_MSXML_4_SAX ) )
			return MSXML_4_SAX_PROCESSOR;

		if ( name.equals( SERIAL_MSXML_6_DOM ) )
			return MSXML_6_DOM_PROCESSOR;
		if ( name.equals( SERIAL_MSXML_6_SAX ) )
			return MSXML_6_SAX_PROCESSOR;

		// Likewise XSV_PROCESSOR (24) serializes to SERIAL_XSV, which reads back as
		// UNSUPPORTED_PROCESSOR (10).
		if ( name.equals( SERIAL_XSV ) )
			return UNSUPPORTED_PROCESSOR;

		if ( name.equals( SERIAL_DOTNET_PARSER) )
				return DOTNET_PARSER_PROCESSOR;

		if ( name.equals( SERIAL_CUSTOM ) )
				return CUSTOM_PROCESSOR;
		if ( name.equals( SERIAL_RAININGDATA ) )
				return RAININGDATA_PROCESSOR;

		// Undefined				
		return UNKNOWN_PROCESSOR;
    }

    /**
     * Out-of-range IDs fall back to UNKNOWN_PROCESSOR: both -1 and 27 return DisplayForm[0].
     */
    public static String ProcessorIDToDisplay( int id )
    {
		if ((id < 0) || (id >= DisplayForm.length))  
			id = UNKNOWN_PROCESSOR;

		return DisplayForm[id];
    }

    /**
     * Goes through DeserializeProcessor, so unmatched names display as entry 0 and names mapped to
     * UNSUPPORTED_PROCESSOR display as entry 10.
     */
    public static String SerialToDisplay( String name )
    {
		return ProcessorIDToDisplay( DeserializeProcessor( name ) );
    }

	/**
	 * Only processor and isJava choose the case; paths are built by plain string concatenation,
	 * and a processor with no case on the chosen platform gets an empty array.
	 */
	public static String [] getJars( int processor,
									 int operation,
									 String ddxqRootDir,
									 String xmlcJavaRootDir,
									 String xmlcNetRootDir,
									 String stylusBinDir,
									 String saxonNetRootDir,
									 boolean isJava ) 
	{
		if ( isJava )
		{
			// Java
			switch ( processor )
			{
				// ddxqRootDir and xmlcJavaRootDir are followed by a leading slash, so they should
				// not end in a separator, whereas stylusBinDir is appended to directly and must
				// end with one.
				case DDXQ_PROCESSOR:
				{
					return new String [] 
						{ 
							ddxqRootDir + "/lib/ddxq.jar",
							xmlcJavaRootDir + "/lib/codehaus/wstx-asl.jar",
							xmlcJavaRootDir + "/lib/codehaus/jsr173_1.0_api.jar",
						};
				}
				// Both Java IDs share one path; the .NET IDs are only handled in the other branch,
				// so with isJava true they return an empty array.
				case SAXON_PROCESSOR:
				case SAXON_SA_PROCESSOR:
				{
					return new String [] 
						{ 
							stylusBinDir + "saxonsa.jar",
						};
				}
				
				case RENDERX_PROCESSOR:
				{
					return new String []
						{
							stylusBinDir + "Plugins/renderx/lib/xep.jar",
						};
				}
				case APACHE_FOP_PROCESSOR:
				{
					return new String []
						{
							stylusBinDir + "Plugins/Fop/fop.jar",
							stylusBinDir + "Plugins/Fop/avalon-framework-cvs-20020806.jar",
						};
				}
				case CONVERTER_PROCESSOR:
				{
					return new String []
						{
							xmlcJavaRootDir + "/lib/XMLConverters.jar",
						};
				}
			}	
		}
		else
		{
			// .NET
			switch ( processor )
			{
				// saxonNetRootDir and xmlcNetRootDir are joined with no separator, so each must
				// end with one.
				case SAXON_DOTNET_PROCESSOR:
				case SAXON_SA_DOTNET_PROCESSOR:
				{
					return new String [] 
						{ 
							saxonNetRootDir + "IKVM.OpenJDK.ClassLibrary.dll",
							saxonNetRootDir + "saxon9.dll",
							saxonNetRootDir + "saxon9api.dll",
						};
				}
				case CONVERTER_PROCESSOR:
				{
					return new String []
						{
							xmlcNetRootDir + "bin/XMLConverters.dll",
						};
				}
				// EDI_CONVERTER_PROCESSOR has entries only on this branch; with isJava true it
				// returns an empty array.
				case EDI_CONVERTER_PROCESSOR:
					return new String []
					{
						xmlcNetRootDir + "bin/EDIFACT.dll",
						xmlcNetRootDir + "bin/HL7.dll",
						xmlcNetRootDir + "bin/IATA.dll",
						xmlcNetRootDir + "bin/X12.dll"
					};	
			}
		}

		return new String[0];
	}

	/**
	 * Returns the same two paths that end the DDXQ_PROCESSOR list in getJars.
	 */
	public static String [] getStAXAPIJar( String xmlcJavaRootDir )
	{
		return new String [] 
			{ 
				xmlcJavaRootDir + "/lib/codehaus/wstx-asl.jar",
				xmlcJavaRootDir + "/lib/codehaus/jsr173_1.0_api.jar",
			};
	}

	public static String getXMLPipelineJar( String stylusBinDir )
	{
		return stylusBinDir + "Plugins/XMLPipeline.jar";
	}

	/**
	 * True only for the two Java IDs; SAXON_DOTNET_PROCESSOR and SAXON_SA_DOTNET_PROCESSOR return
	 * false.
	 */
	public static boolean isSaxon( int processor )
	{
		switch( processor )
		{
			case SAXON_PROCESSOR:
			case SAXON_SA_PROCESSOR:
			{
				return true;
			}
		}
		return false;
	}
}
