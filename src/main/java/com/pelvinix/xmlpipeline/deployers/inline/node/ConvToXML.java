package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.OutputStreamEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlReaderEdge;

/**
 *	ConvToXML -- the node that invokes a Stylus Studio Adapter to XML translator.
 */
public class ConvToXML extends NodeGen
{
	protected String m_uri;
	protected String m_relativeConfigPath;

	/**
	 *	Constructor:
	 */
	public ConvToXML(ExecTree eTree, PipelineNode pipeNode)
	{
		super(eTree, pipeNode);

		m_uri = pipeNode.getAdapter();
		// Every instance needs the shared converter factory, since each Start branch emits a call
		// on cFactory.
		m_eTree.getManager().usesConverterFactory();

		// createFragments is virtual, so Net installs its own Declare and Start here; fragments 0
		// and 3 must be set before the placeholder stages 4 and 5.
		createFragments();
		// Placeholder fragments for the remaining stages:
		setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
		setFragment(FINISH_IDX, new CodeGen.DummyFragment());

		// It's an error if there isn't an adapter descriptor:
		if(m_uri.length() == 0)
			getDeployer().issueError(getPipelineNode(), Translate.format("pp.sn.WillFail2"));

		// A relative config path is resolved against baseURI at run time; the converter: prefix
		// may be left out of the adapter URI:
		StUrl adapterUrl = StUrl.newInstance(m_uri.startsWith("converter:") ? m_uri : "converter:" + m_uri);
		// Only an adapter URI with a config URL can hold a relative path; the generated code needs
		// baseURI only in that case.
		if(adapterUrl instanceof AdapterUrl && ((AdapterUrl)adapterUrl).hasConfigUrl())
		{
			String configPath = ((AdapterUrl)adapterUrl).getConfigUrl().getLocalFilePath();
			// An absolute or non-local config path is left inside m_uri and is embedded verbatim
			// by Declare.
			if(configPath != null && !StUrl.isAbsolutePath(configPath))
			{
				m_relativeConfigPath = configPath;
				m_eTree.getManager().usesBaseURI();
			}
		}
	}

	public int getOutputPortType()
	{
		return Tables.OUT_CONVTO;
	}

	public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
	{
		return Tables.IN_CONVTO;
	}

	protected void createFragments()
	{
		setFragment(DECLARE_IDX, new Declare());
		setFragment(START_IDX, new Start());
	}

	/**
	 * Both a sink and a source edge are required; a missing sink is reported first, and either
	 * error stops any dependency from being created.
	 */
	public void createDependencies()
	{
		if(getDefaultSinkEdge() == null)
		{
			issueError(Translate.format("pp.sn.NoOutput"));
			return;
		}
		else
		if(getDefaultSourceEdge() == null)
		{
			issueError(Translate.format("pp.sn.NoInput"));
			return;
		}
		else
		{
			// Stage order within this node is Declare (0), then Start (3), then 4, then 5.
			createDependency(START_IDX, DECLARE_IDX);			// Declare -> Start
			createDependency(FINISH_IDX, START_IDX);
			createDependency(CLEANUP_IDX, FINISH_IDX);

			// Dependencies between this node's stages and its edges:
			createDependency(CLEANUP_IDX, getDefaultSinkEdge(), CLOSE_RESULT_IDX);
			createDependency(CLEANUP_IDX, getDefaultSourceEdge(), CLOSE_SOURCE_IDX);
			createDependency(getDefaultSourceEdge(), CLOSE_SOURCE_IDX, this, START_IDX);
			createDependency(getDefaultSinkEdge(), CLOSE_RESULT_IDX, this, START_IDX);

			// Start waits on stage 8 of the source edge and stage 9 of the sink edge, so edge
			// setup code comes before the converter call that uses it.
			createDependency(START_IDX, getDefaultSourceEdge(), CREATE_SOURCE_IDX);

			createDependency(START_IDX, getDefaultSinkEdge(), CREATE_RESULT_IDX);

			// A source edge that pushes data gets an extra dependency on stage 4:
			if(getDefaultSourceEdge().pushesDataToSinkNode())
				createDependency(
					FINISH_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);

			// If the sink node is a variable, then its name must be set because the name must appear in the declaration, and
			// we can't wait for the START stage to assign it.
			if(getDefaultSinkEdge() instanceof XmlReaderEdge)
				getDefaultSinkEdge().setVariableName(m_uniqueName + "_result");
		}
	}

	/**
	 *	INTERNAL USE:
	 *	Returns the code that obtains the ContentHandler of this node's source.
	 */
	public String getContentHandlerCode()
	{
		return m_uniqueName + "_Source.getXMLReader().getContentHandler()";
	}

	/**
	 *	INTERNAL USE:
	 *	This method returns the code for an edge that this node can interrogate to
	 *	obtain an OutputStream through which to write the document.
	 */
	public String getOutputStreamCode(boolean throwException)
	{
		return m_uniqueName + "_input";
	}

	/**
	 *	INTERNAL USE:
	 *	Called to fix-up unconnected output ports.
	 *	This implementation creates a sink that reads and discards the contents generated by this node via SAX.
	 */
	public EdgeGen createDummySinkEdge(PipelineNode.PortInfo info)
	{
		return new SAXEdge.DiscardSAXEdge(m_eTree, this);
	}

	/**************************************************************************
	 *	Variable/Ordering fragments:
	 **************************************************************************/
	/**
	 *	Declare the converter URI string used by this node.
	 */
	public class Declare extends CodeFrag.DeclareFrag
	{
		/**
		 * The declared name, m_uniqueName plus "_conv", is what every Start branch passes to the
		 * converter factory.
		 */
		public void emitFragment()
		{
			// If the config path is relative, the converter URI is resolved against baseURI:
			if(m_relativeConfigPath != null)
				declare("final String", m_uniqueName + "_conv",
					"\"converter:\" + baseURI.resolve(%0%).toString()",
					JavaDeployer.makeUrlArg(m_relativeConfigPath));
			else // Otherwise, embed the whole URI as a string:
				declare("final String", m_uniqueName + "_conv", JavaDeployer.makeStringArg(m_uri));
		}
	}

	/**
	 *	Emits the code that runs the converter: it either creates an OutputStream for the source,
	 *	creates a reader for the sink, or performs a single .convert() call.
	 */
	public class Start extends CodeFrag
	{
		/**
		 * Branch order matters: an OutputStreamEdge source takes precedence, even when the sink is
		 * an XmlReaderEdge.
		 */
		public void emitFragment()
		{
			emit();

			if(getDefaultSourceEdge() instanceof OutputStreamEdge)
			{
				emitLog("Initializing %0%", m_uniqueName);
				emit(
					"OutputStream %0%_input = cFactory.newConvertToXML(%0%_conv).getOutputStream(%1%);",
					m_uniqueName,
					getDefaultSinkEdge().getResultCode());
			}
			else
			if(getDefaultSinkEdge() instanceof XmlReaderEdge)
			{
				emitLog("Initializing %0%", m_uniqueName);
				emit(
					"%0% = cFactory.newConvertToXML(%1%_conv).getXMLStreamReader(%2%);",
					getDefaultSinkEdge().getDeclare(),
					m_uniqueName,
					getDefaultSourceEdge().getSourceCode());
			}
			else
			{
				emitLog("Running node %0%", m_uniqueName);
				emit(
					"cFactory.newConvertToXML(%0%_conv).convert(%1%, %2%);",
					m_uniqueName,
					getDefaultSourceEdge().getSourceCode(),
					getDefaultSinkEdge().getResultCode());
			}
		}
	}

	/**
	 *	Class Net -- concrete class for .NET platform
	 */
	public static class Net extends ConvToXML
	{
		/**
		 *	Constructor:
		 */
		public Net(ExecTree eTree, PipelineNode pipeNode)
		{
			super(eTree, pipeNode);
		}

		protected void createFragments()
		{
			setFragment(DECLARE_IDX, new Declare());
			setFragment(START_IDX, new Start());
		}

		/**************************************************************************
		 *	Variable/Ordering fragments:
		 **************************************************************************/
		/**
		 */
		public class Declare extends CodeFrag.DeclareFrag
		{
			/**
			 * This emits C#; the relative config path is resolved with new Uri(baseURI, path).
			 */
			public void emitFragment()
			{
				// If the config path is relative, the converter URI is resolved against baseURI:
				if(m_relativeConfigPath != null)
					declare(
						"String", m_uniqueName + "_conv",
						"\"converter:\" + new Uri(baseURI, %0%).AbsoluteUri",
						JavaDeployer.makeUrlArg(m_relativeConfigPath));
				else // Otherwise, embed the whole URI as a string:
					declare("String", m_uniqueName + "_conv", JavaDeployer.makeStringArg(m_uri));
			}
		}

		public class Start extends CodeFrag
		{
			/**
			 * The XmlReaderToXdmNode case must be tested before plain XmlReaderEdge, because
			 * otherwise the more general test would catch it first.
			 */
			public void emitFragment()
			{
				emit();

				if(getDefaultSourceEdge() instanceof OutputStreamEdge)
				{
					emit("// Create an OutputStream to send data to node %0%", m_uniqueName);
					emit(
						"Stream %0%_input = cFactory.CreateConvertToXml(%0%_conv).GetOutputStream(%1%);",
						m_uniqueName,
						getDefaultSinkEdge().getResultCode());
				}
				else
				if(getDefaultSinkEdge() instanceof XmlReaderEdge.XmlReaderToXdmNode)
				// The node builds an XdmNode directly.
				{
					addImport("System.Xml");
					emitLog("Running node %0%", m_uniqueName);

					// The XdmNode is declared outside the using block so it stays in scope after
					// the reader is disposed.
					emit("XdmNode %0%;", getDefaultSinkEdge().getRValue());
					emit("using (XmlReader rdr = cFactory.CreateConvertToXml(%0%_conv).GetXmlReader(%1%)) {",
						m_uniqueName,
						getDefaultSourceEdge().getSourceCode());
					emit("\t%0% = processor.NewDocumentBuilder().Build(rdr);",
						getDefaultSinkEdge().getRValue());
					emit("}");
				}
				else
				if(getDefaultSinkEdge() instanceof XmlReaderEdge)
				// The sink reads the result through an XmlReader.
				{
					emit("// Get an XmlReader to read the result data from node %0%", m_uniqueName);
					emit(
						"%0% = cFactory.CreateConvertToXml(%1%_conv).GetXmlReader(%2%);",
						getDefaultSinkEdge().getDeclare(),
						m_uniqueName,
						getDefaultSourceEdge().getSourceCode());
				}
				else
				{
					emitLog("Running node %0%", m_uniqueName);
					emit(
						"cFactory.CreateConvertToXml(%0%_conv).Convert(%1%, %2%);",
						m_uniqueName,
						getDefaultSourceEdge().getSourceCode(),
						getDefaultSinkEdge().getResultCode());
				}
			}
		}
	}

}
