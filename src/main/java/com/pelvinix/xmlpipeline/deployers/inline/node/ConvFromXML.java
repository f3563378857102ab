/*
 * Generates code for a node that converts XML to another format through the converter factory
 * `cFactory`, using the node's adapter URI. The Start fragment chooses a form by the source edge's
 * type. A SAX edge gets a ContentHandler, and an OutputStream edge gets an OutputStream, each for
 * the upstream code to write into. Any other edge gets one `convert` call from the source code to
 * the result code. The Net subclass does the same with a Stream, or an XmlWriter assigned to the
 * edge's declared variable. CLEANUP and FINISH are dummies, and createDependencies places START
 * between edge creation and edge closing.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.OutputStreamEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlWriterEdge;

public class ConvFromXML
extends NodeGen
{
	protected String m_uri;

	public ConvFromXML(ExecTree eTree, PipelineNode pipeNode)
	{
		super(eTree, pipeNode);
		m_uri = pipeNode.getAdapter();
		// Registering factory use lets the emitted code refer to `cFactory`.
		m_eTree.getManager().usesConverterFactory();

		// An empty adapter only reports an error; construction goes on and code is still
		// generated.
		if (m_uri.length() == 0)
			getDeployer().issueError(getPipelineNode(),
				Translate.format("pp.sn.WillFail2"));

		// createFragments runs first so the Net override can install its own Start. The two dummy
		// fragments are set afterwards.
		createFragments();
		setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
		setFragment(FINISH_IDX, new CodeGen.DummyFragment());
	}

	public int getOutputPortType()
	{
		return Tables.OUT_CONVFROM;
	}

	public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
	{
		return Tables.IN_CONVFROM;
	}

	protected void createFragments()
	{
		setFragment(START_IDX, new Start());
	}

	public void createDependencies()
	{
		// Inline generation needs a source edge, so a node without one is rejected here.
		if (getDefaultSourceEdge() == null)
			throw new InlineUnsupportedException(getPipelineNode(),
				Translate.format("pp.id.Unsupport4"));

		// Order this node's own fragments
		createDependency(FINISH_IDX,
			START_IDX);

		createDependency(CLEANUP_IDX,
			FINISH_IDX);

		// Order against the source and sink edges
		createDependency(CLEANUP_IDX,
			getDefaultSinkEdge(), CLOSE_RESULT_IDX);
		createDependency(CLEANUP_IDX,
			getDefaultSourceEdge(), CLOSE_SOURCE_IDX);

		// Neither edge may close before this node's START has emitted the code that uses it.
		createDependency(getDefaultSourceEdge(), CLOSE_SOURCE_IDX, this,
			START_IDX);
		createDependency(getDefaultSinkEdge(), CLOSE_RESULT_IDX, this,
			START_IDX);

		// START waits for the source and sink to be created, because its emitted code embeds their
		// source and result expressions.
		createDependency(START_IDX, getDefaultSourceEdge(),
			CREATE_SOURCE_IDX);
		createDependency(START_IDX,
			getDefaultSinkEdge(), CREATE_RESULT_IDX);
	
		// When the source pushes into this node (XmlWriterEdge returns true), FINISH also waits
		// for the writer to be closed.
		if (getDefaultSourceEdge().pushesDataToSinkNode())
			createDependency(FINISH_IDX,
				getDefaultSourceEdge(), CLOSE_RESULT_IDX);
	}

	/**
	 * @return whether the adapter requires a binary result
	 */
 
	public boolean requiresBinaryResult()
	{
		// The converter: prefix may be left out of the adapter URI.
		AdapterUrl adapter = (AdapterUrl)StUrl.newInstance(m_uri.startsWith("converter:") ? m_uri : "converter:" + m_uri);
		return adapter.requiresBinaryResult();
	}

	/**
	 * @return the name of the handler
	 */

	public String getContentHandlerCode()
	{
		// The name must match the variable declared in Start's SAX branch. For example, unique
		// name `n2` gives `n2_Handler`.
		return m_uniqueName + "_Handler";
	}

	/**
	 * @return the name of the output stream variable
	 */

	public String getOutputStreamCode(boolean throwException)
	{
		// The flag is not used; the name matches the OutputStream branch of Start, as in
		// `n2_input`.
		return m_uniqueName + "_input";
	}

	public class Start
	extends CodeFrag
	{
		public void emitFragment()
		{
			if (getDefaultSourceEdge() instanceof SAXEdge)
			{
				addImport("org.xml.sax.ContentHandler");

				emit();
				emitLog("Initializing %0%", m_uniqueName);
				// The handler is created with the sink's result ahead of the source code, so the
				// source can push SAX events into it.
				emit("ContentHandler %0%_Handler = " +
					"cFactory.newConvertFromXML(%1%).getContentHandler(%2%);",
					m_uniqueName, JavaDeployer.makeStringArg(m_uri),
					getDefaultSinkEdge().getResultCode());
			}
			else
			if (getDefaultSourceEdge() instanceof OutputStreamEdge)
			{
				emit();
				emitLog("Initializing %0%", m_uniqueName);
				emit("OutputStream %0%_input = " +
					"cFactory.newConvertFromXML(%1%).getOutputStream(%2%);",
					m_uniqueName, JavaDeployer.makeStringArg(m_uri),
					getDefaultSinkEdge().getResultCode());
			}
			else
			{
				emit();
				emitLog("Running node %0%", m_uniqueName);
				// With a pull-style or other source, the whole conversion happens in this single
				// emitted call.
				emit("cFactory.newConvertFromXML(%0%).convert(%1%, %2%);",
					JavaDeployer.makeStringArg(m_uri),
					getDefaultSourceEdge().getSourceCode(),
					getDefaultSinkEdge().getResultCode());
			}
		}
	}

	/**
	 * NOTE: This is only instantiated for .Net runtime
	 */

	public static class Net
	extends ConvFromXML
	{
		public Net(ExecTree eTree, PipelineNode pipeNode)
		{
			super(eTree, pipeNode);
		}

		protected void createFragments()
		{
			setFragment(START_IDX, new Start());
		}

		public class Start
		extends CodeFrag
		{
			public void emitFragment()
			{
				if (getDefaultSourceEdge() instanceof OutputStreamEdge)
				{
					emit();
					emitLog("Initializing %0%", m_uniqueName);
					emit("Stream %0%_input = " +
						"cFactory.CreateConvertFromXml(%1%).GetOutputStream(%2%);",
						m_uniqueName, JavaDeployer.makeStringArg(m_uri),
						getDefaultSinkEdge().getResultCode());
				}
				else
				if (getDefaultSourceEdge() instanceof XmlWriterEdge)
				{
					emit();
					emitLog("Initializing %0%", m_uniqueName);
					// The writer is assigned to the source edge's declaration expression, so the
					// upstream code writes through that variable.
					emit("%0% = " +
						"cFactory.CreateConvertFromXml(%1%).GetXmlWriter(%2%);",
						getDefaultSourceEdge().getDeclare(), JavaDeployer.makeStringArg(m_uri),
						getDefaultSinkEdge().getResultCode());
				}
				else
				{
					emit();
					emitLog("Running node %0%", m_uniqueName);
					emit("cFactory.CreateConvertFromXml(%0%).Convert(%1%, %2%);",
						JavaDeployer.makeStringArg(m_uri),
						getDefaultSourceEdge().getSourceCode(),
						getDefaultSinkEdge().getResultCode());
				}
			}
		}
	}
}
