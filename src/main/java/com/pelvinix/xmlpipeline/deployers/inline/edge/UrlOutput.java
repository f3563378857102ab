/*
 * Generates code that writes a node's output to a URI. The emitted code declares a URI string and
 * a null stream, later opens the stream through `resolver`, and closes it. A finally block closes
 * the stream again if it is non-null, swallowing any error. The fragments fill EdgeGen's declare,
 * create-result and close-result slots. createDependencies makes result creation wait for the
 * declaration and caches the source node, whose name the fragments print. The Net subclass emits
 * the same steps in .NET form: it resolves the URI against `baseURI` in the declaration and opens
 * the stream with `GetEntity`.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

public class UrlOutput
extends EdgeGen
{
	protected String m_uri;
	protected NodeGen m_sourceNode;

	public UrlOutput(ExecTree eTree, String uniqueName, String uri, NodeGen source)
	{
		// The sink is passed as null; this edge is attached only to its source node.
		super(eTree, uniqueName, source, null);
		// The variable name must match the `%0%_uri` that CreateResult emits. For example, unique
		// name `out1` gives `out1_uri` for the URI and `out1_strm` for the stream.
		setVariableName(uniqueName + "_uri");
		m_uri = uri;
		// The manager is told a resolver is in use because the emitted code refers to a variable
		// named `resolver`.
		m_eTree.getManager().usesResolver();
		// This overridable call runs Net.createFragments for the Net subclass. That override's
		// unqualified `new Declare()` and similar calls pick Net's inner classes, which shadow
		// these ones.
		createFragments();
	}

	protected void createFragments()
	{
		setFragment(DECLARE_IDX, new Declare());
		setFragment(CREATE_RESULT_IDX, new CreateResult());
		setFragment(CLOSE_RESULT_IDX, new CloseResult());
	}

	public void createDependencies()
	{
		createDependency(CREATE_RESULT_IDX, DECLARE_IDX);
		// The fragments read m_sourceNode when they emit, so this must run before any fragment is
		// emitted.
		m_sourceNode = getSourceNode();
	}

	public boolean isParsedXML()
	{
		return false;
	}

	public String getResultCode()
	{
		addImport("javax.xml.transform.stream.StreamResult");
		// The StreamResult wraps the stream variable, which holds a value only after the
		// CreateResult fragment's code has run.
		return "new StreamResult(" + m_uniqueName + "_strm)";
	}

	public class Declare
	extends CodeFrag.DeclareFrag
	{
		public void emitFragment()
		{
			emit();
			emit("// Declare the data result for node %0%",
				m_sourceNode.getName());
			declare("String", m_variableName,
				JavaDeployer.makeUrlArg(m_uri));
			declare("OutputStream", m_uniqueName + "_strm", "null");
			// The matching Finally cleanup is registered with the tree each time the declaration
			// is emitted.
			m_eTree.addFinally(new Finally());
		}
	}

	public class CreateResult
	extends CodeFrag
	{
		public void emitFragment()
		{
			emit();
			emit("// Create the output stream for node %0%",
				m_sourceNode.getName());
			// Both `%0%` placeholders take m_uniqueName, so the stream and URI variables share the
			// edge's prefix.
			emit("%0%_strm = resolver.createOutputStream(" +
				"%0%_uri, baseURI.toString());", m_uniqueName);
		}
	}

	public class CloseResult
	extends CodeFrag
	{
		public void emitFragment()
		{
			emit("%0%_strm.close();", m_uniqueName);
		}
	}

	public class Finally
	extends CodeFrag
	{
		public void emitFragment()
		{
			emit("if (%0%_strm != null)", m_uniqueName);
			emit("\ttry {%0%_strm.close();} catch (Exception e) {}", m_uniqueName);
		}
	}

	/**
	 * NOTE: This is only instantiated for .Net runtime
	 */

	public static class Net
	extends UrlOutput
	{
		public Net(ExecTree eTree, String uniqueName, String uri, NodeGen source)
		{
			super(eTree, uniqueName, uri, source);
		}

		protected void createFragments()
		{
			setFragment(DECLARE_IDX, new Declare());
			setFragment(CREATE_RESULT_IDX, new CreateResult());
			setFragment(CLOSE_RESULT_IDX, new CloseResult());
		}

		public String getXmlWriterCreateArg()
		{
			return m_uniqueName + "_strm";
		}

		public class Declare
		extends CodeFrag.DeclareFrag
		{
			public void emitFragment()
			{
				emit();
				emit("// Declare the data result for node %0%",
					m_sourceNode.getName());
				// The initializer resolves the URI against `baseURI` at run time, so CreateResult
				// can wrap the variable directly in a `Uri`.
				declare("String", m_variableName,
					"resolver.ResolveUri(baseURI, %0%).AbsoluteUri;",
					JavaDeployer.makeUrlArg(m_uri));
				declare("Stream", m_uniqueName + "_strm", "null");
				m_eTree.addFinally(new Finally());
			}
		}

		public class CreateResult
		extends CodeFrag
		{
			public void emitFragment()
			{
				emit();
				emit("// Create the output stream for node %0%",
					m_sourceNode.getName());
				// The cast is needed because `GetEntity` returns an object; it asks for a Stream
				// in the converter's output role.
				emit("%0%_strm = (Stream)" +
					"resolver.GetEntity(new Uri(%1%), " +
					"ConverterResolver.OUTPUT_ROLE, typeof(Stream));",
					m_uniqueName, m_variableName);
			}
		}

		public class CloseResult
		extends CodeFrag
		{
			public void emitFragment()
			{
				emit("%0%_strm.Close();", m_uniqueName);
			}
		}

		public class Finally
		extends CodeFrag
		{
			public void emitFragment()
			{
				emit("if (%0%_strm != null)", m_uniqueName);
				emit("\ttry {%0%_strm.Close();} catch (Exception e) {}",
					m_uniqueName);
			}
		}
	}
}
