/*
 * Tests validate nodes across two processors, inline and on the runtime library, each time on a
 * valid and an invalid document. deploy rewrites the processor name in a resource, writes the
 * result as run.pipeline and deploys class Run into a new folder. run copies the chosen document
 * over input.xml, deletes earlier outputs, then compiles and runs Run again. Checks therefore see
 * only what the latest run wrote. Inline code reports a stop as a plain exception; the runtime
 * library throws StopException with the operation name.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvinix.xmlpipeline.runtime.PipelineException;
import com.pelvinix.xmlpipeline.runtime.StopException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pipelines with validate nodes, deployed inline and on the runtime library, compiled and run
 * on a valid document (the example's input.xml) and an invalid one (bad.xml).
 */
public class ValidateDeployTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private File m_dir;
  private File m_root;

  private static final String SUMMARY = "<summary count=\"3\" total=\"505.75\">";
  /**
   * The fixed part of the deployer's warning when it falls back; each test appends its own reason.
   */
  private static final String FALLBACK = "warning: Using the pipeline runtime library instead of inline code: ";

  @Before
  public void copyPipelines() throws Exception
  {
    m_dir = Deployment.copy("example", m_tmp.newFolder("pipelines"));
    Deployment.copy("src/test/resources/validate", m_dir);
    // good.xml keeps the example input, because run overwrites input.xml with whichever document
    // is tested.
    Files.copy(new File(m_dir, "input.xml").toPath(), new File(m_dir, "good.xml").toPath());
  }

  /** Deploys the pipeline for the processor into a fresh folder. */
  private String deploy(String pipeline, String processor, String inline) throws Exception
  {
    // Every occurrence of Java built-in is replaced. When the processor is Java built-in, the copy
    // is unchanged.
    write("run.pipeline", Deployment.read(new File(m_dir, pipeline)).replace("Java built-in", processor));
    // A new folder for each deploy keeps an earlier Run.java out of the next compile.
    m_root = m_tmp.newFolder();
    return Deployment.deploy(new String[] { "-pipeline", new File(m_dir, "run.pipeline").getPath(),
        "-class", "Run", "-root", m_root.getPath(), "-inline", inline });
  }

  /** Runs the deployed program on the document; returns its log. */
  private String run(String document) throws Exception
  {
    write("input.xml", Deployment.read(new File(m_dir, document)));
    // Deleting the outputs first means the exists checks reflect only this run.
    new File(m_dir, "valid.xml").delete();
    new File(m_dir, "invalid.xml").delete();
    new File(m_dir, "output.xml").delete();
    return Deployment.compileAndRun(m_root, "Run");
  }

  private boolean exists(String name)
  {
    return new File(m_dir, name).exists();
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
  public void documentsLeaveByTheirValidOrInvalidPort() throws Exception
  {
    String[] processors = { "Java built-in", "Saxon-SA" };
    for (int i = 0; i < processors.length; i++)
    {
      assertEquals("", deploy("copy.pipeline", processors[i], "Yes"));
      // The inline path must generate no AbstractPipeline code; the pipeline text is the failure
      // message.
      assertFalse(output("run.pipeline"), Deployment.read(new File(m_root, "Run.java")).contains("AbstractPipeline"));
      run("good.xml");
      // A valid document is copied unchanged to valid.xml, and invalid.xml is not created.
      assertEquals(output("good.xml"), output("valid.xml"));
      assertFalse(exists("invalid.xml"));
      String log = run("bad.xml");
      assertTrue(log, log.contains("Validation error: ") && log.contains("'one' is not a valid value for 'integer'"));
      // bad.xml yields two validation errors, logged one by one and then counted.
      assertTrue(log, log.contains("Node check failed validation. Error count = 2"));
      assertEquals(output("bad.xml"), output("invalid.xml"));
      assertFalse(exists("valid.xml"));

      // On the runtime library, validate.pipeline also sends the valid document on to produce
      // output.xml.
      assertEquals("", deploy("validate.pipeline", processors[i], "No"));
      run("good.xml");
      assertTrue(output("output.xml").contains(SUMMARY));
      assertTrue(output("valid.xml").contains("customer=\"Linus\""));
      log = run("bad.xml");
      assertTrue(log, log.contains("Validation error in operation Check: ") && log.contains("'one' is not a valid value for 'integer'"));
      assertTrue(log, log.contains("Operation Check: the document is not valid (2 errors)."));
      assertTrue(output("invalid.xml").contains("id=\"one\""));
      // An invalid document reaches neither valid.xml nor the following steps.
      assertFalse(exists("valid.xml") || exists("output.xml"));
    }
  }

  @Test
  public void invalidDocumentEndsTheRunAtTheStopNode() throws Exception
  {
    assertEquals("", deploy("stop.pipeline", "Java built-in", "Yes"));
    run("good.xml");
    assertTrue(output("output.xml").contains(SUMMARY));
    try
    {
      run("bad.xml");
      fail("the invalid document did not stop the run");
    }
    catch (Exception e)
    {
      // The inline stop's message is the Stop node's text with a line break before and after.
      assertEquals("\nnot an order list\n", e.getMessage());
    }
    assertFalse(exists("output.xml"));

    deploy("stop.pipeline", "Java built-in", "No");
    run("good.xml");
    assertTrue(output("output.xml").contains(SUMMARY));
    try
    {
      run("bad.xml");
      fail("the invalid document did not stop the run");
    }
    catch (StopException e)
    {
      // The runtime library wraps the same text with the name of the stop operation.
      assertEquals("Pipeline stopped by operation Halt: not an order list", e.getMessage());
    }
    assertFalse(exists("output.xml"));
  }

  @Test
  public void stopNodeFedByTheInvalidSideAndByAnotherNode() throws Exception
  {
    // Adds an edge from port 2 of node 2 into the stop node. Even good.xml then ends in the stop,
    // though only after output.xml has been written.
    write("both.pipeline", output("stop.pipeline").replace("</pipeline>",
        "<edge ID=\"c\" source_node=\"2\" source_port=\"2\" sink_node=\"3\" sink_port=\"1\"/></pipeline>"));
    assertEquals("", deploy("both.pipeline", "Java built-in", "Yes"));
    try
    {
      run("good.xml");
      fail("the summary did not stop the run");
    }
    catch (Exception e)
    {
      assertEquals("\nnot an order list\n", e.getMessage());
    }
    assertTrue(output("output.xml").contains(SUMMARY));
  }

  @Test
  public void copyToAnAbsoluteWindowsPathIsAJavaStringLiteral() throws Exception
  {
    // The Java literal here is the text C:\out\valid.xml. The generated source must double each
    // backslash, and the expected text below is itself escaped once more.
    write("win.pipeline", output("copy.pipeline").replace("\"valid.xml\"", "\"C:\\out\\valid.xml\""));
    assertEquals("", deploy("win.pipeline", "Java built-in", "Yes"));
    assertTrue(Deployment.read(new File(m_root, "Run.java")).contains("_path        = \"C:\\\\out\\\\valid.xml\";"));
    // The code is only compiled, not run, since running would write to that absolute path.
    Deployment.compile(m_root);
  }

  @Test
  public void missingSchemaIsReportedAndTheDocumentIsNotValid() throws Exception
  {
    // The schema list orders.xsd;extra.xsd; becomes the single file missing.xsd, which does not
    // exist.
    write("copy.pipeline", output("copy.pipeline").replace("orders.xsd;extra.xsd;", "missing.xsd"));
    deploy("copy.pipeline", "Java built-in", "Yes");
    String log = run("good.xml");
    // Inline code logs the unreadable schema as a validation error and treats the document as not
    // valid, without throwing.
    assertTrue(log, log.contains("Validation error: ") && log.contains("Failed to read schema document '" + new File(m_dir, "missing.xsd").toURI()));
    assertTrue(log, log.contains("Node check failed validation."));
    assertFalse(exists("valid.xml"));

    deploy("copy.pipeline", "Java built-in", "No");
    log = run("good.xml");
    assertTrue(log, log.contains("Validation error in operation Check: ") && log.contains("Failed to read schema document"));
    assertFalse(exists("valid.xml"));

    // Saxon-SA on the runtime library fails earlier, when the operation is set up, with the schema
    // error as the cause.
    deploy("copy.pipeline", "Saxon-SA", "No");
    try
    {
      run("good.xml");
      fail("the missing schema was not reported");
    }
    catch (PipelineException e)
    {
      assertEquals("Operation Check could not be initialized.", e.getMessage());
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("missing.xsd"));
    }
    assertFalse(exists("valid.xml"));
  }

  @Test
  public void inlineCodeTakesAConnectedOutputOnlyWithAStopOnTheInvalidSide() throws Exception
  {
    // Two reasons for falling back: validate.pipeline has a connected valid output without a stop,
    // and in the second pipeline the stop is replaced by a Write node.
    String log = deploy("validate.pipeline", "Java built-in", "Yes");
    assertTrue(log, log.contains(":1: Check: " + FALLBACK + "For inline code, a validate node with a connected valid output needs a stop node on its invalid output."));
    write("other.pipeline", output("stop.pipeline").replace("Operation=\"Stop\"", "Operation=\"Write\""));
    log = deploy("other.pipeline", "Java built-in", "Yes");
    assertTrue(log, log.contains(":1: Check: " + FALLBACK + "For inline code, the invalid output of a validate node must lead to a stop node."));
    assertTrue(Deployment.read(new File(m_root, "Run.java")).contains("extends AbstractPipeline"));
  }

  @Test
  public void runtimeRoutesAValidDocumentToItsStopAndAnInvalidOneOn() throws Exception
  {
    // Swaps source ports 2 and 3 through the placeholder x. The valid side then feeds the stop
    // node, and the invalid side flows on to the summary.
    write("swap.pipeline", output("stop.pipeline").replace("source_port=\"2\"", "source_port=\"x\"")
        .replace("source_port=\"3\"", "source_port=\"2\"").replace("source_port=\"x\"", "source_port=\"3\""));
    String[] processors = { "Java built-in", "Saxon-SA" };
    for (int i = 0; i < processors.length; i++)
    {
      deploy("swap.pipeline", processors[i], "No");
      try
      {
        run("good.xml");
        fail("the valid document did not stop the run");
      }
      catch (StopException e)
      {
        assertEquals("Pipeline stopped by operation Halt: not an order list", e.getMessage());
      }
      assertFalse(exists("output.xml"));
      run("bad.xml");
      // bad.xml holds one order totalling 7, and the summary of it is written once the invalid
      // side flows on.
      assertTrue(output("output.xml"), output("output.xml").contains("<summary count=\"1\" total=\"7\">"));
    }
  }
}
