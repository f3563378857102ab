package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.Identifiers;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.Constants;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.TempFileEdge;

import java.util.HashMap;

/**
 * Base class for the code generators of pipeline nodes.
 */
public abstract class NodeGen extends CodeGen
      implements Constants
{
      protected HashMap  m_sourceEdgeMap = new HashMap();     // map port name to EdgeGen
      protected HashMap  m_sinkEdgeMap = new HashMap();       // map port name to EdgeGen
      protected PipelineNode   m_pipeNode;
      protected boolean  m_edgesDone;
      
        // Cache for most commonly used connections.
      private EdgeGen m_inputEdge;    // default input edge
      private EdgeGen    m_outputEdge;   // default output edge

      
      public NodeGen(ExecTree eTree, PipelineNode pipeNode)
      { 
          // The pipeline node name is made a valid identifier and then uniquified across the tree,
          // so two nodes with the same name get distinct variable prefixes.
          super(eTree, eTree.m_variableSet.getUniqueName(Identifiers.makeNiceVariableName(Identifiers.makeValidIdentifier(pipeNode.getName()))));
          m_pipeNode = pipeNode;
      }

      public NodeGen(ExecTree eTree, String nodeName)
      { 
          // This constructor leaves m_pipeNode null, so getOperation and issueError cannot be used
          // on such nodes.
          super(eTree, eTree.m_variableSet.getUniqueName(nodeName));
      }

      /**
       * return the Pipe*Node type of the result of this node
       */
      public abstract int getOutputPortType();

      /**
       * return the Pipe*Node type of this input from the given source
       */
      public abstract int getInputPortType(PipelineNode.PortInfo inputPortInfo);

      public boolean requiresBinaryResult()   { return false; }

      public int getOperation()   { return m_pipeNode.getOperation(); }
      public String getName()   { return m_uniqueName; }

      public PipelineNode getPipelineNode()  { return m_pipeNode; }
      
      public void setEdgesDone()         { m_edgesDone = true; }
      public boolean getEdgesDone()      { return m_edgesDone; }

      // Return the code for this node's input holder variable.
      // This can be overridden to provide a different R-Value
      // to match this sink type.
      public String getSinkNodeInputRValue() {
            return m_uniqueName + "_input";   // this is a HOLDER for a Reader, InputStream, or Document 
      }

      // ==============================================================
      // Source-to-Sink connections are made via EDGES
      // ==============================================================
  
      /** 
       * Initialize the SAX ContentHandler for a node receiving SAX events.
       * This will likely differ for each type of node.
       */
      public String getContentHandlerCode()
      {
          throw new InlineUnsupportedException(getPipelineNode(), Translate.format("pp.id.Unimplemented", "getContentHandlerCode()", getClass().getName()));
      }
      
      /** 
       * Register the source edge for the given port; each port
       * may have only one source edge.
       */
      public void setSource(EdgeGen sourceEdge, String portName)
      {
          // A null edge is rejected up front, so a null lookup result later always means the port
          // is unconnected.
          if (sourceEdge == null)
              throw new RuntimeException("setSource called with null " + portName);
          Object obj = m_sourceEdgeMap.get(portName);
          // A second edge for the same port is an error rather than a replacement.
          if (obj != null)
              throw new RuntimeException("node " + this + " already has a source " + obj +
                          " for port "  + portName);
          m_sourceEdgeMap.put(portName, sourceEdge);
      }

      /** 
       * Register the sink edge for the given port; each port
       * may have only one sink edge.
       */
      public void setSink(EdgeGen sinkEdge, String portName)
      {
          if (sinkEdge == null)
              throw new RuntimeException("setSink called with null " + portName);
          Object obj = m_sinkEdgeMap.get(portName);
          if (obj != null)
              throw new RuntimeException("node " + this + " already has a sink " + obj +
                          " for port "  + portName);
          m_sinkEdgeMap.put(portName, sinkEdge);
      }

      /**
       * Most node have one source and one sink so these
       * functions are provided for convience.
       */
      public EdgeGen getDefaultSourceEdge() 
      {
        // Cached on first success; while the lookup stays null it is retried, so an edge
        // registered later is still found.
        if (m_inputEdge == null)
          m_inputEdge = (EdgeGen) m_sourceEdgeMap.get("Input");

        // Null when nothing is registered under "Input".
        return m_inputEdge;
      }

      protected EdgeGen getSourceEdgeForPort(String portName) 
      {  return (EdgeGen) m_sourceEdgeMap.get(portName); }
      
      protected EdgeGen getDefaultSinkEdge()  
      {  
        // Same caching as the source edge, keyed by "Output".
        if (m_outputEdge == null)
          m_outputEdge = (EdgeGen) m_sinkEdgeMap.get("Output");

        return m_outputEdge; 
      }

      /**
       * Create an edge that discards this node's data.
       * This is overriden by nodes that need a different discard edge.
       */
      public EdgeGen createDummySinkEdge(PipelineNode.PortInfo info)
      {  return new TempFileEdge.DiscardDataEdge(m_eTree, this);  }
      
      protected void issueError(String message)
      {
          m_eTree.m_classGen.issueError(m_pipeNode, message);
      }

      /**
       * Return the code needed to get an OutputStream for a result of this node.
       * The default method throws an exception or returns null.
       * 
       * @param  throwException if no output stream is available, should we generate an exception
       *     or just return null.
       */
      public String getOutputStreamCode(boolean throwException)
      {
          if (throwException)
          { 
            // Subclasses that can provide a stream override this; the base throws or returns null.
            throw unsupported("getOutputStreamCode()");
          } 

          return null;
      }

 }
