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
        // Each SAX edge gets a fresh variable name with the prefix "edge", which keeps multiple
        // edges from colliding.
        super (eTree, eTree.m_variableSet.getUniqueName ("edge"), source, sink);
        setFragment (9, new CodeGen.DummyFragment());
        setFragment (7, new CodeGen.DummyFragment());
        setFragment (8, new CodeGen.DummyFragment());
        setFragment (6, new CodeGen.DummyFragment());
    }

    // --------------------- methods of EdgeGen ---------------------

    @Override
    public void createDependencies () {
        // The sink is set up before the source runs, because the source pushes its events into the
        // sink's content handler.
        createDependency (9, getSinkNodeIterator(), 3);
        createDependency (getSinkNodeIterator(), 5, getSourceNode(), 5);
        createDependency (7, getSourceNode(), 4);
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
        return "new SAXResult(" + getRValue() + ")";
    }

    @Override
    public String getRValue () {
        // Only the first sink is used, so a SAX edge feeds exactly one handler, and it fails if
        // there are no sinks.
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
            // With a null sink there is no iterator to depend on, so createDependencies is left
            // empty.
            super (eTree, source, null);
            setFragment (9, new CodeGen.DummyFragment());
            setFragment (7, new CodeGen.DummyFragment());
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
            return "new SAXResult(new DefaultHandler())";
        }

        /**
         * This is the .NET writer argument, and it sends all output to a null stream.
         */
        @Override
        public String getXmlWriterCreateArg () {
            return "StreamWriter.Null";
        }
    }
}
