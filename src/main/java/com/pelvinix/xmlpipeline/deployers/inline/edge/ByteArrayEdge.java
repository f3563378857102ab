package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 *  Internal representation of a connection between 2 Nodes.
 *  This edge uses a byte array to hold result before transferring it
 *  to an XML parser or processor.
 */
public class ByteArrayEdge extends EdgeGen
{
  /**
   * Holds the result in memory; the edge name is made unique with the prefix "edge".
   */
  public ByteArrayEdge(ExecTree eTree, NodeGen source, NodeGen sink)
  {
    super(eTree, eTree.m_variableSet.getUniqueName("edge"), source, sink);
    // createFragments runs before the dummy slots are set, so a subclass override of it cannot
    // replace fragments 7, 8 and 6.
    createFragments();
    setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
    setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
    setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
  }

  /**
   *  Create the code fragments.
   */
  protected void createFragments()
  {
    setFragment(CREATE_RESULT_IDX, new CreateResult());
  }
  
  /* inherit superclass doc comment */
  public void createDependencies()
  {
    // Fragment 8 of this edge depends on fragment 5 of the source node, so the source's code is
    // ordered first.
    createDependency(CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
  }

  /* inherit superclass doc comment */
  public boolean isParsedXML()
  {
    return false;
  }

  /* inherit superclass doc comment */
  public String getResultCode()
  {
    addImport("javax.xml.transform.stream.StreamResult");
    // Both the result and source expressions refer to the same "<name>_out" variable that
    // CreateResult declares.
    return "new StreamResult(" + m_uniqueName + "_out)";
  }

  /* inherit superclass doc comment */
  public String getSourceCode()
  {
    addImport("javax.xml.transform.stream.StreamSource");
    // Reads back whatever bytes the source wrote into "<name>_out".
    return "new StreamSource(new ByteArrayInputStream(" + m_uniqueName +
           "_out.toByteArray()))";
  }

  /* inherit superclass doc comment */
  public String getStringValueCode(boolean throwException)
  {
    // Converts the buffered bytes with the platform default charset.
    return m_uniqueName + "_out.toString()";
  }

  // Inner classes

  /**
   *  Create a variable in which to store the output.
   */
  public class CreateResult extends CodeFrag
  {
    /* inherit superclass doc comment */
    public void emitFragment()
    {
      emit("ByteArrayOutputStream %0%_out = new ByteArrayOutputStream();",
           m_uniqueName);
    }
  }

  /**
   * .NET variant; it emits the same declaration through its own inner fragment class.
   */
  static public class Net extends ByteArrayEdge
  {
    public Net(ExecTree eTree, NodeGen source, NodeGen sink)
    {
      super(eTree, source, sink);
    }

    /* inherit superclass doc comment */
    protected void createFragments()
    {
      setFragment(CREATE_RESULT_IDX, new CreateResult());
    }
    
    public class CreateResult extends CodeFrag
    {
      /* inherit superclass doc comment */
      public void emitFragment()
      {
        emit("ByteArrayOutputStream %0%_out = new ByteArrayOutputStream();",
             m_uniqueName);
      }
    }
  }
}
