/*
 * Generates the Java source text, or .NET text in the nested Net variant, for an edge that passes
 * data from a source node to a sink node through a file named by a path. The constructor records
 * the path, asks the manager for a base URI when the path is relative, installs the declare,
 * create-result and close-result fragments, and replaces the default source fragments with
 * dummies. At emission, Declare writes a <name>_uri string and, when m_requiresStream is set, a
 * null <name>_strm plus a Finally fragment; CreateResult then opens that stream and CloseResult
 * closes it. The get...Code methods return expressions over those same variable names and register
 * imports and support routines as a side effect.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
  * Edge used for reading from or writing to a file.
  */
public class FileEdge extends EdgeGen
{
   /**
    * Kept as passed in; unlike FileInput and FileOutput, backslashes are not converted here.
    */
   protected String m_filePath;
   /**
    * Chooses whether Declare emits the path as given or resolves it against baseURI.
    */
   protected boolean m_isAbsolute;

   public FileEdge (ExecTree eTree, String uniqueName, String filePath, 
                    NodeGen sourceNode, NodeGen sinkNode)
   {
      super (eTree, uniqueName, sourceNode, sinkNode);
      m_filePath = filePath;
      m_isAbsolute = FileHelpers.isAbsolute (m_filePath);
      // A relative path is resolved against baseURI in the emitted code, so the manager has to be
      // told to provide that variable.
      if (!m_isAbsolute)
         m_eTree.getManager().usesBaseURI();
      // Because this call is made from the constructor, an override such as Net's runs before any
      // subclass field initializers; Net declares no fields of its own.
      createFragments();
      // Set after createFragments so they replace the defaults for the source side; this edge
      // opens no separate source.
      setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());		// Suppress default
      setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());		// Suppress default
   }

   protected void createFragments()
   {
      setFragment (DECLARE_IDX, new Declare());
      setFragment (CREATE_RESULT_IDX, new CreateResult());
      setFragment (CLOSE_RESULT_IDX, new CloseResult());
   }

   public void createDependencies()
   {
      // The source node passes data directly the sink node.

      createDependency (CREATE_RESULT_IDX, DECLARE_IDX);
      // Ties this edge's CREATE_SOURCE slot to the source node's CLEANUP fragment, alongside
      // CREATE_RESULT depending on DECLARE, which keeps the stream variable declared before it is
      // assigned.
      createDependency (CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
   }

   public boolean isParsedXML()
   {
      return false;
   }

   public boolean isLocalFile()
   {
      return true;
   }

   public String getResultCode()
   {
      addImport ("javax.xml.transform.stream.StreamResult");
      // With unique name out1 this yields new StreamResult(out1_uri), naming the variable that
      // Declare emits.
      return "new StreamResult(" + getUriCode() + ")";
   }

   public String getSourceCode()
   {
      addImport ("javax.xml.transform.stream.StreamSource");
      return "new StreamSource(" + getUriCode() + ")";
   }

   public String getStringValueCode (boolean requiresTry)
   {
      addSupportRoutine ("getStringValueFromFile");
      // Registers getStringValueFromFile here and getPath through getPathCode; for out1 the
      // expression is getStringValue(new File(getPath(out1_uri))).
      return "getStringValue(new File(" + getPathCode() + "))";
   }

   public String getUriCode()
   {
      return m_uniqueName + "_uri";
   }

   public String getPathCode()
   {
      addSupportRoutine ("getPath");
      return "getPath(" + m_uniqueName + "_uri)";
   }

   public String getRValue()
   {
      // For out1 this is out1_strm; Declare, CreateResult, CloseResult and Finally all build on
      // it, so they name the same variable.
      return m_uniqueName + "_strm";
   }

   public String getDataType()
   {
      return "OutputStream";
   }

   public class Declare extends CodeFrag.DeclareFrag
   {
      public void emitFragment()
      {
         // An absolute path is emitted through makeUrlArg as is; a relative one becomes
         // baseURI.resolve(...).toString(), with %0% filled from the makeUrlArg result.
         if (m_isAbsolute)
            declare ("final String", m_uniqueName + "_uri", 
                          JavaDeployer.makeUrlArg (m_filePath));
         else
            declare ("final String", m_uniqueName + "_uri", 
                          "baseURI.resolve(%0%).toString()", 
                          JavaDeployer.makeUrlArg (m_filePath));

         // The stream variable is declared as null and a Finally fragment is registered with the
         // tree only when a stream is required, so the close also runs if later code fails.
         if (m_requiresStream)
         {
            declare ("OutputStream", getRValue(), "null");
            m_eTree.addFinally (new Finally());
         }
      }
   }

   public class CreateResult extends CodeFrag
   {
      public void emitFragment()
      {
         // Emits out1_strm = new FileOutputStream(getPath(out1_uri)); getPath is registered by
         // hand because the call is written out directly rather than through getPathCode.
         if (m_requiresStream)
         {
            addSupportRoutine ("getPath");
            emit();
            emit ("// Create a stream to write the output from node %0% to a file.", 
                  getSourceNode().getName());
            emit ("%0%_strm = new FileOutputStream(getPath(%0%_uri));", 
                  m_uniqueName);
         }
      }
   }

   public class CloseResult extends CodeFrag
   {
      public void emitFragment()
      {
         // Close on the normal path; Finally covers runs that do not reach this point.
         if (m_requiresStream)
            emit ("%0%.close();", getRValue());
      }
   }

   public class Finally extends CodeFrag
   {
      public void emitFragment()
      {
         // The null test covers failures before CreateResult assigns the stream.
         emit ("if (%0% != null) %0%.close();", getRValue());
      }
   }

   /**
    * Same fragment layout and variable names as the outer class, but the emitted text uses .NET
    * types such as Uri and File and the capitalised support routines GetPath and
    * GetStringValueFromFile.
    */
   public static class Net extends FileEdge
   {
	public Net (ExecTree eTree, String uniqueName, String filePath, 
				NodeGen sourceNode, NodeGen sinkNode) {
		super(eTree, uniqueName, filePath, sourceNode, sinkNode);
	}
	
	protected void createFragments()
	   {
		  // Inside Net the names Declare, CreateResult and CloseResult resolve to Net's own nested
		  // classes, so this override is what installs the .NET fragments.
		  setFragment (DECLARE_IDX, new Declare());
		  setFragment (CREATE_RESULT_IDX, new CreateResult());
		  setFragment (CLOSE_RESULT_IDX, new CloseResult());
	   }

	   
      public String getResultCode()
      {
         addImport ("ElleFen.XmlConverter");
         return "new UriResult(" + getUriCode() + ")";
      }
      public String getSourceCode()
      {
         addImport ("ElleFen.XmlConverter");
         return "new UriSource(" + getUriCode() + ")";
      }
      
      
      public String getCopyInputCode()
      {
         return getPathCode();
      }

      /**
       * Returns code that gets the file path as a string.
       */
      public String getPathCode()
      {
         addSupportRoutine ("GetPath");
         // For out1 this gives GetPath(out1_uri).
         return "GetPath(" + m_uniqueName + "_uri)";
      }
      /**
       * Returns code that gets the value of the file as a string.
       */
      public String getStringValueCode (boolean requiresTry)
      {
         addSupportRoutine ("GetStringValueFromFile");
         // Nests getPathCode, so GetPath is registered too: GetStringValue(GetPath(out1_uri)).
         return "GetStringValue(" + getPathCode() + ")";
      }

      public String getXPathDocParmCode() 
      {
         return getUriCode();
      }
      
      public String getXmlReaderCreateArg()
      {
         return getUriCode();
      }
	 public String getStreamCode()
	 {
		return "File.OpenRead(" + getPathCode() + ")";
	 }

	 public String getXdmNodeCode (boolean throwException)
	 {
		return "processor.NewDocumentBuilder().Build(new Uri(" + getUriCode() + "))";
	 }

	 public class Declare extends CodeFrag.DeclareFrag
	   {
	      public void emitFragment()
	      {
	         // A relative path resolves through new Uri(baseURI, path).AbsoluteUri instead of
	         // baseURI.resolve.
	         if (m_isAbsolute)
	            declare ("String", m_uniqueName + "_uri", 
	                          JavaDeployer.makeUrlArg (m_filePath));
	         else
	            declare ("String", m_uniqueName + "_uri", 
	                          "new Uri(baseURI, %0%).AbsoluteUri", 
	                          JavaDeployer.makeUrlArg (m_filePath));

	         // As in the outer Declare, the stream is declared, here as Stream, and closed through
	         // Net's own Finally only when required.
	         if (m_requiresStream)
	         {
	            declare ("Stream", getRValue(), "null");
	            m_eTree.addFinally (new Finally());
	         }
	      }
	   }

	   public class CreateResult extends CodeFrag
	   {
	      public void emitFragment()
	      {
	         if (m_requiresStream)
	         {
	            addSupportRoutine ("getPath");
	            emit();
	            emit ("// Create a stream to write the output from node %0% to a file.", 
	                  getSourceNode().getName());
	            emit ("%0%_strm = File.Create(getPath(%0%_uri));", 
	                  m_uniqueName);
	         }
	      }
	   }

	   public class CloseResult extends CodeFrag
	   {
	      public void emitFragment()
	      {
	         if (m_requiresStream)
	            emit ("%0%.Close();", getRValue());
	      }
	   }

	   public class Finally extends CodeFrag
	   {
	      public void emitFragment()
	      {
	         emit ("if (%0% != null) %0%.Close();", getRValue());
	      }
	   }
}
   
}
