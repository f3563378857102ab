/*
 * Generates code for an edge that writes a source node's output to a file and has no sink node.
 * Declare emits <name>_uri, resolved against baseURI when the slash-normalised path is relative,
 * and, when m_requiresStream is set, a null stream variable of type getDataType() plus a Finally
 * fragment; CreateResult then opens the stream and CloseResult closes it. getResultCode gives
 * callers a StreamResult over the URI variable, and getOutputStreamTarget gives them the stream
 * variable itself. Net replaces the fragments and types with .NET equivalents.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
  * Edge used for writing to a file.
  */
public class FileOutput extends EdgeGen
{
   protected String m_filePath;
   protected boolean m_isAbsolute;

   public FileOutput (ExecTree eTree, String uniqueName, String filePath, 
                      NodeGen sourceNode)
   {
      super (eTree, uniqueName, sourceNode, null);
      // Backslashes become forward slashes before the absolute test and before emission, so
      // a\b.xml is written as a/b.xml.
      m_filePath = filePath.replace('\\', '/');
      m_isAbsolute = FileHelpers.isAbsolute (m_filePath);
      // A relative path needs baseURI in the emitted code, so the manager is told to provide it.
      if (!m_isAbsolute)
         m_eTree.getManager().usesBaseURI();
      // Called from the constructor, so Net's override runs here before any subclass field
      // initializers.
      createFragments();
   }

   protected void createFragments()
   {
      setFragment (DECLARE_IDX, new Declare());
      setFragment (CREATE_RESULT_IDX, new CreateResult());
      setFragment (CLOSE_RESULT_IDX, new CloseResult());
   }

   public void createDependencies()
   {
      // Keeps the out1_uri and out1_strm declarations ahead of the CreateResult assignment.
      createDependency (CREATE_RESULT_IDX, DECLARE_IDX);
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
      // For unique name out1: new StreamResult(out1_uri).
      return "new StreamResult(" + getUriCode() + ")";
   }

   public String getUriCode()
   {
      return m_uniqueName + "_uri";
   }

   public String getPathCode()
   {
      addSupportRoutine ("getPath");
      // For out1 this gives getPath(out1_uri) and registers the getPath routine.
      return "getPath(" + getUriCode() + ")";
   }

   public String getRValue()
   {
      return m_uniqueName + "_strm";
   }

   /**
    * Returns an expression that returns an OutputStream instance to
    * which XML is written.
    */
   public String getOutputStreamTarget (boolean throwException)
   {
      // The same variable that CreateResult assigns and Finally closes, e.g. out1_strm.
      return getRValue();
   }

   public String getDataType()
   {
      // Used by Declare as the declared type of the stream variable.
      return "OutputStream";
   }

   public class Declare extends CodeFrag.DeclareFrag
   {
      public void emitFragment()
      {
         // Absolute paths are emitted as is via makeUrlArg; relative ones become
         // baseURI.resolve(...).toString() through %0%.
         if (m_isAbsolute)
            declare ("String", m_uniqueName + "_uri", JavaDeployer.makeUrlArg (m_filePath));
         else
            declare ("String", m_uniqueName + "_uri", "baseURI.resolve(%0%).toString()", 
                     JavaDeployer.makeUrlArg (m_filePath));

         // The stream is declared as null with a Finally registered only when required, so it is
         // closed even if later code fails.
         if (m_requiresStream)
         {
            declare (getDataType(), getRValue(), "null");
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
            // For out1 this emits out1_strm = new FileOutputStream(getPath(out1_uri)); getPath is
            // registered by hand because the call is written out directly.
            emit ("%0% = new FileOutputStream(getPath(%1%_uri));", getRValue(), m_uniqueName);
         }
      }
   }

   public class CloseResult extends CodeFrag
   {
      public void emitFragment()
      {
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
    * Emits the .NET forms of the same fragments and variable names, with Uri, File.Create and
    * GetPath.
    */
   public static class Net extends FileOutput
{
	public Net (ExecTree eTree, String uniqueName, String filePath, 
				NodeGen sourceNode)
	{
		super (eTree, uniqueName, filePath, sourceNode);
	}
	   protected void createFragments()
	   {
	      // Within Net these names resolve to Net's nested classes, so this override installs the
	      // .NET fragments.
	      setFragment (DECLARE_IDX, new Declare());
	      setFragment (CREATE_RESULT_IDX, new CreateResult());
	      setFragment (CLOSE_RESULT_IDX, new CloseResult());
	   }

	   public String getResultCode()
	   {
		  addImport ("ElleFen.XmlConverter");
	      // Gives a UriResult over out1_uri in place of a StreamResult.
	      return "new UriResult(" + getUriCode() + ")";
	   }

	   /**
	    * Returns code for accessing the file path.
	    */
	   public String getPathCode()
	   {
	      addSupportRoutine ("GetPath");
	      return "GetPath(" + getUriCode() + ")";
	   }
	   
	   /**
	    * Return the .Net type specification for the output stream.
	    */
	   public String getDataType()
	   {
	      // Net.Declare writes Stream directly, so this value matters only to other callers of
	      // getDataType.
	      return "Stream";
	   }
	   /**
	    * Returns an expression that returns an OutputStream instance to
	    * which XML is written.
	    */
	   @Override
	   public String getOutputStreamTarget(boolean throwException) {
		   return getRValue();
	   }
	

	   public class Declare extends CodeFrag.DeclareFrag
	   {
	      public void emitFragment()
	      {
	         if (m_isAbsolute)
	            declare ("String", m_uniqueName + "_uri", JavaDeployer.makeUrlArg (m_filePath));
	         else
	            declare ("String", m_uniqueName + "_uri", 
	            		"new Uri(baseURI, %0%).AbsoluteUri", JavaDeployer.makeUrlArg (m_filePath));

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
	            emit();
	            emit ("// Create a stream to write the output from node %0% to a file.", 
	                  getSourceNode().getName());
	            // getPathCode registers GetPath itself, giving e.g. out1_strm =
	            // File.Create(GetPath(out1_uri)).
	            emit ("%0% = File.Create(%1%);", getRValue(), getPathCode());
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
	         // Same null guard as the Java Finally, using the .NET Close method.
	         emit ("if (%0% != null) %0%.Close();", getRValue());
	      }
	   }

}

}
