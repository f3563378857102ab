/*
 * Generates Java code that runs an XQuery script through XQuery API for Java types such as
 * XQPreparedExpression. Declare emits variables for the query text or URI, the prepared expression
 * and any temporary expressions. Start prepares the expression, binds each input port, then
 * executes it and routes the result to the sink edge. Finally and XQConnectionFinally emit the
 * closing code. m_tempCount, computed earlier in createDependencies, must agree across Declare,
 * Start and Finally, so the temporaries are declared, subscripted and closed the same way.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.ellefen.xmlconverter.utilities.FileHelpers;
import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.InlineUnsupportedException;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XQSequenceEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlReaderEdge;
import com.pelvinix.xmlpipeline.runtime.DataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

abstract public class XQueryNode extends ScriptedNode.XQ
{
    public XQueryNode(ExecTree eTree, PipelineNode pipeNode)
    {
        super(eTree, pipeNode);
    }

    /**
     * Appended after the document argument of each emitted bindDocument call; here it adds null as
     * a third argument, and subclasses can override it.
     */
    protected String getThirdParameter() { return ", null"; }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean doEmbedXQuery()
    {
        // When true, the query text is read during generation and embedded as a string literal
        // instead of being loaded from its URI at run time.
        return getDeployer().doEmbedXQuery();
    }

    /**
     * Reads the script line by line, so each line terminator becomes a single newline; e.g. lines
     * a\r\n, b\n and an empty line yield a\nb\n\n, trimmed to a\nb. Any IOException is rethrown as
     * InlineUnsupportedException.
     */
    protected String getEmbeddableXQuery()
    {
        try
        {
            StringBuffer xq = new StringBuffer();

            InputStream strm = null;
            BufferedReader rdr = null;

            try
            {
                String baseUrl = m_eTree.m_classGen.getBaseURI();

                // The script name is resolved against the class generator's base URI, so relative
                // names work.
                strm = FileHelpers.getStaticResolver().createInputStream(getScriptName(),baseUrl);

                rdr = new BufferedReader(new InputStreamReader(strm));

                String line;

                while ((line = rdr.readLine()) != null)
                {
                    xq.append(line);
                    xq.append('\n');
                }

                // Everything from a fixed meta-information comment marker onward is cut off, so an
                // appended metadata block is not embedded.
                int commentLoc = xq.indexOf("(: Stylus Studio meta-information");
                if (commentLoc >=  0)
                    xq.setLength(commentLoc);

                // Remove trailing EOLs

                while (xq.length() > 0 && xq.charAt(xq.length() - 1) == '\n')
                    xq.setLength(xq.length() - 1);
            }
            finally
            {
                // Only the stream is closed, in finally, so it is also closed when reading fails;
                // the wrapping readers are not closed separately.
                if (strm != null)
                    strm.close();
            }

            return xq.toString();
        }
        catch (IOException e)
        {
            throw new InlineUnsupportedException(getPipelineNode(),e.toString());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Override methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public EdgeGen createDummySinkEdge(PipelineNode.PortInfo info)
    {
        // An unconnected output port gets an edge that discards SAX events, so the query still has
        // somewhere to write.
        return new SAXEdge.DiscardSAXEdge(m_eTree, this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Each of the classes below implement an emitted fragment.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class Declare extends CodeFrag.DeclareFrag
    {
        public void emitFragment()
        {
            // Registers this node's Finally fragment with the tree when the declarations are
            // emitted, so the close code for its expressions is generated too.
            m_eTree.addFinally(new Finally());

            emit();
            emit("// Declarations for node %0%", m_uniqueName);
            // The query is located in one of three ways: embedded text, an absolute URI used as
            // is, or a relative name resolved against baseURI when the generated code runs.
            if (doEmbedXQuery())
            {
                declare("final String",    m_uniqueName + "_xq",  JavaDeployer.makeStringArg(getEmbeddableXQuery()));
            }
            else if (isScriptAbsolute())
            {
                declare("final String",    m_uniqueName + "_uri",  JavaDeployer.makeUrlArg(getScriptName()));
            }
            else
            {
                declare("final String",    m_uniqueName + "_uri",  "baseURI.resolve(%0%).toString();",    JavaDeployer.makeUrlArg(getScriptName()));
            }
            // Starts null so the emitted close code can skip the expression when preparation never
            // happened.
            declare("XQPreparedExpression", m_uniqueName + "_xqExpr", "null");

            // One temporary gets a plain variable, several get an array, and zero gets nothing;
            // e.g. m_tempCount 3 declares an XQExpression array of length 3.
            if (m_tempCount == 1)
                declare("XQExpression",          m_uniqueName + "_tempXQE", "null");
            else if (m_tempCount > 0)
                declare("XQExpression[]",        m_uniqueName + "_tempXQE", "new XQExpression[%0%];", Integer.toString(m_tempCount));
        }
    }

    public class SetParms extends CodeFrag
    {
        /**
         * Emits nothing: parameters are bound in Start, after the expression has been prepared.
         */
        public void emitFragment()
        {
        }
    }

    public class Start extends CodeFrag
    {
        public void emitFragment()
        {
            emit();
            emitLog("Running node %0%", m_uniqueName);

            if (doEmbedXQuery())
            {
                emit("%0%_xqExpr = xqconnection.prepareExpression(%0%_xq);", m_uniqueName);
            }
            else
            {
                // The reader is shared by the nodes; an earlier node's reader is closed first.
                emit("if (xqueryReader != null) xqueryReader.close();");
                emit("xqueryReader = new FileReader(new File(new URI(%0%_uri)));",   m_uniqueName);
                emit("%0%_xqExpr = xqconnection.prepareExpression(xqueryReader);",    m_uniqueName);
            }

            Iterator parmIter = m_pipeNode.getInputPortInfoIterator();
            PipelineNode.PortInfo pInfo;
            EdgeGen edgeGen;
            String qname;
            int tempIdx = 0;
            String tempSubscript = "";
            while (parmIter.hasNext())
            {
                pInfo = (PipelineNode.PortInfo) parmIter.next();

                edgeGen = getSourceEdgeForPort(pInfo.getPortName());

                int type = new DataType(pInfo.getDataType()).getType();

                // The main input is bound as the context item and skipped when unfed; other ports
                // bind to a QName equal to the port name.
                if (pInfo.isDefaultInput())
                {
                    if (edgeGen == null)
                        continue;

                    qname = "XQConstants.CONTEXT_ITEM";
                }
                else
                {
                    addImport("javax.xml.namespace.QName");
                    qname = "new QName(\"" + pInfo.getPortName() + "\")";
                }

                // The binding call is chosen first by edge kind, then by port data type. This
                // order must match the counting in ScriptedNode.XQ.createDependencies.
                if (edgeGen instanceof XQSequenceEdge)
                {
                    if (type == DataType.TYPE_DOCUMENT || type == DataType.TYPE_NODE)
                    {
                        emit("%0%_xqExpr.bindDocument(%1%, %2%.getSequenceAsStream()%3%);", m_uniqueName, qname, edgeGen.getRValue(), getThirdParameter());
                    }
                    else
                    {
                        emit("%0%_xqExpr.bindSequence(%1%, %2%);", m_uniqueName, qname, edgeGen.getRValue());
                    }
                }
                else if (edgeGen instanceof XmlReaderEdge)
                {
                    emit("%0%_xqExpr.bindDocument(%1%, %2%%3%);", m_uniqueName, qname, edgeGen.getRValue(), getThirdParameter());
                }
                else if (edgeGen instanceof SAXEdge)
                {
                    // SAX-fed inputs cannot be bound to a query, so generation stops here.
                    throw new InlineUnsupportedException(getPipelineNode(),Translate.format("pp.id.InternalErr", "SAX input is not supported for xquery"));
                }
                else if (type == DataType.TYPE_DOCUMENT || type == DataType.TYPE_NODE)
                {
                    emit("%0%_xqExpr.bindDocument(%1%, %2%%3%);", m_uniqueName, qname, edgeGen.getSourceCode(), getThirdParameter());
                }
                else if (type == DataType.TYPE_STRING)
                {
                    emit("%0%_xqExpr.bindString(%1%, %2%, null);", m_uniqueName, qname, edgeGen.getStringValueCode(true));
                }
                else // default is an XQUERY_EXPRESSION with a STRING parameter
                {
                    // With several temporaries each port gets the next array index; e.g. with
                    // m_tempCount 2 the first such port uses [0] and the second [1], while a
                    // single temporary uses no subscript.
                    if (m_tempCount > 1)
                        tempSubscript = "[" + Integer.toString(tempIdx++) + "]";

                    // The string from the source is run as an XQuery expression, and its resulting
                    // sequence is bound to the variable.
                    emit("%0%_tempXQE%1% = xqconnection.createExpression(context);", m_uniqueName, tempSubscript);
                    emit("%0%_xqExpr.bindSequence(%1%, %0%_tempXQE%2%.executeQuery(%3%));", m_uniqueName, qname, tempSubscript, edgeGen.getStringValueCode(true));
                }
            }

            // When the sink discards data, no code to execute the query is emitted at all.
            if (!getDefaultSinkEdge().discardsData())
            {
                if (getDefaultSinkEdge() instanceof XQSequenceEdge)
                {
                    emit("%0% = %1%_xqExpr.executeQuery();", getDefaultSinkEdge().getDeclare(), m_uniqueName);
                }
                else if (getDefaultSinkEdge() instanceof XmlReaderEdge)
                {
                    emit("%1% = %0%_xqExpr.executeQuery().getSequenceAsStream();", m_uniqueName, getDefaultSinkEdge().getDeclare());
                }
                else if (getDefaultSinkEdge().usesSAX())
                {
                    // Sinks that consume SAX receive the result as events; any other sink gets
                    // serialized output.
                    emit("%0%_xqExpr.executeQuery().writeSequenceToSAX(%1%);", m_uniqueName, getDefaultSinkEdge().getRValue());
                }
                else
                {
                    addImport("java.util.Properties");
                    emit("Properties %0%_p = new Properties();", m_uniqueName);
                    // The XML declaration is written only when the output port carries XML data.
                    if (getPipelineNode().getDefaultOutputPortInfo().isDataXML())
                        emit("%0%_p.setProperty(\"omit-xml-declaration\", \"no\");", m_uniqueName);
                    else
                        emit("%0%_p.setProperty(\"omit-xml-declaration\", \"yes\");", m_uniqueName);

                    emit("%0%_xqExpr.executeQuery().writeSequence(%1%, %0%_p);", m_uniqueName, getDefaultSinkEdge().getRValue());
                }
            }
        }
    }

    public class Create extends CodeFrag
    {
        public void emitFragment()
        {
            // The manager emits the shared connection creation code; this fragment adds only a
            // blank line.
            m_eTree.getManager().emitXQueryConnectionCreate();

            emit();
        }
    }

    public class XQConnectionFinally extends CodeFrag
    {
        public void emitFragment()
        {
            // The shared reader is only used when queries are read from files, so it is closed
            // only in that case.
            if (!doEmbedXQuery())
                emit("if (xqueryReader != null) xqueryReader.close();");

            emit("if (xqconnection != null) xqconnection.close();");
        }
    }

    public class Finally extends CodeFrag
    {
        public void emitFragment()
        {
            emit("if (%0%_xqExpr != null)     %0%_xqExpr.close();", m_uniqueName);

            // Mirrors Declare: a single temporary is a plain variable, otherwise each array slot
            // is closed, and with m_tempCount 0 the loop emits nothing.
            if (m_tempCount == 1)
            {
                emit("if (%0%_tempXQE != null)    %0%_tempXQE.close();",       m_uniqueName);
            }
            else
            {
                int i = 0;

                while (i < m_tempCount)
                {
                    emit("if (%0%_tempXQE[%1%] != null) %0%_tempXQE[%1%].close();", m_uniqueName, Integer.toString(i));
                    i++;
                }
            }
        }
    }
}
