package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * Represents the edge that is used to pass XML data from one node to another
 * using a Saxon TinyTree.
 */
public class TinyTreeEdge extends EdgeGen {
	/**
	 * This constructor will allocate a unique name for this tinyTree
	 * edge and attach the various code fragments for manipulating the edge.
	 */
	public TinyTreeEdge(ExecTree eTree, NodeGen source, NodeGen sink) {
		// The name from the shared variable set keeps the _handler and _tinyBuilder locals of this
		// edge distinct from those of other edges.
		super(eTree, eTree.m_variableSet.getUniqueName("temp"), source, sink);
		// Not used for tiny tree edges.
		setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());			
		// Create the TransformerHandler and TinyBuilder that receive
		// the output of the source node.
		setFragment(CREATE_RESULT_IDX, new CreateResult());	
		// Not used for tiny tree edges.
		setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());			
		// Not used for tiny tree edges.
		setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
		// The emitted code casts tFactory to SAXTransformerFactory, so the manager must be told a
		// transformer factory variable is needed.
		m_eTree.getManager().usesXsltFactory();			
	}
	public void createDependencies() {
		// Tie this edge to the corresponding fragment of the source node.
		createDependency(CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
		addImport("javax.xml.transform.sax.TransformerHandler");
		addImport("javax.xml.transform.sax.SAXTransformerFactory");
		addImport("net.sf.saxon.tinytree.TinyBuilder");
	}
	public boolean isParsedXML() {
		return true;
	}
	public boolean usesSAX() {
		return true;
	}
	/**
	 * Create the TransformerHandler and TinyBuilder that pass the output of the
	 * source node into a TinyTree data structure.
	 */
	public class CreateResult extends CodeFrag {
		public void emitFragment() {
			emit();
			emit("// Accept the output from node %0% and convert it to a Saxon TinyTree.", getSourceNode().getName());
			// The cast succeeds only if the factory supports SAX, which is why usesSAX() returns
			// true.
			emit("TransformerHandler %0%_handler = ((SAXTransformerFactory)tFactory).newTransformerHandler();", m_uniqueName);
			emit("TinyBuilder %0%_tinyBuilder = new TinyBuilder();", m_uniqueName);
			emit("%0%_handler.setResult(%0%_tinyBuilder);", m_uniqueName);
		}
	}
	
	/**
	 * Returns the code for the result of the source node to be used 
	 * as the source input for the sink node. The <code>addImport()</code> method
	 * is called to add the appropriate <code>javax.xml.transform.sax.SAXResult</code>
	 * symbol to the import list.
	 */
	public String getResultCode() {
		addImport("javax.xml.transform.sax.SAXResult");
		return "new SAXResult("+m_uniqueName+"_handler)";
	}
	
	/**
	 * Returns the code for the source reference for this edge to be used as the
	 * input for the sink node.
	 */
	public String getSourceCode() {
		// Node 0 of the TinyTree is the document root, so the sink reads the whole document the
		// source wrote.
		return m_uniqueName+"_tinyBuilder.getTree().getNode(0)";
	}
	
	public String getDOMRValue(boolean throwException) {
		return m_uniqueName+"_tinyBuilder.getTree().getNode(0)";
	}
	
	public String getRValue() {
		return m_uniqueName+"_handler";
	}
}
