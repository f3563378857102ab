package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 *  Connection between 2 Nodes which uses a temporary file to hold result
 *  before transferring it to a XML processor.
 */
public class DOMEdge extends EdgeGen
{
  // Variables
  protected NodeGen m_sinkNode;

  /**
   *  Create an edge representation and attach it between two nodes.
   *
   *  @param eTree the execution tree being built
   *
   *  @param source the generator for the source node
   *
   *  @param sink the generator for the sink node
   */
  public DOMEdge(ExecTree eTree, NodeGen source, NodeGen sink)
  {
    // The edge name uses the prefix "temp", and the sink is also kept in m_sinkNode for
    // subclasses.
    super(eTree, eTree.m_variableSet.getUniqueName("temp"), source, sink);
    m_sinkNode = sink;
    // Subclasses override createFragments to replace slots 0 and 9; slots 8, 6 and 7 are always
    // dummies.
    createFragments();
    setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
    setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
    setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
  }

  /**
   *  Create the code fragments.
   */
  protected void createFragments()
  {
    setFragment(DECLARE_IDX, new Declare());
    setFragment(CREATE_RESULT_IDX, new CreateResult());
  }
  
  /* inherit superclass doc comment */
  public void createDependencies()
  {
    // Creating the temp file (9) must follow declaring its variable (0).
    createDependency(CREATE_RESULT_IDX, DECLARE_IDX);
    // Fragment 8 of this edge waits on fragment 5 of the source node.
    createDependency(CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
  }

  /* inherit superclass doc comment */
  public boolean isParsedXML()
  {
    return true;
  }

  // Inner classes

  /**
   *  Declare the temporary file variable and register its cleanup.
   */
  public class Declare extends CodeFrag.DeclareFrag
  {
    /* inherit superclass doc comment */
    public void emitFragment()
    {
      declare("File", m_uniqueName + "_file", "null");
      // The file variable starts as null so the finally fragment can skip deletion if creation
      // never ran.
      m_eTree.addFinally(new Finally()); 
    }
  }

  /**
   *  Create temporary intermediate file.
   */
  public class CreateResult extends CodeFrag
  {
    /* inherit superclass doc comment */
    public void emitFragment()
    {
      // Names follow the pattern pip*.tmp in the system temp directory.
      emit("%0%_file = File.createTempFile(\"pip\", \".tmp\");", m_uniqueName);
    }
  }

  /* inherit superclass doc comment */
  public String getResultCode()
  {
    addImport("javax.xml.transform.stream.StreamResult");
    return "new StreamResult(" + m_uniqueName + "_file)";
  }

  /* inherit superclass doc comment */
  public String getSourceCode()
  {
    addImport("javax.xml.transform.stream.StreamSource");
    return "new StreamSource(" + m_uniqueName + "_file)";
  }
  
  /**
   * Deletes the temp file on every exit path; the null check covers an exception thrown before
   * createTempFile.
   */
  public class Finally extends CodeFrag
  {
    /* inherit superclass doc comment */
    public void emitFragment()
    {
      emit("if (%0%_file != null) %0%_file.delete();", m_uniqueName);
    }
  }

  /**
   * Edge with no sink: a null sink is not added to the sink list, and discardsData reports true.
   */
  static public class DiscardDataEdge extends DOMEdge
  {
    public DiscardDataEdge(ExecTree eTree, NodeGen source)
    {
      // A null sink is allowed; addSinkNode skips it.
      super(eTree, source, null);
    }
    
    /* inherit superclass doc comment */
    public boolean discardsData()
    {
      return true;
    }
  }
  
  /**
   * .NET variant that holds the result in a DocumentResult object instead of a temp file.
   */
  static public class Net extends DOMEdge
  {
    public Net(ExecTree eTree, NodeGen source, NodeGen sink)
    {
      super(eTree, source, sink);
    }

    /* inherit superclass doc comment */
    protected void createFragments()
    {
      setFragment(DECLARE_IDX, new Declare());
      // No temp file is needed, so slot 9 is empty.
      setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
    }

    /* inherit superclass doc comment */
    public String getResultCode()
    {
      return m_uniqueName + "_result";
    }
  
    /* inherit superclass doc comment */
    public String getDOMRValue(boolean throwException)
    {
      return m_uniqueName + "_result.IXPathNavigable";
    }
    
    public class Declare extends CodeFrag.DeclareFrag
    {
      /* inherit superclass doc comment */
      public void emitFragment()
      {
        addImport("ElleFen.XmlConverter");
        declare("DocumentResult", m_uniqueName + "_result",
                "new DocumentResult()");
      }
    }
  }
  
  /**
   * Saxon variant: the source node writes into its own "<source>_dest" destination.
   */
  static public class XdmDestinationEdge extends DOMEdge
  {
    public XdmDestinationEdge(ExecTree eTree, NodeGen source,
                              NodeGen sink)
    {
      super(eTree, source, sink);
    }

    /* inherit superclass doc comment */
    protected void createFragments()
    {
      // The destination belongs to the source node, so this edge declares nothing itself.
      setFragment(DECLARE_IDX, new CodeGen.DummyFragment());
      setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
    }

    /* inherit superclass doc comment */
    public String getRValue()
    {
      // The value is taken from the sink node's input rather than from this edge's variable.
      return m_sinkNode.getSinkNodeInputRValue();
    }
    
    /* inherit superclass doc comment */
    public String getResultCode()
    {
      return m_sourceNode.m_uniqueName + "_dest";
    }
    
    /* inherit superclass doc comment */
    public String getDataType()
    {
      return "XdmDestination";
    }
    
    /* inherit superclass doc comment */
    public String getXmlDestinationCreate(boolean throwException)
    {
      return "new XdmDestination()";
    }

    /* inherit superclass doc comment */
    public String getXdmNodeCode(boolean throwException)
    {
      return m_sourceNode.m_uniqueName + "_dest.XdmNode";
    }
  }
  
  /**
   * Edge carrying an XdmNode held in a variable; no declaration or creation fragments.
   */
  static public class XdmNodeEdge extends DOMEdge
  {
    public XdmNodeEdge(ExecTree eTree, NodeGen source, NodeGen sink)
    {
      super(eTree, source, sink);
    }

    /* inherit superclass doc comment */
    protected void createFragments()
    {
      setFragment(DECLARE_IDX, new CodeGen.DummyFragment());
      setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
    }

    /* inherit superclass doc comment */
    public String getDataType()
    {
      return "XdmNode";
    }

    /* inherit superclass doc comment */
    public String getDOMRValue(boolean throwException)
    {
      return getRValue();
    }

    /* inherit superclass doc comment */
    public String getXdmNodeRValue(boolean throwException)
    {
      return getRValue();
    }

    /* inherit superclass doc comment */
    public String getXmlReaderCreateArg()
    {
      // This returns a literal argument value, not a variable name.
      return "blob";
    }
  }
}
