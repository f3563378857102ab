package com.pelvinix.xmlpipeline.deployers.inline;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.AcyclicGraph;
import com.pelvinix.xmlpipeline.Pipeline;
import com.pelvinix.xmlpipeline.PipelineEdge;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.ClassGen;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.VariableNameSet;
import com.pelvinix.xmlpipeline.deployers.WriterController;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.ManagerNode;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.PipelineInput;
import com.pelvinix.xmlpipeline.deployers.inline.node.ValidateOrStop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the generator-side tree for one pipeline: one NodeGen per kept pipeline node, EdgeGens
 * for the data between them, and a dependency graph of code fragments. Output code is produced
 * through the manager node.
 */
public class ExecTree implements Constants
{  

  ManagerNode m_manager;

  TargetLanguage m_targetLanguage;

  LinkedList m_allNodeGenList = new LinkedList(); 
  LinkedList m_allEdgeGenList = new LinkedList();
  /**
   * Keyed by PipelineNode. A node that was skipped (operation 8, or fed only by a validate's "Output
   * invalid") has no entry, so lookups return null for it.
   */
  HashMap m_nodeMap = new LinkedHashMap();

  /**
   * Holds code fragments with parent-to-child links. createDependency rejects any link that would
   * close a cycle.
   */
  public AcyclicGraph m_graph = new AcyclicGraph();
  public VariableNameSet m_variableSet;
  public ClassGen m_classGen;
  public Pipeline m_pipeline;
 
  //m_jarSet is copied from the parent tree's jar set
  public LinkedHashSet m_jarSet;
  public HashSet m_binderSet = new HashSet();
  public TreeSet m_importSet = new TreeSet();

  private WriterController m_controller;

  public boolean m_separated;

  /**
   * The jar set and variable name set are built fresh from the ones passed in, so adds here go to
   * this tree's own sets.
   */
  public ExecTree
  (
    VariableNameSet variableSet,
    ClassGen classGen,
    WriterController controller,
    Set parentJarSet,
    TargetLanguage targetLanguage
    )
  {
    m_jarSet = new LinkedHashSet(parentJarSet);
    m_variableSet = new VariableNameSet(variableSet);
    // Runs while m_classGen, m_controller and m_targetLanguage are still unset. A manager that
    // reads them back through this tree during construction would see null.
    m_manager = targetLanguage.createManagerNode(this, classGen);
    m_classGen = classGen;
    m_controller = controller;
    m_targetLanguage = targetLanguage;
  }

  public JavaDeployer getDeployer()
  {
    return m_classGen.getDeployer();
  }

  public ManagerNode getManager()
  {
    return m_manager;
  }

  public TargetLanguage getTargetLanguage()
  {
    return m_targetLanguage;
  }

  public WriterController getWriterController()
  {
    return m_controller;
  }

  public Pipeline getPipeline()
  {
    return m_pipeline;
  }

  public int getProcessorCode(int operation)
  {
    return m_classGen.getScenarioHolder().getProcessorCode(operation);
  }

  public boolean getGenerateMain()
  {
    return m_classGen.m_generateMain;
  }

  public NodeGen getNodeGen(PipelineNode node)
  {
    return (NodeGen) m_nodeMap.get(node);
  }



  public void addJar(String jar)
  {
    m_jarSet.add(jar);
  }
  public void addImport(String imp)
  {
    m_importSet.add(imp);
  }
  public void addSupportRoutine(String name)
  {
    m_manager.addSupportRoutine(name);
  }
  public void addBinderRoutine(String name)
  {
    m_binderSet.add(name);
  }
  public void addFinally(CodeFrag finallyFragment)
  {
    getManager().addFinally(finallyFragment);
  }
  public void createDependency(CodeFrag fragment, EdgeGen edge, int idx)
  {
    createDependency(fragment, edge.getFragment(idx));
  }
  public void createDependency(CodeFrag fragment, NodeGen node, int idx)
  {
    createDependency(fragment, node.getFragment(idx));
  }
  /**
   * Both fragments must be non-null. Adding a node that is already in the graph is expected to be
   * harmless, since the same fragment can take part in many links.
   */
  public void createDependency(CodeFrag parent, CodeFrag child)
  {
    if (parent  == null || child == null)
    {
      throw new InlineUnsupportedException(null,
        Translate.format(
          "pp.id.InternalErr",
          "null pointer in createDependency."
          )
        );
    }
    m_graph.addNode(parent); 
    m_graph.addNode(child); 
    if (m_graph.addLink(parent, child) != null)
    {
      //a non-null result means the link would create a loop
      throw new InlineUnsupportedException(null, 
        Translate.format(
          "pp.id.InternalErr",
          "loop return from graph.addLink."
          )
        );
    }
  }

  /**
   * Works in four passes: create node gens, create edges, then node dependencies, then edge
   * dependencies. Edges need every node gen in m_nodeMap to attach sinks, and dependencies need
   * every edge, so the passes must not be merged or reordered.
   */
  public void loadPipeline(Pipeline pipeline)
    throws InlineUnsupportedException
  {
    //A limitation of the current implementation is that no two edges 
    //can be bound to the same input port. 
    m_pipeline = pipeline;

    //create nodes for all pipeline nodes
    Iterator nodeIterator = pipeline.getNodeIterator();
    while (nodeIterator.hasNext())
    {
      PipelineNode pipeNode = (PipelineNode) nodeIterator.next();

      //fragment nodes are skipped
      if (pipeNode.getOperation() == PipelineNode.OP_ANNOTATION)
      {
        continue;  
      }
      
      // Operation 16 nodes are exempt from the one-edge-per-port check. Only their default input
      // port is examined below.
      if (pipeNode.getOperation() != PipelineNode.OP_STOP)
      {
        //test for multiple input edges to a port
        Iterator portIter = pipeNode.getInputPortInfoIterator();
        while (portIter.hasNext())
        {
          PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo) portIter.next();
          if (pInfo.getInputEdgeCount() > 1)
          {
            throw new InlineUnsupportedException(
              pipeNode,
              Translate.format(
                "pp.id.Unsupport1"
                )
              );
          }
        }
      }
   
      if (pipeNode.getOperation() == PipelineNode.OP_STOP)
      {
        //ignore nodes fed by the invalid output of a validate node
        PipelineNode.PortInfo pInfo = pipeNode.getDefaultInputPort();
        PipelineEdge edge = null;
        // A port with no input edge, or with more than one, leaves edge null, and the node is kept.
        if (pInfo.getInputEdgeCount() == 1)
        {
          edge = (PipelineEdge) pInfo.getInputEdgeIterator().next();
        }
        // The node is skipped only when its one default input edge comes from an operation 6 node's
        // "Output invalid" port. Its sinks then have no NodeGen.
        if (edge != null && 
          edge.getInputNode().getOperation() == PipelineNode.OP_VALIDATE &&
          edge.getInputPortInfo().getPortName().equals("Output invalid"))
        {
          continue;
        }
      }

     
      NodeGen nodeGen = m_targetLanguage.createNode(this, pipeNode);
      m_nodeMap.put(pipeNode, nodeGen);
      m_allNodeGenList.add(nodeGen);
    }

    //create the edges for all non-fragment nodes
    nodeIterator = pipeline.getNodeIterator();
    while (nodeIterator.hasNext())
    {
      PipelineNode pipeNode = (PipelineNode) nodeIterator.next();
      if (pipeNode.getOperation() == PipelineNode.OP_ANNOTATION)
      {
        continue;
      }
      createEdgesForNode(pipeNode);
    }

    //create all the node dependencies
    Iterator iter = m_allNodeGenList.iterator();
    while (iter.hasNext())
    {
      ((NodeGen) iter.next()).createDependencies();
    }
  
    //create dependencies for all edges.
    iter = m_allEdgeGenList.iterator();
    while (iter.hasNext())
    {
      ((EdgeGen) iter.next()).createDependencies();
    }
  }

  /**
   * Recurses into upstream nodes first, so their edges exist before this node's outputs are wired.
   * The edges-done flag stops repeat visits and keeps a shared upstream node from being processed
   * twice. It returns at once for nodes with no NodeGen.
   */
  private void createEdgesForNode(PipelineNode pipeNode)
  {
    NodeGen nodeGen = (NodeGen) m_nodeMap.get(pipeNode);
    if (nodeGen == null)
    {
      return;
    }
    if (nodeGen.getEdgesDone())
    {
      return;
    }
    nodeGen.setEdgesDone();
    
    //Create the upstream edges first, then default input edges
    //for ports that have a default value but no input edge.
    
    //get all the input port infos 
    Iterator inputIter = pipeNode.getInputPortInfoIterator();
    while (inputIter.hasNext()) 
    {
      PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo) inputIter.next();

      //existing input edges
      Iterator edgeIter = pInfo.getInputEdgeIterator();
      while (edgeIter.hasNext())
      {
        PipelineEdge edge = (PipelineEdge) edgeIter.next();
        PipelineNode nextNode = edge.getInputNode();
        createEdgesForNode(nextNode);
      }

      //input defaults
      if (!pInfo.hasInputEdge() && pInfo.hasDefaultValue())
      {
        EdgeGen edge = createInputEdge(this, nodeGen, pInfo);

        nodeGen.setSource(edge, pInfo.getPortName());

        m_allEdgeGenList.add(edge);
      }
    }

    //get all the output port infos.
    Iterator outputIter = pipeNode.getOutputPortInfoIterator();
    while (outputIter.hasNext())
    {
      PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo) outputIter.next();
     
      // Validate (6) and pipeline input (12) outputs are wired by their own routines and never
      // reach createOutputEdge from this loop.
      if (nodeGen.getOperation() == PipelineNode.OP_VALIDATE)
      {
        createValidateOutputs((ValidateOrStop) nodeGen, pInfo);
        continue;
      }
      
      if (nodeGen.getOperation() == PipelineNode.OP_INPUT)
      {
        createPipelineInputEdge((PipelineInput) nodeGen, pInfo);
        continue;
      }

      EdgeGen edge = createOutputEdge(nodeGen, pInfo);
      // createOutputEdge returns null when a validate reused its input edge. Nothing new is
      // registered then.
      if (edge != null)
      {
        //attach the new edge to the sink ports
        Iterator sinkIterator = pInfo.getOutputEdgeIterator();
        while (sinkIterator.hasNext())
        {
          PipelineEdge sinkEdge = (PipelineEdge) sinkIterator.next();
          PipelineNode sinkNode = sinkEdge.getOutputNode();
          NodeGen sinkNodeGen = (NodeGen) m_nodeMap.get(sinkNode);
          // This assumes every sink node has a NodeGen. A sink skipped in the first pass would
          // give null here.
          sinkNodeGen.setSource(edge, sinkEdge.getSinkPortInfo().getPortName());
        }
        m_allEdgeGenList.add(edge);
      }
    }
  }

  private EdgeGen createInputEdge
  ( 
    ExecTree eTree,
    NodeGen nodeGen, 
    PipelineNode.PortInfo pInfo
  )
  {
    EdgeGen edge;
    String defaultVal = pInfo.getDefaultValue();

    // The edge name joins the node's unique name and the port name, e.g. "xslt1" and "Input" give
    // "xslt1_Input".
    String uniqueName = 
      new StringBuffer()
        .append(nodeGen.m_uniqueName)
        .append("_")
        .append(pInfo.getPortName())
        .toString();

    // A default that is not a URL is passed as a literal string. URL defaults become file inputs
    // when local and URL inputs otherwise.
    if (!pInfo.isDefaultAUrl())
    { 
      //is a string
      edge = m_targetLanguage.createStringInput(eTree, uniqueName, defaultVal, nodeGen);
    }
    else if (FileHelpers.isLocalFile(defaultVal, null))
    {
      edge = m_targetLanguage.createFileInput(eTree, uniqueName, defaultVal, nodeGen);
    }
    else
    {
      edge = m_targetLanguage.createUrlInput(eTree, uniqueName, defaultVal, nodeGen);
    }
    return edge;
  }

  private void createValidateOutputs
  (
    ValidateOrStop nodeGen,
    PipelineNode.PortInfo pInfo
  )
  {
    // Validate does not produce new data. Every output port forwards the node's default input
    // edge, and a copy-to-URL node reads from that same edge.
    EdgeGen inputEdge = nodeGen.getDefaultSourceEdge();

    //copy the validated input to the output url
    if (pInfo.hasOutputUrl())
    {
      NodeGen copyNode = 
        m_targetLanguage.createCopyToUrlNode(this, pInfo.getOutputUrl(), null);
      nodeGen.setValidateCopyToUrl(copyNode, pInfo.getPortName());
      copyNode.setSource(inputEdge, "Input");
      inputEdge.addSinkNode(copyNode);
    }
    
    // Sinks on "Output invalid" are not connected. Such sinks fed by this edge alone were dropped in
    // loadPipeline anyway.
    if (!pInfo.getPortName().equals("Output invalid"))
    {
      addAllSinkNodes(inputEdge, pInfo);

      //attach the new edge to the sink ports
      Iterator sinkIterator = pInfo.getOutputEdgeIterator();
      while (sinkIterator.hasNext())
      {
        PipelineEdge sinkEdge = (PipelineEdge) sinkIterator.next();
        PipelineNode sinkNode = sinkEdge.getOutputNode();
        NodeGen sinkNodeGen = (NodeGen) m_nodeMap.get(sinkNode);
        sinkNodeGen.setSource(inputEdge, sinkEdge.getSinkPortInfo().getPortName());
      }
    }
  }

  private void createPipelineInputEdge(PipelineInput nodeGen, PipelineNode.PortInfo pInfo)
  {
    EdgeGen edge;
    Iterator sinkIterator = pInfo.getOutputEdgeIterator();
    // A port with no sinks gets a dummy edge, so the input still has an edge to register.
    if (!sinkIterator.hasNext())
    {
      edge = nodeGen.createDummySinkEdge(pInfo);
    }
    else
    {
      edge = m_targetLanguage.createPipelineInputEdge(this, nodeGen);
      addAllSinkNodes(edge, pInfo);

      //attach the new edge to the sink ports
      while (sinkIterator.hasNext())
      {
        PipelineEdge sinkEdge = (PipelineEdge) sinkIterator.next();
        PipelineNode sinkNode = sinkEdge.getOutputNode();
        NodeGen sinkNodeGen = (NodeGen) m_nodeMap.get(sinkNode);
        sinkNodeGen.setSource(edge, sinkEdge.getSinkPortInfo().getPortName());
      }
    }
    // Checked after the edge is built, so the exception is thrown before the edge is added to
    // m_allEdgeGenList.
    if (pInfo.hasOutputUrl())
    {
      throw new InlineUnsupportedException(null,
        Translate.format(
          "pp.id.InternalErr",
          "PipelineInput has a copyToUrl."
          )
        );
    }
    m_allEdgeGenList.add(edge);
  }

  private EdgeGen createOutputEdge
  (
    NodeGen nodeGen, 
    PipelineNode.PortInfo pInfo
  )
  {
    // There are four cases. First, a URL with no downstream edge writes straight to a file or URL
    // output. Second, no URL and no edge gives a dummy edge. Third, at most one edge, with no URL
    // or a local file, gives a direct edge or a file edge. Fourth, anything else goes through an
    // intermediate file.
    if (pInfo.hasOutputUrl() && !pInfo.hasOutputEdge() && nodeGen.getOperation() != PipelineNode.OP_VALIDATE)
    {
      //nothing downstream, but we have a copy to to loc.

      EdgeGen edgeGen;

      if (FileHelpers.isLocalFile(pInfo.getOutputUrl(), null))
      {
        //edge gets the name of the output.
        edgeGen = m_targetLanguage.createFileOutput(this, 
          m_variableSet.getUniqueName("output"), pInfo.getOutputUrl(), nodeGen);
      }
      else
      {                                     
        edgeGen = m_targetLanguage.createUrlOutput(this, 
          m_variableSet.getUniqueName("output"), pInfo.getOutputUrl(), nodeGen);
      }
      nodeGen.setSink(edgeGen, pInfo.getPortName());
      return edgeGen;
    }
    else if (!pInfo.hasOutputUrl() && !pInfo.hasOutputEdge())
    {
      //create an edge pointing to nowhere

      EdgeGen edgeGen = nodeGen.createDummySinkEdge(pInfo);
      nodeGen.setSink(edgeGen, pInfo.getPortName());
      return edgeGen;
    }
    else if (pInfo.getOutputEdgeCount() < 2
      && (pInfo.getOutputEdgeCount() < 1
        || !pInfo.hasOutputUrl()
        || FileHelpers.isLocalFile(pInfo.getOutputUrl(), null)))
    {
      //one output edge with or without a file.

      if (pInfo.getOutputEdgeCount() >= 1 && pInfo.hasOutputUrl()
        && FileHelpers.isLocalFile(pInfo.getOutputUrl(), null))
      {

        //copyto on edge
        //create a file edge
        EdgeGen edgeGen = m_targetLanguage.createFileEdge(this, 
          m_variableSet.getUniqueName("copyTo"), pInfo.getOutputUrl(), nodeGen);
        addAllSinkNodes(edgeGen, pInfo);
        nodeGen.setSink(edgeGen, pInfo.getPortName());
        return edgeGen;
      }
      else
      {
        //only the first output edge of the port is used here.
        PipelineEdge edge = (PipelineEdge) pInfo.getOutputEdgeIterator().next();
        PipelineNode.PortInfo sinkPInfo = edge.getSinkPortInfo();
        NodeGen sinkNodeGen = (NodeGen) m_nodeMap.get(edge.getOutputNode());
      
        if (nodeGen.getOperation() == PipelineNode.OP_VALIDATE)
        {
          //Validate does not create an edge.
          //use validates existing input edge.
          EdgeGen edgeGen = nodeGen.getDefaultSourceEdge();
          sinkNodeGen.setSource(edgeGen, sinkPInfo.getPortName());
          // null tells the caller no new edge was made. The sink's source was already set to the
          // validate's input edge.
          return null;
        }
        else
        {
          EdgeGen edgeGen =
            m_targetLanguage.createEdge(this, nodeGen, pInfo, sinkNodeGen, sinkPInfo);
          nodeGen.setSink(edgeGen, pInfo.getPortName());
          return edgeGen;
        }
      }
    }
    else
    {         
      //More than one sink edge, or a remote url with a sink edge:
      //the result goes to an intermediate file that every sink reads.
                                                                                                
      EdgeGen edgeGen;

      // With more than one sink, or a remote URL plus a sink, every reader needs a file. A local
      // URL is used as that file. A remote URL gets a temp file plus a copy node that uploads it.
      if (pInfo.hasOutputUrl())
      {
        //use the output url for the file.
        String url = pInfo.getOutputUrl();
        
        if (FileHelpers.isLocalFile(url, null))
        {
          edgeGen = m_targetLanguage.createFileEdge(this, m_variableSet.getUniqueName("output"), url, nodeGen);
         }
         else
         {
           edgeGen = m_targetLanguage.createTempFileEdge(this, nodeGen);
           NodeGen copyNode = 
             m_targetLanguage.createCopyToUrlNode(this, url, nodeGen);
           // The copy node is created here after the first pass, so it is appended to
           // m_allNodeGenList by hand. Otherwise its dependencies would never be created.
           m_allNodeGenList.add(copyNode);
           copyNode.setSource(edgeGen, "Input");
        }
      }
      else
      {
        //there is no url. Create temp file edge.
        edgeGen = m_targetLanguage.createTempFileEdge(this, nodeGen);
      }
      nodeGen.setSink(edgeGen, pInfo.getPortName());
      addAllSinkNodes(edgeGen, pInfo);
      return edgeGen;
    }
  }

  private void addAllSinkNodes(EdgeGen edgeGen, PipelineNode.PortInfo pInfo)
  {
    Iterator iter = pInfo.getOutputEdgeIterator();
    while (iter.hasNext())
    {
      PipelineEdge pEdge = (PipelineEdge) iter.next();
      NodeGen nodeGen = (NodeGen) m_nodeMap.get(pEdge.getOutputNode());
      edgeGen.addSinkNode(nodeGen);
    }
  }

  public void buildClass()
  {
    m_manager.buildClass();
  }

  public void buildJavaFile()
  {
    m_manager.buildSourceFile();
  }

}
