package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * Represents a temp file that is used to pass data from one node to another.
 */
public class TempFileEdge extends EdgeGen {
	/**
	 * This constructor will allocate a unique name for this temp
	 * file edge. It will then call the <code>createFragments()</code> method
	 * to create and attach the various code fragments for manipulating the edge.
	 */
	public TempFileEdge(ExecTree eTree, NodeGen source, NodeGen sink) {
		// The name comes from the shared variable set, so every generated local built from it
		// (_file, _strm) is distinct from those of other edges in the same execute() method.
		super(eTree, eTree.m_variableSet.getUniqueName("temp"), source, sink);
		// Called from the constructor, so an override in a subclass such as Net runs before the
		// subclass's own constructor body.
		createFragments();
	}
	
	/**
	 * Fragment slots 0, 6, 7, 8 and 9 are all filled so every slot the code generator asks for has
	 * an entry; 6 and 8 emit nothing here.
	 */
	protected void createFragments() {
		// Add the declarations for this edge at the beginning of execute() method.
		setFragment(DECLARE_IDX, new Declare());
		// Create the temp file buffer before the source node writes its output.
		setFragment(CREATE_RESULT_IDX, new CreateResult());
		// Close stream, if needed. (All other close/cleanup code
		// is contained within the finally clause that is added by the declare fragment.)
		setFragment(CLOSE_RESULT_IDX, new CloseResult());
		// Not used for temp file edges
		setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());			
		// Not used for temp file edges
		setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());			
	}
	
	/**
	 * Fragment 9 must follow fragment 0, because CreateResult assigns variables that Declare
	 * emits.
	 */
	public void createDependencies() {
		// Need to emit the real declaration so that getResultCode() will always
		// "see" it.
		createDependency(CREATE_RESULT_IDX, DECLARE_IDX);			
		// Tie this edge's fragments to the corresponding fragments of the source node.
		createDependency(CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
		// Closing the stream is tied to slot 4 of the source node, so the stream is closed once
		// the source has written its output and before the sink reads the file.
		createDependency(CLOSE_RESULT_IDX, getSourceNode(), FINISH_IDX);
	}
	public boolean isParsedXML() {
		return false;
	}
	public boolean isCharacterData() {
		return true;
	}
	public boolean isLocalFile() {
		return true;
	}

	/**
	 * Declares the variables that hold the temp file (and its output
	 * stream, if one is needed).
	 */
	public class Declare extends CodeFrag.DeclareFrag {
		/**
		 * The _file variable starts as null so the Finally fragment can test it before deleting.
		 */
		public void emitFragment() {
			// Declare a File variable for the temp file
			declare("File", m_uniqueName+"_file", "null");
			// If the sink node needs a stream we need to declare a
			// stream variable for it.
			if (getRequiresStream()) {
				// Declare the stream variable.
				// WARNING: the variable used in declaration must be the
				// same variable that was declared by the Sink node when its
				// stream is needed
				declare("OutputStream", getRValue(), "null");
			}
			// Add a finally clause to cleanup after executing the pipeline.
			m_eTree.addFinally(new Finally());
		}
	} // end Declare
	
	/**
	 * Create the temp file that will be used to hold the output of 
	 * the source node. If the sink node needs to access the file stream
	 * (e.g. to set outputStream on transformer) then create and assign
	 * a local variable for that stream.
	 */
	public class CreateResult extends CodeFrag {
		public void emitFragment() {
			// An empty emit() gives a blank line in the generated code.
			emit();
			emit("// Create a temp file buffer for the output from node %0%", getSourceNode().getName());
			// The file is created at run time of the generated code, so each run gets its own temp
			// file with prefix "pip" and suffix ".tmp".
			emit("%0%_file = File.createTempFile(\"pip\", \".tmp\");", m_uniqueName);
			// If the sink node needs a stream, set an OutputStream variable
			// (this needs to be done here rather than in the declare fragment
			// because it needs to be set prior to executing the source node).
			if (m_requiresStream) {
				// The stream is opened before the source node runs, because the source writes into
				// it instead of into the file name.
				emit("%0% = new FileOutputStream(%1%_file);", getRValue(), m_uniqueName);
			}
		}
	}
	
	/**
	 * Close the local output stream of this edge (standard cleanup is done
	 * in the finally clause added by the Declare fragment).
	 */
	public class CloseResult extends CodeFrag {
		public void emitFragment() {
			if (m_requiresStream) {
				// This closes the stream so the written data is complete before the sink reads the
				// file; Finally closes it again only if an error left it open.
				emit("%0%.close();", getRValue());
			}
		}
	}
	
	/**
	 * Returns the code for the result of the source node to be used 
	 * as the source input for the sink node. The <code>addImport()</code> method
	 * is called to add the appropriate <code>javax.xml.transform.stream.StreamResult</code>
	 * symbol to the import list.
	 */
	public String getResultCode() {
		addImport("javax.xml.transform.stream.StreamResult");
		// With a stream the source writes through _strm; without one, StreamResult is given the
		// File directly.
		if (m_requiresStream)
			return "new StreamResult("+m_uniqueName+"_strm)";
		return "new StreamResult("+m_uniqueName+"_file)";
	}
	
	/**
	 * Returns the code for the source reference for this edge to be used as the
	 * input for the sink node. The <code>addImport()</code> method
	 * is called to add the appropriate <code>javax.xml.transform.stream.StreamSource</code>
	 * symbol to the import list.
	 */
	public String getSourceCode() {
		addImport("javax.xml.transform.stream.StreamSource");
		// The sink always reads the file, whether or not the source wrote it through a stream.
		return "new StreamSource("+m_uniqueName+"_file)";
	}
	
	public String getStringValueCode(boolean throwException) {
		addSupportRoutine("getStringValueFromFile");
		// The generated call uses the support routine registered as "getStringValueFromFile",
		// which is called getStringValue in the emitted code.
		return "getStringValue("+m_uniqueName+"_file)";
	}
	
	/**
	 * Returns code that accesses the URI for this file.
	 * The <code>addImport()</code> method
	 * is called to add the appropriate <code>java.net.URI</code>
	 * symbol to the import list.
	 */
	public String getUriCode() {
		addImport("java.net.URI");
		return m_uniqueName+"_file.toURI().toString()";
	}
	
	/**
	 * Returns code that accesses the path for this file.
	 */
	public String getPathCode() {
		return m_uniqueName+"_file.getAbsolutePath()";
	}
	
	/**
	 * Returns the appropriate value for the local variable that is
	 * used to store the file output stream for this node.
	 */
	public String getRValue() {
		// The result is <name>_strm, which must match the literal that getResultCode() writes.
		return m_uniqueName+"_strm";
	}
	
	/**
	 * Add a finally clause to check whether the stream variable is non-null
	 * and if so, close it. Also delete the temp file if it is non-null.
	 */
	public class Finally extends CodeFrag {
		/**
		 * A stream is closed here only if the edge needs one; the temp file is deleted whenever it
		 * was created, so it never outlives one pipeline run.
		 */
		public void emitFragment() {
			if (getRequiresStream()) {
				emit("if (%0% != null) %0%.close();", getRValue());
			}
			emit("if (%0%_file != null) %0%_file.delete();", m_uniqueName);
			
		}
	}
	/**
	 * Packages the data into a temp file, but then ignores it.
	 */
	public static class DiscardDataEdge extends TempFileEdge { 
		
		/**
		 * This constructor will allocate a unique name for this temp
		 * file edge. It will then call the <code>createFragments()</code> method
		 * to create and attach the various code fragments for manipulating the edge.
		 */
		public DiscardDataEdge(ExecTree eTree, NodeGen source) {
			// Note that no sink node is specified
			super (eTree, source, null);				
		}
		/**
		 * No sink node is given to this edge, so the data the source writes is not read.
		 */
		public boolean discardsData() {
			return true;
		}
	} // end DiscardDataEdge


	/**
	 * Packages the data into a temp file, but uses a stream to write
	 * data.
	 */
	public static class TempFileWithStream extends TempFileEdge {
		/**
		 * This constructor will allocate a unique name for this temp
		 * file edge. It will then call the <code>createFragments()</code> method
		 * to create and attach the various code fragments for manipulating the edge.
		 */
		public TempFileWithStream(ExecTree eTree, NodeGen source, NodeGen sink) {
			// This is set after the super constructor, which has already created the fragments;
			// those fragments read the flag only when they emit code.
			super (eTree, source, sink);				
			// Set flag to indicate an output stream must be created.
			setRequiresStream();
		}
	} // end TempFileWithStream
	/**
	 * Class for temp file edges in CSharpDeployer
	 */
	public static class Net extends TempFileEdge {
		public Net(ExecTree eTree, NodeGen source, NodeGen sink) {
			super (eTree, source, sink);				
		}
		/**
		 * Net declares its own Declare, CreateResult and CloseResult inner classes, so these calls
		 * build the .NET fragments and not the Java ones.
		 */
		protected void createFragments() {
			// Add the declarations for this edge at the beginning of execute() method.
			setFragment(DECLARE_IDX, new Declare());
			// Not used for temp file edges
			setFragment(CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
			// Not used for temp file edges
			setFragment(CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());			
			// Create the temp file buffer before the source node writes its output.
			setFragment(CREATE_RESULT_IDX, new CreateResult());			
			// Close stream, if needed.
			setFragment(CLOSE_RESULT_IDX, new CloseResult());			
		}
		// Overriding methods to convert to .NET style syntax
		public String getResultCode() {
			addImport("ElleFen.XmlConverter");
			// .NET output uses the file path through UriResult, not a stream variable.
			return "new UriResult("+getPathCode()+")";
		}
		
		public String getSourceCode() {
			addImport("ElleFen.XmlConverter");
			return "new UriSource("+getPathCode()+")";
		}

		public String getUriCode() {
			return "new Uri("+getPathCode()+").AbsoluteUri";
		}

		public String getPathCode() {
			return m_uniqueName+"_file.FullName";
		}
		public String getXPathDocParmCode() {
			return m_uniqueName+"_file.FullName";
		}
		
		public String getXmlReaderCreateArg() {
			return getPathCode();
		}
		public String getStreamCode() {
			return "File.OpenRead("+getPathCode()+")";
		}
		public String getCopyInputCode() {
			// Use the path
			return getPathCode();
		}
		public String getStringValueCode(boolean throwException) {
			addSupportRoutine("GetStringValueFromFile");
			return "GetStringValue("+getPathCode()+")";
		}
		/**
		 * The sink writes into the stream variable from Declare, so this is valid only when the
		 * edge requires a stream.
		 */
		public String getOutputStreamTarget(boolean throwException) {
			return getRValue();
		}
		public String getXdmNodeCode(boolean throwException) {
			return "processor.NewDocumentBuilder().Build(new Uri("+getPathCode()+"))";
		}
	
		public class Declare extends CodeFrag.DeclareFrag {
			public void emitFragment() {
				// Declare a File variable for the temp file
				declare("FileInfo", m_uniqueName+"_file", "");
				// If the sink node needs a stream we need to declare a
				// stream variable for it.
				if (getRequiresStream()) {
					// Declare the stream variable.
					// WARNING: the variable used in declaration must be the
					// same variable that was declared by the Sink node when its
					// stream is needed
					declare("Stream", getRValue(), "null");
				}
				// Add a finally clause to cleanup after executing the pipeline.
				m_eTree.addFinally(new Finally());
			}
		} // end Declare
		
		public class CreateResult extends CodeFrag {
			public void emitFragment() {
				// ChooseTempFile is a generated support routine; registering it here puts it in
				// the output.
				m_eTree.addSupportRoutine("ChooseTempFile");
				emit();
				emit("// Create a temp file buffer for the output from node %0%", getSourceNode().getName());
				emit("%0%_file = ChooseTempFile();", m_uniqueName);
				// If the sink node needs a stream, set a Stream variable
				// (this needs to be done here rather than in the declare fragment
				// because it needs to be set prior to executing the source node).
				if (m_requiresStream) {
					// OpenWrite opens the FileInfo created above, before the source node runs.
					emit("%0% = %1%_file.OpenWrite();", getRValue(), m_uniqueName);
				}
			}
		}
		
		public class CloseResult extends CodeFrag {
			public void emitFragment() {
				if (m_requiresStream) {
					emit("%0%.Close();", getRValue());
				}
			}
		}
		public class Finally extends CodeFrag {
			/**
			 * The .NET Finally closes only the stream; it emits no delete for the temp file.
			 */
			public void emitFragment() {
				if (getRequiresStream()) {
					emit("if (%0% != null) %0%.Close();", getRValue());
				}
			}
		} // end Finally
	} // end Net
}
