/*
 * Holds two generators for XSLT pipeline nodes run on Saxon. SaxonXslt keeps XsltNode's behaviour
 * and only supplies Saxon port-type constants. SaxonDotNetXslt emits .NET Saxon.Api code through
 * four fragments. Declare emits the stylesheet URI variable, Create compiles and loads a
 * transformer, SetParms binds non-default input ports as stylesheet parameters, and Start sets the
 * context node, builds a destination for the default sink and runs the transformer. Declare
 * assigns m_transformerName, which the other three fragments read, so Declare must be emitted
 * first.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineOutputEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlWriterEdge;

import java.util.Iterator;

/**
 * Code Generation for Saxon-implemented XSLT transformations
 *
 * <p> Uses defaults from XsltNode for most things
 *
 */
public class SaxonXsltNode
{
    /**
     * Saxon implemented XSLT nodes
     */
    public static class SaxonXslt extends XsltNode
    {
        public SaxonXslt(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree, pipeNode);
        }

        /** Get the type of the primary output port for this node. */
        public int getOutputPortType() {
            return Tables.OUT_SAXON_XSL;
        }

        /** Get the type of one of this node's input ports. */
        public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
            // Default input maps to the XSL context constant, XML ports to the XSL node-parameter
            // constant, and any other port to the XSL text-parameter constant.
            if (inputPortInfo.isDefaultInput())
                return Tables.IN_SAXON_XSL_CTXT;
            else if (inputPortInfo.isDataXML())
                return Tables.IN_SAXON_XSL_NODE_PARM;
            else
                return Tables.IN_SAXON_XSL_TEXT_PARM;
        }
    }

    /**
     * Saxon implemented XSLT nodes, specifically for .NET
     */
    public static class SaxonDotNetXslt extends ScriptedNode.XSLT
    {
        /**
         * Name of the generated transformer variable; Declare copies it from m_uniqueName, and it
         * is null before that.
         */
        protected String  m_transformerName;

        public SaxonDotNetXslt(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree, pipeNode);

            addImport("Saxon.Api");

            ((ManagerNode.Net) m_eTree.getManager()).setUsesXSLT();

            // The preceding cast requires a ManagerNode.Net manager. Create's emitted code uses an
            // xsltCompiler variable that this node does not declare.
            setFragment(DECLARE_IDX, new Declare());
            setFragment(CREATE_IDX, new Create());
            setFragment(SETPARMS_IDX, new SetParms());
            setFragment(START_IDX, new Start());
            setFragment(CLEANUP_IDX, new DummyFragment());
            setFragment(FINISH_IDX, new DummyFragment());
        }

        /** Get the type of the primary output port for this node. */
        public int getOutputPortType() {
            return Tables.OUT_SAXON_XSL;
        }

        /** Get the type of one of this node's input ports. */
        public int getInputPortType(PipelineNode.PortInfo inputPortInfo) {
            if (inputPortInfo.isDefaultInput())
                return Tables.IN_SAXON_XSL_CTXT;
            else if (inputPortInfo.isDataXML())
                return Tables.IN_SAXON_XSL_NODE_PARM;
            else
                return Tables.IN_SAXON_XSL_TEXT_PARM;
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
                SaxonDotNetXslt.this.emit();
                SaxonDotNetXslt.this.emit("// Declares for XSLT node %0%", m_uniqueName);

                m_transformerName = m_uniqueName;

                // Only a URI variable is declared, because Create compiles from the URI; a
                // relative script name is resolved against baseURI at run time.
                if (isScriptAbsolute())
                    SaxonDotNetXslt.this.declare("String",  m_uniqueName + "_uri", JavaDeployer.makeUrlArg(getScriptName()));
                else
                    SaxonDotNetXslt.this.declare("String",  m_uniqueName + "_uri", "new Uri(baseURI, %0%).AbsoluteUri",
                                        JavaDeployer.makeUrlArg(getScriptName()));
            }  // emitFragment
        } // class Declare

        public class Create extends CodeFrag
        {
            public void emitFragment()
            {
                // For a node named n1 this emits XsltTransformer n1 = xsltCompiler.Compile(new
                // Uri(n1_uri)).Load(); both names are n1 because m_transformerName copies
                // m_uniqueName.
                emit("XsltTransformer %0% = xsltCompiler.Compile(new Uri(%1%_uri)).Load();",
                     m_transformerName, m_uniqueName);
            }
        }

        public class SetParms extends CodeFrag
        {
          public void emitFragment()
          {
            // With no arguments nothing is bound. The default input is skipped because Start uses
            // it as the initial context node.
            if (!m_hasArgs)
              return;
            Iterator parmIter = m_pipeNode.getInputPortInfoIterator();
            while (parmIter.hasNext()) {
                PipelineNode.PortInfo pInfo = (PipelineNode.PortInfo)parmIter.next();
                if (pInfo.isDefaultInput())
                    continue;
                EdgeGen edgeGen = getSourceEdgeForPort(pInfo.getPortName());
                String source;
                // Uses the same search as the XQuery node, except that a port left without a value
                // is always bound as an atomic string and is never evaluated as an expression.
                // Each non-default port must have a source edge.
                if ((source = edgeGen.getXQSequenceRValue(false)) == null &&
                     (source = edgeGen.getXdmNodeRValue(false)) == null &&
                     (!pInfo.isDataXML() ||
                          (source = edgeGen.getXdmNodeCode(false)) == null)) {
                    emit("%0%.SetParameter(new QName(null, \"%1%\"), new XdmAtomicValue(%2%));",
                         m_transformerName, pInfo.getPortName(), edgeGen.getStringValueCode(true));
                }
                else {
                    emit("%0%.SetParameter(new QName(null, \"%1%\"), %2%);", m_transformerName,
                         pInfo.getPortName(), source);
                }
            }
          }
        }

        public class Start extends CodeFrag
        {
          public void emitFragment()
          {
              emit();

              emitLog("Running node %0%", m_uniqueName);

              String source;
              // Prefers an XdmNode the source edge already holds, otherwise code that builds one;
              // the result becomes the initial context node.
              if ((source = getDefaultSourceEdge().getXdmNodeRValue(false)) == null) {
                  source = getDefaultSourceEdge().getXdmNodeCode(true);
              }
              emit("%0%.InitialContextNode = %1%;", m_transformerName, source);


            // Each branch declares <name>_dest for the final Run call. An XML writer sink gets a
            // TextWriterDestination; a local file, a pipeline output or another target gets a
            // Serializer; an edge that can create its own destination supplies that. The first
            // matching check wins.
            if (getDefaultSinkEdge() instanceof XmlWriterEdge) {
                emit("TextWriterDestination %0%_dest = new TextWriterDestination(%1%);",
                     m_uniqueName, getDefaultSinkEdge().getRValue());
            }
            else if (getDefaultSinkEdge().isLocalFile()) {
                emit("Serializer %0%_dest = new Serializer();",m_uniqueName);
                emit("%0%_dest.SetOutputFile(%1%);", m_uniqueName,
                                         getDefaultSinkEdge().getPathCode());
            }
            else if (getDefaultSinkEdge() instanceof PipelineOutputEdge) {
                String hashKey = ((PipelineOutputEdge)getDefaultSinkEdge()).getHashKey();
                emit("Serializer %0%_dest = new Serializer();", m_uniqueName);
                // m_pipelineOutputs is indexed by the edge's hash key. The Stream test is emitted
                // because the entry may hold a stream or a writer.
                emit("if (m_pipelineOutputs[%0%] is Stream)", hashKey);
                emit("     %0%_dest.SetOutputStream((Stream)m_pipelineOutputs[%1%]);",
                     m_uniqueName, hashKey);
                emit("else %0%_dest.SetOutputWriter((TextWriter)m_pipelineOutputs[%1%]);",
                     m_uniqueName, hashKey);
            }
            else {
                String temp;
                if ((temp = getDefaultSinkEdge().getXmlDestinationCreate(false)) != null) {
                    emit("%0% %1%_dest = %2%;", getDefaultSinkEdge().getDataType(), m_uniqueName,
                                                                                 temp);
                }
                else { // any other target: serialize to it
                    emit("Serializer %0%_dest = new Serializer();", m_uniqueName);
                    // Edges that need a stream get their value passed to SetOutputStream; others
                    // get a writer.
                    if (getDefaultSinkEdge().getRequiresStream()) {
                        emit("%0%_dest.SetOutputStream(%1%);", m_uniqueName, getDefaultSinkEdge().getRValue());
                    }
                    else
                        emit("%0%_dest.SetOutputWriter(%1%);", m_uniqueName, getDefaultSinkEdge().getRValue());
                }
            }

            // For node n1 with a local-file sink, the emitted code is Serializer n1_dest = new
            // Serializer(); then n1_dest.SetOutputFile(path); then n1.Run(n1_dest);
            emit("%0%.Run(%1%_dest);",
                 m_transformerName, m_uniqueName);

          }
        }
    }
}
