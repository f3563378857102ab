/*
 * Writes small pipeline documents into a temporary folder, loads each with Pipeline and calls
 * buildPipeline. Errors are collected through the handler and warnings are dropped. The tests
 * check the order in which nodes are iterated, how edges link to node ports, how execution
 * properties map to processor codes, and which errors a malformed document produces.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.pelvinix.utilities.AcyclicGraph;
import com.pelvinix.xmlpipeline.runtime.Processors;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading a pipeline document: nodes, edges between their ports, and the errors of a bad one.
 */
public class PipelineTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Errors are kept in the order they are reported. JUnit makes a new test instance per method, so
   * each test starts with an empty list.
   */
  private List m_errors = new ArrayList();

  /**
   * Both forms of issueError are recorded, and warnings are ignored.
   */
  private Deployer.ErrorHandler m_handler = new Deployer.ErrorHandler()
  {
    public void issueWarning(String message) {}
    public void issueWarning(Pipeline.Taggable object, String message) {}
    public void issueError(String message) { m_errors.add(message); }
    public void issueError(Pipeline.Taggable object, String message) { m_errors.add(message); }
  };

  private static String node(String id, String name)
  {
    // Every node is an XSLT node with an input port i and an output port o, so edge always joins o
    // of its source to i of its sink.
    return "<node ID=\"" + id + "\" Operation=\"XSLT\" Name=\"" + name + "\">"
      + "<input_port ID=\"i\" name=\"Input\" function=\"input\"/><output_port ID=\"o\" name=\"Output\"/></node>";
  }

  private static String edge(String id, String source, String sink)
  {
    return "<edge ID=\"" + id + "\" source_node=\"" + source + "\" source_port=\"o\" sink_node=\"" + sink + "\" sink_port=\"i\"/>";
  }

  private Pipeline load(String body) throws Exception
  {
    File file = new File(m_tmp.getRoot(), "p.pipeline");
    Files.write(file.toPath(), ("<pipeline>" + body + "</pipeline>").getBytes("UTF-8"));
    // The node factory is the default one, and the edge factory makes plain PipelineEdge objects
    // on the graph it is given.
    Pipeline pipeline = new Pipeline(StUrl.newInstance(file.getPath()), m_handler,
      new PipelineNode.DefaultNodeFactory(), new PipelineEdge.PipelineEdgeFactory()
      {
        public PipelineEdge newPipelineEdge(AcyclicGraph graph) { return new PipelineEdge(graph); }
      });
    return pipeline;
  }

  @Test
  public void edgesLinkPortsAndNodesComeSourcesFirst() throws Exception
  {
    // The nodes are written last to first, yet the iterator below returns first, middle, last. So
    // the order follows the edges, sources first, and not the document.
    Pipeline pipeline = load("<execution><property name=\"XSLT\" value=\"Saxon\"/></execution>"
      + node("3", "last") + node("2", "middle") + node("1", "first") + edge("a", "1", "2") + edge("b", "2", "3"));
    assertTrue(pipeline.buildPipeline(null));
    List names = new ArrayList();
    for (Iterator iter = pipeline.getNodeIterator(); iter.hasNext(); )
      names.add(((PipelineNode) iter.next()).getName());
    assertEquals("[first, middle, last]", names.toString());

    // The first edge is a, from node 1 to node 2; getInputNode gives its source node and
    // getOutputNode its sink.
    PipelineEdge first = (PipelineEdge) pipeline.getEdgeIterator().next();
    assertEquals("first", first.getInputNode().getName());
    assertEquals("middle", first.getOutputNode().getName());
    // The same edge object is registered as outgoing on the source port and incoming on the sink
    // port.
    assertSame(first, first.getInputPortInfo().getOutputEdgeIterator().next());
    assertSame(first, first.getSinkPortInfo().getInputEdgeIterator().next());
    // The execution property XSLT=Saxon maps to SAXON_PROCESSOR, and an operation with no property
    // gives 0.
    assertEquals(Processors.SAXON_PROCESSOR, pipeline.getProcessorCode(PipelineNode.OP_XSLT));
    assertEquals(0, pipeline.getProcessorCode("XQuery"));
  }

  @Test
  public void cycleIsRefused() throws Exception
  {
    // Edge x is accepted, then y from 2 back to 1 closes the loop; exactly one error is raised,
    // and it names y.
    Pipeline pipeline = load(node("1", "a") + node("2", "b") + edge("x", "1", "2") + edge("y", "2", "1"));
    assertFalse(pipeline.buildPipeline(null));
    assertEquals(1, m_errors.size());
    assertTrue((String) m_errors.get(0), ((String) m_errors.get(0)).startsWith("Edge y would close a cycle"));
  }

  @Test
  public void edgeToAnUnknownNodeOrPortIsAnError() throws Exception
  {
    // Edge x names an unknown node 9, and edge y names an unknown port nope. Both are reported, in
    // edge order, so the build does not stop at the first bad edge.
    Pipeline pipeline = load(node("1", "a") + node("2", "b") + edge("x", "1", "9")
      + "<edge ID=\"y\" source_node=\"1\" source_port=\"nope\" sink_node=\"2\" sink_port=\"i\"/>");
    assertFalse(pipeline.buildPipeline(null));
    assertEquals(2, m_errors.size());
    assertTrue((String) m_errors.get(0), ((String) m_errors.get(0)).contains("9"));
    assertTrue((String) m_errors.get(1), ((String) m_errors.get(1)).contains("nope"));
  }

  @Test
  public void unreadableDocumentOrUnknownOperationIsAnError() throws Exception
  {
    // The file does not exist, so its name must appear in the error; no edge factory is given.
    Pipeline missing = new Pipeline(StUrl.newInstance(new File(m_tmp.getRoot(), "none.pipeline").getPath()), m_handler,
      new PipelineNode.DefaultNodeFactory(), null);
    assertFalse(missing.buildPipeline(null));
    // The operation Juggle is unknown, and the node has no Name, so the error names it by its ID
    // 7.
    Pipeline unknown = load("<node ID=\"7\" Operation=\"Juggle\"/>");
    assertFalse(unknown.buildPipeline(null));
    // Errors from both pipelines go into the shared list, one each.
    assertEquals(2, m_errors.size());
    assertTrue((String) m_errors.get(0), ((String) m_errors.get(0)).contains("none.pipeline"));
    assertTrue((String) m_errors.get(1), ((String) m_errors.get(1)).contains("7"));
  }
}
