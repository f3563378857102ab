/*
 * Carries character output from one node to another through an in-memory StringWriter named after
 * the edge. CreateResult declares the buffer, the source node writes into it through the result
 * expression, and the sink reads it through a new StringReader over its current text. The
 * dependencies place buffer creation after DECLARE and tie CREATE_SOURCE to the source node's
 * CLEANUP. Net emits the .NET forms (ToString, TextWriterResult, TextReaderSource) for the same
 * buffer.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * A StringEdge is an edge along which character data flows into an
 * in-memory buffer, from which it is read by the sink node.
 *
 */
public class StringEdge extends EdgeGen {

    public StringEdge (ExecTree eTree, NodeGen source, NodeGen sink) {
        super (eTree, eTree.m_variableSet.getUniqueName ("edge"), source, sink);
        // createFragments runs first and fills only CREATE_RESULT, so the dummies set after it
        // leave that slot alone.
        createFragments();
        setFragment (DECLARE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
        setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
    }

    // --------------------------- protected methods ---------------------------

    protected void createFragments () {
        setFragment (CREATE_RESULT_IDX, new CreateResult());
    }

    // --------------------------- methods of EdgeGen ---------------------------

    @Override
    public void createDependencies () {
        createDependency (CREATE_RESULT_IDX, DECLARE_IDX);
        // Ties this edge's CREATE_SOURCE to the source node's CLEANUP fragment, ordering the
        // sink's side against the end of the source node's code.
        createDependency (CREATE_SOURCE_IDX, getSourceNode(), CLEANUP_IDX);
    }

    @Override
    public boolean isParsedXML () {
        return false;
    }

    @Override
    public boolean isCharacterData () {
        return true;
    }

    protected String getStringReaderCode () {
        // Each call builds a new reader over a snapshot of the buffer text, so every read starts
        // at the beginning; for an edge named e1 this gives new
        // StringReader(e1_buffer.toString()).
        return "new StringReader(" + m_uniqueName + "_buffer.toString())";
    }

    @Override
    public String getSourceCode () {
        addImport ("javax.xml.transform.stream.StreamSource");
        return "new StreamSource(" + getStringReaderCode() + ")";
    }

    @Override
    public String getStringValueCode (boolean throwException) {
        // Text written to the buffer up to the point where this expression runs.
        return m_uniqueName + "_buffer.toString()";
    }

    @Override
    public String getResultCode () {
        addImport ("javax.xml.transform.stream.StreamResult");
        // The source node writes through this StreamResult into the same StringWriter the sink
        // later reads.
        return JavaDeployer.templateReplace ("new StreamResult(%0%_buffer)", "%0%", m_uniqueName);
    }

    @Override
    public String getRValue () {
        return m_uniqueName + "_buffer";
    }

    @Override
    public String getDataType () {
        // Type of the buffer variable declared by CreateResult.
        return "StringWriter";
    }

    // ---------------------- inner class CreateResult ----------------------

    public class CreateResult extends CodeFrag {
        @Override
        public void emitFragment () {
            // Emits a blank line and a comment naming the source node before the declaration, to
            // keep the generated code readable.
            emit();
            emit ("// Create an in-memory buffer for the output from node %0%",
                getSourceNode().getName());
            emit ("StringWriter %0%_buffer = new StringWriter();", m_uniqueName);
        }
    }

    // ------------------------- class Net -------------------------

    public static class Net extends StringEdge {
        public Net (ExecTree eTree, NodeGen source, NodeGen sink) {
            super (eTree, source, sink);
        }

        @Override
        protected void createFragments () {
            setFragment (CREATE_RESULT_IDX, new CreateResult());
        }

        @Override
        protected String getStringReaderCode () {
            // Same snapshot reader with the .NET ToString casing.
            return "new StringReader(" + m_uniqueName + "_buffer.ToString())";
        }

        @Override
        public String getResultCode () {
            return JavaDeployer.templateReplace ("new TextWriterResult(%0%_buffer)", "%0%", m_uniqueName);
        }

        @Override
        public String getSourceCode () {
            return "new TextReaderSource(" + getStringReaderCode() + ")";
        }

        @Override
        public String getStringValueCode (boolean throwException) {
            return m_uniqueName + "_buffer.ToString()";
        }

        @Override
        public String getOutputWriterTarget (boolean throwException) {
            // The source node writes straight into the buffer variable; throwException is not
            // used.
            return m_uniqueName + "_buffer";
        }
    }
}
