/*
 * Describes the data type of a pipeline port as a category code, a type name and an optional
 * occurrence indicator. A type can be parsed from an XQuery-style type string. Node kinds map to
 * node or document-node, string names map to the string category and other names map to atomic
 * types; node kinds widened to plain node leave a warning. A type can also be built from a code.
 * It renders itself as an XQuery constructor call, or as Java source text that rebuilds an equal
 * constant.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;

public class DataType
{
  /**
   * Category codes returned by getType and used by getParameterConstant to choose the constant
   * name.
   */
  public static final int TYPE_NONE = 0;
  public static final int TYPE_DOCUMENT = 1;
  public static final int TYPE_NODE = 2;
  public static final int TYPE_STRING = 3;
  public static final int TYPE_ATOMIC = 4;
  public static final int TYPE_HTML = 5;
  
  /**
   * Shared instances; those built with '*' stand for a sequence of their category.
   */
  public static final DataType DOCUMENT = new DataType ( TYPE_DOCUMENT );
  public static final DataType NODE = new DataType ( TYPE_NODE );
  public static final DataType STRING = new DataType ( TYPE_STRING );
  public static final DataType ANY = new DataType ( TYPE_ATOMIC, "any" );
  public static final DataType BINARY = new DataType ( TYPE_ATOMIC, "binary" );
  public static final DataType NONE = new DataType ( TYPE_NONE );
  public static final DataType DOCUMENT_SEQ = new DataType ( TYPE_DOCUMENT, '*' );
  public static final DataType NODE_SEQ = new DataType ( TYPE_NODE, '*' );
  public static final DataType STRING_SEQ = new DataType ( TYPE_STRING, '*' );
  public static final DataType HTML = new DataType ( TYPE_HTML );
  
  /**
   * Atomic type names recognized by the string constructor.
   */
  private static final String[] s_builtinTypes = new String[]
  {
    "xs:string",
    "xs:integer",
    "xs:boolean",
    "xs:decimal",
    "xs:float" ,
    "xs:double" ,
    "xs:duration" ,
    "xs:dateTime" ,
    "xs:time" ,
    "xs:date" ,
    "xs:gYearMonth" ,
    "xs:gYear" ,
    "xs:gMonthDay" ,
    "xs:gDay" ,
    "xs:gMonth" ,
    "xs:hexBinary" ,
    "xs:base64Binary" 
    
  };

  /**
   * Lower-cased input as given, including any occurrence indicator; it is used in the warning
   * message.
   */
  private String m_userString;
  private String m_typeString;
  private char m_occurrenceIndicator = 0; // valid values are (0, '+', '*', '?')
  private int m_typeCode;
  private String m_warning;

  public DataType ( String userType )
  {
    // The input is lower-cased for the tests below, so the equalsIgnoreCase tests match no more
    // than equals would; a name kept as an atomic type takes back the user's spelling, as in
    // "xs:dateTime".
    m_userString = userType.toLowerCase();
    m_typeString = m_userString; 
    // A trailing '?', '+' or '*' is split off as the occurrence indicator, so "node()*" becomes
    // type "node()" with indicator '*'.
    if ( m_userString.length() > 0 && "?+*".indexOf ( m_userString.charAt ( m_userString.length () - 1 )) >= 0 )
    {
      m_typeString = m_userString.substring ( 0, m_userString.length () - 1 );
      m_occurrenceIndicator = m_userString.charAt ( m_userString.length () - 1);
    }
    // Branch order matters: plain "text" means no type, while "text()" reaches the node-kind test
    // further down and becomes node with a warning.
    if ( m_typeString.length () == 0 || m_typeString.equalsIgnoreCase ( "text" )) 
      m_typeCode = TYPE_NONE;
    else if ( m_typeString.equalsIgnoreCase ( "xs:string" ) || m_typeString.equalsIgnoreCase ( "string" )) 
      m_typeCode = TYPE_STRING;
    else if ( m_typeString.equalsIgnoreCase ( "html" ))    // special case for HTML
      m_typeCode = TYPE_HTML;
    else if ( m_typeString.startsWith ( "node" ))
    {
      m_typeString = "node";
      m_typeCode = TYPE_NODE;
    }
    else if ( m_typeString.startsWith ( "document" ))
    {
      m_typeString = "document-node";
      m_typeCode = TYPE_DOCUMENT;
    }
    else if ( Arrays.binarySearch ( s_builtinTypes, m_typeString ) >= 0 )
      m_typeCode = TYPE_ATOMIC;
    else if ( m_typeString.startsWith ( "element" ) || m_typeString.startsWith ( "schema-element" )
      || m_typeString.startsWith ( "attribute" ) || m_typeString.startsWith ( "schema-attribute" ) 
      || m_typeString.startsWith ( "processing-instruction" ) || m_typeString.startsWith ( "comment" )  
      || m_typeString.startsWith ( "text" ))
    {
      m_typeString = "node";
      m_typeCode = TYPE_NODE;
      // Finer node kinds such as "element(a)" are widened to node, and the warning records both
      // the user's type and the widened one.
      m_warning = Translate.format ( "pp.data.Unsupported", m_userString, m_typeString );
    }
    else if ( m_typeString.equalsIgnoreCase ( "any" ))
    {
      m_typeString = "any";
      m_typeCode = TYPE_ATOMIC;  
    }
    else
    {
      // Unknown names are kept as atomic types in the caller's own case: "MyType+" gives type
      // string "MyType" with indicator '+'.
      m_typeString = userType.substring ( 0, m_typeString.length () );
      m_typeCode = TYPE_ATOMIC;
    }
  } // end of DataType ()
  
  public DataType ( int code, char occurenceIndicator )
  {
    // The category alone fixes the type name; TYPE_ATOMIC has no case here and needs a constructor
    // that takes a type string.
    switch ( code )
    {
      case TYPE_NONE:      m_typeString = "none"; break;
      case TYPE_DOCUMENT:  m_typeString = "document-node"; break;
      case TYPE_NODE:      m_typeString = "node"; break;
      case TYPE_STRING:    m_typeString = "xs:string"; break;
      case TYPE_HTML:      m_typeString = "html"; break;
    }
    
    m_userString = m_typeString;
    m_typeCode = code;
    m_occurrenceIndicator = occurenceIndicator;
  }
  
  public DataType ( int code )
  {
    this ( code, (char) 0 );
  }
  
  public DataType ( int code, String typeString, char occurenceIndicator )
  {
    m_typeString = typeString;
    m_userString = typeString;
    m_typeCode = code;
    m_occurrenceIndicator = occurenceIndicator;
  }
  
  public DataType ( int code, String typeString )
  {
    this ( code, typeString, (char) 0 );
  }
  
  /**
   * For example, type "xs:integer" and data 5 give xs:integer("5").
   */
  public String getXQueryDataConstructor ( String data )
  {
    // The data becomes an XQuery string literal, where '&' starts a reference and a quote is
    // written twice.
    return ( m_typeString + "(\"" + data.replace ( "&", "&amp;" ).replace ( "\"", "\"\"" )
      + "\")" );
  }

  public boolean hasOccurrenceIndicator()
  {
    return m_occurrenceIndicator != 0;
  }

  public int getType ()
  {
    return m_typeCode;
  }

  public String getTypeString ()
  {
    return m_typeString;
  }
  
  /**
   * Builds Java source text for this type. Where a shared constant exists it is named, with "_SEQ"
   * added for any occurrence indicator, so "node()*" gives DataType.NODE_SEQ. An atomic type
   * without a shared constant becomes a constructor call such as new
   * DataType(DataType.TYPE_ATOMIC, "xs:date", '?').
   */
  public String getParameterConstant ()
  {
    String suffix;
    if ( hasOccurrenceIndicator () )
      suffix = "_SEQ";
    else
      suffix = "";
    
    switch ( m_typeCode )
    {
      // NONE ignores the occurrence indicator.
      case TYPE_NONE:      return "DataType.NONE";
      case TYPE_DOCUMENT:  return "DataType.DOCUMENT" + suffix; 
      case TYPE_NODE:      return "DataType.NODE" + suffix; 
      case TYPE_STRING:    return "DataType.STRING" + suffix; 
      case TYPE_ATOMIC:    if ( m_typeString.equals ( "any" ) && m_occurrenceIndicator == 0 )
                             return "DataType.ANY";
                           else if ( m_typeString.equals ( "binary" ) && m_occurrenceIndicator == 0 )
                             return "DataType.BINARY";
                           else if ( m_occurrenceIndicator == 0 )
                             return "new DataType(DataType.TYPE_ATOMIC, \"" + m_typeString + "\")";
                           else
                           {
                             return "new DataType(DataType.TYPE_ATOMIC, \"" + m_typeString + "\", '" + m_occurrenceIndicator + "')";
                           }
      case TYPE_HTML:      return "DataType.HTML"; 
    }
    return ( "" ); // shouldn't get here
  } // end of getParameterConstant ()
  
  /**
   * True only when the string constructor widened a node kind to node.
   */
  public boolean hasWarning()
  {
    return ( m_warning != null );
  }
  
  public String getWarningMessage()
  {
    return m_warning;
  }

  
}
