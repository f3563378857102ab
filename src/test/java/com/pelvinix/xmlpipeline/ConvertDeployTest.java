package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Convert-to-XML and convert-from-XML nodes and converter: URLs, deployed inline and on the
 * runtime library, compiled and run.
 */
public class ConvertDeployTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private File m_dir;

  /**
   * Each test runs once per -inline value: inline code, then code on the runtime library.
   */
  private static final String[] MODES = { "Yes", "No" };

  /**
   * The rows as the stylesheet leaves them. The source has each age one lower, for example Ann 31
   * becomes 32.
   */
  private static final String CHANGED = "Ann,32,Oslo\nBob,45,Rome\nCid,29,Oslo\n";

  @Before
  public void copyPipelines() throws Exception
  {
    // Each test gets its own copy, because runs write into the pipeline's folder and take()
    // deletes files there.
    m_dir = Deployment.copy("src/test/resources/convert", m_tmp.newFolder("convert"));
  }

  /**
   * Deploys the pipeline with the -inline mode, compiles and runs it; returns what it printed.
   */
  private String run(String pipeline, String inline) throws Exception
  {
    File root = m_tmp.newFolder();
    // An empty deployer log means no errors and no warnings.
    assertEquals("", Deployment.deploy(new String[] { "-pipeline", new File(m_dir, pipeline).getPath(),
        "-class", "Convert", "-root", root.getPath(), "-inline", inline }));
    return Deployment.compileAndRun(root, "Convert");
  }

  /**
   * Reads the file of the pipeline's folder and deletes it, for the next run.
   */
  private String take(String name) throws Exception
  {
    File file = new File(m_dir, name);
    String content = Deployment.read(file);
    // Deleting the file makes the next mode's run prove that it wrote the file itself.
    file.delete();
    return content;
  }

  private void write(String name, byte[] content) throws Exception
  {
    Files.write(new File(m_dir, name).toPath(), content);
  }

  @Test
  public void csvGoesThroughXsltAndBack() throws Exception
  {
    for (int i = 0; i < MODES.length; i++)
    {
      run("convert.pipeline", MODES[i]);
      assertEquals(MODES[i], "name,age,city\n" + CHANGED, take("out.csv"));
      // The copy is written with ; as separator and has no header line.
      assertEquals(MODES[i], CHANGED.replace(',', ';'), take("copy.csv"));
    }
  }

  @Test
  public void converterUrlsReadTheDefaultValueAndWriteTheCopyUrl() throws Exception
  {
    for (int i = 0; i < MODES.length; i++)
    {
      run("urls.pipeline", MODES[i]);
      assertEquals(MODES[i], ("name,age,city\n" + CHANGED).replace(',', '\t'), take("out.tsv"));
    }
  }

  @Test
  public void emptyAdapterIsAnErrorAndNothingIsWritten() throws Exception
  {
    String pipeline = Deployment.read(new File(m_dir, "convert.pipeline"));
    // Each quoted converter:CSV: URL, up to a ? or the closing quote, becomes an empty string, so
    // both converter nodes lose their adapter.
    write("empty.pipeline", pipeline.replaceAll("\"converter:CSV:[^?\"]*\"", "\"\"").getBytes("UTF-8"));
    for (int i = 0; i < MODES.length; i++)
    {
      File root = m_tmp.newFolder();
      String log = Deployment.deploy(new String[] { "-pipeline", new File(m_dir, "empty.pipeline").getPath(),
          "-class", "Empty", "-root", root.getPath(), "-inline", MODES[i] });
      String[] lines = log.trim().split("\n");
      // Exactly one error for each converter node.
      assertEquals(log, 2, lines.length);
      assertTrue(log, lines[0].endsWith(":1: ToXml: error: No adapter URL is specified, so this converter will fail at run time."));
      assertTrue(log, lines[1].endsWith(":3: FromXml: error: No adapter URL is specified, so this converter will fail at run time."));
      // A failed deployment writes no source.
      assertFalse(new File(root, "Empty.java").exists());
    }
  }

  /**
   * The options of a config file beside the pipeline (separator, header line, encoding), quoted
   * fields, and a header that is no element name.
   */
  @Test
  public void optionsComeFromAConfigFileBesideThePipeline() throws Exception
  {
    // %3B is the URL-encoded semicolon. The encoding matches the one people.csv is written in
    // below.
    write("opts.conv", "CSV:sep=%3B:first=yes:enc=ISO-8859-1\n".getBytes("UTF-8"));
    write("people.csv", "first name;note\nZo\u00e9;\"a;b \"\"c\"\"\"\n".getBytes("ISO-8859-1"));
    String pipeline = Deployment.read(new File(m_dir, "convert.pipeline"));
    write("opts.pipeline", pipeline.replace("converter:CSV:first=yes", "converter:opts.conv")
        .replace("converter:CSV:sep=,:first=yes", "converter:CSV:sep=tab:first=yes").getBytes("UTF-8"));
    for (int i = 0; i < MODES.length; i++)
    {
      run("opts.pipeline", MODES[i]);
      // The header "first name" becomes the element first_name. The quoted field comes back quoted
      // the same way, and the output is tab-separated.
      assertEquals(MODES[i], "first_name\tnote\nZo\u00e9\t\"a;b \"\"c\"\"\"\n", take("out.csv"));
    }
  }

  /**
   * Inline, adapter URLs without the converter: prefix: a config file beside the pipeline, read
   * from another folder, and options whose text feeds a stylesheet parameter.
   */
  @Test
  public void adapterUrlsWithoutThePrefixInline() throws Exception
  {
    write("in.conv", "CSV:first=yes\n".getBytes("UTF-8"));
    run("plain.pipeline", "Yes");
    String text = take("text.xml");
    assertTrue(text, text.endsWith("<csv>" + CHANGED.replace(',', '|') + "</csv>"));
  }

  @Test
  public void rowWithAnotherNumberOfFieldsIsWarnedAboutAndKept() throws Exception
  {
    // The last row has two fields where the header names three.
    write("people.csv", "name,age,city\nAnn,31,Oslo\nBob,45\n".getBytes("UTF-8"));
    String log = run("convert.pipeline", "No");
    assertTrue(log, log.contains("Warning in operation ToXml: javax.xml.transform.TransformerException: "
        + "Row 3 has 2 fields where the first line names 3."));
    // The short row is kept unchanged while the complete row is still transformed.
    assertEquals("name,age,city\nAnn,32,Oslo\nBob,45\n", take("out.csv"));
  }

  /**
   * The converter hands its XML to a query as an XMLStreamReader, and reads the query's result
   * from one.
   */
  @Test
  public void queryBetweenTheConvertersReadsAndWritesStreams() throws Exception
  {
    write("oslo.xq", "<table>{/table/row[city = 'Oslo']}</table>".getBytes("UTF-8"));
    String pipeline = Deployment.read(new File(m_dir, "convert.pipeline"));
    // Swaps the XSLT node for an XQuery one and drops the Copy to URL converter property, so only
    // out.csv is written.
    write("query.pipeline", pipeline.replace("\"XSLT\"", "\"XQuery\"").replace("\".xsl file\" value=\"change.xsl\"", "\".xquery file\" value=\"oslo.xq\"")
        .replaceAll("<properties><property name=\"Copy to URL\" value=\"converter:[^>]*></properties>", "").getBytes("UTF-8"));
    run("query.pipeline", "Yes");
    // Only the Oslo rows remain, with their source ages, because the query replaces the
    // stylesheet.
    assertEquals("name,age,city\nAnn,31,Oslo\nCid,28,Oslo\n", take("out.csv"));
  }
}
