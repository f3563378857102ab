/*
 * Connects a node that emits SAX events directly to one that consumes them, so no buffer or
 * variable is emitted. All four fragments are dummies, and the only code produced is a SAXResult
 * wrapping the sink's content handler. The dependencies link result creation to the sink nodes'
 * START, the sink nodes' CLEANUP to the source's CLEANUP, and CLOSE_RESULT to the source's FINISH.
 * DiscardSAXEdge has no sink and sends its events to a DefaultHandler, which ignores them.
 */
package com.pelvinix.xmlpipeline.deployers.inline.edge;

import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * An SAXEdge is used between two nodes, one of which supports
 * an "output as SAX events" capability, and another which
 * supports an "input as SAX events" capability.
 *
 */
public class SAXEdge extends EdgeGen {

    public SAXEdge (ExecTree eTree, NodeGen source, NodeGen sink) {
        // The name comes from the shared variable set with the prefix "edge", so edges do not
        // clash with each other's names.
        super (eTree, eTree.m_variableSet.getUniqueName ("edge"), source, sink);
        setFragment (CREATE_RESULT_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
        setFragment (CREATE_SOURCE_IDX, new CodeGen.DummyFragment());
        setFragment (CLOSE_SOURCE_IDX, new CodeGen.DummyFragment());
    }

    // --------------------- methods of EdgeGen ---------------------

    @Override
    public void createDependencies () {
        createDependency (CREATE_RESULT_IDX, getSinkNodeIterator(), START_IDX);
        createDependency (getSinkNodeIterator(), CLEANUP_IDX, getSourceNode(), CLEANUP_IDX);
        createDependency (CLOSE_RESULT_IDX, getSourceNode(), FINISH_IDX);
    }

    @Override
    public boolean isParsedXML () {
        return true;
    }

    @Override
    public boolean pushesDataToSinkNode () {
        return true;
    }

    @Override
    public boolean usesSAX () {
        return true;
    }

    @Override
    public String getResultCode () {
        addImport ("javax.xml.transform.sax.SAXResult");
        // The source node writes its events into the SAXResult, which hands them straight to the
        // sink's handler.
        return "new SAXResult(" + getRValue() + ")";
    }

    @Override
    public String getRValue () {
        // Only the first sink returned by the iterator is used.
        NodeGen sink = (NodeGen)getSinkNodeIterator().next();
        return sink.getContentHandlerCode();
    }

    // ------------------------- class DiscardSAXEdge -------------------------

    /**
     * DiscardSAXEdge implements an output capability for SAXEdges from a node,
     * but discards the result. The output destination is a new DefaultHandler.
     */
    public static class DiscardSAXEdge extends SAXEdge {
        public DiscardSAXEdge (ExecTree eTree, NodeGen source) {
            super (eTree, source, null);
            setFragment (CREATE_RESULT_IDX, new CodeGen.DummyFragment());
            setFragment (CLOSE_RESULT_IDX, new CodeGen.DummyFragment());
        }

        @Override
        public void createDependencies () {
        }

        @Override
        public boolean discardsData () {
            return true;
        }

        @Override
        public String getResultCode () {
            addImport ("org.xml.sax.helpers.DefaultHandler");
            addImport ("javax.xml.transform.sax.SAXResult");
            // DefaultHandler ignores every SAX event, so the output is dropped.
            return "new SAXResult(new DefaultHandler())";
        }

        @Override
        public String getXmlWriterCreateArg () {
            // .NET writer target; StreamWriter.Null discards everything written to it.
            return "StreamWriter.Null";
        }
    }
}
