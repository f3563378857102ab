/*
 * Stands for a pipeline output port and emits no code of its own: requests for the result, the
 * output target, the rvalue and the hash key all go to its PipelineOutput sink node, which holds
 * the output variable. Building it registers the bindOutputObject binder routine, or
 * BindOutputObject in the .NET Net variant. Its result creation is ordered against the sink node's
 * DECLARE fragment.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.node.PipelineOutput;

/**
 * A PipelineOutputEdge is a special edge that represents a pipeline output.
 */
public class PipelineOutputEdge extends EdgeGen {

    protected PipelineOutput    m_sinkNode;

    public PipelineOutputEdge (ExecTree eTree, NodeGen source, NodeGen sink) {
        // The edge takes its name from the sink node, not the source.
        super (eTree, sink.m_uniqueName, source, sink);
        // Throws ClassCastException if the sink is not a PipelineOutput node.
        m_sinkNode = (PipelineOutput)sink;
        setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
        setFragment (CREATE_RESULT_IDX, new CodeGen.DummyFragment());
        createFragments();
    }

    // --------------------- protected methods ---------------------

    protected void createFragments () {
        m_eTree.addBinderRoutine ("bindOutputObject");
    }

    // ---------------------- methods of EdgeGen ----------------------

    @Override
    public void createDependencies () throws InlineUnsupportedException {
        // Links this edge's result creation to the sink node's DECLARE fragment, where the output
        // variable is declared.
        createDependency (CREATE_RESULT_IDX, m_sinkNode, DECLARE_IDX);
    }

    public boolean isParsedXML () {
        return false;
    }

    public boolean pushesDataToSinkNode () {
        return true;
    }

    @Override
    public String getResultCode () {
        return m_sinkNode.getResultCode();
    }

    @Override
    public String getRValue () {
        return m_sinkNode.getRValue();
    }

    @Override
    public String getOutputStreamTarget (boolean throwException) {
        // The throwException flag is ignored; the sink node's value is returned as the target.
        return m_sinkNode.getRValue();
    }

    public String getHashKey () {
        return m_sinkNode.getHashKey();
    }

    // ------------------------- class Net -------------------------

    public static class Net extends PipelineOutputEdge {
        public Net (ExecTree eTree, NodeGen source, NodeGen sink) {
            super (eTree, source, sink);
        }

        @Override
        protected void createFragments () {
            m_eTree.addBinderRoutine ("BindOutputObject");
        }
    };
}
