package com.pelvinix.xmlpipeline.deployers;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes generated source in plain ASCII: every character above 0x7F becomes a \\uXXXX escape,
 * which the Java and C# compilers read back as the character itself.
 */
public class JavaEscaperWriter extends FilterWriter
{
  public JavaEscaperWriter(Writer out)
  {
    super(out);
  }

  public void write(int c) throws IOException
  {
    // ASCII passes through unchanged.
    if (c < 0x80)
    {
      out.write(c);
      return;
    }
    String hex = Integer.toHexString(c);
    out.write("\\u");
    for (int i = hex.length(); i < 4; i++)
    {
      out.write('0');
    }
    out.write(hex);
  }

  public void write(char[] cbuf, int off, int len) throws IOException
  {
    for (int i = off; i < off + len; i++)
    {
      // Every character goes through write(int), so arrays and strings are escaped too.
      write(cbuf[i]);
    }
  }

  public void write(String str, int off, int len) throws IOException
  {
    for (int i = off; i < off + len; i++)
    {
      write(str.charAt(i));
    }
  }
}
