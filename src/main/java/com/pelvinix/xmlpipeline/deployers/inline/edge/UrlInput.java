package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.ellefen.xmlconverter.utilities.AdapterUrl;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.PipelineInput;

/**
 * Edge that provides input read from a URL. Unlike other edges, the
 * source is not represented by a node.
 */
public class UrlInput extends EdgeGen {
	/** Source URI for creating the input */
	protected String m_uri;
	
	/** Sink node (its name is used in the generated comments) */
	protected NodeGen m_sinkNode;
	
	/** Do we need to call the XMLConverter Resolver to assist in resolving the URI? */
	protected boolean m_isConverter;

	/** Do multiple sink nodes require a buffered source variable? */
	protected boolean m_bufferedSource;
	/**
	 * This constructor will allocate a unique name for this input
	 * file edge. It will then call the <code>createFragments()</code> method
	 * to create and attach the various code fragments for manipulating the edge.
	 */
	public UrlInput(ExecTree eTree, String uniqueName, String uri, NodeGen sink) {
		// A null source is passed because the input comes from a URL, not from a node.
		super(eTree, uniqueName, null, sink);		
		setVariableName(uniqueName+"_uri");
		m_uri = uri;
		// Determine whether this is internal converter URI.
		if (AdapterUrl.isConverter(uri)) {
			m_isConverter = true;
			// Converter URIs are opened through the generated resolver, so the manager must
			// declare one.
			m_eTree.getManager().usesResolver();
		}
		createFragments();
		// Not used for URL input edges.
		setFragment(CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
	}
	protected void createFragments() {
		// Declare the URI variable.
		setFragment(DECLARE_IDX, new Declare());
		// Create the source that will be used as the input to the
		// pipeline.
		setFragment(CREATE_SOURCE_IDX, new CreateSource());
		// Close the source.
		setFragment(CLOSE_SOURCE_IDX, new CloseSource());
		addImport("javax.xml.transform.stream.StreamSource");
	}
	
	public void createDependencies() {
		
		// Creating the source requires the declarations. An Input node's default source is
		// created by its PipelineInputEdge, only when the caller bound nothing.
		if (getSinkNodeIterator().next() instanceof PipelineInput)
			m_eTree.m_graph.addNode(getFragment(DECLARE_IDX));
		else
			createDependency(CREATE_SOURCE_IDX, DECLARE_IDX);		
		
		// Remember the sink node (its name is used in the generated comments)
		m_sinkNode = (NodeGen)getSinkNodeIterator().next();
		
	}
	public boolean isParsedXML() {
		return false;
	}
	public boolean isCharacterData() {
		return true;
	}
	public String getSourceCode() {
		return m_uniqueName+"_source";
	}
	public String getPathCode() {
		addSupportRoutine("getPath");
		return "getPath("+getUriCode()+")";
	}
	public String getUriCode() {
		return getSourceCode()+".getSystemId()";
	}
	
	/**
	 * Declare the URI reference.
	 */
	public class Declare extends CodeFrag.DeclareFrag {
		public void emitFragment() {
			// If the input will be used by more than one sink node,
			// then use a buffered source.
			if (m_sinkNodeList.size() > 1) {
				// This is set while declarations are emitted, so fragments emitted later, such as
				// CreateSource, CloseSource and the Net getters, see the final value.
				m_bufferedSource = true;
			}
			
			// Create a local variable that stores the complete url for
			// the requested data.
			if (m_isConverter) {
				// Both branches give the same declaration; the converter case differs only in how
				// CreateSource opens the stream.
				declare("String", m_variableName, JavaDeployer.makeUrlArg(m_uri));
			} else {
				declare("String", m_variableName, JavaDeployer.makeUrlArg(m_uri));
			}
			declare("StreamSource",m_uniqueName+"_source", "null");
			declare("InputStream",m_uniqueName+"_stream", "null");
			// Add a finally clause to cleanup after executing the pipeline.
			m_eTree.addFinally(new Finally());
		}
	}
	
	/**
	 * Create the source that will be used as input to the pipeline.
	 */
	public class CreateSource extends CodeFrag {
		public void emitFragment() {
			String openStreamCode;
			if (m_isConverter) {
				openStreamCode = "resolver.createInputStream("+m_variableName+", baseURI.toString())";
			} else {
				openStreamCode = "new URI("+m_variableName+").toURL().openStream()";
				addImport("java.net.URL");
				addImport("java.net.URI");
			}
			// We create a stream variable that can be closed
			// just after the input is buffered
			// and can be closed in the finally clause, if needed.
			emit("%0%_stream = %1%;", m_uniqueName, openStreamCode);
			addImport("javax.xml.transform.stream.StreamSource");
			if (m_bufferedSource) {
				// We need the buffered source code.
				m_eTree.addSupportRoutine("bufferSource");				
				// The buffered source can be read by several sinks, so the original stream is
				// closed and set to null at once, and Finally then skips it.
				emit("%0%_source = bufferSource(new StreamSource(%0%_stream));", m_uniqueName);
				// Close the stream as soon as we can.
				emit("%0%_stream.close();",m_uniqueName);
				emit("%0%_stream = null;",m_uniqueName);
			} else {
				emit("%0%_source = new StreamSource(%0%_stream);", m_uniqueName);
			}
		}
	} // end CreateSource
	
	public class CloseSource extends CodeFrag {
		public void emitFragment() {
			// A buffered source has already closed its stream in CreateSource.
			if (!m_bufferedSource) {
				emit("%0%_stream.close();",m_uniqueName);
			}
		}
	} // end CloseSource
	
	public class Finally extends CodeFrag {
		public void emitFragment() {
			emit("if (%0%_stream != null)",m_uniqueName);
			emit("\t%0%_stream.close();",m_uniqueName);
		}
	}

	public static class Net extends UrlInput {
		/**
		 * This constructor will allocate a unique name for this input
		 * file edge. It will then call the <code>createFragments()</code> method
		 * to create and attach the various code fragments for manipulating the edge.
		 */
		public Net(ExecTree eTree, String uniqueName, String uri, NodeGen sink) {
			super(eTree, uniqueName, uri, sink);
			// The super constructor has already set Java fragments through this method; calling it
			// again swaps in the Net inner classes. The slot 7 dummy set by super is kept.
			createFragments();
		}
		protected void createFragments() {
			// Declare the URI variable.
			// (uses Net versions)
			setFragment(DECLARE_IDX, new Declare());
			// Create the source that will be used as the input to the
			// pipeline (uses Net versions)
			setFragment(CREATE_SOURCE_IDX, new CreateSource());
			// Close the source (uses Net versions)
			setFragment(CLOSE_SOURCE_IDX, new CloseSource());
		}
		public String getPipelinePortCode() {
			return m_uniqueName+"_stream";
		}
		/**
		 * Which form this returns depends on m_bufferedSource, so it is correct only after Declare
		 * has emitted.
		 */
		public String getSourceCode() {
			// If we are buffering, we use a temp file to provide the data.
			if (m_bufferedSource) {
				addImport("ElleFen.XmlConverter");
				return "new UriSource("+getPathCode()+")";
			}
			// Otherwise we use the stream.
			return "new InputStreamSource("+m_uniqueName+"_stream)";
		}

		public String getUriCode() {
			return "new Uri("+getPathCode()+").AbsoluteUri";
		}

		public String getPathCode() {
			return m_uniqueName+"_file.FullName";
		}
		public String getXPathDocParmCode() {
			return getPathCode();
		}
		
		public String getStreamCode() {
			if (m_isConverter)
				return "(Stream)resolver.GetEntity(new Uri("+m_variableName+"), null, null)";
			return m_variableName;
		}

		public String getXmlReaderCreateArg() {
			if (m_bufferedSource)
				return getPathCode();
			return getStreamCode();
		}
		public String getSaxonDotNetValidatorSourceCode() {
			if (m_bufferedSource)
				return null;
			// Return null when buffering, so the caller does not get a stream argument.
			return getStreamCode()+", null";
		}
		public String getCopyInputCode() {
			// Use the path
			return getPathCode();
		}
		public String getXdmNodeCode(boolean throwException) {
			// If we are buffering, we use a temp file to provide the data.
			if (m_bufferedSource) {
				return "processor.NewDocumentBuilder().Build(new Uri("+getPathCode()+"))";
			}
			// Otherwise we use the stream.
			return "processor.NewDocumentBuilder().Build("+getStreamCode()+")";
		}
		/**
		 * Declare the URI reference.
		 */
		public class Declare extends CodeFrag.DeclareFrag {
			public void emitFragment() {
				// If the input will be used by more than one sink node,
				// then use a buffered source.
				if (m_sinkNodeList.size() > 1) {
					m_bufferedSource = true;
				}

				// Create a local variable that stores the complete url for
				// the requested data.
				if (m_isConverter) {
					declare("String", m_variableName, "resolver.ResolveUri(baseURI, %0%).AbsoluteUri", JavaDeployer.makeUrlArg(m_uri));
				} else {
					declare("String", m_variableName, "new Uri(baseURI, %0%).AbsoluteUri", JavaDeployer.makeUrlArg(m_uri));
				}
				// Only one of _file and _stream is declared, so getters that name the other
				// variable are valid only in the matching mode.
				if (m_bufferedSource) {
					declare("FileInfo",m_uniqueName+"_file", "null");					
				} else {
					declare("Stream",m_uniqueName+"_stream", "null");
				}
				// Add a finally clause to cleanup after executing the pipeline.
				m_eTree.addFinally(new Finally());
			}
		}

		/**
		 * Create the source that will be used as input to the pipeline.
		 */
		public class CreateSource extends CodeFrag {
			public void emitFragment() {
				emit();
				emit("// Create the data source for node %0%", m_sinkNode.getName());
				String openStreamCode;
				if (m_isConverter) {
					openStreamCode = "(Stream)resolver.GetEntity(new Uri("+m_variableName+"), null, null)";
				} else {
					addImport("System.Xml");
					openStreamCode = "(Stream)new XmlUrlResolver().GetEntity(new Uri("+m_variableName+"), null, null)";
				}
				// When buffering, the input is copied into a temp file and the
				// stream is closed right away; otherwise a stream variable is kept.
				if (m_bufferedSource) {
					m_eTree.addSupportRoutine("BufferSource");
					// The using block closes the network stream once it has been copied into the
					// buffer file.
					emit("using(Stream stream = %0%) {", openStreamCode);
					emit("\t%0%_file = new FileInfo((String)BufferSource(stream));", m_uniqueName);
					emit("}");
				} else {
					emit("%0%_stream = %1%;",  m_uniqueName, openStreamCode);
				}
			}
		} 
		public class CloseSource extends CodeFrag {
			public void emitFragment() {
				if (!m_bufferedSource)
					emit("%0%_stream.Close();",  m_uniqueName);
			}
		} 
		public class Finally extends CodeFrag {
			public void emitFragment() {
				// Close the stream (if it is open).
				if (!m_bufferedSource) {
					emit("if (%0%_stream != null)", m_uniqueName);
					emit("\t%0%_stream.Close();", m_uniqueName);
				}
			}
		} // end Finally
	} // end Net
}
