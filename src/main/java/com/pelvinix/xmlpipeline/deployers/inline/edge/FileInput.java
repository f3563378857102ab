/*
 * Generates code for an edge that supplies a file path to a sink node and has no source node. The
 * path is turned to forward slashes, tested for being absolute, and held in one generated variable
 * <name>_path, which the Declare fragment writes; every accessor returns an expression over that
 * variable. No stream is opened or closed here, so the default create-source, close-source and
 * close-result fragments are replaced with dummies. Net emits the .NET forms of the same
 * expressions.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
  * Edge used for reading directly from a file.
  */
public class FileInput extends EdgeGen
{
   protected String m_filePath;
   protected boolean m_isAbsolute;

   public FileInput (ExecTree eTree, String uniqueName, String filePath, 
                     NodeGen sinkNode)
   {
      super (eTree, uniqueName, null, sinkNode);
      // getRValue and getUriCode both return this name, e.g. in1_path for unique name in1, so the
      // one variable serves as both path and URI.
      setVariableName (m_uniqueName + "_path");
      m_filePath = filePath.replace('\\', '/');
      m_isAbsolute = FileHelpers.isAbsolute (m_filePath);
      // Relative paths are resolved against baseURI in the emitted code, so the manager must
      // provide it.
      if (!m_isAbsolute)
         m_eTree.getManager().usesBaseURI();
      // Called from the constructor, so Net's override runs here too, before any subclass field
      // initializers.
      createFragments();
      setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());		// Suppress default
      setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());		// Suppress default
      setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());		// Suppress default
   }

   protected void createFragments()
   {
      setFragment (DECLARE_IDX, new Declare());
   }

   public void createDependencies()
   {
      // Ties this edge's own CREATE_SOURCE slot to its DECLARE fragment, keeping the path variable
      // declared first.
      createDependency (CREATE_SOURCE_IDX, this, DECLARE_IDX);
   }

   public boolean isParsedXML()
   {
      return false;
   }

   public String getSourceCode()
   {
	  addImport ("javax.xml.transform.stream.StreamSource");
      return "new StreamSource(" + getUriCode() + ")";
   }

   public String getStringValueCode (boolean requiresTry)
   {
      addSupportRoutine ("getStringValueFromFile");
      addSupportRoutine ("getPath");
      // getPath is written out inline, so both routines are registered: for in1 the result is
      // getStringValue(new File(getPath(in1_path))).
      return "getStringValue(new File(getPath(" + getRValue() + ")))";
   }

   public String getRValue()
   {
      return m_variableName;
   }

   public String getUriCode()
   {
      return getRValue();
   }

   public String getPathCode()
   {
      addSupportRoutine ("getPath");
      return "getPath(" + getUriCode() + ")";
   }

   public class Declare extends CodeFrag.DeclareFrag
   {
      public void emitFragment()
      {
         // Absolute paths go out through makeUrlArg as is; relative ones are wrapped in
         // baseURI.resolve(...).toString() via the %0% slot.
         if (m_isAbsolute)
            declare ("String", m_variableName, JavaDeployer.makeUrlArg (m_filePath));
         else
            declare ("String", m_variableName, "baseURI.resolve(%0%).toString();", JavaDeployer.makeUrlArg (m_filePath));
      }
   }

   public static class Net extends FileInput
   {
	   public Net (ExecTree eTree, String uniqueName, String filePath, 
                   NodeGen sinkNode)
	   {
	      super (eTree, uniqueName, filePath, sinkNode);
	   }
	   protected void createFragments()
	   {
	      // Within Net, Declare names Net.Declare, so this override swaps in the .NET declaration.
	      setFragment (DECLARE_IDX, new Declare());
	   }
	   
	   public String getSourceCode()
	   {
	      addImport ("ElleFen.XmlConverter");
	      return "new UriSource(" + getUriCode() + ")";
	   }

	   public String getPipelinePortCode()
	   {
	      return getUriCode();
	   }
	   /**
	    * Returns code that gets the file path as a string.
	    */
	   public String getPathCode()
	   {
	      addSupportRoutine ("GetPath");
	      // For in1 this gives GetPath(in1_path).
	      return "GetPath(" + getUriCode() + ")";
	   }
	   
	   /**
	    * Returns code that gets the value of the file as a string.
	    */
	   public String getStringValueCode (boolean requiresTry)
	   {
	      addSupportRoutine ("GetStringValueFromFile");
	      addSupportRoutine ("GetPath");
	      // Builds GetStringValue(GetPath(in1_path)) directly, so GetPath is registered alongside
	      // GetStringValueFromFile.
	      return "GetStringValue(GetPath(" + getUriCode() + "))";
	   }
	   public String getXdmNodeCode(boolean throwException) {
		    return "processor.NewDocumentBuilder().Build(new Uri(" + getUriCode() + "))";
		}

	   public String getXmlReaderCreateArg() {
		return getUriCode();
	   }
	public String getStreamCode() {
		 return "File.OpenRead(" + getPathCode() + ")";
	}
	   public String getXPathDocParmCode() 
	   {
		   return getUriCode();  
	   }
	   public String getCopyInputCode()
	   {
		   return getPathCode();
	   }
	   public class Declare extends CodeFrag.DeclareFrag
	   {
	      public void emitFragment()
	      {
	         // Absolute paths pass through FileHelpers.stripFile before makeUrlArg; relative ones
	         // resolve via new Uri(baseURI, path).AbsoluteUri.
	         if (m_isAbsolute)
	        	 declare ("String", m_variableName, JavaDeployer.makeUrlArg (FileHelpers.stripFile(m_filePath)));
	         else
	        	 declare ("String", m_variableName, "new Uri(baseURI, %0%).AbsoluteUri", JavaDeployer.makeUrlArg (m_filePath));
	      }
	   }

}


}
