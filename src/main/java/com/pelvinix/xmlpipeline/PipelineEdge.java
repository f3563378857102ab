package com.pelvinix.xmlpipeline;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.AcyclicGraph;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An edge parsed from one edge element: it carries the data of a source node's output port to a
 * sink node's input port. The attributes source_node and source_port, sink_node and sink_port
 * hold the IDs of the nodes and ports.
 */
public class PipelineEdge {
	protected AcyclicGraph m_graph;
	protected String m_ID;
	protected PipelineNode m_sourceNode;
	protected PipelineNode m_sinkNode;
	protected PipelineNode.PortInfo m_sourcePortInfo;
	protected PipelineNode.PortInfo m_sinkPortInfo;

	public PipelineEdge(AcyclicGraph graph) {
		m_graph = graph;
	}

	/**
	 * Links the ports named by the element; allNodes maps node IDs to nodes. Throws
	 * IllegalArgumentException for an unknown node or port, and CycleException when the link
	 * would close a loop.
	 */
	public void parseElement(Element el, Map allNodes) throws AcyclicGraph.CycleException {
		m_ID = el.getAttribute("ID");
		// Both nodes are looked up before either port, so an unknown node is reported before an
		// unknown port.
		m_sourceNode = getNode(allNodes, el.getAttribute("source_node"));
		m_sinkNode = getNode(allNodes, el.getAttribute("sink_node"));
		String sourcePort = el.getAttribute("source_port");
		m_sourcePortInfo = m_sourceNode.getOutputPortInfoById(sourcePort);
		if (m_sourcePortInfo == null)
			throw new IllegalArgumentException(Translate.format("pp.pl.NoPort", m_ID, sourcePort, m_sourceNode.getID()));
		String sinkPort = el.getAttribute("sink_port");
		m_sinkPortInfo = m_sinkNode.getInputPortInfoById(sinkPort);
		if (m_sinkPortInfo == null)
			throw new IllegalArgumentException(Translate.format("pp.pl.NoPort", m_ID, sinkPort, m_sinkNode.getID()));

		// The link is tried only after both ports are found, so a bad port leaves the graph
		// unchanged. A non-null result lists the nodes on the loop.
		Collection loop = m_graph.addLink(m_sourceNode, m_sinkNode);
		if (loop != null) {
			String names = "";
			for (Iterator iter = loop.iterator(); iter.hasNext(); )
				names += " " + ((PipelineNode) iter.next()).getName();
			throw new AcyclicGraph.CycleException(Translate.format("pp.pl.Cycle", m_ID, names.trim()));
		}
		// Ports record the edge only after the link succeeds, so a failing edge is never attached
		// to a port.
		m_sourcePortInfo.addOutputEdge(this);
		m_sinkPortInfo.addInputEdge(this);
	}

	private PipelineNode getNode(Map allNodes, String id) {
		PipelineNode node = (PipelineNode) allNodes.get(id);
		if (node == null)
			throw new IllegalArgumentException(Translate.format("pp.pl.NoNode", m_ID, id));
		return node;
	}

	/**
	 * The node the data comes from.
	 */
	public PipelineNode getInputNode() {
		return m_sourceNode;
	}

	/**
	 * The node the data goes to.
	 */
	public PipelineNode getOutputNode() {
		return m_sinkNode;
	}

	/**
	 * The source node's output port.
	 */
	public PipelineNode.PortInfo getInputPortInfo() {
		return m_sourcePortInfo;
	}

	public PipelineNode.PortInfo getSinkPortInfo() {
		return m_sinkPortInfo;
	}

	/**
	 * True when the data goes to a stop node.
	 */
	public boolean isStop() {
		return m_sinkNode.getOperation() == PipelineNode.OP_STOP;
	}

	public String toString() {
		return "Edge " + m_ID + ": " + m_sourceNode.getName() + "." + m_sourcePortInfo.getPortName()
			+ " -> " + m_sinkNode.getName() + "." + m_sinkPortInfo.getPortName();
	}

	public static interface PipelineEdgeFactory {
		PipelineEdge newPipelineEdge(AcyclicGraph graph);
	}
}
