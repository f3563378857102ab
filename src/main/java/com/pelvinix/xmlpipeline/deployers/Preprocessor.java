package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.DeployerException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
* Preprocesses a file and generates an output file.
*/
public class Preprocessor {

  String m_infile;

  String m_outfile;

  PreprocessorHandler m_handler;

  BufferedReader m_reader;

  WriterController m_controller;


  public interface PreprocessorHandler {
    void doSubstitution(PrintWriter writer, String line) throws IOException;
  
    boolean doIf(String line);
  }

  public Preprocessor(String inputName, WriterController controller, PreprocessorHandler handler) {
    m_infile = inputName;
    m_handler = handler;
    m_controller = controller;
  }

  public void process() throws DeployerException {

    try {
      String inbuf = null;

    // open template and process if statements and substitutions
      m_reader = new BufferedReader(new FileReader(m_infile));

      while((inbuf = m_reader.readLine()) != null) {
       // Template comment lines starting with "//%" and stray "%endif" lines are dropped; the
       // "%endif" that closes an %if whose condition was true also ends up here.
       if(inbuf.startsWith("//%") || inbuf.startsWith("%endif"))
          continue;

      // look for %if and check if should continue to next %endif
        if(inbuf.startsWith("%if")) {
          // When the condition is false, lines are skipped up to the matching %endif, counting
          // nested %if blocks; a missing %endif skips to the end of the file.
          if(!m_handler.doIf(inbuf)) {
            int skipIfDepth = 1;

          // jump to matching endif, counting nested if's
            while(skipIfDepth > 0 && (inbuf = m_reader.readLine()) != null) {
              if(inbuf.startsWith("%if"))
                skipIfDepth++;
              else if(inbuf.startsWith("%endif"))
                skipIfDepth--;
            }
          }

          continue;
        }

      // look for %name% in string, find the strings to replace
        if(inbuf.indexOf('%') >= 0)
          m_handler.doSubstitution(m_controller.getWriter(), inbuf);
        else
          m_controller.getWriter().println(inbuf);
      }
    }
    catch(IOException e) {
      throw new DeployerException(Translate.format("pp.pproc.Error", e.toString()), e);
    }
    finally {
  // close the reader
      if(m_reader != null) {
        // Errors on close are ignored so they cannot hide the original exception or the success of
        // processing.
        try { m_reader.close(); } catch(Throwable t) {}
      }
      m_reader = null;
    }
  }

}
