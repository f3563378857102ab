package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineInputEdge;

/**
 * This class is really just a virtual node, and it likely
 * should not exist.  It would be better for each edge to have
 * the ability to create the correct source.
 * 
 * 
 */
public class PipelineInput extends NodeGen
{
  public PipelineInput(ExecTree eTree, PipelineNode pipeNode)
  {
    // Only slots 4 and 5 are emptied here; other fragments come from the base class.
    super(eTree, pipeNode);
    
      // PipeInput emits no code for these fragments
    setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
    setFragment(FINISH_IDX, new CodeGen.DummyFragment());
  } 

  /**
   * Return the Pipe*Node type of the result of this node
   */
  public int getOutputPortType()   { return Tables.OUT_PIPEINPUT; }
  
  /**
   * Return the Pipe*Node type of this input from the given source
   */
  public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
  { throw unsupported("getInputPortType()"); }
  
  public void createDependencies()
    throws InlineUnsupportedException
  {
      // An input node emits no dependencies of its own; it only requests its binder routine.
      m_eTree.addBinderRoutine("bindInputObject");
  }

  // ==============================================================
  // Overriden features
  //===============================================================
  
  public EdgeGen createDummySinkEdge(PipelineNode.PortInfo info)
  {  return new PipelineInputEdge.DiscardDataEdge(m_eTree, this);  }
  
  public static class Net extends PipelineInput
  {
      public Net(ExecTree eTree, PipelineNode pipeNode)
      {  
        super(eTree, pipeNode);
      
      } 

      public void createDependencies()
          throws InlineUnsupportedException
      {
          // The .NET variant registers the capitalized binder routine name.
          m_eTree.addBinderRoutine("BindInputObject");
      }
  }
}
