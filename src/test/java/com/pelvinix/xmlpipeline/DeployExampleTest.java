/*
 * Deploys the example pipeline to Java, compiles and runs it, and checks the output.xml it writes
 * into its copied folder, or the generated source. The tests cover the default build with the
 * JDK's built-in XSLT processor, Saxon with a package and logging to System.err, and Quiet
 * logging, which turns the trace into a comment. Each test copies the example into its own
 * temporary folder.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README's example deployed to inline Java, compiled and run.
 */
public class DeployExampleTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * The system property JAXP reads to choose a TransformerFactory, and the JDK's own XSLTC factory
   * class the test sets it to.
   */
  private static final String JDK_PROPERTY = "javax.xml.transform.TransformerFactory";
  private static final String JDK_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

  /**
   * The start tag that output.xml must contain, whichever processor ran the transform.
   */
  private static final String SUMMARY = "<summary count=\"3\" total=\"505.75\">";

  @Test
  public void inlineProgramTransformsTheInputWithTheJavaBuiltInProcessor() throws Exception
  {
    File dir = Deployment.copy("example", m_tmp.newFolder("example"));
    File root = m_tmp.newFolder("out");
    String log = Deployment.deploy(new String[] { "-pipeline", new File(dir, "example.pipeline").getPath(),
        "-class", "Example", "-root", root.getPath() });
    assertEquals("", log);
    String source = Deployment.read(new File(root, "Example.java"));
    // The default code gets its processor through the JAXP factory lookup, so the system property
    // set below decides which one runs.
    assertTrue(source.contains("TransformerFactory.newInstance()"));

    // Saxon's jar names itself JAXP's default processor; the README's option picks the JDK's.
    System.setProperty(JDK_PROPERTY, JDK_FACTORY);
    try
    {
      String printed = Deployment.compileAndRun(root, "Example");
      // The default log prints the trace line, which compileAndRun returns as the program's
      // printed output.
      assertEquals("Running node transform", printed.trim());
    }
    finally
    {
      // Cleared in finally so the setting does not reach later tests in the same JVM, even when
      // the run fails.
      System.clearProperty(JDK_PROPERTY);
    }
    assertTrue(Deployment.read(new File(dir, "output.xml")).contains(SUMMARY));
  }

  @Test
  public void saxonProgramGoesInThePackageFolderAndLogsToStandardError() throws Exception
  {
    File dir = Deployment.copy("example", m_tmp.newFolder("example"));
    File pipeline = new File(dir, "example.pipeline");
    // Changing the processor value from Java built-in to Saxon makes the generated code create
    // Saxon's factory class directly.
    Files.write(pipeline.toPath(), Deployment.read(pipeline).replace("Java built-in", "Saxon").getBytes("UTF-8"));
    File root = m_tmp.newFolder("out");
    Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", "Example",
        "-root", root.getPath(), "-package", "a.b", "-log", "System.err" });
    String source = Deployment.read(new File(root, "a/b/Example.java"));
    // With -package a.b, the source lands in a/b under the root and starts with a blank line and
    // the package statement.
    assertTrue(source.startsWith("\npackage a.b;"));
    assertTrue(source.contains("new net.sf.saxon.TransformerFactoryImpl()"));
    assertTrue(source.contains("System.err.println(\"Running node transform\");"));

    // The program is run by its qualified class name.
    Deployment.compileAndRun(root, "a.b.Example");
    assertTrue(Deployment.read(new File(dir, "output.xml")).contains(SUMMARY));
  }

  @Test
  public void quietLogLeavesOnlyAComment() throws Exception
  {
    File dir = Deployment.copy("example", m_tmp.newFolder("example"));
    File root = m_tmp.newFolder("out");
    Deployment.deploy(new String[] { "-pipeline", new File(dir, "example.pipeline").getPath(),
        "-class", "Example", "-root", root.getPath(), "-log", "Quiet" });
    String source = Deployment.read(new File(root, "Example.java"));
    assertTrue(source.contains("// Running node transform"));
    assertFalse(source.contains("println"));
  }
}
