package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineInputEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineOutputEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.TinyTreeEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlReaderEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlWriterEdge;

import java.util.Iterator;

/**
 * Represent an XSLT pipeline node
 *
 * @see com.pelvinix.xmlpipeline.PipelineNode
 */
public class XsltNode extends ScriptedNode.XSLT {
  public XsltNode(ExecTree eTree, PipelineNode pipeNode) {
    super(eTree, pipeNode);

    // we use a tFactory instance
    m_eTree.getManager().usesXsltFactory();

    // build code fragments
    createFragments();
  }

  public int getOutputPortType() {
    return Tables.OUT_BUILTIN_XSL;
  }

  /**
   * Port type codes are 5 for the default input, 6 for an XML-data parameter and 7 for any other
   * parameter.
   */
  public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
    // Sort into three categories:

    //   DEFAULT: The "input" port
    if(inputPortInfo.isDefaultInput()) {
      return Tables.IN_BUILTIN_XSL_CTXT;
    }

    // DATA_XML: an xsl:param that just happens to be XML data
    if(inputPortInfo.isDataXML()) {
      return Tables.IN_BUILTIN_XSL_NODE_PARM;
    }

    // GENERIC: an ordinary xsl:param
    return Tables.IN_BUILTIN_XSL_TEXT_PARM;
  }

  protected void createFragments() {
    setFragment(DECLARE_IDX, new Declare());
    setFragment(CREATE_IDX, new Create());
    setFragment(SETPARMS_IDX, new SetParms());
    setFragment(START_IDX, new Start());

    // no code of our own for the remaining slots
    setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
    setFragment(FINISH_IDX, new CodeGen.DummyFragment());
  }

  public String getContentHandlerCode() {
    return m_uniqueName;
  }

  public EdgeGen createDummySinkEdge(PipelineNode.PortInfo info) {
    // An output with nothing attached still needs a sink, so its SAX events are discarded.
    return new SAXEdge.DiscardSAXEdge(m_eTree, this);
  }

  /**
   * render the declares and inits for this node into a method
   */
  public class Declare extends CodeFrag.DeclareFrag {

    public void emitFragment() {

      emit();
      emit("// Declares for XSLT node %0%", m_uniqueName);

      // An absolute script name is used as is; a relative one is resolved against baseURI in the
      // generated code.
      if(isScriptAbsolute()) {
          declare("String", m_uniqueName + "_uri", JavaDeployer.makeUrlArg(getScriptName()));
      } else {
          declare("String", m_uniqueName + "_uri",
                  "baseURI.resolve(%0%).toString()",
                  JavaDeployer.makeUrlArg(getScriptName()));
    }
    }
  }

  /**
   * render the declares and inits for this node into a method
   */
  public class Create extends CodeFrag {

    public void emitFragment() {
      emit(); // START

      // A SAX source edge pushes events into this node, so it is built as a TransformerHandler;
      // any other source is pulled through a plain Transformer in Start.
      if(getDefaultSourceEdge() instanceof SAXEdge) {
        addImport("javax.xml.transform.sax.TransformerHandler");
        addImport("javax.xml.transform.stream.StreamSource");
        addImport("javax.xml.transform.sax.SAXTransformerFactory");
        emit("// Create a ContentHandler for node %0%", m_uniqueName);
        declare("TransformerHandler", m_uniqueName,
                "((SAXTransformerFactory)tFactory).newTransformerHandler(new StreamSource(%0%_uri))",
                m_uniqueName);
      } else {
        addImport("javax.xml.transform.Transformer");
        addImport("javax.xml.transform.stream.StreamSource");
        emit("// Create a transformer for node %0%", m_uniqueName);
        declare("Transformer", m_uniqueName, "tFactory.newTransformer(new StreamSource(%0%_uri))", m_uniqueName);
      }
    }
  }

  /**
   * render the parameter setup code for this node into a method
   */
  public class SetParms extends CodeFrag {

    public void emitFragment() {
      // For SAX-driven nodes this fragment opens its own section and logs initialization; the
      // plain path logs in Start instead.
      if(getDefaultSourceEdge() instanceof SAXEdge) {
        emit(); // START
        emitLog("Initializing %0%", m_uniqueName);
      }

      // don't bother initializing if there are no args
      if(!m_hasArgs) {
        return;
      }

      // set XSLT parms
      for(Iterator parmIter = m_pipeNode.getInputPortInfoIterator(); parmIter.hasNext();) {
        PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo) parmIter.next();
        if(pInfo.isDefaultInput()) {
          continue;
        }

        // get the edge that connects to this parm
        EdgeGen edgeGen = getSourceEdgeForPort(pInfo.getPortName());

        // non-XML parms get strings, XML parms get DOM/TinyTree
        String varname = null;

        // With a SAX source the node is a TransformerHandler, so parameters go on its underlying
        // Transformer rather than on the handler itself.
        if(getDefaultSourceEdge() instanceof SAXEdge) {
          varname = m_uniqueName + ".getTransformer()";
        } else {
          varname = m_uniqueName;
        }

        // An XML-data parameter that arrives unparsed is first built into a TinyTree by an
        // identity transform, and the tree's first node is passed as the parameter value.
        if(!edgeGen.isParsedXML() && pInfo.isDataXML()) {
          addImport("net.sf.saxon.tinytree.TinyBuilder");
          emit("TinyBuilder %0%_%1%_tiny = new TinyBuilder();", m_uniqueName, pInfo.getPortName());
          emit("tFactory.newTransformer().transform(%2%, %0%_%1%_tiny);",
                m_uniqueName, pInfo.getPortName(), edgeGen.getSourceCode());
          emit("%0%.setParameter(\"%1%\", %2%_%1%_tiny.getTree().getNode(0));",
                  varname, pInfo.getPortName(), m_uniqueName);
        } else if(edgeGen instanceof TinyTreeEdge) {
          emit("%0%.setParameter(\"%1%\", %2%);",
                  varname,
                  pInfo.getPortName(),
                  edgeGen.getDOMRValue(true));
        } else {
          emit("%0%.setParameter(\"%1%\", %2%);",
                  varname,
                  pInfo.getPortName(),
                  edgeGen.getStringValueCode(true));
        }
      }
    }
  }

  /**
   * render the run code for this node into a method
   */
  public class Start extends CodeFrag {

    public void emitFragment() {

      // A SAX-driven node runs when its source pushes events, so here only the result is attached
      // and no transform call is emitted.
      if(getDefaultSourceEdge() instanceof SAXEdge) {
        emit(); // START
        // when using SAXEdges, we need to run differently
        emit("// Set the result for node %0%", m_uniqueName);
        emit("%0%.setResult(%1%);", m_uniqueName, getDefaultSinkEdge().getResultCode());
      } else {
        emit(); // START
        emitLog("Running node %0%", m_uniqueName);
        emit("%0%.transform(%1%, %2%);", m_uniqueName, getDefaultSourceEdge().getSourceCode(), getDefaultSinkEdge().getResultCode());
      }
    }
  }

  /**
   * Represent an XSLT pipeline node that is built to run in .NET
   */
  public static class Net extends XsltNode {
    public Net(ExecTree eTree, PipelineNode pipeNode) {
      super(eTree, pipeNode);
    }

    public void createDependencies() {
      super.createDependencies();
      // create a field for xslt args
      if(m_hasArgs) {
        m_eTree.getManager().usesXsltArgs();
      }
    }

    protected void createFragments() {
      setFragment(DECLARE_IDX, new Declare());
      setFragment(CREATE_IDX, new Create());
      setFragment(SETPARMS_IDX, new SetParms());
      setFragment(START_IDX, new Start());

      // no code of our own for the remaining slots
      setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
      setFragment(FINISH_IDX, new CodeGen.DummyFragment());
    }

    /**
     * render the declares and inits for this node into a method
     */
    public class Declare extends CodeFrag.DeclareFrag {

      public void emitFragment() {

        emit();
        emit("// Declares for XSLT node %0%", m_uniqueName);

        if(isScriptAbsolute()) {
          emit("String         %0%_uri    = %1%;", m_uniqueName, JavaDeployer.makeUrlArg(getScriptName()));
        } else {
          emit("String         %0%_uri    = new Uri(baseURI, %1%).AbsoluteUri;", m_uniqueName, JavaDeployer.makeUrlArg(getScriptName()));
        }
      }
    }

    /**
     * render the declares and inits for this node into a method
     */
    public class Create extends CodeFrag {

      public void emitFragment() {
        emit(); // START
        addImport("System.Xml.Xsl");
        emit("// Create a transformer for node %0%", m_uniqueName);
        emit("XslCompiledTransform %0% = new XslCompiledTransform();", m_uniqueName);
        emit("%0%.Load(%0%_uri, xsltSettings, resolver);", m_uniqueName);
      }
    }

    /**
     * render the parameter setup code for this node into a method
     */
    public class SetParms extends CodeFrag {

      public void emitFragment() {
        emit(); // START
        emitLog("Running node %0%", m_uniqueName);

        // no parameters to set without args
        if(!m_hasArgs) {
          return;
        }

        // clear the XsltArgList
        emit("xsltArgs.Clear();");

        // set XSLT parms
        for(Iterator parmIter = m_pipeNode.getInputPortInfoIterator(); parmIter.hasNext();) {
          PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo) parmIter.next();
          if(pInfo.isDefaultInput()) {
            continue;
          }

          // get the edge that connects to this parm
          EdgeGen edgeGen = getSourceEdgeForPort(pInfo.getPortName());

          if(!edgeGen.isParsedXML() && pInfo.isDataXML()) {
            addImport("System.Xml.XPath");
            emit("XPathDocument %0%_%1%_doc = new XPathDocument(%2%);", m_uniqueName, pInfo.getPortName(), edgeGen.getXPathDocParmCode());
            // The empty string passed is the parameter's namespace URI.
            emit("xsltArgs.AddParam(\"%1%\", \"\", %0%_%1%_doc.CreateNavigator());", m_uniqueName, pInfo.getPortName());
          } else {
            String source;
            // prefer direct data code
            source = edgeGen.getDOMRValue(false);

            // fall back to string
            if(source == null) {
              source = edgeGen.getStringValueCode(true);
            }
            emit("xsltArgs.AddParam(\"%0%\", \"\", %1%);", pInfo.getPortName(), source);
          }
        }   // for all input ports
      }
    }

    /**
     * render the run code for this node into a method
     */
    public class Start extends CodeFrag {

      public void emitFragment() {
        int indentCount = 0;
        addImport("System.Xml");

        // pass xsltArgs only when there are args
        String args;
        // Without arguments null is passed, because the shared xsltArgs field is only requested
        // when m_hasArgs is set.
        if(m_hasArgs) {
          args = "xsltArgs";
        } else {
          args = "null";
        }

        // setup readers/writer; skip using when we can
        String readerName = "input";
        // An existing XmlReader edge is passed straight through with no using block, so this node
        // does not dispose a reader it did not create.
        if(getDefaultSourceEdge() instanceof XmlReaderEdge) {
          readerName = getDefaultSourceEdge().getRValue();
        } else if (getDefaultSourceEdge() instanceof PipelineInputEdge) {
          // The pipeline input is picked at run time by its type: a Stream, then a TextReader, and
          // anything else is cast to String, so any other object type fails the cast in the
          // emitted code.
          emit("Object %0%_obj = m_pipelineInputs[%1%];", m_uniqueName, ((PipelineInputEdge)getDefaultSourceEdge()).getHashKey());
          emit("using(XmlReader input = "); 
          emit("\t\t  %0%_obj is Stream     ? XmlReader.Create((Stream)%0%_obj)", m_uniqueName);
          emit("\t\t: %0%_obj is TextReader ? XmlReader.Create((TextReader)%0%_obj)", m_uniqueName);
          emit("\t\t: XmlReader.Create((String)%0%_obj))", m_uniqueName);
          emit("{");
          increaseIndent();
          indentCount += 1;
        } else {
          emit("using(XmlReader input = XmlReader.Create(%0%)) {", getDefaultSourceEdge().getXmlReaderCreateArg());
          increaseIndent();
          indentCount += 1;
        }

        String writerName = "output";
        if(getDefaultSinkEdge() instanceof XmlWriterEdge) {
          writerName = getDefaultSinkEdge().getRValue();
        } else if(getDefaultSinkEdge().isLocalFile()) {
          // A local file writer needs an enclosing block even when the reader was reused without
          // one, so open a bare block first; the emitted settings variable is then scoped to it
          // and cannot clash with another node's.
          if(indentCount == 0) {
            emit("{");
            increaseIndent();
            indentCount += 1;
          }
          emit("XmlWriterSettings settings = %0%.OutputSettings.Clone();",  m_uniqueName);
          // The writer opened on a file path must close the file when its using block ends, so
          // CloseOutput is set on a clone rather than on the transform's own OutputSettings.
          emit("settings.CloseOutput = true;");

          emit("using(XmlWriter output = XmlWriter.Create(%0%, settings)) {", getDefaultSinkEdge().getPathCode());
          increaseIndent();
          indentCount += 1;
        } else if (getDefaultSinkEdge() instanceof PipelineOutputEdge) {
          String hashKey = ((PipelineOutputEdge) getDefaultSinkEdge()).getHashKey();
          emit("using(XmlWriter output = ");
          // Stream, TextWriter handled explicitly
          emit(  "\t\tm_pipelineOutputs[%0%] is Stream", hashKey);
          emit("\t\t? XmlWriter.Create((Stream)m_pipelineOutputs[%0%], %1%.OutputSettings)", hashKey, m_uniqueName);
          emit("\t\t: XmlWriter.Create((TextWriter)m_pipelineOutputs[%0%], %1%.OutputSettings))", hashKey, m_uniqueName);
          emit("{");
          increaseIndent();
          indentCount += 1;
        } else {
            emit("using(XmlWriter output = XmlWriter.Create(%0%, %1%.OutputSettings)) {", getDefaultSinkEdge().getXmlWriterCreateArg(), m_uniqueName);
            increaseIndent();
            indentCount += 1;
        }
        emit("%0%.Transform(%1%, %2%, %3%, resolver);", m_uniqueName, readerName, args, writerName);
        // Close every block opened above, innermost first, so the emitted braces balance;
        // indentCount counts one per opened scope, so a reader and writer both opened give two
        // closing braces.
        while(indentCount-- > 0) {
          decreaseIndent();
          emit("}");
        }
      }
    }
  }
}
