/*
 * Generates code that runs an XQuery script for a pipeline node on Saxon, in two variants. The
 * outer class targets Java's XQJ API. Its constructor registers three fragments with the tree's
 * manager that declare, open and close one XQJ connection, installs the XQueryNode fragments, and
 * adds imports and StAX jars. The nested Net class targets .NET Saxon.Api instead. Its Declare
 * emits string variables for the script, and its Start compiles the query, binds each input port
 * and sends the result to the default sink edge.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineOutputEdge;
import com.pelvinix.xmlpipeline.runtime.Processors;

import java.util.Iterator;

/**
 * Code Generation for executing an XQuery Script or Function through
 * Saxon's XQJ interface.
 *
 * <p> Uses the XQueryNode fragments for declare, create, parameter
 * setting and start.
 */
public class SaxonXQueryNode extends XQueryNode
{
    /**
     * Construct the code generator for a Saxon XQuery node.
     */
    public SaxonXQueryNode(ExecTree eTree, PipelineNode pipeNode)
    {
        super(eTree, pipeNode);

        // These go to the shared manager rather than to this node; the variables they emit,
        // xqueryReader and xqconnection, carry no per-node name.
        eTree.getManager().setXQConnectionDeclareFragment(new XQConnectionDeclare());
        eTree.getManager().setXQConnectionCreateFragment(new XQConnectionCreate());
        eTree.getManager().setXQConnectionFinallyFragment(new XQConnectionFinally());

        setFragment(DECLARE_IDX, new Declare());
        setFragment(CREATE_IDX, new Create());
        setFragment(SETPARMS_IDX, new SetParms());
        setFragment(START_IDX, new Start());
        setFragment(CLEANUP_IDX, new DummyFragment());
        setFragment(FINISH_IDX, new DummyFragment());

        addImport("javax.xml.xquery.*");
        addImport("net.sf.saxon.Configuration");
        addImport("net.sf.saxon.xqj.SaxonXQDataSource");

        // Each StAX API jar found under the deployer's root directory is added as a jar dependency
        // of the generated code.
        String[] staxJars = Processors.getStAXAPIJar(
                                                                                     getDeployer().getDDXCJavaRootDir());
        for (int i = 0; i < staxJars.length; i++) {
          addJar(staxJars[i]);
        }

        // The emitted connection setup passes a variable named resolver to the Saxon
        // configuration; this call tells the manager that a resolver is used.
        m_eTree.getManager().usesResolver();
    }

    /** Get the type of the primary output port for this node. */
    public int getOutputPortType() {
        return Tables.OUT_SAXON_XQ;
    }

    /** Get the type of one of this node's input ports. */
    public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
        // Default input maps to the context constant, XML ports to the node-parameter constant,
        // and any other port to the text-parameter constant.
        if (inputPortInfo.isDefaultInput())
            return Tables.IN_SAXON_XQ_CTXT;
        else if (inputPortInfo.isDataXML())
            return Tables.IN_SAXON_XQ_NODE_PARM;
        else
            return Tables.IN_SAXON_XQ_TEXT_PARM;
    }

	/**
     * Declarations for the Saxon XQJ interface.
     */
	public class XQConnectionDeclare extends CodeFrag
	{
		String[]	m_xqueryCollections;

		/** Emit the fragment. */
		public void emitFragment() {
			emit();
			emit("// Declarations for Saxon XQJ interface.");
			// Both start as null so the finally fragment can tell whether they were ever assigned.
			declare("Reader", "xqueryReader", "null");
			declare("XQConnection", "xqconnection", "null");
		}
	}

	/**
	 * Setup of the XQJ connection common to all XQuery nodes.
	 */
	public class XQConnectionCreate extends CodeFrag
	{
		/** Emit the fragment. */
		public void emitFragment() {
			emit();
			emit("// setup common to all XQuery nodes.");
			// Configures Saxon before the XQJ data source is built from it. Query parameters in
			// URIs are honoured by the system URI resolver, validation is off, ignorable
			// whitespace is stripped, and the shared resolver is installed.
			emit("Configuration config = new Configuration();");
			emit("config.getSystemURIResolver().setRecognizeQueryParameters(true);");
			emit("config.setValidation(false);");
			// The Whitespace import is added while emitting, so it is present only when this
			// fragment is produced.
			addImport("net.sf.saxon.value.Whitespace");
			emit("config.setStripsWhiteSpace(Whitespace.IGNORABLE);");
			emit("config.setURIResolver(resolver);");
			emit("XQDataSource  dataSource   = new SaxonXQDataSource(config);");
			emit("xqconnection = dataSource.getConnection();");
			emit("XQStaticContext context = xqconnection.getStaticContext();");
            // Deferred binding, an XQJ binding mode, lets values bound to external variables be
            // consumed lazily instead of being read in full when bound.
            emit("context.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);");
			// The static context obtained from the connection is a separate object, so the new
			// binding mode applies only after it is written back.
			emit("xqconnection.setStaticContext(context);");
		}
	}

	/**
     * Close the XQuery reader and connection in the finally block of the pipeline recipe
     */
	public class XQConnectionFinally extends CodeFrag
	{
		@Override
        public void emitFragment() {
			// The null checks cover a failure before either variable was assigned; the reader is
			// closed before the connection.
			emit("if (xqueryReader != null) xqueryReader.close();");
			emit("if (xqconnection != null) xqconnection.close();");
		}
	}

	/**
	 * Returns text to append after a preceding argument: a comma followed by null.
	 */
	protected String getThirdParameter() {
	  return ", null";
	}

    /**
     * Start's emitted code uses a variable named xqCompiler that this node does not declare
     * itself.
     */
    public static class Net extends XQueryNode
    {
          public Net(ExecTree eTree, PipelineNode pipeNode)
          {
              super(eTree, pipeNode);

              addImport("Saxon.Api");

              ((ManagerNode.Net)m_eTree.getManager()).setUsesXQ();

              // The preceding cast requires the tree's manager to be a ManagerNode.Net; otherwise
              // construction throws ClassCastException. Only Declare and Start are real fragments
              // here, and compiling and parameter binding both happen in Start.
              setFragment(DECLARE_IDX, new Declare());
              setFragment(CREATE_IDX, new DummyFragment());
              setFragment(SETPARMS_IDX, new DummyFragment());
              setFragment(START_IDX, new Start());
              setFragment(CLEANUP_IDX, new DummyFragment());
              setFragment(FINISH_IDX, new DummyFragment());
          }
          public int getOutputPortType() {
              return Tables.OUT_SAXON_XQ;
          }


          /** Get the type of one of this node's input ports. */
          public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
              if (inputPortInfo.isDefaultInput())
                  return Tables.IN_SAXON_XQ_CTXT;
              else if (inputPortInfo.isDataXML())
                  return Tables.IN_SAXON_XQ_NODE_PARM;
              else
                  return Tables.IN_SAXON_XQ_TEXT_PARM;
          }

          /**
           * Do this node's declaration(s).
           */
          public class Declare extends CodeFrag.DeclareFrag
          {
              /**
               * Emit the fragment.
               */
              public void emitFragment()
              {
                  Net.this.emit();
                  Net.this.emit("// Declares for XQuery node %0%", m_uniqueName);

                  // The evaluator is declared with an empty initialiser argument and is assigned
                  // in Start once the query is compiled.
                  Net.this.declare("XQueryEvaluator", m_uniqueName, "");
                  // Embedded: <name>_xq holds the query text, and no _path is declared because
                  // Start compiles the string. Otherwise _path names the file that Start opens.
                  // _uri is always declared. A relative script name is resolved against baseURI at
                  // run time, for example n1_uri = new Uri(baseURI, name).AbsoluteUri.
                  if (doEmbedXQuery()) {
                      Net.this.declare("String", m_uniqueName + "_xq", JavaDeployer.makeStringArg(getEmbeddableXQuery()));
                  }
                  if (isScriptAbsolute()) {
                      if (!doEmbedXQuery()) {
                          Net.this.declare("String", m_uniqueName + "_path", JavaDeployer.makeUrlArg(getScriptPath()));
                      }
                      Net.this.declare("String",  m_uniqueName + "_uri", JavaDeployer.makeUrlArg(getScriptName()));
                  }
                  else {
                      if (!doEmbedXQuery()) {
                          Net.this.declare("String", m_uniqueName + "_path", "new Uri(baseURI, %0%).LocalPath",
                                  JavaDeployer.makeUrlArg(getScriptName()));
                      }
                      Net.this.declare("String",  m_uniqueName + "_uri", "new Uri(baseURI, %0%).AbsoluteUri",
                                                JavaDeployer.makeUrlArg(getScriptName()));
                  }

              }  // emitFragment
          } // class Declare

          public class SetParms extends CodeFrag
          {
            public void emitFragment()
            {
            }
          }

          public class Create extends CodeFrag
          {
              public void emitFragment()
              {
              }
          }

          public class Start extends CodeFrag
          {
              /**
               * Emit the fragment.
               */
              public void emitFragment()
              {
                  emit();

                  emitLog("Running node %0%", m_uniqueName);

                  // Setting the base URI before compiling lets relative references inside the
                  // query resolve against the script's own location.
                  emit("xqCompiler.BaseUri = %0%_uri;", m_uniqueName);

                  if (doEmbedXQuery()) {
                      emit("%0% = xqCompiler.Compile(%0%_xq).Load();", m_uniqueName);
                  }
                  else {
                      // The using block closes the file stream once compilation ends, even if
                      // Compile throws.
                      emit("using (Stream xqueryStream = File.OpenRead(%0%_path)) {", m_uniqueName);
                      emit("\t%0% = xqCompiler.Compile(xqueryStream).Load();", m_uniqueName);
                      emit("}");
                  }
                  // Set input parameters
                  Iterator parmIter = m_pipeNode.getInputPortInfoIterator();
                  // Ports are bound in iterator order; non-default ports become external variables
                  // named after the port, with no namespace.
                  while (parmIter.hasNext()) {
                      PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo)parmIter.next();
                      EdgeGen edgeGen = getSourceEdgeForPort(pInfo.getPortName());

                      if (pInfo.isDefaultInput()) {
                          // A default input with no connected edge is skipped, so no context item
                          // is set.
                          if (edgeGen == null)
                              continue;
                          String source;
                          // Prefers an XdmNode value the edge already holds; failing that, the
                          // edge emits code that builds one.
                          if ((source = edgeGen.getXdmNodeRValue(false)) == null) {
                              source = edgeGen.getXdmNodeCode(true);
                          }
                          emit("%0%.ContextItem = %1%;", m_uniqueName, source);
                      }
                      else {
                          // A non-default port must have a source edge, since edgeGen is
                          // dereferenced directly below.
                          String qname = "new QName(null, \"" + pInfo.getPortName() + "\")";
                          String source;
                          // The chain stops at the first non-null source: sequence value, then
                          // node value, then generated node code for XML ports only. For a text
                          // port whose edge offers neither value, !isDataXML() is true, so source
                          // stays null and the fallback branch runs.
                          if ((source = edgeGen.getXQSequenceRValue(false)) == null &&
                               (source = edgeGen.getXdmNodeRValue(false)) == null &&
                               (!pInfo.isDataXML() ||
                                    (source = edgeGen.getXdmNodeCode(false)) == null)) {
                              // String ports are bound as one atomic string. For any other port,
                              // the string text is compiled and evaluated as an XQuery expression,
                              // and its result is bound.
                              if (pInfo.isDataString()) {
                                  emit("%0%.SetExternalVariable(%1%, new XdmAtomicValue(%2%));",
                                       m_uniqueName, qname, edgeGen.getStringValueCode(true));
                                  continue;
                              }
                              String tmpXq = "xqCompiler.Compile(" + edgeGen.getStringValueCode(true) + ").Load().Evaluate()";
                              emit("%0%.SetExternalVariable(%1%, %2%);", m_uniqueName, qname, tmpXq);
                          } else {
                              emit("%0%.SetExternalVariable(%1%, %2%);", m_uniqueName, qname, source);
                          }
                      }
                  }

                  // Handle output setup
                  if (!getDefaultSinkEdge().discardsData()) {
                      EdgeGen sinkEdge = getDefaultSinkEdge();
                      String target;
                      // Sink kinds are tried in order and the first match wins: node value,
                      // sequence, XML writer, pipeline output, stream, then writer. The first two
                      // assign the result to the sink's declared variable.
                      if ((target = sinkEdge.getXdmNodeRValue(false)) != null) {
                          emit("%0% = (XdmNode)%1%.EvaluateSingle();", sinkEdge.getDeclare(),
                                               m_uniqueName);
                      }
                      else if ((target = sinkEdge.getXQSequenceRValue(false)) != null) {
                          emit("%0% = %1%.Evaluate();", sinkEdge.getDeclare(),
                                    m_uniqueName);
                      }

                      else if ((target = sinkEdge.getXmlWriterTarget(false)) != null) {
                          emit("%0%.Run( new TextWriterDestination( %1% ));",
                               m_uniqueName, getDefaultSinkEdge().getRValue());
                      }
                      else if (sinkEdge instanceof PipelineOutputEdge) {
                        // The braces give each serializer its own block, so several nodes in one
                        // generated method can each declare a local named serializer.
                        emit("{");
                        increaseIndent();
                        emit("Serializer serializer = new Serializer();");
                        // Whether the pipeline output is a Stream or a TextWriter is known only at
                        // run time, so the emitted code tests for it.
                        emit("if (%0% is Stream)", sinkEdge.getRValue());
                        emit("     serializer.SetOutputStream((Stream)%0%);", sinkEdge.getRValue());
                        emit("else serializer.SetOutputWriter((TextWriter)%0%);", sinkEdge.getRValue());
                        emit("%0%.Run(serializer);",
                             m_uniqueName);
                        decreaseIndent();
                        emit("}");
                      }
                      else if ((target = sinkEdge.getOutputStreamTarget(false)) != null) {
                        emit("{");
                        increaseIndent();
                        emit("Serializer serializer = new Serializer();");
                        emit("serializer.SetOutputStream(%0%);", target);
                        emit("%0%.Run(serializer);", m_uniqueName);
                        decreaseIndent();
                        emit("}");
                      }
                      else if ((target = sinkEdge.getOutputWriterTarget(false)) != null) {
                        emit("{");
                        increaseIndent();
                        emit("Serializer serializer = new Serializer();");
                        emit("serializer.SetOutputWriter(%0%);", target);
                        emit("%0%.Run(serializer);", m_uniqueName);
                        decreaseIndent();
                        emit("}");
                      }
                      else {
                        // A sink edge that matches none of the kinds stops generation, and the
                        // message names the edge's class.
                        throw new InlineUnsupportedException(getPipelineNode(),
                          "Missing Target implementation in class " + sinkEdge.getClass().getName());
                      }
                  }
              }
          }
    }
}
