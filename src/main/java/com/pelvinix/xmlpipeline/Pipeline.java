package com.pelvinix.xmlpipeline;

import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.AcyclicGraph;
import com.pelvinix.xmlpipeline.runtime.Processors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads a pipeline document: its node and edge elements, and the execution element that names
 * the processor of each kind of operation ("XSLT", "XQuery", "Validate", "FO") and the XQuery
 * collections.
 */
public class Pipeline {

	/**
	 * Anything an error message can point at: a node or a port.
	 */
	public static interface Taggable {
		String getTag();
		String getName();
	}

	private StUrl m_url;
	private Deployer.ErrorHandler m_handler;
	private PipelineNode.PipelineNodeFactory m_nodeFactory;
	private PipelineEdge.PipelineEdgeFactory m_edgeFactory;
	/**
	 * Holds only nodes that parsed; its depths order m_nodes at the end of buildPipeline.
	 */
	private AcyclicGraph m_graph = new AcyclicGraph();
	private List m_nodes = new ArrayList();
	/**
	 * Holds only edges that linked without error.
	 */
	private List m_edges = new LinkedList();
	/**
	 * Keeps document order; a repeated name replaces the value but keeps its first position.
	 */
	private Map m_execProperties = new LinkedHashMap();
	/**
	 * Parallel to m_collectionUrls: index i of each list comes from the same collection element.
	 */
	private List m_collectionNames = new ArrayList();
	private List m_collectionUrls = new ArrayList();

	public Pipeline(StUrl url, Deployer.ErrorHandler handler,
					PipelineNode.PipelineNodeFactory nodeFactory,
					PipelineEdge.PipelineEdgeFactory edgeFactory) {
		m_url = url;
		m_handler = handler;
		m_nodeFactory = nodeFactory;
		m_edgeFactory = edgeFactory;
	}

	/**
	 * Reads the document; errors are reported against the taggable, which may be null. Returns
	 * false when the document can't be read or a node or edge is bad.
	 */
	public boolean buildPipeline(Taggable taggable) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any failure to open or parse, not only an XML error, is reported as CantRead, and
			// nothing is read.
			root = factory.newDocumentBuilder().parse(m_url.getCanonical()).getDocumentElement();
		} catch (Exception e) {
			m_handler.issueError(taggable, Translate.format("pp.pl.CantRead", m_url.getCanonical(), e.toString()));
			return false;
		}
		boolean ok = true;
		Map allNodes = new HashMap();
		// Edges wait until all nodes are read, so an edge may name a node that comes after it in
		// the document.
		List edgeElements = new LinkedList();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element))
				continue;
			Element el = (Element) child;
			if (el.getTagName().equals("execution")) {
				// Each execution element is read; a later property of the same name overrides an
				// earlier one.
				readExecution(el);
			} else if (el.getTagName().equals("edge")) {
				edgeElements.add(el);
			} else if (el.getTagName().equals("node")) {
				PipelineNode node = m_nodeFactory.newPipelineNode(el.getAttribute("Operation"));
				// A bad node stays out of the map and graph, so edges naming it fail with NoNode;
				// reading goes on to report further errors.
				if (!node.parseElement(el, this)) {
					m_handler.issueError(taggable, Translate.format("pp.pl.BadNode", el.getAttribute("ID")));
					ok = false;
					continue;
				}
				m_nodes.add(node);
				allNodes.put(node.getID(), node);
				m_graph.addNode(node);
			}
		}
		for (Iterator iter = edgeElements.iterator(); iter.hasNext(); ) {
			// A failing edge is reported and left out of m_edges; the loop goes on so every bad
			// edge is reported.
			PipelineEdge edge = m_edgeFactory.newPipelineEdge(m_graph);
			try {
				edge.parseElement((Element) iter.next(), allNodes);
				m_edges.add(edge);
			} catch (AcyclicGraph.CycleException e) {
				m_handler.issueError(taggable, e.getMessage());
				ok = false;
			} catch (IllegalArgumentException e) {
				m_handler.issueError(taggable, e.getMessage());
				ok = false;
			}
		}
		// Sources come first: a stable sort by graph depth keeps document order among equals.
		Collections.sort(m_nodes, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Every node in m_nodes was added to m_graph, so each has a depth.
				return m_graph.getDepth(o1) - m_graph.getDepth(o2);
			}
		});
		// On false the nodes that parsed are still sorted and the good edges kept.
		return ok;
	}

	private void readExecution(Element execution) {
		for (Node child = execution.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (!(child instanceof Element))
				continue;
			Element el = (Element) child;
			if (el.getTagName().equals("property")) {
				m_execProperties.put(el.getAttribute("name"), el.getAttribute("value"));
			} else if (el.getTagName().equals("collection")) {
				m_collectionNames.add(el.getAttribute("name"));
				m_collectionUrls.add(el.getAttribute("url"));
			}
		}
	}

	/**
	 * Nodes in dependency order, sources first.
	 */
	public Iterator getNodeIterator() {
		return m_nodes.iterator();
	}

	public Iterator getEdgeIterator() {
		return m_edges.iterator();
	}

	/**
	 * Maps each kind of operation to the serial name of its processor, in document order.
	 */
	public Map getExecProperties() {
		// The map itself, so a change made through it changes getProcessorCode.
		return m_execProperties;
	}

	/**
	 * The processor ID chosen for a kind of operation, or 0 when the document names none.
	 */
	public int getProcessorCode(String kind) {
		// A missing kind gives 0 without asking Processors.
		String serialName = (String) m_execProperties.get(kind);
		if (serialName == null)
			return 0;
		return Processors.DeserializeProcessor(serialName);
	}

	/**
	 * The processor ID of an operation code: FO, XSLT, XQuery and validate nodes have one.
	 */
	public int getProcessorCode(int operation) {
		// Every other operation, such as a stop node, gives 0.
		switch (operation) {
		case PipelineNode.OP_FOP:
			return getProcessorCode("FO");
		case PipelineNode.OP_XSLT:
			return getProcessorCode("XSLT");
		case PipelineNode.OP_XQUERY:
			return getProcessorCode("XQuery");
		case PipelineNode.OP_VALIDATE:
			return getProcessorCode("Validate");
		default:
			return 0;
		}
	}

	public void switchXsltToSaxon() {
		// Replaces any XSLT entry; a new key is placed last in the order.
		m_execProperties.put("XSLT", Processors.SerializeProcessor(Processors.SAXON_PROCESSOR));
	}

	public String[] getXQueryCollectionUrls() {
		// A new array on each call, in collection document order.
		return (String[]) m_collectionUrls.toArray(new String[m_collectionUrls.size()]);
	}

	public String[] getXQueryCollectionNames() {
		return (String[]) m_collectionNames.toArray(new String[m_collectionNames.size()]);
	}
}
