/*
 * Generates the code for one pipeline input port. The port's value sits in a generated
 * m_pipelineInputs map under the port name, and each getter returns an expression that turns that
 * value into the form a sink node needs: a StreamSource, a string, a path or a stream. Declare
 * emits a check that the caller bound the port, unless the source node has a default edge.
 * CreateResult stores the default when nothing was bound, and replaces the entry with a buffered
 * copy when several sinks share the port. Net and InputStreamToXdmNodeEdge emit the .NET form, and
 * DiscardDataEdge is an input with no sink.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * An PipelineInputEdge is a special edge that represents an input port on the Pipeline.
 */
public class PipelineInputEdge extends EdgeGen {

    /**
     * Name of the pipeline node behind this port, used for the map key and for the unbound-port
     * error message.
     */
    protected String            m_portName;
    /**
     * Port name passed through JavaDeployer.makeStringArg and spliced verbatim into generated
     * code, so every get and put for this port uses the same key expression.
     */
    protected String            m_hashKey;
    /**
     * Starts false and is set only when CreateResult emits buffering for a shared port; the .NET
     * getters read it to choose between a stream and a URI string, so they give the buffered form
     * only once that fragment has been emitted.
     */
    protected boolean           m_sourceWasBuffered;

    public PipelineInputEdge (ExecTree eTree, NodeGen source, NodeGen sink) {
        // The edge reuses the source node's unique name instead of drawing a fresh variable name.
        super (eTree, source.m_uniqueName, source, sink);
        m_portName = source.getPipelineNode().getName();
        m_hashKey = JavaDeployer.makeStringArg (m_portName);
        // Closing the result and creating or closing the source need no code for a port, so those
        // slots hold dummies; createFragments then fills DECLARE and CREATE_RESULT, and subclasses
        // override it to put their own fragments there.
        setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
        setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
        createFragments();
    }

    // --------------------- protected methods ---------------------

    protected void createFragments () {
        setFragment (DECLARE_IDX, new Declare());
        setFragment (CREATE_RESULT_IDX, new CreateResult());
    }

    // --------------------- methods of EdgeGen ---------------------

    @Override
    public void createDependencies () throws InlineUnsupportedException {
        // Links the fragments in one chain, DECLARE, CREATE_RESULT, CLOSE_RESULT, CREATE_SOURCE,
        // CLOSE_SOURCE, so the unbound check comes before the default binding and the buffering.
        createDependency (CREATE_RESULT_IDX, DECLARE_IDX);
        createDependency (CLOSE_RESULT_IDX, CREATE_RESULT_IDX);
        createDependency (CREATE_SOURCE_IDX, CLOSE_RESULT_IDX);
        createDependency (CLOSE_SOURCE_IDX, CREATE_SOURCE_IDX);
    }

    @Override
    public boolean isParsedXML () {
        // The port holds whatever object the caller bound, not a parsed document.
        return false;
    }

    @Override
    public String getStringValueCode (boolean throwException) {
        // Registers the helper routine in the generated class, then returns a call to it on the
        // port's StreamSource.
        addSupportRoutine ("getStringValueFromSource");
        return "getStringValue(" + getSourceCode() + ")";
    }

    @Override
    public String getPathCode () {
        addImport ("java.net.URI");
        // Takes the system id set on the bound StreamSource and keeps only its path part; for
        // example file:/data/in.xml gives /data/in.xml. In the generated code, new URI throws if
        // the system id is null or malformed.
        return "new URI((" + getSourceCode() + ").getSystemId()).getPath()";
    }

    @Override
    public String getRValue () {
        // Raw bound value: a lookup in the generated map under this port's key.
        return "m_pipelineInputs.get(" + m_hashKey + ")";
    }

    @Override
    public String getSourceCode () {
        addImport ("javax.xml.transform.stream.StreamSource");
        // The cast means the generated code throws ClassCastException unless the bound object is a
        // StreamSource; a null value passes through the cast unchanged.
        return "(StreamSource)" + getRValue();
    }

    public String getHashKey () {
        return m_hashKey;
    }

    // --------------------- inner class Declare ---------------------

    public class Declare extends CodeFrag.DeclareFrag {
        @Override
        public void emitFragment () {
            // A default source edge means the port has a default value, so an unbound port is
            // allowed and no check is emitted.
            EdgeGen dummyEdge = getSourceNode().getDefaultSourceEdge();
            if (dummyEdge == null) {
                // The emitted check makes the generated run stop at once, with a message naming
                // the port, when no object was bound.
                emit ("if (" + getRValue() + " == null)");
                emit ("\tthrow new NullPointerException(%0%);",
                    JavaDeployer.makeStringArg ("The input port \"" + m_portName + "\" was not " +
                        "set.  You must call bindInputObject before calling run."));
            }
        }
    }

    // --------------------- inner class CreateResult ---------------------

    public class CreateResult extends CodeFrag {
        @Override
        public void emitFragment () {
            EdgeGen dummyEdge = getSourceNode().getDefaultSourceEdge();
            if (dummyEdge != null) {
                // Create the node that represents the output of the default value for this port.
                emit ("if (" + getSourceCode() + " == null) {");
                increaseIndent();
                dummyEdge.getFragment (CREATE_SOURCE_IDX).emitFragment();
                // Bind the result of the default to this port.
                emit ("m_pipelineInputs.put(%0%, %1%);", m_hashKey, dummyEdge.getSourceCode());
                decreaseIndent();
                emit ("}");
            }
            // If m_sinkNodeList is > 1, then there are two or more nodes sharing this source.
            // In this case, buffer the input.
            if (m_sinkNodeList.size() > 1) {
                // Buffering comes after the default binding, so the buffered copy wraps whichever
                // value ends up in the map, bound or default; with two sink nodes, for example,
                // the entry becomes bufferSource(...) and both sinks read that.
                m_eTree.addSupportRoutine ("bufferSource");
                emit ("m_pipelineInputs.put(%0%, bufferSource(%1%));", m_hashKey, getSourceCode());
                m_sourceWasBuffered = true;
            }
        }
    }

    // ------------------------- class DiscardDataEdge -------------------------

    /**
     * Input edge without a sink node; its data is discarded.
     */
    public static class DiscardDataEdge extends PipelineInputEdge {
        public DiscardDataEdge (ExecTree eTree, NodeGen source) {
            super (eTree, source, null);
        }

        @Override
        public boolean discardsData () {
            return true;
        }
    }

    // ------------------------- class Net -------------------------

    /**
     * Specialization of PipelineInputEdge for the .NET assembly.
     */
    public static class Net extends PipelineInputEdge {
        public Net (ExecTree eTree, NodeGen source, NodeGen sink) {
            super (eTree, source, sink);
        }

        /**
         * Inside Net, Declare and CreateResult resolve to Net's own nested classes, which hide the
         * Java ones of the outer class.
         */
        @Override
        protected void createFragments () {
            setFragment (DECLARE_IDX, new Declare());
            setFragment (CREATE_RESULT_IDX, new CreateResult());
        }

        public String getRValue () {
            // Same map lookup written with the .NET indexer instead of get().
            return "m_pipelineInputs[" + m_hashKey + "]";
        }

        @Override
        public String getSourceCode () {
            // The raw value is passed to the generated CreateSource helper instead of being cast,
            // as the Java version does.
            addSupportRoutine ("CreateSource");
            return "CreateSource(" + getRValue() + ")";
        }

        @Override
        public String getStringValueCode (boolean throwException) {
            addSupportRoutine ("GetStringValueFromObject");
            return "GetStringValue(" + getRValue() + ")";
        }

        @Override
        public String getXdmNodeCode (boolean throwException) {
            // When the port was buffered, the value is treated as a URI string and the document is
            // built from a Uri; otherwise the value is cast to Stream.
            if (m_sourceWasBuffered) {
                return "processor.NewDocumentBuilder().Build(new Uri((String)" + getRValue() + "))";
            }
            return "processor.NewDocumentBuilder().Build((Stream)" + getRValue() + ")";
        }

        @Override
        public String getPathCode () {
            // Always reads the value as a URI string and returns its local file path.
            return "new Uri((String)" + getRValue() + ").LocalPath";
        }

        @Override
        public String getUriCode () {
            return "(String)" + getRValue();
        }

        public String getXmlReaderCreateArg () {
            if (m_sourceWasBuffered) {
                return "(String)" + getRValue();   // Uri passed as a string
            }
            return "(Stream)" + getRValue();
        }

        @Override
        public String getCopyInputCode () {
            return getRValue();
        }

        public String getSaxonDotNetValidatorSourceCode () {
            // A buffered port has no stream to hand over, so this returns null; otherwise it
            // returns a two-argument list, the stream followed by null.
            if (m_sourceWasBuffered) {
                return null;
            }
            return "(Stream)" + getRValue() + ", null";
        }

        @Override
        public String getStreamCode () {
            // When buffered, a new stream is opened on the value's local path each time this
            // expression runs; otherwise the one bound stream is used.
            if (m_sourceWasBuffered) {
                return "File.OpenRead(" + getPathCode() + ")";
            }
            return "(Stream)" + getRValue();
        }

        // ------------------- Inner class Declare -------------------

        public class Declare extends CodeFrag.DeclareFrag {
            @Override
            public void emitFragment () {
                // A shared port is buffered into a temp file (CreateResult). The routine is
                // registered here, before run() opens the try whose finally deletes temp files.
                if (m_sinkNodeList.size() > 1) m_eTree.addSupportRoutine ("BufferSource");
                // Same rule as the Java Declare, but the generated code throws the .NET
                // NullReferenceException and names BindInputObject.
                EdgeGen dummyEdge = getSourceNode().getDefaultSourceEdge();
                if (dummyEdge == null) {
                    emit ("if (" + getRValue() + " == null)");
                    emit ("\tthrow new NullReferenceException(%0%);",
                        JavaDeployer.makeStringArg ("The input port \"" + m_portName + "\" was not " +
                            "set.  You must call BindInputObject before calling run.")
                    );
                }
            }
        }

        // ------------------ Inner class CreateResult ------------------

        public class CreateResult extends CodeFrag {
            @Override
            public void emitFragment () {
                EdgeGen dummyEdge = getSourceNode().getDefaultSourceEdge();
                if (dummyEdge != null) {
                    // Create the node that represents the output of the default value for this port.
                    emit ("if (m_pipelineInputs[" + m_hashKey + "] == null) {");
                    increaseIndent();
                    dummyEdge.getFragment (CREATE_SOURCE_IDX).emitFragment();
                    // Bind the result of the default to this port.
                    emit ("m_pipelineInputs[%0%] = %1%;", m_hashKey, dummyEdge.getPipelinePortCode());
                    decreaseIndent();
                    emit ("}");
                }
                // If m_sinkNodeList is > 1, then there are two or more nodes sharing this source.
                // In this case, buffer the input.
                if (m_sinkNodeList.size() > 1) {
                    m_eTree.addSupportRoutine ("BufferSource");
                    // %0% appears twice, so the same key is both read and overwritten.
                    emit ("m_pipelineInputs[%0%] = BufferSource(m_pipelineInputs[%0%]);", m_hashKey);
                    m_sourceWasBuffered = true;
                }
            }
        }
    }

    // ----------------------- class InputStreamToXdmNodeEdge -----------------------

    /**
     * Specialization of PipelineInputEdge for the .NET assembly.
     */
    public static class InputStreamToXdmNodeEdge extends PipelineInputEdge.Net {
        public InputStreamToXdmNodeEdge (ExecTree eTree, NodeGen source, NodeGen sink) {
            super(eTree, source, sink);
        }

        @Override
        protected void createFragments () {
            // Uses the .NET Declare and CreateResult inherited from Net.
            setFragment (DECLARE_IDX, new Declare());
            setFragment (CREATE_RESULT_IDX, new CreateResult());
        }

        public String getRValue () {
            return "m_pipelineInputs[" + m_hashKey + "]";
        }

        @Override
        public String getSourceCode () {
            addSupportRoutine ("CreateSource");
            return "CreateSource(" + getRValue() + ")";
        }

        public String getStringValueCode (boolean throwException) {
            addSupportRoutine ("GetStringValueFromObject");
            return "GetStringValue(" + getRValue() + ")";
        }

        public String getPathCode () {
            return "new Uri((String)" + getRValue() + ").LocalPath";
        }

        public String getXmlReaderCreateArg () {
            // Unlike Net, this ignores m_sourceWasBuffered and always applies the C# as operator,
            // which yields null when the value is not a string.
            return getRValue() + " as String";
        }

        public String getCopyInputCode () {
            return getRValue();
        }
    }

}
