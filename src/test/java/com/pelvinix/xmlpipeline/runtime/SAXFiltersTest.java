/*
 * Tests three things: a SAXSplitter that sends each event to several handlers, a NamespaceRestorer
 * placed in front of a serializer, and the validation done by SaxonValidateOperation. The splitter
 * and the restorer get their events by hand or from the manager's XMLReader, and their output is
 * serialized into m_out and compared as text. The validation test wires its edges by hand and
 * checks which output edge is turned off.
 */
package com.pelvinix.xmlpipeline.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX handlers that split, restore and validate the events of a document.
 */
public class SAXFiltersTest
{
  private RuntimeManager m_manager = new RuntimeManager();
  private Environment m_env = new Environment(m_manager, null);
  private StringWriter m_out = new StringWriter();
  /**
   * An empty attribute list for the events that are fed to the splitter by hand.
   */
  private Attributes m_none = new AttributesImpl();

  @After
  public void close()
  {
    m_manager.close();
  }

  private EdgeImpl edge(String name)
  {
    return new EdgeImpl(name, m_env, DataType.NONE, DataType.NONE);
  }

  @Test
  public void aSplitterGoesOnWithTheOtherHandlersWhenOneFails() throws Exception
  {
    SAXSplitter splitter = new SAXSplitter();
    // This first handler refuses every start tag. The splitter must still pass the event on to the
    // writer registered after it and still throw, so the remaining events complete <a>x</a>.
    splitter.register(new DefaultHandler()
    {
      public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException
      {
        throw new SAXException("refused");
      }
    });
    TransformerHandler writer = m_manager.getSAXTransformer();
    writer.setResult(new StreamResult(m_out));
    splitter.register(writer);
    splitter.startDocument();
    try
    {
      splitter.startElement("", "a", "a", m_none);
      fail("the failure was not passed on");
    }
    catch (SAXException e)
    {
    }
    splitter.characters("x".toCharArray(), 0, 1);
    splitter.endElement("", "a", "a");
    splitter.endDocument();
    assertEquals("<a>x</a>", m_out.toString().trim());
  }

  @Test
  public void aRestorerDeclaresEachPrefixOnlyWhereItWasDeclared() throws Exception
  {
    // the JDK's own serializer, which the restorer is made for
    TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance(
      "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null)).newTransformerHandler();
    handler.setResult(new StreamResult(m_out));
    // The default namespace is declared on r, and each prefix on the element that uses it. The
    // output must end with exactly this text, so no declaration may be repeated or moved.
    String xml = "<r xmlns=\"urn:d\"><a><p:b xmlns:p=\"urn:p\"/></a><q:e xmlns:q=\"urn:q\"/><c/></r>";
    XMLReader reader = m_manager.getXMLReader();
    reader.setContentHandler(new NamespaceRestorer(handler));
    reader.parse(new InputSource(new StringReader(xml)));
    assertTrue(m_out.toString(), m_out.toString().endsWith(xml));
  }

  @Test
  public void aCommentInAValidDocumentKeepsItValid() throws Exception
  {
    // Valid output goes to a SerializeOperation and invalid output to a StopOperation, so an
    // invalid verdict would stop the pipeline; the test checks that the invalid edge ends up
    // turned off.
    SaxonValidateOperation check = new SaxonValidateOperation("Check", m_env);
    check.setSchemaUrl(getClass().getResource("/validate/orders.xsd").toString());
    EdgeImpl in = edge("in");
    EdgeImpl valid = edge("valid");
    EdgeImpl invalid = edge("invalid");
    check.addInputEdge(in);
    check.addOutputEdge("Output valid", valid);
    check.addOutputEdge("Output invalid", invalid);
    new SerializeOperation("Write", m_env).addInputEdge(valid);
    new StopOperation("Halt", m_env).addInputEdge(invalid);
    // The comment before the root element is the only thing added to an otherwise valid orders
    // document.
    in.setData(new DataWrapper.TextWrapper("<!-- one --><orders><order id=\"1\" customer=\"Ada\" amount=\"1\"/></orders>", m_env, ContentType.XML));
    check.go();
    assertTrue(invalid.isAlreadyOff());
  }
}
