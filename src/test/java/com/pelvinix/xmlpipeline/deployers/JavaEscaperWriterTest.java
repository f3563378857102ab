package com.pelvinix.xmlpipeline.deployers;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class JavaEscaperWriterTest
{
  @Test
  public void charactersAboveAsciiAreEscaped() throws Exception
  {
    StringWriter out = new StringWriter();
    JavaEscaperWriter writer = new JavaEscaperWriter(out);
    writer.write("caf\u00e9 \u20ac\n");
    writer.write('\u4e2d');
    writer.close();
    // Only characters above ASCII become backslash-u escapes; letters and the newline pass
    // unchanged.
    assertEquals("caf\\u00e9 \\u20ac\n\\u4e2d", out.toString());
  }
}
