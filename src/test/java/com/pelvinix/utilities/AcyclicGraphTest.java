/*
 * Checks what AcyclicGraph.joinNodes leaves behind on small graphs built from parent-child pairs.
 * One test checks that a node which also hangs below a deeper parent stays below it after a join.
 * The other checks that joining a root with its child leaves the rest of the subtree in
 * depth-first order.
 */
package com.pelvinix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class AcyclicGraphTest
{
  /**
   * Builds a graph from {parent, child} pairs. A name that appears in several pairs is passed to
   * addNode again, and every addLink must return null or the build fails.
   */
  private static AcyclicGraph graph(String[][] links)
  {
    AcyclicGraph graph = new AcyclicGraph();
    for (int i = 0; i < links.length; i++)
    {
      graph.addNode(links[i][0]);
      graph.addNode(links[i][1]);
      assertNull(graph.addLink(links[i][0], links[i][1]));
    }
    return graph;
  }

  @Test
  public void joiningKeepsASiblingBelowItsOtherParent()
  {
    // "s" is a child of "p" and, three levels down, of "q3"
    AcyclicGraph graph = graph(new String[][] { { "p", "c" }, { "p", "s" }, { "q1", "q2" }, { "q2", "q3" }, { "q3", "s" } });
    assertNull(graph.joinNodes("p", "c"));
    // s hangs below q3 through the chain q1, q2, q3, so after the join it must still be deeper
    // than q3, not at the depth of its first parent p.
    assertTrue(graph.getDepth("s") > graph.getDepth("q3"));
  }

  @Test
  public void joiningARootWithItsChildKeepsTheSubtree()
  {
    AcyclicGraph graph = graph(new String[][] { { "root", "child" }, { "child", "leaf" } });
    assertNull(graph.joinNodes("root", "child"));
    Collection order = graph.depthFirstCollection();
    // The expected order lists leaf before child and holds two names, not three.
    assertEquals(Arrays.asList(new Object[] { "leaf", "child" }), Arrays.asList(order.toArray()));
  }
}
