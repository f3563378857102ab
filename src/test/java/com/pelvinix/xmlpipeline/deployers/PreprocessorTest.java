/*
 * Runs Preprocessor on a small template and checks which lines it writes. The handler decides each
 * %if by its text and replaces %class% in the kept lines. The output is caught by a writer that is
 * pushed on the WriterController before process and popped after it.
 */
package com.pelvinix.xmlpipeline.deployers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How a code template's %if blocks, comments and markers are handled.
 */
public class PreprocessorTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  @Test
  public void falseIfSkipsToItsOwnEndifAndMarkersAreSubstituted() throws Exception
  {
    File template = m_tmp.newFile("t.java");
    // The //% line is dropped, and so is everything under a false %if, including the true %if
    // nested inside it, so a false %if must skip to its own %endif; what is left is "kept", "kept
    // too" and "name Main".
    Files.write(template.toPath(), ("//% a comment\n"
      + "%if yes\nkept\n%if no\ndropped\n%if yes\ndropped too\n%endif\n%endif\nkept too\n%endif\n"
      + "%if no\n%endif\nname %class%\n").getBytes("UTF-8"));
    WriterController controller = new WriterController();
    controller.pushWriter();
    new Preprocessor(template.getPath(), controller, new Preprocessor.PreprocessorHandler()
    {
      public boolean doIf(String line)
      {
        return line.startsWith("%if yes");
      }

      public void doSubstitution(PrintWriter writer, String line)
      {
        writer.println(line.replaceAll("%class%", "Main"));
      }
    }).process();
    assertEquals("kept\nkept too\nname Main\n", controller.popWriter());
  }
}
