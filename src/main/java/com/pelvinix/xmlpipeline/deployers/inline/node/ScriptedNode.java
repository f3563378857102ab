/*
 * Provides the shared base for pipeline nodes driven by a script file, with an XQuery variant and
 * an XSLT variant. The constructor reads the script location from the pipeline node. It reports an
 * error when no location is given, and tells the manager a base URI is needed when the location is
 * relative. Each variant's createDependencies wires this node's fragments (declare, create,
 * set-parameters, start, finish, cleanup) to each other and to the fragments of its source and
 * sink edges. Both variants build the same fragment chain, then walk the input ports so that
 * parameter sources are created before parameter setting and stay open until this node has
 * started.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XQSequenceEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlReaderEdge;
import com.pelvinix.xmlpipeline.runtime.DataType;

import java.util.Iterator;

/**
 * Support class for nodes that use scripting files (xslt and xquery).
 *
 */
public abstract class ScriptedNode extends NodeGen
{
    /**
     * Script location taken from the pipeline node; it is null when none was specified, in which
     * case the constructor has already issued an error.
     */
    protected String m_scriptName;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public
    ScriptedNode(ExecTree eTree, PipelineNode pipeNode, String extension)
    {
        super(eTree, pipeNode);

        m_scriptName = pipeNode.getScriptUrl();

        // A missing name reports an error instead of throwing, so construction still completes.
        if (m_scriptName == null)
            eTree.getDeployer().issueError(pipeNode, "You must specify the filename for the " + extension + " file");
        else if (!isScriptAbsolute())
            m_eTree.getManager().usesBaseURI();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // General helper routines
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean isScriptAbsolute()
    {
        return FileHelpers.isAbsolute(m_scriptName);
    }

    protected String getScriptName()
    {
        return m_scriptName;
    }

    protected String getScriptPath()
    {
        // Passes no base location to the resolver, unlike the run-time resolution against baseURI
        // used for relative names.
        return FileHelpers.getResolvedPathname(m_scriptName,null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // XQuery node implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public abstract static class XQ extends ScriptedNode
    {
        /**
         * Number of input ports whose data cannot be bound directly and so need a temporary XQuery
         * expression; counted in createDependencies and read by XQueryNode when declaring, binding
         * and closing those expressions.
         */
        protected int m_tempCount = 0;

        public XQ(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree, pipeNode, "xquery");
        }

        public void createDependencies() throws InlineUnsupportedException
        {
            // The sink edge's variable is named after this node, e.g. node q1 yields q1_result,
            // and the edge must provide a stream.
            getDefaultSinkEdge().setVariableName(m_uniqueName + "_result");
            getDefaultSinkEdge().setRequiresStream();

            // Each two-argument call makes the first fragment of this node depend on the second,
            // giving the chain DECLARE, CREATE, SETPARMS, START, FINISH, CLEANUP.
            createDependency(CREATE_IDX, DECLARE_IDX);

            createDependency(SETPARMS_IDX, CREATE_IDX);

            createDependency(START_IDX, SETPARMS_IDX);

            createDependency(FINISH_IDX, START_IDX);

            createDependency(CLEANUP_IDX, FINISH_IDX);

            // Default source edge

            if (getDefaultSourceEdge() != null)
                createDependency(START_IDX, getDefaultSourceEdge(), CREATE_SOURCE_IDX);

            // Default sink edge

            createDependency(START_IDX, getDefaultSinkEdge(), CREATE_RESULT_IDX);

            createDependency(CLEANUP_IDX, START_IDX);

            createDependency(CLEANUP_IDX, getDefaultSinkEdge(),  CLOSE_RESULT_IDX);
            // The sink edge may only close its result after this node's START has run, and cleanup
            // waits for that close.
            createDependency(getDefaultSinkEdge(), CLOSE_RESULT_IDX, this, START_IDX);

            if (getDefaultSourceEdge() != null)
            {
                // When the source pushes data into its sinks, FINISH is made to depend on the
                // source's CLOSE_RESULT fragment.
                if (getDefaultSourceEdge().pushesDataToSinkNode())
                {
                    createDependency(FINISH_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);
                }
            }

            //  Parameters

            Iterator iter = m_pipeNode.getInputPortInfoIterator();
            PipelineNode.PortInfo pInfo;
            EdgeGen  sourceEdge;

            while (iter.hasNext())
            {
                pInfo = (PipelineNode.PortInfo)iter.next();

                sourceEdge = getSourceEdgeForPort(pInfo.getPortName());

                // An unfed default input is allowed, since the query can run without a context
                // item; an unfed named port reaches the throw below.
                if (sourceEdge != null || !pInfo.isDefaultInput())
                {
                    if (sourceEdge == null)
                    {
                        throw new InlineUnsupportedException(m_pipeNode, Translate.format("pp.id.NoData", pInfo.getPortName()));
                    }
                    else
                    {
                        createDependency(CLEANUP_IDX, sourceEdge, CLOSE_SOURCE_IDX);
                        // The source stays open until START has run, and cleanup waits for it to
                        // close.
                        createDependency(sourceEdge, CLOSE_SOURCE_IDX, this, START_IDX);
                    }

                    // Parameter values must exist before SETPARMS, so it depends on the source
                    // edge's CREATE_SOURCE fragment.
                    createDependency(SETPARMS_IDX, getSourceEdgeForPort(pInfo.getPortName()), CREATE_SOURCE_IDX);
                }

                // Mirrors the binding choice in XQueryNode's Start: sequence, reader and SAX
                // edges, and document, node or string types, are handled directly. A port of any
                // other data type fed by another kind of edge adds one to m_tempCount.
                int type = new DataType(pInfo.getDataType()).getType();

                // Parameters that cannot be bound directly need a temporary expression
                if (!(sourceEdge instanceof XQSequenceEdge)
                    && !(sourceEdge instanceof XmlReaderEdge)
                    && !(sourceEdge instanceof SAXEdge)
                    && !(type == DataType.TYPE_DOCUMENT)
                    && !(type == DataType.TYPE_NODE)
                    && !(type == DataType.TYPE_STRING)
                   )
                    m_tempCount++;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Xslt node implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    abstract static public class XSLT extends ScriptedNode
    {
        /**
         * Set when at least one non-default input port exists, meaning the stylesheet receives
         * parameters.
         */
        protected boolean   m_hasArgs = false;

        public XSLT(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree, pipeNode, "xslt");
        }

        /**
         * Requires a main input: without one an error is issued and no dependencies are created at
         * all. InlineUnsupportedException is thrown here without a throws clause, so it must be
         * unchecked.
         */
        public void createDependencies()
        {
            if (getDefaultSourceEdge() == null)
            {
                m_eTree.getDeployer().issueError(
                    m_pipeNode,
                    "You must specify a main input for the xslt file");
                return;
            }

            createDependency(CREATE_IDX, DECLARE_IDX);

            createDependency(SETPARMS_IDX, CREATE_IDX);

            createDependency(START_IDX, SETPARMS_IDX);

            createDependency(FINISH_IDX, START_IDX);

            createDependency(CLEANUP_IDX, FINISH_IDX);

            createDependency(START_IDX, getDefaultSourceEdge(), CREATE_SOURCE_IDX);
            createDependency(START_IDX, getDefaultSinkEdge(),   CREATE_RESULT_IDX);

            createDependency(CLEANUP_IDX, START_IDX);

            createDependency(CLEANUP_IDX, getDefaultSinkEdge(),  CLOSE_RESULT_IDX);
            createDependency(getDefaultSinkEdge(), CLOSE_RESULT_IDX, this, START_IDX);

            // A pushing source must close its result before FINISH, as in the XQuery variant.
            if (getDefaultSourceEdge().pushesDataToSinkNode())
                createDependency(FINISH_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);

            //  Parameters
            //      Input dependencies must be satisfied before we declare the input vars

            Iterator iter = m_pipeNode.getInputPortInfoIterator();
            PipelineNode.PortInfo pInfo;
            EdgeGen  sourceEdge;

            while (iter.hasNext())
            {
                pInfo = (PipelineNode.PortInfo)iter.next();

                // Make sure source has been emitted

                sourceEdge = getSourceEdgeForPort(pInfo.getPortName());
                // An unfed parameter port cannot be inlined, as in the XQuery node above.
                if (sourceEdge == null)
                    throw new InlineUnsupportedException(m_pipeNode, Translate.format("pp.id.NoData", pInfo.getPortName()));

                // Unlike the XQuery variant, every port, including the main input, keeps its
                // source open until START and makes cleanup wait for the close.
                createDependency(CLEANUP_IDX, sourceEdge, CLOSE_SOURCE_IDX);
                createDependency(sourceEdge, CLOSE_SOURCE_IDX, this, START_IDX);

                // Only non-default ports are stylesheet parameters needed by SETPARMS; the main
                // input is already wired to START above.
                if (!pInfo.isDefaultInput())
                {
                    m_hasArgs = true;

                    createDependency(SETPARMS_IDX, getSourceEdgeForPort(pInfo.getPortName()), CREATE_SOURCE_IDX);
                }
            }

        }
    }
}

// End of file.
