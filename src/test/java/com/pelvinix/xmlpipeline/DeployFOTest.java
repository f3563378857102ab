/*
 * Deploys pipelines from src/test/resources/fo that render XSL-FO to PDF, compiles and runs them,
 * and checks the text inside the written PDF. run edits the pipeline by a plain replace, deploys
 * it with the given -inline mode and compares the log, with P standing for the pipeline's URL. It
 * keeps what the program printed in m_printed for later assertions. pdfText pulls the text out of
 * the PDF by inflating each stream and joining its parenthesised strings.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FO nodes: an XSLT node makes XSL-FO from the input, the FO node renders it to a PDF.
 */
public class DeployFOTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private static final String TEXT = "Hello from the pipeline";

  /**
   * What the last call to run printed; tests read it after run returns.
   */
  private String m_printed;

  /**
   * Deploys a pipeline of src/test/resources/fo, with its text edited, for inline code or code on
   * the runtime library, checks the deployer's log (the document named P), compiles and runs it;
   * returns its folder, which holds what it wrote.
   */
  private File run(String pipelineName, String from, String to, String inline, String expectedLog) throws Exception
  {
    File dir = Deployment.copy("src/test/resources/fo", m_tmp.newFolder());
    File pipeline = new File(dir, pipelineName);
    // An empty from leaves the document unchanged, since replacing "" with "" changes nothing.
    Files.write(pipeline.toPath(), Deployment.read(pipeline).replace(from, to).getBytes("UTF-8"));
    File root = m_tmp.newFolder();
    String log = Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", "Render",
        "-root", root.getPath(), "-inline", inline });
    // The pipeline's file URL in the log becomes P and the log is trimmed, so expectedLog carries
    // no path and no trailing newline.
    assertEquals(expectedLog, log.replace(pipeline.toURI().toString(), "P").trim());
    m_printed = Deployment.compileAndRun(root, "Render");
    return dir;
  }

  /**
   * The text a reader shows: the strings of the PDF's content streams, which FOP deflates.
   */
  static String pdfText(File pdf) throws Exception
  {
    byte[] bytes = Files.readAllBytes(pdf.toPath());
    // ISO-8859-1 maps each byte to one char, so an offset found in raw is also an offset into
    // bytes.
    String raw = new String(bytes, "ISO-8859-1");
    assertTrue(raw.startsWith("%PDF"));
    StringBuilder text = new StringBuilder();
    // Each stream keyword on its own line marks the start of stream data, and the optional \r also
    // matches CRLF line ends.
    Matcher stream = Pattern.compile("\nstream\r?\n").matcher(raw);
    while (stream.find())
    {
      // Inflates from just after the keyword, with the rest of the file as input. Each stream must
      // be deflated, and reading stops where its deflated data ends.
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes, stream.end(), bytes.length - stream.end()));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      // Each run of text between ( and the next ) is taken as one shown string.
      Matcher string = Pattern.compile("\\(([^)]*)\\)").matcher(out.toString("ISO-8859-1"));
      while (string.find())
        text.append(text.length() == 0 ? "" : " ").append(string.group(1));
    }
    return text.toString();
  }

  @Test
  public void apacheFopWritesThePdfInlineAndOnTheRuntimeLibrary() throws Exception
  {
    // An empty from and to leave fo.pipeline as copied, and an empty expected log means the
    // deployer printed nothing.
    File dir = run("fo.pipeline", "", "", "Yes", "");
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
    dir = run("fo.pipeline", "", "", "No", "");
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
  }

  @Test
  public void renderXWritesThePdfThroughTheStandInInlineAndOnTheRuntimeLibrary() throws Exception
  {
    // Replacing the processor name makes the FO node render with the other FO processor.
    File dir = run("fo.pipeline", "Apache FOP", "RenderX XEP", "Yes", "");
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
    dir = run("fo.pipeline", "Apache FOP", "RenderX XEP", "No", "");
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
    // m_printed holds the output of the second run, the one on the runtime library.
    assertTrue(m_printed, m_printed.contains("RenderX XEP: formatting finished."));
  }

  @Test
  public void foFileOnTheInputIsRenderedWithoutAnXsltNode() throws Exception
  {
    File dir = run("direct.pipeline", "Apache FOP", "RenderX XEP", "Yes", "");
    assertEquals(TEXT, pdfText(new File(dir, "direct.pdf")));
  }

  @Test
  public void nodeWithNothingOnItsInputFallsBackToTheRuntimeLibraryWhichSkipsIt() throws Exception
  {
    // Removing the default value leaves the FO node with no input. The deployer warns and falls
    // back to the runtime library, which skips the node at run time, so no PDF is written.
    File dir = run("direct.pipeline", "<property name=\"Default Value\" value=\"doc.fo\" isURL=\"true\"/>", "", "Yes",
        "P:1: Render: warning: Using the pipeline runtime library instead of inline code: "
        + "Inline code cannot be generated for a node without an input edge.");
    assertTrue(m_printed, m_printed.contains("Skipping operation Render: No input is available."));
    assertFalse(new File(dir, "direct.pdf").exists());
  }
}
