/*
 * An edge that carries an XQuery sequence value from one node to the next. All four create and
 * close fragments are dummies, so the edge emits no setup or teardown code and only exposes its
 * variable. getSourceCode turns that value into a stream-reader source for the consumer. The Net
 * variant types the variable as `XdmValue` and passes it on unchanged as the sequence value.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

public class XQSequenceEdge
extends EdgeGen
{
	public XQSequenceEdge(ExecTree eTree, NodeGen source, NodeGen sink)
	{
		// The variable is named from the tree's shared unique-name set with a `temp` prefix, so
		// names do not collide across edges.
		super(eTree, eTree.m_variableSet.getUniqueName("temp"),
			source, sink);
		setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
		setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
		setFragment(CREATE_RESULT_IDX, new CodeGen.DummyFragment());
		setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
	}

	public void createDependencies()
	{
		// Consumers may read the variable only after the producing node has run through its
		// CLEANUP fragment, because the value is complete only then.
		createDependency(CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
	}

	public boolean isParsedXML()
	{
		return true;
	}

	public String getSourceCode()
	{
		addImport("com.ellefen.xmlconverter.XMLStreamReaderSource");

		// The sequence is exposed as a stream, then wrapped in XMLStreamReaderSource.
		return "new XMLStreamReaderSource(" +
			getRValue() + ".getSequenceAsStream())";
	}

	public String getDataType()
	{
		return "XQSequence";
	}

	public static class Net
	extends XQSequenceEdge
	{
		public Net(ExecTree eTree, NodeGen source, NodeGen sink)
		{
			super(eTree, source, sink);
		}

		public String getDataType()
		{
			return "XdmValue";
		}

		public String getXQSequenceRValue(boolean throwException)
		{
			return getRValue();
		}
	}
}
