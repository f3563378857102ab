/*
 * Generates code that copies a node's output to a file or URL. The constructor sorts the target
 * URI into one of four kinds: absolute file, local file, converter URL or other. It records the
 * kind in at most one flag and tells the manager when baseURI is needed. Declare emits a _path or
 * _uri variable, and Start emits a copy call that reads it, so Start must run after Declare. Net
 * emits .NET code for the same stages and adds the resolver when the target is a converter URL.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.StringInput;

/**
 *	CopyToUrlNode -- class that copies a node's output to a file or URL.
 */
public class CopyToUrlNode extends NodeGen
{
	/**
	 * Target URL as given; it is embedded as a literal or resolved against baseURI, depending on
	 * the flags below.
	 */
	protected String m_uri;
	/**
	 * Node whose cleanup stage must finish before the copy starts; it may be null.
	 */
	protected NodeGen m_parentNode;
	/**
	 * The three flags are tested in this order in the constructor, so at most one is true; if all
	 * are false, the URI is embedded unchanged.
	 */
	protected boolean m_isAbsoluteFile;
	protected boolean m_isLocalFile;
	protected boolean m_isResolvableConverter;

	/**
	 *	Constructor:
	 */
	public CopyToUrlNode(ExecTree eTree, String url, NodeGen parentNode)
	{
		super(eTree, "copyTo");

		m_uri = url;
		m_parentNode = parentNode;

		// Examine the URI, and see if it's absolute, or needs to be resolved to baseURI:
		if(FileHelpers.isAbsolute(url))
			m_isAbsoluteFile = true;
		else
		if(FileHelpers.isLocalFile(url, null))
		{
			m_isLocalFile = true;
			// A local relative path is resolved against baseURI in the generated code, so the
			// manager must declare baseURI.
			m_eTree.getManager().usesBaseURI();
		}
		else
		if(AdapterUrl.isConverter(url))
		{
			m_isResolvableConverter = true;
			// Converter URLs are also resolved against baseURI, in Declare.
			m_eTree.getManager().usesBaseURI();
		}

		// This is a virtual call, so a subclass such as Net installs its own Declare and Start
		// even while this constructor runs.
		createFragments();
		// Only Declare and Start emit code; the finish and cleanup stages stay empty but keep
		// their place in the ordering.
		setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
		setFragment(FINISH_IDX, new CodeGen.DummyFragment());
	}

	/**
	 * This node is linked to its parent rather than wired through ports, so both port-type queries
	 * throw.
	 */
	public int getOutputPortType()
	{
		throw unsupported("getOutputPortType()");
	}

	public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
	{
		throw unsupported("getInputPortType()");
	}

	protected void createFragments()
	{
		setFragment(DECLARE_IDX, new Declare());
		setFragment(START_IDX, new Start());
	}

	/**
	 * Stages run in the order Declare, Start, Finish, Cleanup; with a parent, Start also waits for
	 * the parent's Cleanup so the data is complete.
	 */
	public void createDependencies()
	{
		// The copy waits for the parent node, if there is one.
		createDependency(FINISH_IDX, START_IDX);
		createDependency(CLEANUP_IDX, FINISH_IDX);
		createDependency(START_IDX, DECLARE_IDX);			// Declare -> Start
		if(m_parentNode != null)
			createDependency(START_IDX, m_parentNode, CLEANUP_IDX);
	}

	/**************************************************************************
	 *	Variable/Ordering fragments:
	 **************************************************************************/
	/**
	 */
	public class Declare extends CodeFrag.DeclareFrag
	{
		public void emitFragment()
		{
			// An absolute file is declared as a path; other URIs are resolved against baseURI where needed:
			if(m_isAbsoluteFile)
			{
				// An absolute file needs no resolution, so its path is stored as a plain string
				// literal in _path.
				declare("final String", m_uniqueName + "_path", JavaDeployer.makeStringArg(FileHelpers.stripFile(m_uri)));
			}
			else
			if(m_isLocalFile)
			{
				declare(
					"final String", m_uniqueName + "_uri",
					"baseURI.resolve(%0%).toString();",
					JavaDeployer.makeUrlArg(m_uri));
			}
			else
			if(m_isResolvableConverter)
			{
				// The generated expression calls StUrl, so the generated source must import it.
				addImport("com.ellefen.xmlconverter.utilities.StUrl");
				declare(
					"final String", m_uniqueName + "_uri",
					"StUrl.newInstance(%0%, baseURI.toString()).getCanonical()",
					JavaDeployer.makeUrlArg(m_uri));
			}
			else // Otherwise, embed the whole URI as a string:
				declare("final String", m_uniqueName + "_uri", JavaDeployer.makeUrlArg(m_uri));
		}
	}

	/**
	 */
	public class Start extends CodeFrag
	{
		public void emitFragment()
		{
			EdgeGen inputEdge = getDefaultSourceEdge();

			// A StringInput edge hands over its content as a string; any other edge is asked for
			// the path of a file to copy.
			if(inputEdge instanceof StringInput)
			// Copy the String to the location:
			{
				if(m_isAbsoluteFile)
				{
					// Registering the support routine makes the helper that the emitted call names
					// part of the generated code.
					addSupportRoutine("copyStringToFile");
					emit("copyStringToFile(%0%, %1%_path);", 
						inputEdge.getStringValueCode(true), m_uniqueName);
				}
				else
				if(m_isLocalFile)
				{
					addSupportRoutine("copyStringToFile");
					// The local target is stored as a resolved URI string, so it is turned back
					// into a file path here.
					emit("copyStringToFile(%0%, new URI(%1%_uri).getPath());",
						inputEdge.getStringValueCode(true), m_uniqueName);
				}
				else
				{
					// Both converter URLs and embedded URIs are written through the URI helper.
					addSupportRoutine("copyStringToUri");
					emit("copyStringToUri(%0%, %1%_uri);", inputEdge.getStringValueCode(true), m_uniqueName);
				}
			}
			else
			// Otherwise copy the file:
			{
				if(m_isAbsoluteFile)
				{
					addSupportRoutine("copyFileToFile");
					emit("copyFileToFile(%0%, %1%_path);", inputEdge.getPathCode(), m_uniqueName);
				}
				else
				if(m_isLocalFile)
				{
					addSupportRoutine("copyFileToFile");
					emit("copyFileToFile(%0%, new URI(%1%_uri).getPath());", inputEdge.getPathCode(), m_uniqueName);
				}
				else
				{
					addSupportRoutine("copyFileToUri");
					emit("copyFileToUri(%0%, %1%_uri);", inputEdge.getPathCode(), m_uniqueName);
				}
			}
		}
	}

	/**
	 *	Class Net -- concrete class for .NET platform
	 */
	public static class Net extends CopyToUrlNode
	{
		/**
		 *	Constructor:
		 */
		public Net(ExecTree eTree, String url, NodeGen parentNode)
		{
			super(eTree, url, parentNode);
			// Net's Declare resolves converter URLs with resolver.ResolveUri, so the generated
			// code must have a resolver.
			if(m_isResolvableConverter)
				m_eTree.getManager().usesResolver();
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
			public void emitFragment()
			{
				// An absolute file is declared as a path; other URIs are resolved against baseURI where needed:
				if(m_isAbsoluteFile)
				{
					declare("String", m_uniqueName + "_path", JavaDeployer.makeStringArg(FileHelpers.stripFile(m_uri)));
				}
				else
				if(m_isLocalFile)
				{
					declare(
						"String", m_uniqueName + "_uri",
						"new Uri(baseURI, %0%).AbsoluteUri",
						JavaDeployer.makeUrlArg(m_uri));
				}
				else
				if(m_isResolvableConverter)
				{
					declare(
						"String", m_uniqueName + "_uri",
						"resolver.ResolveUri(baseURI, %0%).AbsoluteUri",
						JavaDeployer.makeUrlArg(m_uri));
				}
				else // Otherwise, embed the whole URI as a string:
					declare("String", m_uniqueName + "_uri", JavaDeployer.makeUrlArg(m_uri));
			}
		}

		/**
		 */
		public class Start extends CodeFrag
		{
			public void emitFragment()
			{
				EdgeGen inputEdge = getDefaultSourceEdge();

				if(inputEdge instanceof StringInput)
				// Copy the String to the location:
				{
					// .NET writes strings to files with File.WriteAllText directly, so only the
					// URI branch needs a support routine.
					if(m_isAbsoluteFile)
						emit("File.WriteAllText(%1%_path, %0%);",
							inputEdge.getStringValueCode(true), m_uniqueName);
					else
					if(m_isLocalFile)
						emit("File.WriteAllText(new Uri(%1%_uri).LocalPath, %0%);",
							inputEdge.getStringValueCode(true), m_uniqueName);
					else
					{
						addSupportRoutine("CopyStringToUri");
						emit("CopyStringToUri(%0%, %1%_uri);",
							inputEdge.getStringValueCode(true), m_uniqueName);
					}
				}
				else
				{
					if(m_isAbsoluteFile)
					{
						addSupportRoutine("CopyFileToFile");
						emit("CopyFileToFile(%0%, %1%_path);", inputEdge.getPathCode(), m_uniqueName);
					}
					else
					if(m_isLocalFile)
					{
						addSupportRoutine("CopyFileToFile");
						emit("CopyFileToFile(%0%, new Uri(%1%_uri).LocalPath);", inputEdge.getPathCode(), m_uniqueName);
					}
					else
					{
						addSupportRoutine("CopyFileToUri");
						emit("CopyFileToUri(%0%, %1%_uri);", inputEdge.getPathCode(), m_uniqueName);
					}
				}
			}
		}
	}


}
