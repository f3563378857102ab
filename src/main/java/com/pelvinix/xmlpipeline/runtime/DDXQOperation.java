package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;
import com.ellefen.xquery3.XQConstants;
import com.ellefen.xquery3.XQDataFactory;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQSequence;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
  * Computational pipeline node implemented with a query in XQuery dialect.
  */
public class DDXQOperation
    extends XQueryOperation
{
    public DDXQOperation (String name, ContentType contentType, Environment env)
    {
        super (name, contentType, env);
    }

    /**
     * Always false, so input ports never receive SAX events directly.
     */
    public boolean hasContentHandler (String portName)
    {
        return false;
    }

    /**
     * @return true if the computation has successfully initialized, false if
     * it should be skipped for whatever reason
     * @exception Exception to fail the computation
     */
    public boolean init()
        throws Exception
    {
        // turn off this op if all inputs of a port were off:
        Iterator iter = m_inputPortMap.keySet().iterator();
        boolean allEdgesOff;
        Edge edge;
        List edgeList;
        String portName;
        Iterator edgeIter;

        while (iter.hasNext())
        {
            portName=(String)iter.next();
            edgeList = (List)m_inputPortMap.get(portName);
            allEdgesOff = true;
            edgeIter = edgeList.iterator();
            while(edgeIter.hasNext())
            {
                edge = (Edge)edgeIter.next();
                if (edge != null && !edge.isAlreadyOff())
                {
                    allEdgesOff = false;
                    break;
                }
            }

            if(allEdgesOff)
            {
                traceSkipping (Translate.format ("pp.ddxq.Skipping1", portName));
                turnOffAllOutputEdges();
                return false; // skip it
            }
        }

        // identify the input-edge
        if (m_inputEdgeList != null && !m_inputEdgeList.isEmpty())
        {
            // When an input edge list exists, a missing required default input also skips the
            // operation.
            if (!getRequiredDefaultInput())
                return false;

        }
        else
            m_inputEdge = null;

        // get the source of the query
        StreamSource scriptSource = getScriptSource();

        // can't run a query without its text
        if (scriptSource == null)
        {
            traceSkipping (Translate.format ("pp.ddxq.Skipping2"));
            turnOffAllOutputEdges();
            return false;
        }

        // bind parameters to be visible during XQuery processing.
        m_baseUri = scriptSource.getSystemId();
        m_XQExpression = m_DDXQCollectionSet.getXQExpression (
            scriptSource.getSystemId());
        m_dataFactory = m_DDXQCollectionSet.getDataFactory();

        // get the node params defined in the pipeline definition
        if (!setParameters())
        {
            turnOffAllOutputEdges();
            return false;
        }

        // bind the context item to this operation's input - only do
        // this for the single 'default' param
        if (m_inputEdge != null)
        {
            bindOneParameter (XQConstants.CONTEXT_ITEM, m_inputEdge);
        }

        return true;
    }


    /**
     * The script is read again through a new stream on each run. The stream is closed even if the
     * query fails.
     */
    public void process()
        throws Exception
    {
        InputStream inStream = null;
        try
        {
            inStream = getScriptSource().getInputStream();

            XQSequence xqSequence = m_XQExpression.executeQuery (inStream);

            DataWrapper wrappedSequence =
                new DDXQSequenceWrapper (
                    xqSequence,
                    getEnvironment(),
                    getContentType(),
                    m_dataFactory);

            sendOutputToEdges (wrappedSequence);

        }
        finally
        {
            if (inStream != null)
                inStream.close();
        }
    }

    // executes a DDXQ query to make a DDXQ sequence, then wrap it
    protected DataWrapper convertDefault (String query, ContentType contentType)
    {
        try
        {
            // use a new expression, the current one has the context item bound
            XQSequence seq = m_DDXQCollectionSet.getXQExpression (m_baseUri)
                .executeQuery (query);

            return new DDXQSequenceWrapper (seq,
                getEnvironment(), contentType, m_dataFactory);
        }
        catch (Exception e)
        {
            throw new RuntimeException (Translate.format (
                "pp.ddxq.BadValue", getName(), query), e);
        }
    }


    /**
     * @return true if all parameters found, else false, so compilation
     * cannot be done.
     */
    private boolean setParameters()
        throws PipelineException
    {
        // parameters
        Iterator iter = m_inputPortMap.keySet().iterator();
        String parmName;
        Edge edge;

        while (iter.hasNext())
        {
            parmName = (String) iter.next();

            // take the edge of this parameter if its data is ready
            edge = getReadyInputEdge (parmName);

            // skip all output if any parm's not ready
            if (edge == null)
            {
                traceSkipping (Translate.format (
                    "pp.ddxq.Skipping3", parmName));
                return false;
            }

            try
            {
                bindOneParameter (new QName (parmName), edge);
            }
            catch (Exception e)
            {
                throw PipelineException.createPipelineException (e,
                    Translate.format ("pp.ddxq.BadParm1", getName(), parmName));
            }
        }
        return true;
    }

    protected void bindOneParameter (QName qName, Edge edge)
        throws Exception
    {
        // first update output
        getManager().traceInputEdge (edge);

        // we got an edge, a name, see if we can deal with it
        DataType dataType = edge.getSinkDataType();

        DataWrapper data = edge.getData();

        // A sequence typed with an occurrence indicator is bound as a sequence whatever its base
        // type; this check comes before the type switch.
        if (dataType.hasOccurrenceIndicator()
            && data instanceof DDXQSequenceWrapper)
        {
            XQSequence sequence = (XQSequence) data.getObject();

            m_XQExpression.bindSequence (qName, sequence);
        }
        // document and node types: node data
        else if (dataType.getType() == DataType.TYPE_DOCUMENT
            || dataType.getType() == DataType.TYPE_NODE)
            // data is in DOM format
        {
            // Data that is not DOM and cannot report itself as convertible is still tried, and a
            // failure carries the operation and parameter name.
            if (data instanceof DataWrapper.DOMWrapper
                || data.canConvertTo (DataWrapper.DATA_DOM))
            {
                if (!(data instanceof DataWrapper.DOMWrapper))
                    data = data.convertTo (DataWrapper.DATA_DOM);

                m_XQExpression.bindNode (qName, (Document) data.getObject(),
                                null);
            }
            else
            {
                // Brute force: try converting the input to DOM anyway.
                try
                {
                    data = data.convertTo (DataWrapper.DATA_DOM);

                    m_XQExpression.bindNode (qName, (Document)
                        (data.getObject()), null);
                }
                catch (PipelineException pe)
                {
                    pe.prefixMessage (Translate.format ("pp.ddxq.BadParm2",
                                                        getName(), qName.toString() ));
                    throw pe;
                }
                catch (Exception e)
                {
                    throw new PipelineException (
                        Translate.format ("pp.ddxq.BadParm2",
                                          getName(), qName.toString()), e);
                }
            }
        }
        // string type: single string value
        else if (dataType.getType() == DataType.TYPE_STRING)
        {
            if (data instanceof DDXQSequenceWrapper)
            {
                XQSequence sequence = (XQSequence) data.getObject();

                m_XQExpression.bindSequence (qName, sequence);
            }
            else if (data instanceof DataWrapper.TextWrapper)
            {
                m_XQExpression.bindString (qName,
                    (String) data.getObject(), null);
            }
            else if (data.canConvertTo(DataWrapper.DATA_TEXT))
            {
                String s = (String) data.convertTo(
                    DataWrapper.DATA_TEXT).getObject();
                m_XQExpression.bindString (qName, s, null);

            }
            else
            {
                throw new PipelineException (Translate.format (
                    "pp.ddxq.Convert1", data.getClass().getName()));

            }
        }
        // atomic type: sequence
        else if (dataType.getType() == DataType.TYPE_ATOMIC)
        {
            if (data instanceof DDXQSequenceWrapper)
            {
                XQSequence sequence = (XQSequence) data.getObject();

                m_XQExpression.bindSequence (qName, sequence);
            }
            else if (data instanceof DataWrapper.TextWrapper)
            {
                m_XQExpression.bindSequence (qName,
                    evalDDXQParameter (qName, (String) data.getObject()));
            }
            else if (data.canConvertTo (DataWrapper.DATA_TEXT))
            {
                String s = (String) data.convertTo(
                    DataWrapper.DATA_TEXT).getObject();
                // Text that is not already a TextWrapper is first wrapped in the type's XQuery
                // data constructor and then evaluated. Plain text is evaluated as it is.
                s = dataType.getXQueryDataConstructor(s);
                XQSequence seq = evalDDXQParameter (qName, s);
                m_XQExpression.bindSequence (qName, seq);

            }
            else
            {
                throw new PipelineException (Translate.format (
                    "pp.ddxq.Convert1", data.getClass().getName()));
            }
        }
        else
        {
            // Any other type number is an internal error and is not recoverable as a
            // PipelineException.
            throw new RuntimeException (Translate.format (
                "pp.ddxq.BadParm3", getName(), qName.toString()));
        }
    }

    // parse the parameter text into XQuery constructors
    protected XQSequence evalDDXQParameter (QName qName, String parmString)
        throws PipelineException
    {
        try
        {
            // must construct a new expression, since last one has bound
            // context item defined
            return m_DDXQCollectionSet.getXQExpression (m_baseUri)
                .executeQuery (parmString);
        }
        catch (XQException t)
        {
            getManager().println (Translate.format ("pp.ddxq.BadParm4",
                getName(), qName.toString(), parmString));
            throw PipelineException.createPipelineException (t);
        }

    }

    public void setXQueryCollections (DDXQCollectionSet ddxqCollectionSet)
    {
        m_DDXQCollectionSet = ddxqCollectionSet;
    }

    /**
     * A failure while closing the collection set is swallowed, so super.close() always runs.
     */
    public void close()
    {
        if (m_DDXQCollectionSet != null)
        {
            try
            {
                m_DDXQCollectionSet.close();
            }
            catch (Throwable t)
            {
            }
        }

        super.close();
    }

    private static final LinkedList s_InputChoices = new LinkedList();

    private static final List s_DocumentChoices, s_TextChoices;
    private static final List s_OutputChoices;

    static
    {
        s_InputChoices.addLast (DataWrapper.DATA_DDXQ_SEQUENCE);
        s_InputChoices.addLast (DataWrapper.DATA_DOM);

        s_DocumentChoices =
            Arrays.asList (new Integer[]
            {
                DataWrapper.DATA_DOM,
                DataWrapper.DATA_DDXQ_SEQUENCE,
                DataWrapper.DATA_INPUT_STREAM,
                DataWrapper.DATA_FILE,
                DataWrapper.DATA_URL,
                DataWrapper.DATA_TEXT,
            });

        s_TextChoices =
            Arrays.asList (new Integer[]
            {
                DataWrapper.DATA_INPUT_STREAM,
                DataWrapper.DATA_FILE,
                DataWrapper.DATA_URL,
                DataWrapper.DATA_TEXT,
                DataWrapper.DATA_DOM,
                DataWrapper.DATA_DDXQ_SEQUENCE
            });

        s_OutputChoices =
            Arrays.asList (new Integer[]
            {
                DataWrapper.DATA_DDXQ_SEQUENCE
            });
    }

    /**
     * Document and node types prefer DOM input, and string and atomic types prefer text-like input;
     * any other type is an internal error.
     */
    public List getInputChoices (String name, DataType dataType)
    {
        // the @Type is supposed to determine which type of data is needed
        if (dataType.getType() == DataType.TYPE_DOCUMENT
            || dataType.getType() == DataType.TYPE_NODE )
        {
            return s_DocumentChoices;
        }
        else if (dataType.getType() == DataType.TYPE_ATOMIC
                 || dataType.getType () == DataType.TYPE_STRING)
        {
            return s_TextChoices;
        }
        else
        {
            throw new RuntimeException (
                Translate.format ("pp.ddxq.InternalErr1", getName(),
                    dataType.getTypeString()));
        }
    }

    public List getOutputChoices()
    {
        return s_OutputChoices;
    }

    protected XQExpression m_XQExpression;
    protected XQDataFactory m_dataFactory;
    protected String m_baseUri;

    protected DDXQCollectionSet m_DDXQCollectionSet;

}
