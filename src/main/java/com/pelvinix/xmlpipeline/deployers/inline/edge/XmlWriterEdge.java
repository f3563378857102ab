/*
 * An edge where the source node pushes XML into a writer that the sink side supplies. The create
 * fragments and the source-close fragment are dummies. Ordering: result creation waits for the
 * sink iterator's START. That iterator's CLEANUP waits for the source node's CLEANUP. Closing the
 * result waits for the source node's FINISH, so the writer is closed only after all writing is
 * done. The Net variant reads the sink node's input expression as the writer and emits `Close()`
 * on it.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

public class XmlWriterEdge
extends EdgeGen
{
	protected NodeGen m_sinkNode;

	public XmlWriterEdge(ExecTree eTree, NodeGen source, NodeGen sink)
	{
		super(eTree, eTree.m_variableSet.getUniqueName("writer"),
			source, sink);
		// The sink is kept here because Net's getRValue asks it for its input expression.
		m_sinkNode = sink;
		// createFragments runs before the three dummies are set, so anything a subclass puts at
		// those slots is overwritten. Net's CLOSE_RESULT fragment is not one of them and survives.
		createFragments();
		setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
		setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
		setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
	}

	protected void createFragments()
	{
	}

	public void createDependencies()
	{
		createDependency(CREATE_RESULT_IDX, getSinkNodeIterator(),
			START_IDX);
		createDependency(getSinkNodeIterator(), CLEANUP_IDX,
			getSourceNode(), CLEANUP_IDX);
		createDependency(CLOSE_RESULT_IDX, getSourceNode(),
			FINISH_IDX);
	}

	public boolean isParsedXML()
	{
		return true;
	}

	/**
	 * Returning true makes ConvFromXML delay its FINISH until this edge's CLOSE_RESULT.
	 */
	public boolean pushesDataToSinkNode()
	{
		return true;
	}

	/**
	 * NOTE: This is only instantiated for .Net runtime
	 */

	public static class Net
	extends XmlWriterEdge
	{
		public Net(ExecTree eTree, NodeGen source, NodeGen sink)
		{
			super(eTree, source, sink);
		}

		protected void createFragments()
		{
			setFragment(CLOSE_RESULT_IDX, new CloseResult());
		}

		public String getRValue()
		{
			return m_sinkNode.getSinkNodeInputRValue();
		}

		public String getXmlWriterTarget(boolean throwException)
		{
			return getRValue();
		}

		public String getDataType()
		{
			addImport("System.Xml");
			return "XmlWriter";
		}

		public class CloseResult
		extends CodeFrag
		{
			public void emitFragment()
			{
				emit("%0%.Close();", getRValue());
			}
		}
	}
}
