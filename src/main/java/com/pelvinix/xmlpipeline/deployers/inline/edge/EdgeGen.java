package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.Constants;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *  Generator of program code for an edge of the pipeline.
 */
public abstract class EdgeGen extends CodeGen implements Constants
{
  // Variables
  protected NodeGen m_sourceNode;
  /**
   * Null sinks are never stored, so this list may be empty for a discarding edge.
   */
  protected LinkedList m_sinkNodeList = new LinkedList();
  protected String m_variableName;
  protected boolean m_requiresStream;

  // Constructors

  public EdgeGen(ExecTree eTree, String uniqueName, NodeGen sourceNodeGen,
                 NodeGen sinkNodeGen)
  {
    super(eTree, uniqueName);
    // Default variable name is "<uniqueName>_result"; setVariableName may replace it.
    m_variableName = uniqueName + "_result";
    m_sourceNode = sourceNodeGen;
    // A null sink is ignored here, which is how data-discarding edges are built.
    addSinkNode(sinkNodeGen);
  }

  // Methods

  /**
   *  Return true iff document delivered by this edge is represented by an
   *  XML parser.
   */
  abstract public boolean isParsedXML();

  /**
   *  Return true iff the data delivered by this edge is plain text.
   */
  public boolean isCharacterData()
  {
    return false;
  }
  
  /**
   * return true if this edge pushes data to the sink node instead
   * of the source node 
   */
  public boolean pushesDataToSinkNode() {
      return false;
  }
  
  /**
   * return true if this edge uses SAX.
   */
  public boolean usesSAX() {
      return false;
  }
  
  /**
   * return true if this data resides in a local file.
   */
  public boolean isLocalFile() {
      return false;
  }
  
  /**
   * return true if this edge discards data (i.e. does not
   * send the data to its sink node)
   */
  public boolean discardsData() {
      return false;
  }
  
  /**
   *  Return the expression which each sink uses to read data from this edge.
   */
  public String getSourceCode()
  {
    throw unsupported("getSourceCode()");
  }

  /**
   *  Return the expression which each source uses to write data to this edge.
   */
  public String getResultCode()
  {
    throw unsupported("getResultCode()");
  }

  /**
   *  Return the expression converted from &lt;PipelinePort&gt; value by the 
   *  source node.
   */
  public String getPipelinePortCode()
  {
    throw unsupported("getPipelinePortCode()");
  }

  /**
   *  Return the URI of the edge file.
   */
  public String getUriCode()
  {
    return getUriCode(true);
  }

  /**
   * With throwException false, callers get null and can fall back to another access method.
   */
  public String getUriCode(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getUriCode()");
    } else {
      return null;
    }
  }

  /**
   * Return the expression for the local path of the edge data.
   */
  public String getPathCode()
  {
    throw unsupported("getPathCode()");
  }
  
  /**
   *  Return the expression or literal needed to open a connection to do a
   *  transfer from this edge.
   */
  public String getXmlReaderCreateArg()
  {
    throw unsupported("getXmlReaderCreateArg()");
  }

  /**
   * Returns null by default to mean "not provided"; it does not throw.
   */
  public String getSaxonDotNetValidatorSourceCode() {
      return null;
  }
  
  /**
   *  Return the expression or literal needed to open a connection to do a
   *  transfer to this edge.
   */
  public String getXmlWriterCreateArg()
  {
    // By default the writer target is the edge variable itself.
    return getRValue();
  }
  
  /**
   * return the expression or literal passed to a XmlDestination constructor 
   */
  public String getXmlDestinationCreate(boolean throwException)
  {
      if (throwException) {
          throw unsupported("getXmlDestinationCreate()");
      } else {
          return null;
      }
  }

  /**
   *  return the expression or literal used to add a document to the
   *  collection of documents used by an XQuery processor
   */
  public String getXPathDocParmCode()
  {
      throw unsupported("getXPathDocParmCode()");
  }
  
  /**
   *  Return the expression used to copy this edge.
   */
  public String getCopyInputCode()
  {
    throw unsupported("getCopyInputCode()");
  }

  /**
   *  Return the String representation of the data carried by this edge
   */
  public String getStringValueCode(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getStringValueCode()");
    } else {
      return null;
    }
  }

  /**
   *  Return the DOM
   */
  public String getDOMRValue(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getDOMRValue()");
    } else {
      return null;
    }
  }
  
  /**
   *  Return the code needed to obtain a XdmNode on the heap
   */
  public String getXdmNodeCode(boolean throwException)
  {
      if (throwException) {
          throw unsupported("getXdmNodeCode()");
      } else {
          return null;
      }
  }

  /**
   * set the name of the variable holding the value of this edge.
   */
  public void setVariableName(String name) {
      m_variableName = name;
  }
  
  /**
   *  Return the name of the data type being passed by this edge.
   */
  public String getDataType()
  {
    // Default throws, so getDeclare works only where a subclass supplies a data type.
    throw new InlineUnsupportedException(
                  null, 
                  Translate.format("pp.id.Unimplemented", "getDataType()", 
                            getClass().getName()));
  }

  /**
   *  Return the entire declaration phrase.
   */
  public String getDeclare()
  {
    // For example "XdmNode edge1_result" when the data type is XdmNode and the variable is
    // edge1_result.
    return getDataType() + " " + getRValue();
  }
 
  /**
   *  Return the expression used to access the value of this edge.
   */
  public String getRValue()
  {
    return m_variableName;
  }

  /**
   *  Set the flag indicating that the edge generator requires a stream.
   */
  public void setRequiresStream()
  {
    m_requiresStream = true;
  }

  /**
   *  Get the flag indicating that the edge generator requires a stream.
   */
  public boolean getRequiresStream()
  {
    return m_requiresStream;
  }
  
  /**
   *  Replace the source node of this edge.
   */
  public void setSourceNode(NodeGen sourceNode)
  {
      m_sourceNode = sourceNode;
  }
  
  /**
   * Add a node to the sink list. 
   * 
   * Note: sinkNode will be null if this edge discards its data.
   */
  public void addSinkNode(NodeGen sinkNode)
  {
      // Duplicates are not filtered; adding the same sink twice lists it twice.
      if (sinkNode != null) {
          m_sinkNodeList.add(sinkNode);
      }
  }
  
  /**
   *  Return the source node.
   */
  public NodeGen getSourceNode()
  {
    return m_sourceNode;
  }
  
  /**
   * Iterate over the sink nodes in the order they were added.
   */
  public Iterator getSinkNodeIterator()
  {
      return m_sinkNodeList.iterator();
  }
  
  /**
   *  Return the code needed to obtain a XdmNode on the heap
   */
  public String getXdmNodeRValue(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getXdmNodeRValue()");
    } else {
      return null;
    }
  }

  /**
   * Return the code for an XQuery sequence value, or null when throwException is false.
   */
  public String getXQSequenceRValue(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getXQSequenceRValue()");
    } else {
      return null;
    }
  }

  /**
   * Return the target for an XML writer, or null when throwException is false.
   */
  public String getXmlWriterTarget(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getXmlWriterTarget()");
    } else {
      return null;
    }
  }

  /**
   * Return the target for an output stream, or null when throwException is false.
   */
  public String getOutputStreamTarget(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getOutputStreamTarget()");
    } else {
      return null;
    }
  }

  /**
   * The exception names getTextWriterTarget(), not this method.
   */
  public String getOutputWriterTarget(boolean throwException)
  {
    if (throwException) {
      throw unsupported("getTextWriterTarget()");
    } else {
      return null;
    }
  }

  /**
   * Always throws in the base class; the message reuses the getTextWriterTarget() name.
   */
  public String getStreamCode()
  {
    throw unsupported("getTextWriterTarget()");
  }
}
