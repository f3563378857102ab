/*
 * Holds the current PrintWriter, a stack of saved writers and a tab-based indent for code
 * generation. pushWriter() redirects output into a fresh in-memory buffer through a
 * JavaEscaperWriter, and popWriter returns that text and restores the previous writer.
 * pushWriter(PrintWriter) installs a caller's writer and pushes null in place of a buffer. For
 * that pair, popWriter does not close the writer and returns null.
 */
package com.pelvinix.xmlpipeline.deployers;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

/*******************************************
 * Controls the PrintWriter, keeping a stack of
 * nested writers and the current indent.
 *
 ******************************************/
public class WriterController
{
   PrintWriter m_ow;
   /**
    * Each push adds two entries: the previous writer, then the buffer or null. Pops remove them in
    * reverse order.
    */
   Stack m_writerStack = new Stack();
   String m_indent = "";

   public PrintWriter getWriter()
   {
      return m_ow;
   }

   public void pushWriter()
   {
      m_writerStack.push(m_ow);
      StringWriter savedOutput = new StringWriter();
      m_writerStack.push(savedOutput);
      m_ow = new PrintWriter( new JavaEscaperWriter(
                              new BufferedWriter(  savedOutput)));
   }

   public String popWriter()
   {
      StringWriter savedOutput = (StringWriter) m_writerStack.pop();
      // Only writers this class created are closed here; a caller-supplied writer stays open.
      if  (savedOutput != null)
         m_ow.close();
      m_ow = (PrintWriter) m_writerStack.pop();
      return ( savedOutput == null ) ? null : savedOutput.toString();
   }

   public void pushWriter(PrintWriter ow)
   {
      m_writerStack.push(m_ow);
      m_writerStack.push(null);
      m_ow = ow;
   }

   public String getIndent()
   {
      return m_indent;
   }

   public void increaseIndent()
   {
      m_indent += '\t';
   }

   public void decreaseIndent()
   {
      // Decreasing at zero indent is a no-op.
      if ( m_indent.length() > 0 )
         m_indent = m_indent.substring(0, m_indent.length() -1);
   }

   public void reset()
   {
      // Close and discard any open subwriters
      while ( m_writerStack.size() > 0 )
      {
         // Unlike popWriter, this closes every current writer, including caller-supplied ones, and
         // leaves no writer set.
         m_ow.close();
         m_writerStack.pop();
         m_ow = (PrintWriter)m_writerStack.pop();
      }
      m_indent = "";
      m_ow = null;
   }

}
