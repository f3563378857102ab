/*
 * Deploys pipelines with XQuery nodes from src/test/resources/xquery, compiles and runs them, and
 * checks the generated source, the deployer's log and the files the program writes. pipeline
 * copies the test data into a fresh folder and edits one document by replace pairs. deploy writes
 * class Query into the out folder beside it, source reads that class back, and run compiles, runs
 * and reads output.xml. Most tests loop over the -inline modes or over the two XQuery processors,
 * swapping the property in SAXON for the other processor.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvinix.xmlpipeline.runtime.PipelineException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pipelines with XQuery nodes (src/test/resources/xquery) deployed inline and on the runtime
 * library, with the Saxon and the DataDirect XQuery processor, compiled and run.
 */
public class DeployXQueryTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * The processor property of the test pipelines. Replacing it with SAXON.replace("Saxon",
   * "Saxon") gives the same text, so the first loop pass keeps the document as it is.
   */
  private static final String SAXON = "<property name=\"XQuery\" value=\"Saxon\"/>";

  /**
   * Copies the test data into a new folder; returns the named pipeline there, with each pair of
   * texts in replace (text, replacement) replaced.
   */
  private File pipeline(String name, String[] replace) throws Exception
  {
    File file = new File(Deployment.copy("src/test/resources/xquery", m_tmp.newFolder()), name);
    String text = Deployment.read(file);
    // replace holds text and replacement pairs, so i steps by 2 and the array must have an even
    // length.
    for (int i = 0; i < replace.length; i += 2)
    {
      // Pairs are applied in order, so a later pair sees the text left by the earlier ones.
      text = text.replace(replace[i], replace[i + 1]);
    }
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** Deploys the pipeline as class Query into the folder out beside it; returns what was printed. */
  private String deploy(File pipeline, String inline, String embed) throws Exception
  {
    // Every loop pass calls pipeline again, so each deploy gets a fresh folder and its own out.
    return Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", "Query",
        "-root", new File(pipeline.getParentFile(), "out").getPath(), "-inline", inline, "-embed", embed });
  }

  private String source(File pipeline) throws Exception
  {
    return Deployment.read(new File(pipeline.getParentFile(), "out/Query.java"));
  }

  /** Compiles and runs the deployed program; returns the output.xml it wrote. */
  private String run(File pipeline) throws Exception
  {
    // The program's printed output is dropped, and only the file it writes is checked.
    Deployment.compileAndRun(new File(pipeline.getParentFile(), "out"), "Query");
    return Deployment.read(new File(pipeline.getParentFile(), "output.xml"));
  }

  private void assertReport(String output)
  {
    assertTrue(output, output.contains("<report title=\"Orders\">"));
    assertTrue(output, output.contains("<line cost=\"3\" id=\"1\"/>"));
    assertTrue(output, output.contains("<line cost=\"12\" id=\"2\"/>"));
  }

  @Test
  public void saxonQueryBindsAStringAndADocumentInlineAndOnTheRuntimeLibrary() throws Exception
  {
    String[] inline = { "Yes", "No" };
    // The code each mode must produce: inline code opens a Saxon data source, and runtime code
    // builds a runtime operation for node Price.
    String[] code = { "new SaxonXQDataSource(config)", "new SaxonXQueryOperation(\"Price\"" };
    for (int i = 0; i < inline.length; i++)
    {
      File pipeline = pipeline("query.pipeline", new String[0]);
      assertEquals("", deploy(pipeline, inline[i], "No"));
      assertTrue(source(pipeline).contains(code[i]));
      assertReport(run(pipeline));
    }
  }

  /** The first query's report is the second query's context document and document parameter. */
  @Test
  public void runtimeQueryFeedsAQueryAsContextAndParameter() throws Exception
  {
    String[] processor = { "Saxon", "DataDirect XQuery" };
    for (int i = 0; i < processor.length; i++)
    {
      File pipeline = pipeline("chain.pipeline", new String[] { SAXON, SAXON.replace("Saxon", processor[i]) });
      assertEquals("", deploy(pipeline, "No", "No"));
      Deployment.compileAndRun(new File(pipeline.getParentFile(), "out"), "Query");
      // total.xml is written by the second query, which takes the first query's report as context
      // and as a parameter.
      assertEquals("<total sum=\"15\" n=\"2\"/>", Deployment.read(new File(pipeline.getParentFile(), "total.xml")));
    }
  }

  @Test
  public void embeddedQueryRunsWithoutTheQueryFile() throws Exception
  {
    File pipeline = pipeline("query.pipeline", new String[0]);
    assertEquals("", deploy(pipeline, "Yes", "Yes"));
    // With -embed Yes the query text sits in the source as a string, so deleting query.xquery
    // before the run must not change the report.
    assertTrue(source(pipeline).contains("price_xqExpr = xqconnection.prepareExpression(price_xq);"));
    assertTrue(new File(pipeline.getParentFile(), "query.xquery").delete());
    assertReport(run(pipeline));
  }

  @Test
  public void dataDirectQueryRunsThroughTheStandInWithItsCollectionSettingsKept() throws Exception
  {
    String[] inline = { "Yes", "No" };
    String[] code = { "jdbcConnections[0] = createJdbcConnection", "m_DDXQCollectionSet.add" };
    for (int i = 0; i < inline.length; i++)
    {
      // Swaps the processor and adds a collection whose JDBC URL carries a user and a password.
      File pipeline = pipeline("query.pipeline", new String[] { SAXON,
          "<property name=\"XQuery\" value=\"DataDirect XQuery\"/>"
          + "<collection name=\"db\" url=\"jdbc:xquery:sqlserver://dbhost:1433;user=sa;password=736563726574\"/>" });
      assertEquals("", deploy(pipeline, inline[i], "No"));
      // The generated call passes the URL without its user and password, then those two as
      // separate arguments, then further settings. Inline code stores the connection in an array,
      // and runtime code adds it to a collection set.
      assertTrue(source(pipeline).contains(code[i] + "(\"db\", \"jdbc:xquery:sqlserver://dbhost:1433\", \"sa\", \"secret\", true, \"full\");"));
      assertReport(run(pipeline));
    }
  }

  @Test
  public void stringOutputPortGivesText() throws Exception
  {
    // The arrays are read in step: Saxon inline, Saxon on the runtime library, and the other
    // processor on the runtime library.
    String[] processor = { "Saxon", "Saxon", "DataDirect XQuery" };
    String[] inline = { "Yes", "No", "No" };
    for (int i = 0; i < inline.length; i++)
    {
      File pipeline = pipeline("query.pipeline", new String[] { SAXON, SAXON.replace("Saxon", processor[i]),
          "query.xquery", "text.xquery", "name=\"Output\">", "name=\"Output\" DataType=\"xs:string\">" });
      // The query concatenates $title, a colon and the sum of the price elements in $prices, so
      // with the test data the result is Orders: 5.5.
      Files.write(new File(pipeline.getParentFile(), "text.xquery").toPath(), ("declare variable $title external;\n"
          + "declare variable $prices external;\nconcat($title, ': ', sum($prices//price))").getBytes("UTF-8"));
      deploy(pipeline, inline[i], "No");
      assertEquals("Orders: 5.5", run(pipeline));
    }
  }

  @Test
  public void queryFeedsAnXsltNodeThroughSaxInline() throws Exception
  {
    String[] processor = { "Saxon", "DataDirect XQuery" };
    for (int i = 0; i < processor.length; i++)
    {
      File pipeline = pipeline("sax.pipeline", new String[] { SAXON, SAXON.replace("Saxon", processor[i]) });
      assertEquals("", deploy(pipeline, "Yes", "No"));
      // Inline code hands the query result to the XSLT node through a TransformerHandler variable.
      assertTrue(source(pipeline).contains("TransformerHandler wrap "));
      String output = run(pipeline);
      assertTrue(output, output.contains("<wrapped><made>2</made></wrapped>"));
    }
  }

  @Test
  public void queryNodeWithoutQueryFileIsAnInlineErrorAndARuntimeWarning() throws Exception
  {
    // Replaces the query-file property with nothing, leaving node Price without a query.
    String[] noQuery = { "<property name=\".xquery file\" value=\"query.xquery\"/>", "" };
    File pipeline = pipeline("query.pipeline", noQuery);
    // Inline, the missing query is an error: the log is that one line and no Query.java is
    // written.
    assertEquals(pipeline.getPath() + ":1: Price: error: You must specify the filename for the xquery file",
        deploy(pipeline, "Yes", "No").trim());
    assertFalse(new File(pipeline.getParentFile(), "out/Query.java").exists());

    // A fresh copy with its own out folder for the runtime-library deploy.
    pipeline = pipeline("query.pipeline", noQuery);
    // On the runtime library the same gap is only a warning. At run time the node is skipped, so
    // output.xml is not written.
    assertTrue(deploy(pipeline, "No", "No").trim().endsWith(
        ":1: Price: warning: No query is specified, so this XQuery node will fail at run time."));
    String printed = Deployment.compileAndRun(new File(pipeline.getParentFile(), "out"), "Query");
    assertTrue(printed, printed.contains("Skipping operation Price: No query text is available."));
    assertFalse(new File(pipeline.getParentFile(), "output.xml").exists());
  }

  /**
   * A string literal stays text, a node() port takes a document, an xs:integer* port takes the
   * sequence of another node and the default value of an xs:decimal port is evaluated.
   */
  @Test
  public void runtimeOperationsBindStringNodeSequenceAndDefaultValue() throws Exception
  {
    String[] processor = { "Saxon", "DataDirect XQuery" };
    for (int i = 0; i < processor.length; i++)
    {
      File pipeline = pipeline("binds.pipeline", new String[] { SAXON, SAXON.replace("Saxon", processor[i]) });
      assertEquals("", deploy(pipeline, "No", "No"));
      String output = run(pipeline);
      // The string literal 1 + 1 appears as written, not evaluated.
      assertTrue(output, output.contains("title=\"1 + 1\""));
      assertTrue(output, output.contains("item=\"pen\""));
      assertTrue(output, output.contains("n=\"2\""));
      assertTrue(output, output.contains("total=\"15\""));
    }
  }

  @Test
  public void runtimeOperationsReportADefaultValueThatIsNoQuery() throws Exception
  {
    String[] processor = { "Saxon", "DataDirect XQuery" };
    for (int i = 0; i < processor.length; i++)
    {
      File pipeline = pipeline("binds.pipeline", new String[] { SAXON, SAXON.replace("Saxon", processor[i]),
          "2 * 1.5", "2 *" });
      deploy(pipeline, "No", "No");
      try
      {
        run(pipeline);
        // Reaching fail means the run did not throw.
        fail();
      }
      catch (PipelineException e)
      {
        // The PipelineException's cause must name operation Bind and the bad default value.
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Operation Bind")
            && e.getCause().getMessage().contains("default value 2 *"));
      }
    }
  }
}
