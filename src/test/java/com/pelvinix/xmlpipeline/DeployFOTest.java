package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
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
   * Deploys src/test/resources/fo/fo.pipeline with the FO processor and the arguments given,
   * compiles and runs it; returns the folder holding output.pdf.
   */
  private File run(String processor, String pipelineName, String[] more) throws Exception
  {
    File dir = Deployment.copy("src/test/resources/fo", m_tmp.newFolder("fo"));
    File pipeline = new File(dir, pipelineName);
    Files.write(pipeline.toPath(), Deployment.read(pipeline).replace("Apache FOP", processor).getBytes("UTF-8"));
    File root = m_tmp.newFolder("out");
    String[] args = { "-pipeline", pipeline.getPath(), "-class", "Render", "-root", root.getPath() };
    String[] all = new String[args.length + more.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(more, 0, all, args.length, more.length);
    assertEquals("", Deployment.deploy(all));
    Deployment.compileAndRun(root, "Render");
    return dir;
  }

  /**
   * The text a reader shows: the strings of the PDF's content streams, which FOP deflates.
   */
  static String pdfText(File pdf) throws Exception
  {
    byte[] bytes = Files.readAllBytes(pdf.toPath());
    String raw = new String(bytes, "ISO-8859-1");
    assertTrue(raw.startsWith("%PDF"));
    StringBuilder text = new StringBuilder();
    Matcher stream = Pattern.compile("\nstream\r?\n").matcher(raw);
    while (stream.find())
    {
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes, stream.end(), bytes.length - stream.end()));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      Matcher string = Pattern.compile("\\(([^)]*)\\)").matcher(out.toString("ISO-8859-1"));
      while (string.find())
        text.append(text.length() == 0 ? "" : " ").append(string.group(1));
    }
    return text.toString();
  }

  @Test
  public void apacheFopInlineWritesThePdf() throws Exception
  {
    File dir = run("Apache FOP", "fo.pipeline", new String[0]);
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
  }

  @Test
  public void renderXInlineWritesThePdfThroughTheStandIn() throws Exception
  {
    File dir = run("RenderX XEP", "fo.pipeline", new String[0]);
    assertEquals(TEXT, pdfText(new File(dir, "output.pdf")));
  }

  @Test
  public void foFileOnTheInputIsRenderedWithoutAnXsltNode() throws Exception
  {
    File dir = run("RenderX XEP", "direct.pipeline", new String[0]);
    assertEquals(TEXT, pdfText(new File(dir, "direct.pdf")));
  }
}
