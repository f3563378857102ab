/*
 * Tests how DataWrapper converts data between its forms: file, URL, DOM, tiny tree, temporary
 * file, text, node, input stream and XQuery sequence. Each test builds wrappers on one
 * Environment, whose RuntimeManager is closed after every test, converts them with convertTo or
 * getCopy, and compares the results as strings through text(). It also checks that text typed as
 * plain TEXT refuses the markup forms, and how DataType writes a value as an XQuery constructor.
 */
package com.pelvinix.xmlpipeline.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.xqj.DDXQDataSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The conversions between the forms that data takes on an edge.
 */
public class DataWrapperTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private RuntimeManager m_manager = new RuntimeManager();
  private Environment m_env = new Environment(m_manager, null);

  /**
   * The é makes any wrong character encoding in a conversion show up as a mismatch.
   */
  private static final String XML = "<a><b>caf\u00e9</b></a>";

  @After
  public void close()
  {
    m_manager.close();
  }

  /**
   * Serializes any wrapper through the text form, then drops whitespace between tags and at both
   * ends, so "<a>\n  <b>café</b>\n</a>" compares as "<a><b>café</b></a>"; whitespace inside text
   * content is kept.
   */
  private static String text(DataWrapper wrapper) throws Exception
  {
    // the copy transformer indents
    return ((String) wrapper.convertTo(DataWrapper.DATA_TEXT).getObject()).replaceAll(">\\s+<", "><").trim();
  }

  @Test
  public void bytesParseIntoTreesAndTreesSerializeIntoBytes() throws Exception
  {
    File file = m_tmp.newFile("a.xml");
    Files.write(file.toPath(), XML.getBytes("UTF-8"));
    DataWrapper fileData = new DataWrapper.FileWrapper(file, m_env, false, ContentType.XML);
    Document dom = ((DataWrapper.DOMWrapper) fileData.convertTo(DataWrapper.DATA_DOM)).getDocument();
    assertEquals("caf\u00e9", dom.getDocumentElement().getTextContent());
    // The URL form of a file keeps the file's URI as its system id.
    assertEquals(file.toURI().toString(), fileData.convertTo(DataWrapper.DATA_URL).getSystemId());

    DataWrapper domData = new DataWrapper.DOMWrapper(dom, m_env);
    assertEquals(XML, text(domData));
    DataWrapper tinyTree = domData.convertTo(DataWrapper.DATA_TINYTREE);
    assertEquals(XML, text(tinyTree.convertTo(DataWrapper.DATA_DOM)));
    // Converting a DOM to the file form writes a temporary file, which hasTempFile reports and
    // which reads back as the same XML.
    DataWrapper tempFile = domData.convertTo(DataWrapper.DATA_FILE);
    assertTrue(tempFile.hasTempFile());
    assertTrue(tempFile instanceof DataWrapper.FileWrapper);
    assertEquals(XML, text(tempFile));

    DataWrapper textData = new DataWrapper.TextWrapper(XML, m_env, ContentType.XML);
    // The node form of the parsed text is the element a, so its first child is b.
    Element element = (Element) textData.convertTo(DataWrapper.DATA_NODE).getObject();
    assertEquals("b", element.getFirstChild().getNodeName());
  }

  @Test
  public void aStreamIsCopiedBeforeItIsReadTwice() throws Exception
  {
    DataWrapper stream = new DataWrapper.InputStreamWrapper(new ByteArrayInputStream(XML.getBytes("UTF-8")), null, null, m_env, ContentType.XML);
    // A fresh stream can be read only once, so it is not reusable but can be copied; after getCopy
    // it reports canReuse, and both the stream and a second copy give the XML again.
    assertFalse(stream.canReuse());
    assertTrue(stream.canCopy());
    DataWrapper copy = stream.getCopy();
    assertEquals(XML, text(copy));
    assertTrue(stream.canReuse());
    assertEquals(XML, text(stream));
    assertEquals(XML, text(stream.getCopy()));
  }

  @Test
  public void textThatIsNotMarkupIsNotParsed() throws Exception
  {
    DataWrapper text = new DataWrapper.TextWrapper("a,b\n1,2\n", m_env, ContentType.TEXT);
    // With ContentType.TEXT the wrapper refuses the DOM, SAX and OutputStream forms, and convertTo
    // on a refused form throws. Even so, writeOutputStream still writes the text unchanged, and
    // the file form keeps the TEXT type.
    assertFalse(text.canConvertTo(DataWrapper.DATA_DOM));
    assertFalse(text.canConvertTo(DataWrapper.DATA_SAX));
    assertFalse(text.canConvertTo(DataWrapper.DATA_OUTPUT_STREAM));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    text.writeOutputStream(out, null);
    assertEquals("a,b\n1,2\n", out.toString("UTF-8"));
    DataWrapper file = text.convertTo(DataWrapper.DATA_FILE);
    assertSame(ContentType.TEXT, file.getContentType());
    try
    {
      text.convertTo(DataWrapper.DATA_OUTPUT_STREAM);
      fail();
    }
    catch (RuntimeException e)
    {
      assertEquals("The data Text(unknown) cannot be converted to OutputStream.", e.getMessage());
    }
  }

  @Test
  public void aCopiedXQuerySequenceIsReadFromItsStartEachTime() throws Exception
  {
    XQConnection connection = new DDXQDataSource().getConnection();
    DataWrapper query = new DDXQSequenceWrapper(connection.createExpression(connection.getStaticContext())
      .executeQuery("<a>1</a>"), m_env, ContentType.XML, connection);
    // The copy is taken before the sequence is read. Converting the sequence twice and writing the
    // copy twice must each give the whole result, so every read starts from the beginning.
    DataWrapper copy = query.getCopy();
    assertEquals("<a>1</a>", text(query.convertTo(DataWrapper.DATA_DOM)));
    assertEquals("<a>1</a>", text(query.convertTo(DataWrapper.DATA_DOM)));
    for (int i = 0; i < 2; i++)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy.writeOutputStream(out, null);
      assertTrue(out.toString("UTF-8").endsWith("<a>1</a>"));
    }
  }

  @Test
  public void aTypedValueBecomesAnXQueryConstructorOfThatType()
  {
    // The value becomes a string literal inside a call to the type's constructor: a double quote
    // is doubled and & becomes &amp;, so Tom "Tiger" & co gives "Tom ""Tiger"" &amp; co".
    assertEquals("xs:dateTime(\"2024-05-01T10:00:00\")", new DataType("xs:dateTime").getXQueryDataConstructor("2024-05-01T10:00:00"));
    assertEquals("xs:token(\"Tom \"\"Tiger\"\" &amp; co\")", new DataType("xs:token").getXQueryDataConstructor("Tom \"Tiger\" & co"));
  }
}
