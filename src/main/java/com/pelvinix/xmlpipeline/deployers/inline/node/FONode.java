/*
 * Generates Java code that renders an XSL-FO input into PDF, with one nested subclass per
 * formatter engine. The base class requires both a default "Input" source edge and an "Output"
 * sink edge, and it ties this node's phases to the edges' create and close phases. RenderXNode
 * emits a FormatterImpl and an FOTarget built on the sink's R-value; ApacheFOPNode emits a Driver
 * writing PDF to the sink's output stream. When the source uses SAX, the start fragment emits
 * nothing and input reaches the engine through the handler from getContentHandlerCode().
 * Otherwise, the start fragment renders or transforms the input directly.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;

/**
 * FONode
 *
 * Simple base class for formatting objects (FO) to PDF conversions.
 *
 */
public abstract class FONode extends NodeGen
{
  public FONode(ExecTree eTree, PipelineNode pipeNode)
  {
      super(eTree, pipeNode);
      // Cleanup and finish emit nothing; all engine work is emitted by the subclasses' CREATE and
      // START fragments.
      setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
      setFragment(FINISH_IDX, new CodeGen.DummyFragment());
  }
  
  // ========================
  // Node Dependencies

  /**
  * FONode dependencies between this node's phases and the phases
  * of its default source and sink edges. Both edges are required.
  */
  public void createDependencies()
  {
      // Both edges are checked before any dependency is created, so a node missing either edge
      // fails without leaving partial dependencies behind.
      if (getDefaultSourceEdge() == null)
        throw new InlineUnsupportedException(getPipelineNode(), Translate.format("pp.id.Unsupport4") );
      
      if (getDefaultSinkEdge() == null)
        throw new InlineUnsupportedException(getPipelineNode(), Translate.format("pp.id.Unsupport4o") );

      createDependency(FINISH_IDX, START_IDX);
      
      createDependency(CLEANUP_IDX, FINISH_IDX); 

      // Cleanup is paired with closing the sink's result and the source, the last steps for each
      // edge.
      createDependency(CLEANUP_IDX, getDefaultSinkEdge(), CLOSE_RESULT_IDX); 
      
      createDependency(CLEANUP_IDX, getDefaultSourceEdge(), CLOSE_SOURCE_IDX); 
      
      // The close phases of both edges are paired with this node's START, because rendering
      // consumes the source and writes the PDF result during START.
      createDependency(getDefaultSourceEdge(), CLOSE_SOURCE_IDX, this, START_IDX);

      createDependency(getDefaultSinkEdge(), CLOSE_RESULT_IDX, this, START_IDX);

      // START is paired with this node's CREATE and with the source edge's CREATE_SOURCE, and
      // CREATE with the sink's CREATE_RESULT, because CREATE's emitted code uses the sink target.
      createDependency(START_IDX, CREATE_IDX);
      createDependency(START_IDX, getDefaultSourceEdge(), CREATE_SOURCE_IDX);
      createDependency(CREATE_IDX, getDefaultSinkEdge(), CREATE_RESULT_IDX);

      // Only a source that pushes data into this node gets the extra pairing of FINISH with that
      // edge's CLOSE_RESULT.
      if (getDefaultSourceEdge().pushesDataToSinkNode()) 
        createDependency(FINISH_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);

      // The sink must be a stream because both engines write PDF bytes: RenderX through FOTarget,
      // and FOP through setOutputStream.
      getDefaultSinkEdge().setRequiresStream();
  }

  // =================================================
  // =================================================
  // RenderX implementation 
  // 
  public static class RenderXNode extends FONode
  {    
    public RenderXNode(ExecTree tree, PipelineNode pipeNode)
    { 
      super(tree, pipeNode);

      addImport("com.renderx.xep.FormatterImpl");
      addImport("com.renderx.xep.FOTarget");
      
      addSupportRoutine("RenderX");
      createFragments();
    }

    public int getInputPortType(PipelineNode.PortInfo sinkPortInfo)
    {
      // Every input port gets the same type, whatever the port info says.
      return Tables.IN_FO_RENDERX;
    }

    public int getOutputPortType()
    { 
      return Tables.OUT_FO;
    }
      
    public void createFragments()
    {
      setFragment(START_IDX, new Start());
      setFragment(CREATE_IDX, new Create());
    }
    
    /**
     * Returns an expression over variables emitted by Create. For unique name fo1, it gives
     * fo1_formatter.createContentHandler(baseString, fo1_target), so baseString must also be in
     * scope in the generated code.
     */
    public String getContentHandlerCode()
    {  return m_uniqueName + "_formatter.createContentHandler(baseString, " + m_uniqueName + "_target)";  }
  
      
    public class Create extends CodeFrag 
      { 
        public void emitFragment() 
          {
              // The source type changes only the log text. With SAX the node is merely initialized
              // here and fed later, while otherwise Start runs the render straight after.
              if (getDefaultSourceEdge().usesSAX())
              {
                emit();
                emitLog("Initializing %0%", m_uniqueName);
              }
              else
              {
                emit();
                emitLog("Running node %0%", m_uniqueName); 
              }

              emit("FormatterImpl %0%_formatter = new FormatterImpl(getRenderXProps());", m_uniqueName);
              // The target wraps the sink edge's R-value and names "PDF" as the output format.
              emit("FOTarget      %0%_target    = new FOTarget(%1%, \"PDF\" );", m_uniqueName, getDefaultSinkEdge().getRValue());
          }
      }

    public class Start extends CodeFrag
      {
        public void emitFragment()
          {
              // With a SAX source there is nothing to run here, because events reach the formatter
              // through getContentHandlerCode().
              if (getDefaultSourceEdge().usesSAX()) return;
              
                // anything non-SAX uses render()
                emit("%0%_formatter.render(%1%, %0%_target);", m_uniqueName, getDefaultSourceEdge().getSourceCode() );
                // Cleanup is emitted only on this non-SAX path, right after render returns.
                emit("%0%_formatter.cleanup();", m_uniqueName);
              
          }
      }
  }
  
  // =================================================
  // =================================================
  // Apache FOP implementation 
  // 
  // Support for running APACHE FOP
  public static class ApacheFOPNode extends FONode
  {    
    public ApacheFOPNode(ExecTree tree, PipelineNode pipeNode)
    {
      super(tree, pipeNode);

      addSupportRoutine("ApacheFOP");
      createFragments();
      
      // These imports cover the Driver, logger and message handler types named in the code emitted
      // by Create.
      addImport("org.apache.avalon.framework.logger.ConsoleLogger");
      addImport("org.apache.avalon.framework.logger.Logger");
      addImport("org.apache.fop.apps.Driver");
      addImport("org.apache.fop.messaging.MessageHandler");
    }
    
    public int getInputPortType(PipelineNode.PortInfo sinkPortInfo)
    {
      return Tables.IN_FO_APACHE;
    }

    public int getOutputPortType()
    { 
      return Tables.OUT_FO;
    }
    
    
    public void createFragments()
    {
      setFragment(START_IDX, new Start());
      setFragment(CREATE_IDX, new Create());
    }
    
    /**
     * Refers to the driver variable declared by Create's emitted code, so it is valid only after
     * that code runs.
     */
    public String getContentHandlerCode()
    {  return m_uniqueName + "_driver.getContentHandler()";  }
    
    
    public class Create extends CodeFrag { 
        public void emitFragment() 
          {
              if (getDefaultSourceEdge().usesSAX())
              {
                emit();
                emitLog("Initializing %0%", m_uniqueName);
              }
              else
              {
                emit();
                emitLog("Running node %0%", m_uniqueName); 
              }
              emit("Driver %0%_driver = new Driver();", m_uniqueName);
              // One warn-level console logger is shared by FOP's static MessageHandler and the
              // driver.
              emit("Logger %0%_logger = new ConsoleLogger(ConsoleLogger.LEVEL_WARN);", m_uniqueName);
              emit("MessageHandler.setScreenLogger(%0%_logger);", m_uniqueName);
              emit("%0%_driver.setLogger(%0%_logger);", m_uniqueName);
              emit("%0%_driver.setRenderer(Driver.RENDER_PDF);", m_uniqueName);
              // The PDF bytes go to the sink edge's output stream target, which is why
              // createDependencies requires a stream sink.
              emit("%0%_driver.setOutputStream(%1%);", m_uniqueName, getDefaultSinkEdge().getOutputStreamTarget(true));
          }}
    
     public class Start extends CodeFrag
     {
        public void emitFragment()
          {
              EdgeGen inputEdge = getDefaultSourceEdge();
              
              // A SAX source feeds the driver's content handler directly, so no transform is
              // emitted.
              if (inputEdge.usesSAX()) return;
              
                // anything non-SAX is transformed into the driver's content handler
                addImport("javax.xml.transform.stream.StreamSource");
                // These imports are added only when this non-SAX path emits code that uses them.
                addImport("javax.xml.transform.sax.SAXResult");
                addImport("javax.xml.transform.TransformerFactory");

                // The source code is assigned to a StreamSource, so this edge's getSourceCode()
                // must produce one. newTransformer() with no stylesheet is an identity transform,
                // which replays the input as SAX events into the driver's handler.
                emit("StreamSource %0%_s = %1%;", m_uniqueName, inputEdge.getSourceCode() );
                emit("SAXResult    %0%_r = new SAXResult(%1%);", m_uniqueName, getContentHandlerCode() );
                emit("TransformerFactory.newInstance().newTransformer().transform(%0%_s, %0%_r);", m_uniqueName);
          }
     }
  }
}
