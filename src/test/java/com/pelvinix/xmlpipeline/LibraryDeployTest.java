/*
 * Deploys pipelines with an explicit -inline Yes or No, compiles the generated Java, runs it, and
 * checks its log, its output files or its errors. Setup matches the inline tests, but the library
 * resources are copied over the example instead. With Yes, some pipelines fall back to the runtime
 * library and print a warning. In one test the generated class is cast to PipelineOperation and
 * driven directly. The cast works because Deployment's class loader delegates to the test's own
 * loader, so both sides share the runtime types.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvinix.xmlpipeline.runtime.ContentType;
import com.pelvinix.xmlpipeline.runtime.PipelineOperation;
import com.pelvinix.xmlpipeline.runtime.StopException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pipelines deployed to Java on the runtime library (-inline No, or the fallback to it),
 * compiled and run.
 */
public class LibraryDeployTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private File m_dir;
  private File m_root;

  private static final String SUMMARY = "<summary count=\"3\" total=\"505.75\">";

  @Before
  public void copyPipelines() throws Exception
  {
    m_dir = Deployment.copy("example", m_tmp.newFolder("pipelines"));
    Deployment.copy("src/test/resources/library", m_dir);
    m_root = m_tmp.newFolder("out");
  }

  private String deploy(String pipeline, String className, String inline) throws Exception
  {
    // The -inline value is passed through unchanged.
    return Deployment.deploy(new String[] { "-pipeline", new File(m_dir, pipeline).getPath(),
        "-class", className, "-root", m_root.getPath(), "-inline", inline });
  }

  private String output(String name) throws Exception
  {
    return Deployment.read(new File(m_dir, name));
  }

  private void write(String name, String content) throws Exception
  {
    Files.write(new File(m_dir, name).toPath(), content.getBytes("UTF-8"));
  }

  @Test
  public void exampleRunsOnTheRuntimeLibrary() throws Exception
  {
    assertEquals("", deploy("example.pipeline", "Example", "No"));
    // A class extending AbstractPipeline is the sign that runtime-library code was generated.
    assertTrue(Deployment.read(new File(m_root, "Example.java")).contains("public class Example extends AbstractPipeline"));
    String log = Deployment.compileAndRun(m_root, "Example");
    // The runtime library logs each operation as it finishes, and that log is what compileAndRun
    // returns.
    assertTrue(log, log.contains("Finished operation Transform."));
    assertTrue(output("output.xml").contains(SUMMARY));
  }

  @Test
  public void exampleInAFolderWithADollarSignRunsOnTheRuntimeLibrary() throws Exception
  {
    // m_dir is moved to a new folder whose name holds a '$', with only the example copied. The
    // generated source must then contain that path verbatim.
    m_dir = Deployment.copy("example", m_tmp.newFolder("a$1"));
    assertEquals("", deploy("example.pipeline", "Example", "No"));
    assertTrue(Deployment.read(new File(m_root, "Example.java")).contains("a$1/example.pipeline"));
    Deployment.compileAndRun(m_root, "Example");
    assertTrue(output("output.xml").contains(SUMMARY));
  }

  @Test
  public void includedPipelineBecomesANestedClassAndInlineFallsBackToIt() throws Exception
  {
    // Inline code is asked for, but the Summarize node, which includes another pipeline, makes the
    // deployer fall back and warn.
    String warning = deploy("outer.pipeline", "Outer", "Yes");
    assertTrue(warning, warning.contains(":1: Summarize: warning: Using the pipeline runtime library instead of inline code"));
    // The included pipeline is generated as a nested static class inside the outer one.
    assertTrue(Deployment.read(new File(m_root, "Outer.java")).contains("public static class Nested extends AbstractPipeline"));
    Deployment.compileAndRun(m_root, "Outer");
    String result = output("output.xml");
    assertTrue(result, result.contains("<wrapped>" + SUMMARY));
  }

  @Test
  public void chooseRoutesEachInputToItsBranch() throws Exception
  {
    deploy("choose.pipeline", "Choose", "No");
    ClassLoader loader = Deployment.compile(m_root);
    Deployment.compileAndRun(m_root, "Choose");
    // With the example input the summary branch is taken, so the other branch never creates its
    // file.
    assertTrue(output("summary.xml").contains(SUMMARY));
    assertFalse(new File(m_dir, "other.xml").exists());

    // A document that is not an order list takes the other branch, which writes it indented by
    // three spaces.
    write("input.xml", "<list><item>x</item></list>");
    Deployment.compileAndRun(m_root, "Choose");
    assertEquals("<list>\n   <item>x</item>\n</list>", output("other.xml").trim());
  }

  @Test
  public void readWarnAndWriteThenStop() throws Exception
  {
    // The deploy output is not checked here.
    deploy("rw.pipeline", "ReadWrite", "Yes");
    String log = Deployment.compileAndRun(m_root, "ReadWrite");
    assertTrue(log, log.contains("Warning from operation Careful: check the totals"));
    assertTrue(log, log.contains("Finished operation Save."));
    String written = output("out.xml");
    // The written file declares ISO-8859-1 and puts a line break before the root element.
    assertTrue(written, written.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<orders>"));

    // Adds a Stop node with ID 4, named Halt, and an edge c from output port 2 of node 1 into it,
    // just before the closing tag.
    write("stop.pipeline", output("rw.pipeline").replace("</pipeline>",
        "<node ID=\"4\" Operation=\"Stop\" Name=\"Halt\"><properties><property name=\"Message\" value=\"orders seen\"/></properties>"
        + "<input_port ID=\"1\" name=\"Input\" function=\"input\"/></node>"
        + "<edge ID=\"c\" source_node=\"1\" source_port=\"2\" sink_node=\"4\" sink_port=\"1\"/></pipeline>"));
    // The old out.xml is deleted so the check below shows that the stopped run wrote nothing.
    new File(m_dir, "out.xml").delete();
    deploy("stop.pipeline", "Stopping", "No");
    try
    {
      // compileAndRun rethrows the program's own exception, so the StopException reaches this
      // catch.
      Deployment.compileAndRun(m_root, "Stopping");
      fail("the stop node did not stop the run");
    }
    catch (StopException e)
    {
      assertEquals("Pipeline stopped by operation Halt: orders seen", e.getMessage());
    }
    assertFalse(new File(m_dir, "out.xml").exists());
  }

  @Test
  public void callerBindsThePortsOfTheGeneratedClass() throws Exception
  {
    deploy("nested.pipeline", "Driven", "No");
    Class driven = Deployment.compile(m_root).loadClass("Driven");

    // The first instance is bound to URLs, and the second to a stream and an in-memory buffer.
    PipelineOperation pipeline = (PipelineOperation) driven.newInstance();
    pipeline.bindInputUrl("Source", "input.xml", ContentType.XML);
    pipeline.bindOutputUrl("Result", "result.xml");
    pipeline.go();
    assertTrue(pipeline.isReady("Result"));
    pipeline.close();
    assertTrue(output("result.xml").contains(SUMMARY));

    pipeline = (PipelineOperation) driven.newInstance();
    pipeline.bindInputObject("Source", new FileInputStream(new File(m_dir, "input.xml")), ContentType.XML);
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    pipeline.bindOutputObject("Result", result);
    // A port is not ready before go runs.
    assertFalse(pipeline.isReady("Result"));
    pipeline.go();
    assertTrue(pipeline.isReady("Result"));
    pipeline.close();
    assertTrue(result.toString("UTF-8").contains(SUMMARY));
  }

  @Test
  public void chooseWithoutOneOfItsExpressionsIsAnError() throws Exception
  {
    // An extra output port with ID 4 and no matching expression is inserted before port 3. The
    // deployer then reports the missing XPath #1 as an error.
    write("bad.pipeline", output("choose.pipeline").replace("<output_port ID=\"3\"", "<output_port ID=\"4\" name=\"Output #1\"/><output_port ID=\"3\""));
    String log = deploy("bad.pipeline", "Bad", "No");
    assertTrue(log, log.trim().endsWith(":1: Route: error: The expression XPath #1 of this choose node is missing."));
    // After an error no source file is written.
    assertFalse(new File(m_root, "Bad.java").exists());
  }
}
