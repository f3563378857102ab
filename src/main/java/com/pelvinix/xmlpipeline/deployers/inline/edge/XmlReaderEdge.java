/*
 * An edge that hands a pull reader from its source node to its sink: an XMLStreamReader in Java,
 * an XmlReader for .NET. Its create and close fragments are dummies, so it adds no setup or
 * teardown code. Source creation waits only for the source node's START, not its CLEANUP, so the
 * reader can be consumed while the producer is still running. XmlReaderToXdmNode adds an empty
 * declaration, orders result creation after it, and returns the reader expression as the XdmNode
 * code.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

public class XmlReaderEdge
extends EdgeGen
{
	public XmlReaderEdge(ExecTree eTree, NodeGen source, NodeGen sink)
	{
		// The unique name takes the `edge` prefix from the tree's shared variable set.
		super(eTree, eTree.m_variableSet.getUniqueName("edge"),
			source, sink);
		setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
		setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
		setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
		setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
	}

	public void createDependencies()
	{
		// The dependency is on START, because the reader exists once the producer has started.
		createDependency(CREATE_SOURCE_IDX, m_sourceNode,
			START_IDX);
	}

	public boolean isParsedXML()
	{
		return true;
	}

	public String getSourceCode()
	{
		addImport("com.ellefen.xmlconverter.XMLStreamReaderSource");

		return "new XMLStreamReaderSource(" +
			getRValue() + ")";
	}

	/**
	 * The import is added on each call, so any caller that asks for the type also gets the import
	 * registered.
	 */
	public String getDataType()
	{
		addImport("javax.xml.stream.XMLStreamReader");
		return "XMLStreamReader";
	}

	/**
	 * NOTE: This is only instantiated for .Net runtime
	 */

	public static class Net
	extends XmlReaderEdge
	{
		public Net(ExecTree eTree, NodeGen source, NodeGen sink)
		{
			super(eTree, source, sink);
		}

		public String getSourceCode()
		{
			addImport("ElleFen.XmlConverter");

			return "new XmlReaderSource(" +
				getRValue() + ")";
		}

		public String getDataType()
		{
			addImport("System.Xml");
			return "XmlReader";
		}
	}

	/**
	 * Edge whose reader is handed on directly as the XdmNode code.
	 */

	public static class XmlReaderToXdmNode
	extends XmlReaderEdge
	{
		public XmlReaderToXdmNode(ExecTree eTree,
			NodeGen source, NodeGen sink)
		{
			super(eTree, source, sink);
			// The declaration slot is replaced with an empty fragment, so no variable is declared
			// for this edge.
			setFragment(DECLARE_IDX, new Declare());
		}

		public void createDependencies()
		{
			// This override repeats the parent's START dependency and also makes result creation
			// wait for the empty declaration.
			createDependency(CREATE_RESULT_IDX,
				DECLARE_IDX);
			createDependency(CREATE_SOURCE_IDX, m_sourceNode,
				START_IDX);
		}

		public String getXdmNodeCode(boolean throwException)
		{
			return getRValue();
		}

		public class Declare
		extends CodeFrag.DeclareFrag
		{
			public void emitFragment()
			{
				// nothing to declare
			}
		}
	}
}
