/*
 * Keeps a directed acyclic graph over key objects, each mapped to a node holding its parents, its
 * children and a depth. addLink and joinNodes keep every child deeper than its parents by raising
 * depths through adjustLLC, which reports a cycle when its walk comes back to the starting node.
 * On a cycle nothing is linked, and the keys on the cycle are returned from m_loopList, which is
 * then replaced. The sorting, listing and traversal methods read the resulting depths and links.
 */
package com.pelvinix.utilities;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class AcyclicGraph
{
  public interface GraphNode
  {
    int getDepth();
    void setDepth(int depth);

    Iterator getGraphChildIterator();
    Iterator getGraphParentIterator();

    void addGraphChild(GraphNode childNode);
    void deleteGraphChild(GraphNode childNode);
    void addGraphParent(GraphNode parentNode);

    Object getObject();
  }

  /**
   * After joinNodes, several keys can map to one node.
   */
  private HashMap m_allNodes;
  private Set m_entrySet;
  /**
   * Filled by adjustLLC during one failing call, then handed to the caller.
   */
  private Collection m_loopList;

  public AcyclicGraph()
  {
    m_allNodes = new HashMap();
    m_entrySet = null;
    m_loopList = new LinkedList();
  }

  public void addNode(Object obj)
  {
    // Re-adding a key keeps its node; a new node starts at depth 0.
    GraphNode node = (GraphNode)m_allNodes.get(obj);

    if (node == null)
    {
      // only if it doesn't already exist
      node = new GraphNodeImpl(obj);
      m_allNodes.put(obj, node);
    }
  }

  // null means no cycle, otherwise the objects forming the cycle are returned
  public Collection addLink(Object parent, Object child)
  {
    GraphNode parentNode = (GraphNode)m_allNodes.get(parent);

    // Both keys must have been added; an unknown one throws IllegalArgumentException.
    if (parentNode == null)
    {
      throw new IllegalArgumentException(Translate.format("pp.ag.ArgException1", parent.toString()));
    }

    GraphNode childNode = (GraphNode)m_allNodes.get(child);

    if (childNode == null)
    {
      throw new IllegalArgumentException(Translate.format("pp.ag.ArgException1", child.toString()));
    }

    // A child that is already deeper needs no change; otherwise adjustLLC raises the child to
    // parent depth + 1 and pushes its descendants down. Example: with A and B at 0, linking A to B
    // sets B to 1; then linking B to A sets A to 2, reaches B again through A's child, restores A
    // to 0 and returns [A, B].
    if ((childNode.getDepth() > parentNode.getDepth()) ||
        adjustLLC(parentNode, childNode, parentNode))
    {
      parentNode.addGraphChild(childNode);
      childNode.addGraphParent(parentNode);
      return null;
    }

    // A fresh list keeps the next report from including these keys.
    Collection loopList = m_loopList;
    m_loopList = new LinkedList();
    return loopList;
  }

  public Collection joinNodes(Object parentObject, Object childObject)
  {
    // Merges the parent node into the child node, which inherits the parent's other children and
    // parents, and remaps parentObject to it; returns null, or the cycle keys with the links left
    // unchanged.
    GraphNode parentNode = (GraphNode)m_allNodes.get(parentObject);

    if (parentNode == null)
    {
      throw new IllegalArgumentException(Translate.format("pp.ag.ArgException2", parentObject.toString()));
    }

    GraphNode childNode = (GraphNode)m_allNodes.get(childObject);

    if (childNode == null)
    {
      throw new IllegalArgumentException(Translate.format("pp.ag.ArgException2", childObject.toString()));
    }

    GraphNode candidateNode;

    // first make sure we are not going to have a cycle; as in addLink, a child already deeper
    // than the new parent keeps its depth
    for (Iterator iter = parentNode.getGraphChildIterator(); iter.hasNext(); )
    {
      candidateNode = (GraphNode)iter.next();

      // Each other child must end deeper than the merged node; adjustLLC fails if that child
      // already leads back to childNode.
      if ((candidateNode != childNode) &&
          (candidateNode.getDepth() <= childNode.getDepth()) &&
          !adjustLLC(childNode, candidateNode, childNode))
      {
        Collection loopList = m_loopList;
        m_loopList = new LinkedList();
        return loopList;
      }
    }

    // Move the old parent's children to the new parent
    for (Iterator iter = parentNode.getGraphChildIterator(); iter.hasNext(); )
    {
      candidateNode = (GraphNode)iter.next();
      if (candidateNode == childNode)
      {
        continue;
      }

      childNode.addGraphChild(candidateNode);
      candidateNode.addGraphParent(childNode);
    }

    // Now move parents from old parent to new parent
    for (Iterator iter = parentNode.getGraphParentIterator(); iter.hasNext(); )
    {
      GraphNode grandParentNode = (GraphNode)iter.next();

      // The grandparent drops its link to the old node and points at the merged one instead.
      grandParentNode.deleteGraphChild(parentNode);
      grandParentNode.addGraphChild(childNode);
      childNode.addGraphParent(grandParentNode);
    }

    // The old parent is gone, so it is no longer a parent of the merged node
    ((GraphNodeImpl)childNode).m_parents.remove(parentNode);

    // Now clean up
    m_allNodes.put(parentObject, childNode);

    return null;
  }

  public Collection joinNodes(Object parentObject, Object childObject, Object grandchildObject)
  {
    // Both keys end up on the grandchild's node; the second merge runs only if the first found no
    // cycle.
    Collection loopList = joinNodes(childObject, grandchildObject);

    if (loopList == null)
    {
      loopList = joinNodes(parentObject, grandchildObject);
    }

    return loopList;
  }


  public int getDepth(Object obj)
  {
    GraphNode node = (GraphNode)m_allNodes.get(obj);

    if (node == null)
    {
      return 0;
    }

    return node.getDepth();
  }

  public Object[] getSortedObjectArray()
  {
    // we can't just use TreeMap cause there are ties.
    Object[] sortedObjects = m_allNodes.keySet().toArray();
    // Arrays.sort on objects is stable, so keys with equal depths keep their key-set order.
    Arrays.sort(sortedObjects, new NodeComp(m_allNodes));
    return sortedObjects;
  }


  static class NodeComp implements Comparator
  {
    Map m_map;

    NodeComp(Map objToNodeMap)
    {
      m_map = objToNodeMap;
    }

    public int compare(Object o1, Object o2)
    {
      return ((GraphNode)m_map.get(o1)).getDepth() - ((GraphNode)m_map.get(o2)).getDepth();
    }

    public boolean equals(Object o1, Object o2)
    {
      return ((GraphNode)m_map.get(o1)).getDepth() == ((GraphNode)m_map.get(o2)).getDepth();
    }
  }

  public Collection depthFirstCollection()
  {
    // Only parentless nodes start a walk, and each node is added after its whole subtree; the set
    // keeps the first place an object was added, so every object comes before its ancestors.
    LinkedHashSet nodeSet = new LinkedHashSet();

    for(Iterator allIter = m_allNodes.values().iterator(); allIter.hasNext(); )
    {
      GraphNodeImpl node = (GraphNodeImpl)allIter.next();

      if (node.m_parents.size() > 0)
      {
        continue;
      }

      addChildren(node, nodeSet, "  ");
      nodeSet.add(node.getObject()); // add this node as well
    }

    return nodeSet;
  }

  private void addChildren(GraphNodeImpl node, LinkedHashSet nodeSet, String indent)
  {
    for(Iterator iter = node.m_children.iterator(); iter.hasNext();)
    {
      GraphNodeImpl child = (GraphNodeImpl)iter.next();
      addChildren(child, nodeSet, indent + "  ");
      nodeSet.add(child.getObject());
    }
  }


  /**
   * Returns false when the walk meets top again; each unwinding level restores its saved depth and
   * adds its parent's keys, so the list runs from the cycle's end back to top. It is called only
   * for a child no deeper than its parent, so depths only rise.
   */
  private boolean adjustLLC(GraphNode parent, GraphNode child, GraphNode top)
  {
    if (child == top)
    {
      // cycle
      // make a cycle collection for processing
      addObjectsToLoopList(parent);
      return false;
    }

    int saveDepth = child.getDepth();
    child.setDepth(parent.getDepth() + 1);

    for (Iterator iter = child.getGraphChildIterator(); iter.hasNext(); )
    {
      GraphNode lowerChild = (GraphNode)iter.next();

      // A child that is already deeper keeps its depth, and its subtree is skipped.
      if ((lowerChild.getDepth() > child.getDepth()) ||
          adjustLLC(child, lowerChild, top))
      {
        continue;
      }

      // we detected a cycle somewhere
      // reset our depth
      // put all objects from parent.objects into a loop list
      child.setDepth(saveDepth);
      addObjectsToLoopList(parent);
      return false;
    }

    return true;
  }

  private void addObjectsToLoopList(GraphNode parent)
  {
    // put all objects from parent.objects into a loop list
    if (m_entrySet == null)
    {
      // do it only if we have to
      m_entrySet = m_allNodes.entrySet();
    }

    // All keys sharing the node are added.
    for (Iterator entryIter = m_entrySet.iterator(); entryIter.hasNext();)
    {
      Map.Entry entry = (Map.Entry)entryIter.next();

      if (entry.getValue() == parent)
      {
        m_loopList.add(entry.getKey());
      }
    }
  }

  private static class GraphNodeImpl implements GraphNode
  {
    Collection m_children;
    Collection m_parents;
    int m_llc;
    Object m_obj;

    private GraphNodeImpl(Object obj)
    {
      // Sets store a repeated link once.
      m_children = new LinkedHashSet();
      m_parents = new LinkedHashSet();
      m_llc = 0;
      m_obj = obj;
    }

    public int getDepth()
    {
      return m_llc;
    }

    public void setDepth(int depth)
    {
      m_llc = depth;
    }

    public Iterator getGraphChildIterator()
    {
      return m_children.iterator();
    }

    public Iterator getGraphParentIterator()
    {
      return m_parents.iterator();
    }

    public void addGraphChild(GraphNode childNode)
    {
      m_children.add(childNode);
    }

    public void deleteGraphChild(GraphNode childNode)
    {
      m_children.remove(childNode);
    }

    public void addGraphParent(GraphNode parentNode)
    {
      m_parents.add(parentNode);
    }

    public Object getObject()
    {
      return m_obj;
    }
  }

  public static class CycleException extends Exception
  {
  	private static final long serialVersionUID = -966757526732112693L;

		public CycleException(String msg)
    {
      super(msg);
    }
  }

	public String toString()
	{
		String ret = "";
		Object[] all = this.getSortedObjectArray();

		for (int i = 0; i<all.length; i++)
		{
			GraphNode gNode = (GraphNode)this.m_allNodes.get(all[i]);

			// Two spaces per level: depth 2 gives four spaces.
			String pad = "";
			for (int j = gNode.getDepth(); j > 0; j--)
			{
				pad += "  ";
			}
			ret += (pad + all[i].toString() + "\n");

		}
		return ret;
	}
}
