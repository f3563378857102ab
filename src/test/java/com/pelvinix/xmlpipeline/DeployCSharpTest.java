/*
 * Deploys small pipeline documents with -language cs and checks the generated C# text by substring
 * and by brace balance. Each test builds its markup with write, which wraps nodes and edges in a
 * pipeline element. It then calls deploy, which always targets the out folder under the temporary
 * root and keeps it in m_root for reading the .cs file back. The cases cover the example pipeline
 * in a namespace, XQuery and schema-validation code, escaping of a Windows path, a string
 * parameter fed by an Input node, an input shared by two nodes, and the error for an FO node.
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
 * Pipelines deployed with -language cs, read as C# source (no .NET toolchain is needed).
 */
public class DeployCSharpTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Shared input port markup: port 1 named Input, with the URL input.xml as default value; the
   * single-node tests paste it into their node.
   */
  private static final String IN = "<input_port ID=\"1\" name=\"Input\" function=\"input\"><properties>"
    + "<property name=\"Default Value\" value=\"input.xml\" isURL=\"true\"/></properties></input_port>";

  private File m_root;

  /** Deploys the pipeline to C# in the folder out; returns what the deployer printed. */
  private String deploy(File pipeline, String cls, String pkg) throws Exception
  {
    // Every call deploys into the same out folder, so within one test the second deploy writes
    // beside the first, and distinct class names keep the files apart.
    m_root = new File(m_tmp.getRoot(), "out");
    return Deployment.deploy(new String[] { "-pipeline", pipeline.getPath(), "-class", cls,
        "-root", m_root.getPath(), "-package", pkg, "-language", "cs" });
  }

  private File write(String name, String body) throws Exception
  {
    File file = new File(m_tmp.getRoot(), name);
    Files.write(file.toPath(), ("<pipeline>" + body + "</pipeline>").getBytes("UTF-8"));
    return file;
  }

  /**
   * Counts opening and closing braces by deleting every other character, so it checks that every
   * opened block is closed; braces inside generated string literals count as well.
   */
  private static void assertBalanced(String source)
  {
    assertEquals(source.replaceAll("[^{]", "").length(), source.replaceAll("[^}]", "").length());
  }

  @Test
  public void readmeExampleBecomesACSharpClassInThePackageNamespace() throws Exception
  {
    File dir = Deployment.copy("example", m_tmp.newFolder("example"));
    assertEquals("", deploy(new File(dir, "example.pipeline"), "Example", "demo"));
    String cs = Deployment.read(new File(m_root, "Example.cs"));
    // The generated file begins with a blank line, then the using directives.
    assertTrue(cs.startsWith("\nusing ElleFen.XmlConverter;\nusing System;\n"));
    int refs = cs.indexOf("// You must include the following references in your VisualStudio project:\n// System.dll\n// System.Xml.dll\n");
    // The references comment must come after the start of the file and before the headers, and
    // -package demo becomes the namespace.
    assertTrue(refs > 0 && refs < cs.indexOf("namespace demo {\n\npublic class Example {"));
    assertTrue(cs.contains("public static void Main(String[] args) {\n\t\ttry {\n\t\t\tExample thePipeline = new Example();\n\t\t\tthePipeline.Run(\"file:"));
    int run = cs.indexOf("public void Run(String baseString) {");
    // The default input URL is resolved against baseURI somewhere after the start of Run.
    assertTrue(cs.indexOf("transform_Input_path= new Uri(baseURI, \"input.xml\").AbsoluteUri;") > run);
    assertTrue(cs.contains("XslCompiledTransform transform = new XslCompiledTransform();\n\t\ttransform.Load(transform_uri, xsltSettings, resolver);"));
    assertTrue(cs.contains("using(XmlReader input = XmlReader.Create(transform_Input_path)) {"));
    assertTrue(cs.contains("using(XmlWriter output = XmlWriter.Create(GetPath(output_uri), settings)) {\n\t\t\t\ttransform.Transform(input, null, output, resolver);"));
    // The class and the namespace each close with a brace at the end of the file.
    assertTrue(cs.endsWith("}\n}\n"));
    assertBalanced(cs);
  }

  @Test
  public void xqueryAndValidatePipelinesGiveSaxonApiAndXmlReaderSettingsCode() throws Exception
  {
    String out = "<output_port ID=\"2\" name=\"Output\"><properties><property name=\"Copy to URL\" value=\"output.xml\"/></properties></output_port>";
    // The execution property picks the processor for the XQuery node, and the output port's Copy
    // to URL names the file it writes.
    deploy(write("xq.pipeline", "<execution><property name=\"XQuery\" value=\"Saxon .NET\"/></execution>"
        + "<node ID=\"1\" Operation=\"XQuery\" Name=\"Query\"><properties><property name=\".xquery file\" value=\"q.xquery\"/></properties>"
        + IN + out + "</node>"), "Xq", "");
    String cs = Deployment.read(new File(m_root, "Xq.cs"));
    assertTrue(cs.contains("using Saxon.Api;"));
    assertTrue(cs.contains("saxon9api.dll"));
    // An empty -package gives no namespace at all.
    assertFalse(cs.contains("namespace"));
    assertTrue(cs.contains("XQueryCompiler    xqCompiler         = processor.NewXQueryCompiler();"));
    assertTrue(cs.contains("query = xqCompiler.Compile(xqueryStream).Load();"));
    assertTrue(cs.contains("query.ContextItem = processor.NewDocumentBuilder().Build(new Uri(query_Input_path));"));
    assertTrue(cs.contains("serializer.SetOutputStream(output_strm);\n\t\t\t\tquery.Run(serializer);"));
    assertBalanced(cs);

    // Output valid gets the copy target, and edge e1 leads Output invalid (port 3) into the Stop
    // node Halt, whose message the generated code throws.
    deploy(write("val.pipeline", "<node ID=\"1\" Operation=\"Validate\" Name=\"Check\"><properties><property name=\"XML Schema\" value=\"s.xsd\"/></properties>"
        + IN + out.replace("Output", "Output valid") + "<output_port ID=\"3\" name=\"Output invalid\"/></node>"
        + "<node ID=\"2\" Operation=\"Stop\" Name=\"Halt\"><input_port ID=\"1\" name=\"Input\" function=\"input\"/></node>"
        + "<edge ID=\"e1\" source_node=\"1\" source_port=\"3\" sink_node=\"2\" sink_port=\"1\"/>"), "Val", "");
    cs = Deployment.read(new File(m_root, "Val.cs"));
    assertTrue(cs.contains("using System.Xml.Schema;"));
    assertTrue(cs.contains("bool              isValid;"));
    assertTrue(cs.contains("XmlReaderSettings rdrSettings        = new XmlReaderSettings();"));
    assertTrue(cs.contains("rdrSettings.ValidationType = ValidationType.Schema;"));
    // The schema set is given a null target namespace and is then attached to the reader settings
    // used by the validator.
    assertTrue(cs.contains("check_set.Add(null, check_uri);\n\t\trdrSettings.Schemas =  check_set;"));
    assertTrue(cs.contains("using (XmlReader validator = XmlReader.Create(check_Input_path, rdrSettings)) {"));
    assertTrue(cs.contains("CopyFileToFile(GetPath(check_Input_path), new Uri(copyTo_uri).LocalPath);"));
    assertTrue(cs.contains("throw new Exception(\"\\n\" + halt_msg + \"\\n\");"));
    assertTrue(cs.contains("private void ValidationCallBack(object sender, ValidationEventArgs e) {"));
    assertBalanced(cs);
  }

  @Test
  public void validCopyToAnAbsoluteWindowsPathIsACSharpStringLiteral() throws Exception
  {
    deploy(write("win.pipeline", "<node ID=\"1\" Operation=\"Validate\" Name=\"Check\">" + IN
        + "<output_port ID=\"2\" name=\"Output valid\"><properties><property name=\"Copy to URL\" value=\"C:\\out\\valid.xml\"/></properties></output_port><output_port ID=\"3\" name=\"Output invalid\"/></node>"), "Win", "");
    // The C# literal doubles each backslash of the path, and the Java literal here doubles each of
    // those again.
    assertTrue(Deployment.read(new File(m_root, "Win.cs")).contains("String            copyTo_path        = \"C:\\\\out\\\\valid.xml\";"));
  }

  @Test
  public void inputNodeFeedingAStringParameterGetsItsStringValueRoutine() throws Exception
  {
    // Node 5 is an Input node with only an output, and edge e1 links it to parameter port p
    // (xs:string) of the XSLT node rather than to its input.
    deploy(write("in.pipeline", "<node ID=\"5\" Operation=\"Input\" Name=\"Src\"><output_port ID=\"2\" name=\"Output\"/></node>"
        + "<node ID=\"1\" Operation=\"XSLT\" Name=\"First\"><properties><property name=\".xsl file\" value=\"a.xsl\"/></properties>"
        + IN + "<input_port ID=\"3\" name=\"p\" function=\"Parameter\" DataType=\"xs:string\"/><output_port ID=\"2\" name=\"Output\"/></node>"
        + "<edge ID=\"e1\" source_node=\"5\" source_port=\"2\" sink_node=\"1\" sink_port=\"3\"/>"), "In", "");
    String cs = Deployment.read(new File(m_root, "In.cs"));
    // The parameter reads the pipeline input named after the Input node through GetStringValue, so
    // that routine and the System.Collections import must both be generated.
    assertTrue(cs.contains("xsltArgs.AddParam(\"p\", \"\", GetStringValue(m_pipelineInputs[\"Src\"]));"));
    assertTrue(cs.contains("private static String GetStringValue(Object inputObj) {"));
    assertTrue(cs.contains("using System.Collections;"));
  }

  @Test
  public void inputNodeBufferedForTwoNodesDeletesItsTempFileFinally() throws Exception
  {
    // An XSLT node named A whose input port 1 reads Src's output through edge e1.
    String xslt = "<node ID=\"1\" Operation=\"XSLT\" Name=\"A\"><properties><property name=\".xsl file\" value=\"a.xsl\"/></properties>"
        + "<input_port ID=\"1\" name=\"Input\" function=\"input\"/><output_port ID=\"2\" name=\"Output\"/></node>"
        + "<edge ID=\"e1\" source_node=\"5\" source_port=\"2\" sink_node=\"1\" sink_port=\"1\"/>";
    // Replacing each 1" with 2" renumbers the node ID, its input port, the edge (e1 to e2) and the
    // sink in one go, so the copy is node 2, named B, fed by edge e2. The source node 5 and its
    // port 2 have no 1" and are left alone.
    deploy(write("buf.pipeline", "<node ID=\"5\" Operation=\"Input\" Name=\"Src\"><output_port ID=\"2\" name=\"Output\"/></node>"
        + xslt + xslt.replace("1\"", "2\"").replace("\"A\"", "\"B\"")), "Buf", "");
    String cs = Deployment.read(new File(m_root, "Buf.cs"));
    // With two readers, the Src input is wrapped by BufferSource, and the temp files are deleted
    // in a finally block that closes a method.
    assertTrue(cs.contains("m_pipelineInputs[\"Src\"] = BufferSource(m_pipelineInputs[\"Src\"]);"));
    assertTrue(cs.contains("\t\t} finally {\n\t\t\tDeleteTempFiles();\n\t\t}\n\t}\n"));
    assertBalanced(cs);
  }

  @Test
  public void foNodeIsAnErrorAndNoFileIsWritten() throws Exception
  {
    File pipeline = write("fo.pipeline", "<node ID=\"1\" Operation=\"FO\" Name=\"Render\">" + IN
        + "<output_port ID=\"2\" name=\"Output\"><properties><property name=\"Copy to URL\" value=\"out.pdf\"/></properties></output_port></node>");
    String log = deploy(pipeline, "Fo", "demo");
    assertEquals("file:" + pipeline.getPath() + ":1: Render: error: Node Render is not supported by inline code generation.", log.trim());
    assertFalse(new File(m_root, "Fo.cs").exists());
  }
}
