/*
 * Generates code that halts a pipeline run: when its input arrives, the emitted code logs the node
 * and throws an Exception carrying the configured message. The constructor installs the declare
 * and start fragments through the overridable createFragments, and empty placeholders for finish
 * and cleanup. createDependencies orders those fragments against the input edge and against the
 * edge's other sinks. The Net subclass swaps in its own fragment classes.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;

import java.util.Iterator;

////////////////////////////////////////////////////////////////////////////////////////////////
// StopNode
//
// Support for the Stop deployment.
//
////////////////////////////////////////////////////////////////////////////////////////////////

public class StopNode extends NodeGen
{
    /**
     * Text of the Message property, empty when unset; declared in the generated code as
     * <uniqueName>_msg.
     */
    String m_message;

    public StopNode(ExecTree eTree, PipelineNode pipeNode)
    {
        super(eTree, pipeNode);

        m_message = pipeNode.getProperties().getProperty("Message", "");

        // createFragments is overridable, so a subclass such as Net supplies its own Declare and
        // Start here; finish and cleanup only get empty placeholders because no code is emitted
        // there.
        createFragments();

        setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
        setFragment(FINISH_IDX, new CodeGen.DummyFragment());
    }

    public int getInputPortType(PipelineNode.PortInfo inputPortInfo) { return Tables.IN_STOP; }

    /**
     * The node has no output port, so asking for its type throws.
     */
    public int getOutputPortType() { throw unsupported("getOutputPortType()"); }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void createFragments()
    {
        setFragment(DECLARE_IDX, new Declare());
        setFragment(START_IDX, new Start());
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void createDependencies()
    {
        // Without an input edge nothing is wired.
        if (getDefaultSourceEdge() == null)
            return;

        createDependency(START_IDX, DECLARE_IDX);

        createDependency(FINISH_IDX, START_IDX);

        createDependency(CLEANUP_IDX, FINISH_IDX);

        createDependency(CLEANUP_IDX, getDefaultSourceEdge(), CLOSE_SOURCE_IDX);
        createDependency(START_IDX, getDefaultSourceEdge(), CREATE_SOURCE_IDX);
        // The source may only close after START has run, and cleanup waits for that close.
        createDependency(getDefaultSourceEdge(), CLOSE_SOURCE_IDX, this, START_IDX);

        if (getDefaultSourceEdge().pushesDataToSinkNode())
            createDependency(FINISH_IDX, getDefaultSourceEdge(), CLOSE_RESULT_IDX);

        for (Iterator iter = getDefaultSourceEdge().getSinkNodeIterator(); iter.hasNext(); )
        {
            NodeGen sinkNode = (NodeGen)iter.next();

            // Sibling sinks of the same edge are handled by kind. This node's START, which throws,
            // is made to depend on a URL copy's START. Other stop nodes are left unordered. Any
            // other sink's START is made to depend on this node's FINISH.
            if (sinkNode instanceof CopyToUrlNode)
            {
                createDependency(START_IDX, sinkNode, START_IDX);
            }
            else if (sinkNode instanceof StopNode)
            {
                // No action required.
            }
            else
            {
                createDependency(sinkNode, START_IDX, this, FINISH_IDX);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class Declare extends CodeFrag.DeclareFrag
    {
        public Declare()
        { }

        public void emitFragment()
        {
            // Example: unique name stop1 with message bad emits a final String stop1_msg set to
            // the string literal for bad.
            declare("final String", m_uniqueName + "_msg",  JavaDeployer.makeStringArg(m_message));
        }
    }

    public class Start extends CodeFrag
    {
        public Start()
        { }

        public void emitFragment()
        {
            emitLog("STOP node %0% encountered.", m_uniqueName);

            // The message is wrapped in newlines, so for the message bad the exception text is a
            // newline, bad, then a newline.
            emit("throw new Exception(\"\\n\" + %0%_msg + \"\\n\");", m_uniqueName);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation for run.net.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static class Net extends StopNode
    {
        public Net(ExecTree eTree, PipelineNode pipeNode)
        {
            super(eTree, pipeNode);
        }

        protected void createFragments()
        {
            setFragment(DECLARE_IDX, new Declare());
            setFragment(START_IDX, new Start());
        }

        public class Declare extends CodeFrag.DeclareFrag
        {
            public Declare()
            { }

            public void emitFragment()
            {
                // Same as the outer Declare but the emitted variable is not final.
                declare("String", m_uniqueName + "_msg",  JavaDeployer.makeStringArg(m_message));
            }
        }

        public class Start extends CodeFrag
        {
            public Start()
            { }

            public void emitFragment()
            {
                // Emits a blank line before the log, the only difference from the outer Start.
                emit();

                emitLog("STOP node %0% encountered.", m_uniqueName);

                emit("throw new Exception(\"\\n\" + %0%_msg + \"\\n\");", m_uniqueName);
            }
        }
    }

}

// End of file.
