/*
 * Tests the rules an operation follows at its edges: when input counts as ready, how an operation
 * with no ready input is skipped and turns its outputs off, that go runs only once, and what stop
 * and warning operations do with data. Each test wires operations and EdgeImpl edges by hand on
 * one Environment. The RuntimeManager's log is caught in m_log so that logged messages can be
 * checked. The last tests cover a stream edge fed by SAX, a converter whose SAX setup failed, and
 * a copy through a converter that fails.
 */
package com.pelvinix.xmlpipeline.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edge readiness, turning edges off, and the stop and warning operations at the end of an edge.
 */
public class EdgeRulesTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private RuntimeManager m_manager = new RuntimeManager();
  private Environment m_env = new Environment(m_manager, null);
  private ByteArrayOutputStream m_log = new ByteArrayOutputStream();

  {
    // Sending the manager's log to m_log lets the tests check the skip and warning messages;
    // autoflush keeps the buffer up to date.
    m_manager.setLogStream(new PrintStream(m_log, true));
  }

  private EdgeImpl edge(String name)
  {
    return new EdgeImpl(name, m_env, DataType.NONE, DataType.NONE);
  }

  private DataWrapper text(String value)
  {
    return new DataWrapper.TextWrapper(value, m_env, ContentType.XML);
  }

  @Test
  public void anOperationWithoutReadyInputSkipsAndTurnsItsOutputsOff() throws Exception
  {
    EdgeImpl in = edge("in");
    EdgeImpl out = edge("out");
    // An edge with no data counts as off without having been turned off; isAlreadyOff becomes true
    // only once an operation turns the edge off, as go does below.
    assertTrue(in.isOff());
    assertFalse(in.isAlreadyOff());
    SerializeOperation write = new SerializeOperation("Write", m_env);
    write.addInputEdge(in);
    write.addOutputEdge(out);
    // With no ready input, go logs a skip message and turns its output edge off; a second go on
    // the same operation throws a PipelineException that names it.
    write.go();
    assertTrue(out.isAlreadyOff());
    assertTrue(m_log.toString(), m_log.toString().startsWith("Skipping operation Write: No input is available."));
    try
    {
      write.go();
      fail("go ran twice");
    }
    catch (PipelineException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Write"));
    }
  }

  @Test
  public void twoReadyEdgesOnOnePortAreRefused() throws Exception
  {
    SerializeOperation write = new SerializeOperation("Write", m_env);
    EdgeImpl first = edge("first");
    EdgeImpl second = edge("second");
    write.addInputEdge(first);
    write.addInputEdge(second);
    // Both edges are on the default input port and both get data, so go fails with a
    // PipelineException whose cause states the rule that was broken.
    first.setData(text("<a/>"));
    second.setData(text("<b/>"));
    assertTrue(first.isReady());
    try
    {
      write.go();
      fail("two inputs were taken");
    }
    catch (PipelineException e)
    {
      assertEquals("Operation Write has more than one ready input edge on the same port.", e.getCause().getMessage());
    }
  }

  @Test
  public void dataOnAStopEdgeStopsAndAWarningIsIssuedOnceAndPassedOn() throws Exception
  {
    StopOperation stop = new StopOperation("Halt", m_env);
    stop.setMessage("enough");
    EdgeImpl toStop = edge("toStop");
    stop.addInputEdge(toStop);
    try
    {
      // Data on an edge whose sink is a StopOperation throws StopException at once, carrying the
      // operation's name and message, and the edge is left not ready.
      toStop.setData(text("<a/>"));
      fail("the stop edge took the data");
    }
    catch (StopException e)
    {
      assertEquals("Pipeline stopped by operation Halt: enough", e.getMessage());
    }
    assertFalse(toStop.isReady());

    WarningOperation warning = new WarningOperation("Careful", m_env);
    warning.setMessage("look");
    EdgeImpl toWarning = edge("toWarning");
    EdgeImpl after = edge("after");
    warning.addInputEdge(toWarning);
    warning.addOutputEdge(after);
    after.setSinkOperation(new SerializeOperation("Write", m_env), null);
    toWarning.setData(text("<a/>"));
    warning.go();
    warning.issueWarning(text("<b/>"));
    // The log must hold a single warning line even though go ran and issueWarning was called
    // again, and the edge after the warning must carry the first input <a/>, not <b/>.
    assertEquals("Warning from operation Careful: look", m_log.toString().trim());
    assertTrue(after.isReady());
    assertEquals("<a/>", after.getData().getObject());
  }

  @Test
  public void aStreamEdgeFedBySAXTakesNoSecondCopy() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CopyToStream edge = new CopyToStream(out, m_env);
    // The content handler has already taken <a/> as SAX events, so the setData that follows must
    // not write it again, and the stream holds one <a/>.
    text("<a/>").writeSAX(edge.getContentHandler());
    edge.setData(text("<a/>"));
    assertEquals("<a/>", out.toString("UTF-8").trim());
  }

  @Test
  public void aConverterWhoseSAXSetupFailedStillNeedsItsInput() throws Exception
  {
    ConvertFromXML convert = new ConvertFromXML("Convert", m_env);
    // An unknown converter name makes getContentHandler fail. After that, go must still look for
    // real input, find none and turn the output edge off, rather than act as though SAX had fed
    // it.
    convert.setAdapter("converter:NoSuch");
    EdgeImpl out = edge("out");
    convert.addOutputEdge(out);
    out.setSinkOperation(new SerializeOperation("Write", m_env), null);
    try
    {
      convert.getContentHandler();
      fail("an unknown converter was set up");
    }
    catch (PipelineException e)
    {
    }
    convert.go();
    assertTrue(out.isAlreadyOff());
  }

  @Test
  public void aCopyWhoseConversionFailsIsAFailure() throws Exception
  {
    SerializeOperation write = new SerializeOperation("Write", m_env);
    // The CSV converter writes to out.csv in the temporary folder; two root elements cannot be
    // converted, and sendOutputToEdges must report that as an IOException.
    write.setOutputUrl("converter:CSV?" + m_tmp.getRoot().toURI() + "out.csv", DataType.NONE);
    try
    {
      write.sendOutputToEdges(text("<a/><b/>"));
      fail("two roots were converted");
    }
    catch (IOException e)
    {
    }
  }
}
