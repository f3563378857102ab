/*
 * Routes a document to one of several outputs by testing a list of XPath conditions in order. init
 * gathers every input port's ready data as DOM documents, indexed by the number after '#' in the
 * port name. process compiles the conditions into one XQuery whose first true test picks the
 * output port, and turns off the edges of every other port. It then delivers document 0 to each
 * edge on the chosen port in the form that edge's sink accepts, keeping any temporary file made
 * for file sinks until close.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;

import org.w3c.dom.Document;

public class ChooseOperation extends AbstractOperation{
    
    /**
     * Index n holds the document from the input port whose name ends in #n. Index 0 is both the
     * context document that the conditions test and the document that gets routed.
     */
    protected Document m_domArray[];
    /**
     * Conditions in test order, set through setXPathExpressions before init; without them
     * parseParameters fails with an internal error.
     */
    protected String m_xpathArray[];
    /**
     * Serialized copy of document 0 for file sinks, written at most once and shared by every such
     * edge; close deletes it.
     */
    private File m_tmpFile;

    public ChooseOperation(String name, Environment env) {
        super(name, env);

        // Each operation starts with its own empty port maps, filled as ports are wired;
        // LinkedHashMap keeps the wiring order.
        m_inputPortMap = new LinkedHashMap();
        m_outputPortMap = new LinkedHashMap();
    }

    public void setXPathExpressions( String xpath[]) {
        m_xpathArray = xpath;
    }

    public boolean init() throws Exception {
        return parseParameters();
    }

    protected boolean parseParameters() throws Exception {
        String parmName;
        DataWrapper parmWrapper;
        Edge edge;
        int size, docNumber;
        
        if (m_xpathArray == null)
            throw new RuntimeException(Translate.format("pp.co.InternalError1", getName()));

        size = m_inputPortMap.size();
        // The array size equals the number of input ports, so ports must be numbered 0 through
        // size-1. Two ports named #0 and #2, for example, would index past the end of a two-slot
        // array.
        m_domArray = new Document[ size];

        Iterator iter = m_inputPortMap.keySet().iterator();
        while (iter.hasNext()) {
            parmName = (String) iter.next();
            edge = getReadyInputEdge( parmName);
            // A port without a ready edge means no choice can be made. Every output edge is turned
            // off, and false tells the caller to skip processing.
            if (edge == null) {
                traceSkipping(Translate.format("pp.co.NoInput", parmName));
                turnOffAllOutputEdges();
                return false;
            }
            parmWrapper = edge.getData();
            // The port number is the text after the last '#', so "Input #1" gives 1. A name
            // without '#' is parsed whole and raises NumberFormatException.
            docNumber = Integer.valueOf(parmName.substring(parmName.lastIndexOf("#") + 1)).intValue();
            
            if ( !( parmWrapper instanceof DataWrapper.DOMWrapper))
                parmWrapper = parmWrapper.convertTo(DataWrapper.DATA_DOM);
            m_domArray[ docNumber] = (Document) parmWrapper.getObject();
        }
        return true;
    }

    public void process() throws Exception {
        Configuration cfg = new Configuration();
        cfg.setURIResolver(getManager().getResolver());
        StaticQueryContext sqc = new StaticQueryContext(cfg);
        sqc.setBaseURI(getBaseURI());
        XQueryExpression exp;
        int i;
        StringBuffer xquery = new StringBuffer( 200);

        // Build the xquery
        for ( i= 1; i < m_domArray.length; i++) {
            // Documents 1 upward become the external variables $var1, $var2 and so on. Document 0
            // is set as the context item, so conditions test it with relative paths.
            xquery.append("declare variable $var" + i + " external;\n");
        }
        for ( i= 0; i < m_xpathArray.length; i++) {
            // The chain yields the index of the first true test, or the condition count as the
            // default. For tests a and b, it reads if (a) then 0 else if (b) then 1 else 2.
            xquery.append( "\nif (" + m_xpathArray[ i] + ") then " + i);
            xquery.append( "\nelse");
        }
        xquery.append( " " + m_xpathArray.length);

        exp = sqc.compileQuery( xquery.toString());
        DynamicQueryContext dqc = new DynamicQueryContext( cfg);

        for ( i= 1; i < m_domArray.length; i++) {
            dqc.setParameter( "var" + i, new DocumentWrapper( m_domArray[ i], getBaseURI(), cfg));
        }
        dqc.setContextItem( new DocumentWrapper( m_domArray[ 0], getBaseURI(), cfg));

        Object obj = exp.evaluateSingle( dqc);

        String outputPortName;
        // A result that is not a Long, or that equals the condition count, selects the no-match
        // port. Otherwise an index such as 1 selects the port "Output #1".
        if (!(obj instanceof Long) || ((Long) obj).longValue() == m_xpathArray.length)
            outputPortName = "Output 'no match'";
        else
            outputPortName = "Output #" + (((Long) obj).longValue());

        Iterator iter = m_outputPortMap.keySet().iterator();
        while (iter.hasNext()) {
            String portName = (String) iter.next();
            // Every other port's edges are turned off, so operations downstream of the branches
            // not taken see those edges as off.
            if (!portName.equals(outputPortName)) {
                List edgeList = (List) m_outputPortMap.get(portName);
                Iterator edgeIter = edgeList.iterator();
                while(edgeIter.hasNext()) {
                    ((Edge) edgeIter.next()).turnOff();
                }
            } 
        }
        Collection edgeList = (Collection) m_outputPortMap.get(outputPortName);
        // If the chosen port has no edges, the document is simply not delivered.
        if (edgeList == null) {
            return;
        }
        Iterator iter2 = edgeList.iterator();
        while (iter2.hasNext()) {
            Edge edge = (Edge) iter2.next();
            List sinkChoices = edge.getSinkChoices();
            // Delivery forms are tried in order: DOM, then output stream, then file. A DOM sink
            // gets the document itself, a stream gets serialized XML, and a file sink gets the
            // shared temp file.
            if (sinkChoices.contains(DataWrapper.DATA_DOM)) {
                edge.setData(new DataWrapper.DOMWrapper(m_domArray[ 0], getEnvironment()));
            } else if (sinkChoices.contains(DataWrapper.DATA_OUTPUT_STREAM)) {
                serializeDOM(m_domArray[ 0], edge.getOutputStream(), edge.getSystemId());
            } else if (sinkChoices.contains(DataWrapper.DATA_FILE)) {
                if (m_tmpFile == null) {
                    m_tmpFile = getManager().createTempFile("ppCO", ".xml");
                    serializeDOM(m_domArray[ 0], m_tmpFile.getCanonicalPath(), null);
                }
                edge.setData(new DataWrapper.FileWrapper(m_tmpFile, getEnvironment(), true, ContentType.XML));
            } else {
                reportConvertFailure(null, sinkChoices, edge);
            }
        }
    }

    private void serializeDOM(Document dom, String url, String baseURI) throws Exception {
        StreamResult result = null;
        try {
            // The resolver turns the URL into a StreamResult; a null result means it could not be
            // opened.
            result = (StreamResult) getManager().getResolver().outputStreamResolver(url, baseURI);
            if (result == null) {
                throw new IOException(Translate.format("pp.co.CantOpen", url, baseURI));
            } else {
                getManager().getNullTransformer().transform(new DOMSource(dom), result);
            }
        } finally {
            // The stream is closed even after a failed transform, and any close error is swallowed
            // so it does not replace the transform's own exception.
            if (result != null) {
                try {
                    result.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    public void close() {
        super.close();
        // Clearing the field makes the next process run write a fresh temp file.
        if (m_tmpFile != null) {
            m_tmpFile.delete();
            m_tmpFile = null;
        }
    }
    
    private void serializeDOM(Document dom, OutputStream os, String systemId) throws Exception {
        StreamResult result = new StreamResult(os);
        result.setSystemId(systemId);
        try {
            getManager().getNullTransformer().transform(new DOMSource(dom), result);
        } finally {
            // The caller's stream is closed here whether or not the transform succeeded.
            os.close();
        }
    }
    
    private static final List s_OutputChoices = Arrays.asList(new Integer[] {DataWrapper.DATA_DOM});
    /**
     * Inputs may arrive in any of these forms because parseParameters converts whatever it gets to
     * DOM; getInputChoices ignores both port and type.
     */
    private static final List s_InputChoices = Arrays.asList( new Integer[] {DataWrapper.DATA_DOM, DataWrapper.DATA_INPUT_STREAM, 
            DataWrapper.DATA_FILE, DataWrapper.DATA_URL, DataWrapper.DATA_TEXT});

    public List getOutputChoices() {
        return s_OutputChoices;
    }
    
    public List getInputChoices(String portName, DataType type) {
        return s_InputChoices;
    }
}
