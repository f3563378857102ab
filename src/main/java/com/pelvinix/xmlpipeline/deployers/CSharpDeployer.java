/*
 * Adapts the Java deployer to produce C# source: files get a .cs suffix, code is generated for the
 * .NET target language, output goes straight into the resolved root with no package
 * subdirectories, and log destination names are mapped to Console write calls.
 */
package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.deployers.inline.TargetLanguage;

/**
 * Deployer module that generates C# code for running a pipeline document
 */
public class CSharpDeployer extends JavaDeployer
{
    protected void init()
	  {
        if (doTRACE) TRACE("CSharp Deployer <init>");
        setProperty("DeployerDescription", Translate.format("pp.csd.Description"));
        setProperty("DialogLabel",Translate.format("pp.csd.DialogLabel"));
        m_targetLanguage = new TargetLanguage.Net();
	  }

    private static void TRACE(String s)
	  {
        System.out.println(s);
	  }
    
    private static boolean doTRACE = (System.getProperty("TRACE")!=null);

    protected String getSuffix() {
      return ".cs";
    }

    public boolean isTargetLanguageJava() {
      return false;
    }

    /**
     * Returns the root unchanged, so no directory is derived from the package name.
     */
    protected String buildPackageDir(String resolvedRoot)
    {
      return resolvedRoot;
    }

    protected String getBadPackageMsg(String value) {
       return Translate.format("pp.csd.BadPackage", value);
    }
    
    /**
     * Accepts either C#, Java or stdio names for the two streams, so "System.err" yields
     * "Console.Error.WriteLine"; any other value returns null.
     */
    public String getLogDestination() {
      String val = m_execLogProperty.getValue();
      if (val.equals("Console.Out") || val.equals("System.out") || val.equals("stdout"))
        return "Console.WriteLine";
      if (val.equals("Console.Error") || val.equals("System.err") || val.equals("stderr"))
        return "Console.Error.WriteLine";
      return null;   
    }
}
