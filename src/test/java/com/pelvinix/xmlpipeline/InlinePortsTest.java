/*
 * Deploys pipelines with JavaDeployer, without an -inline option, into an out folder, then
 * compiles the generated Java and checks what the program wrote into the pipelines folder or
 * printed. Before each test the example files are copied into a fresh pipelines folder, and the
 * inline resources are copied over them. Several tests build a variant pipeline by replacing text
 * in a resource and writing it back before deploying. The generated class exists only at test
 * time, so tests that drive it directly load it with reflection and call bindInputObject,
 * bindOutputObject and run by name through call.
 */
package com.pelvinix.xmlpipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inline programs: port defaults, several sinks, copy URLs, and Input and Output nodes that a
 * caller binds.
 */
public class InlinePortsTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private File m_dir;
  private File m_root;

  /**
   * The start of the summary element the example pipeline makes from input.xml; tests look for it
   * inside outputs instead of comparing whole files.
   */
  private static final String SUMMARY = "<summary count=\"3\" total=\"505.75\">";

  @Before
  public void copyPipelines() throws Exception
  {
    // The inline resources are copied second, so any file they share with the example replaces the
    // example's copy.
    m_dir = Deployment.copy("example", m_tmp.newFolder("pipelines"));
    Deployment.copy("src/test/resources/inline", m_dir);
    // Generated sources go to their own folder because compile gathers every .java file under the
    // root and writes its classes there.
    m_root = m_tmp.newFolder("out");
  }

  private String deploy(String pipeline, String className) throws Exception
  {
    // The result is everything the deployer printed; an empty string means it reported no warning
    // or error.
    return Deployment.deploy(new String[] { "-pipeline", new File(m_dir, pipeline).getPath(),
        "-class", className, "-root", m_root.getPath() });
  }

  private String output(String name) throws Exception
  {
    // Generated programs write their results beside the pipeline files, so outputs are read from
    // the pipelines folder.
    return Deployment.read(new File(m_dir, name));
  }

  private void write(String name, String content) throws Exception
  {
    Files.write(new File(m_dir, name).toPath(), content.getBytes("UTF-8"));
  }

  /** Calls a public method of the generated class, throwing what the method threw. */
  private static Object call(Object pipeline, String method, Class[] types, Object[] args) throws Exception
  {
    try
    {
      // getMethod finds only public methods. Unwrapping InvocationTargetException lets a test
      // catch the generated code's own exception type, such as IllegalArgumentException.
      return pipeline.getClass().getMethod(method, types).invoke(pipeline, args);
    }
    catch (InvocationTargetException e)
    {
      throw (Exception) e.getCause();
    }
  }

  private static void bindInput(Object pipeline, Object data) throws Exception
  {
    // Binds the data to the port named Source, passing null as the third argument.
    call(pipeline, "bindInputObject", new Class[] { String.class, Object.class, Object.class }, new Object[] { "Source", data, null });
  }

  private void run(Object pipeline) throws Exception
  {
    // The argument is the file URI of ports.pipeline in the pipelines folder.
    call(pipeline, "run", new Class[] { String.class }, new Object[] { new File(m_dir, "ports.pipeline").toURI().toString() });
  }

  @Test
  public void parameterPortsTakeALiteralAndAUrlDefault() throws Exception
  {
    assertEquals("", deploy("params.pipeline", "Params"));
    Deployment.compileAndRun(m_root, "Params");
    String report = output("report.xml");
    assertTrue(report, report.contains("<report title=\"Orders\" note=\"read from a file\" count=\"3\"/>"));

    // a parameter port with neither an edge nor a default is left to the runtime library
    write("unfed.pipeline", output("params.pipeline").replaceAll("(?s)(name=\"note\"[^>]*)>.*?</input_port>", "$1/>"));
    String warning = deploy("unfed.pipeline", "Unfed");
    // The deployer prefixes each message with :1: and the node name, and for this case it falls
    // back to the runtime library instead of failing.
    assertTrue(warning, warning.contains(":1: Report: warning: Using the pipeline runtime library instead of inline code: "
        + "Port note has no input edge, so inline code cannot be generated."));
    Deployment.compileAndRun(m_root, "Unfed");
    // With no edge and no default, the runtime version leaves note empty.
    assertTrue(output("report.xml").contains("<report title=\"Orders\" note=\"\" count=\"3\"/>"));
  }

  @Test
  public void oneOutputFeedsTwoNodesAndACopiedOutputFeedsANode() throws Exception
  {
    assertEquals("", deploy("sinks.pipeline", "Sinks"));
    String source = Deployment.read(new File(m_root, "Sinks.java"));
    // The inline source for this pipeline of shared and copied outputs must call
    // File.createTempFile.
    assertTrue(source.contains("File.createTempFile("));
    Deployment.compileAndRun(m_root, "Sinks");
    String[] wrapped = { "a.xml", "b.xml", "c.xml" };
    for (int i = 0; i < wrapped.length; i++)
    {
      String result = output(wrapped[i]);
      assertTrue(wrapped[i] + ": " + result, result.contains("<wrapped>" + SUMMARY));
    }
    assertTrue(output("summary.xml").contains(SUMMARY));
  }

  @Test
  public void callerBindsStreamsToTheInputAndOutputNodes() throws Exception
  {
    assertEquals("", deploy("ports.pipeline", "Ports"));
    // newInstance needs a public no-argument constructor in the generated class.
    Object pipeline = Deployment.compile(m_root).loadClass("Ports").newInstance();
    bindInput(pipeline, new FileInputStream(new File(m_dir, "input.xml")));
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    call(pipeline, "bindOutputObject", new Class[] { String.class, Object.class }, new Object[] { "Result", result });
    run(pipeline);
    // The printed result is the assertion message, so a failure shows what the pipeline produced.
    assertTrue(result.toString("UTF-8"), result.toString("UTF-8").contains(SUMMARY));
  }

  @Test
  public void inputIsReadFromAnHttpUrlAndTheCopyIsSentToOne() throws Exception
  {
    // A one-element array is used because the anonymous handler can only use effectively final
    // locals, yet it must count requests.
    final int[] gets = new int[1];
    final ByteArrayOutputStream posted = new ByteArrayOutputStream();
    final byte[] input = Files.readAllBytes(new File(m_dir, "input.xml").toPath());
    // Port 0 lets the system choose a free port on the loopback address, and a backlog of 0 takes
    // the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        InputStream body = exchange.getRequestBody();
        if (exchange.getRequestMethod().equals("GET"))
        {
          gets[0]++;
        }
        // Every request body is gathered, whatever its method; a GET has none, so posted holds
        // only the body of the copy sent to the server.
        for (int b = body.read(); b >= 0; b = body.read())
        {
          posted.write(b);
        }
        byte[] answer = exchange.getRequestMethod().equals("GET") ? input : new byte[0];
        // -1 tells HttpServer that no body follows; otherwise the exact length is sent.
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      }
    });
    server.start();
    try
    {
      String url = "http://localhost:" + server.getAddress().getPort() + "/";
      // Gives the Source node a URL Default Value pointing at the server's input.xml, and gives
      // output port 2 a Copy to URL aimed at the server. Both replacements need the exact text of
      // ports.pipeline; if either finds nothing, the pipeline stays unchanged.
      write("http.pipeline", output("ports.pipeline")
          .replace("Name=\"Source\">", "Name=\"Source\"><properties><property name=\"Default Value\" value=\"" + url + "input.xml\" isURL=\"true\"/></properties>")
          .replace("<output_port ID=\"2\" name=\"Output\"/>", "<output_port ID=\"2\" name=\"Output\"><properties>"
              + "<property name=\"Copy to URL\" value=\"" + url + "summary.xml\"/></properties></output_port>"));
      assertEquals("", deploy("http.pipeline", "Http"));
      String printed = Deployment.compileAndRun(m_root, "Http");
      assertTrue(printed, printed.contains(SUMMARY));
      // The input must be fetched exactly once.
      assertEquals(1, gets[0]);
      assertTrue(posted.toString("UTF-8"), posted.toString("UTF-8").contains(SUMMARY));
    }
    finally
    {
      // Stopping in finally with no delay frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void bindingAnythingButAStreamOrNothingIsReported() throws Exception
  {
    deploy("ports.pipeline", "Ports");
    Object pipeline = Deployment.compile(m_root).loadClass("Ports").newInstance();
    try
    {
      // A String file name is rejected, and because it is, Source stays unbound for the next step.
      bindInput(pipeline, "input.xml");
      fail("a file name was bound as the input");
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("bindInputObject for inline pipeline code supports only InputStream.", e.getMessage());
    }
    try
    {
      // run checks that Source is bound and reports the missing binding as a NullPointerException
      // with this message.
      run(pipeline);
      fail("ran without an input");
    }
    catch (NullPointerException e)
    {
      assertEquals("The input port \"Source\" was not set.  You must call bindInputObject before calling run.", e.getMessage());
    }
  }
}
