/*
 * Base class for pipeline operations that keeps a default input edge list and optional per-port
 * input and output edge maps, runs a subclass's init() once and then process() through go(), and
 * moves result data to downstream edges. Output can be pushed in two ways: sendOutputToEdges
 * converts a ready DataWrapper into whatever each edge accepts, while initOutput picks a
 * javax.xml.transform Result for m_result and stores an OutputDistributor. distributeOutput then
 * runs that distributor and clears m_result, so initOutput throws if it is called again before
 * distributeOutput. The port maps stay null unless a subclass assigns them, and then the
 * named-port methods throw. close() deletes the last temporary output file the operation recorded.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.InputStreamResult;
import com.ellefen.xmlconverter.utilities.StUrl;
import com.ellefen.xmlconverter.utilities.Translate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.tinytree.TinyBuilder;

import org.xml.sax.ContentHandler;

/**
 * Subclasses supply init() and process(). This class handles edge wiring, output routing and
 * temporary file cleanup for them.
 */
public abstract class AbstractOperation implements Operation {

    /**
     * Closes the operation if it is non-null, so callers need no null check of their own.
     */
    protected static void closeOperation(Operation op) {
        if(op!=null) {
            op.close();
        }
    }
    
  /**
   * Construct a new AbstractOperation.
   * @param name  the name of the operation
   * @param env the environment for the operation
   */
    protected AbstractOperation(String name, Environment env) {
        m_name = name;
        // getBaseURI and getManager both resolve through this environment, so it must be set
        // before go() or any output routing runs.
        setEnvironment(env);
    }

    // go() may only be called once per operation
    public void go() throws Exception {
        // A second call throws even when the first call ended early because init() returned false.
        if( m_goCalled ) {
            throw new PipelineException(Translate.format("pp.ao.ReuseErr",getName()));
        }
        m_goCalled = true;
        // When init returned false, process() and both log lines are skipped and go() returns
        // normally.
        if( !conditionalInit() ) {
            return;
        }
        getManager().println(Translate.format("pp.ao.ExecLog1",getName()));
        process();
        getManager().println(Translate.format("pp.ao.ExecLog2",getName()));
    }
    
    protected void traceContentHandler() {
        getManager().println(Translate.format("pp.ao.ExecLog3",getName()));
    }
    
    protected void traceSkipping(String msg) {
        getManager().println(Translate.format("pp.ao.ExecLog4",getName(),msg));
    }
    
  /**
   * Conditionally initialize. This runs init() only once and remembers its result.
   * Subclasses should not override this, but only implement their init() method.
   * Subclass init methods are called once at the beginning of the first go() call.
   * @return true if the process method is to be executed, false if not
   */
    protected boolean conditionalInit() throws PipelineException {
        // m_initDone is set before init() runs, so init() is never retried. If it throws,
        // m_initResult stays false and later calls return false without running process.
        if( !m_initDone ) {
            m_initDone = true;
            m_initResult = false;
            try {
                m_initResult = init();
            } catch( PipelineException e ) {
                // A PipelineException passes through unchanged. Any other exception is wrapped in
                // one that names this operation.
                throw e;
            } catch( Exception e ) {
                throw new PipelineException(Translate.format("pp.ao.Error1",getName()),e);
            }
        }
        return m_initResult;
    }

  /**
   * Initialize the operation; called once before the first process() call.
   * @return true if the process method is to be executed, false if not
   */
    public abstract boolean init() throws Exception;
    
    public abstract void process() throws Exception;
  
    public String getName() {
        return m_name;
    }
    

    /**
     * Always throws an unchecked exception naming the method, the concrete class and the
     * operation, so callers never see it return.
     */
    protected void throwUnimplemented(String methodName) {
        throw new RuntimeException(Translate.format("pp.ao.Unimplemented",methodName,getClass().getName(),getName()));
    }
    

  /**
   * The output distributor passes the output of an operation that uses a single
   * Result object on to the operation's output edges.
   */
    protected OutputDistributor getOutputDistributor() {
        // Null after initOutput chose a SAX result, because the content handlers have already
        // received the data. distributeOutput then has nothing to run.
        return m_outputDistributor;
    }
    

    protected void setOutputDistributor(OutputDistributor d) {
        m_outputDistributor = d;
    }
    
    /**
     * The default has no SAX input handler. With hasContentHandler returning false, canAcceptSAX
     * reports false for every port.
     */
    public ContentHandler getContentHandler() throws PipelineException {
        return null;
    }
    
    public ContentHandler getContentHandler(String portName) throws PipelineException {
        return null;
    }
    
    // default implementation
    public boolean hasContentHandler(String portName) {
        return false;
    }
    
    public void abort() {
        // Aborting is unsupported by default and throws at once.
        throwUnimplemented("abort()");
    }
    
    public Environment getEnvironment() {
        return m_env;
    }
    
    public void setEnvironment(Environment env) {
        m_env = env;
    }
    
    public String getBaseURI() {
        return getEnvironment().getBaseURI();
    }
    
    public RuntimeManager getManager() {
        return getEnvironment().getManager();
    }
    
    public void addOutputEdge(Edge edge) {
        // A null edge is still stored in the list, but nothing is linked back to this operation.
        m_outputEdgeList.add(edge);
        if( edge != null ) {
            edge.setSourceOperation(this);
        }
    }
    
    public void addOutputEdge(String portName, Edge edge) {
        // Only subclasses that create m_outputPortMap support named output ports. For all others
        // this is an internal error.
        if( m_outputPortMap == null ) {
            throw new RuntimeException(Translate.format("pp.ao.InternalError1","addOutputEdge",getClass().getName()));
        }
        List edgeList = (List) m_outputPortMap.get(portName);
        // The per-port list is created on first use, so a null edge still registers an empty list
        // for the port.
        if( edgeList == null ) {
            edgeList = new LinkedList();
            m_outputPortMap.put(portName,edgeList);
        }
        if( edge != null ) {
            edgeList.add(edge);
            edge.setSourceOperation(this);
        }
    }
    
    public void setOutputUrl(String urlString, DataType sourceDataType) throws PipelineException {
        // Output to a URL is modelled as a CopyToUrl edge on the default output list.
        addOutputEdge(new CopyToUrl(urlString, getEnvironment(), sourceDataType));
    }
    
    public void setOutputUrl(String portName, String urlString, DataType sourceDataType) throws PipelineException {
        if( m_outputPortMap == null ) {
            throw new RuntimeException(Translate.format("pp.ao.InternalError1","setOutputUrl",getClass().getName()));
        }
        addOutputEdge(portName, new CopyToUrl(urlString, getEnvironment(), sourceDataType));
    }
    
    /**
     * SAX streaming is allowed only if the edge being asked about is the single input edge, across
     * the default list and all ports, that is neither ready nor turned off. For example, two
     * pending edges make this return false as soon as the second is counted.
     */
    public boolean canAcceptSAX(String portName) throws PipelineException {
        if( !hasContentHandler(portName) ) {
            return false;
        }
        // SAX is possible only if exactly one input edge is still pending
        int numPending = 0;
        if( m_inputEdgeList != null && !m_inputEdgeList.isEmpty() ) {
            Iterator iter = m_inputEdgeList.iterator();
            Edge edge = null;
            while( iter.hasNext() ) {
                edge = (Edge) iter.next();
                if( edge == null ) {
                    continue;
                }
                // For the default port, an edge that is already ready means input arrived as a
                // data object, so streaming into this operation is not possible.
                if( portName == null && edge.isReady() ) {
                    return false;
                }
                if( !edge.isReady() && !edge.isAlreadyOff() ) {
                    numPending++;
                }
                if( numPending > 1 ) {
                    return false;
                }
            }
        }
        if( m_inputPortMap != null ) {
            Iterator iter = m_inputPortMap.keySet().iterator();
            String thisPortName;
            while( iter.hasNext() ) {
                thisPortName = (String) iter.next();
                List edgeList = (List) m_inputPortMap.get(thisPortName);
                if( edgeList == null ) {
                    continue;
                }
                Iterator edgeIter = edgeList.iterator();
                Edge edge = null;
                while( edgeIter.hasNext() ) {
                    edge = (Edge) edgeIter.next();
                    if( edge == null ) {
                        continue;
                    }
                    // A named port that already has a ready edge would receive a second input
                    // through SAX, which is reported as an error.
                    if( portName != null && portName.equals(thisPortName) && edge.isReady() ) {
                        throw new PipelineException(Translate.format("pp.ao.TwoEdges2",getName(),portName));
                    }
                    if( !edge.isReady() && !edge.isAlreadyOff() ) {
                        numPending++;
                    }
                    if( numPending > 1 ) {
                        return false;
                    }
                }
            }
        }
        // Exactly one pending edge, presumably the caller's, allows SAX.
        if( numPending == 1 ) {
            return true;
        }
        // Zero pending edges means no edge is waiting to stream, which is treated as an internal
        // error.
        throw new RuntimeException(Translate.format("pp.ao.InternalError3",getName(),Integer.toString(numPending)));
    }
    

    protected void sendOutputToEdges(DataWrapper dataObj) throws Exception {
        // Delivers to the default output edges only. Named port lists must be passed explicitly to
        // the two-argument form.
        sendOutputToEdges(dataObj,m_outputEdgeList);
    }
    
    protected void sendOutputToEdges(DataWrapper dataObj, List edgeCollection) throws Exception {
        // With no edges the data is simply dropped.
        if( edgeCollection == null || edgeCollection.size() == 0 ) {
            return;
        }
        
        // special case for a single edge
        if( edgeCollection.size() == 1 ) {
            // A single edge is tried first. If none of its choices can be met here, control falls
            // through to the SAX splitter and then to the general path.
            Edge edge = (Edge) edgeCollection.get(0);
            // doStop is called, but delivery still goes on below.
            if( edge.isStop() ) {
                edge.doStop();
            }
            // A warning edge is handled by doWarning alone and receives no data.
            if( edge.isWarning() ) {
                edge.doWarning(dataObj);
                return;
            }
            List choices = edge.getSinkChoices();
            // An exact type match hands over the same wrapper without converting or copying it.
            if( choices.contains(dataObj.getType()) ) {
                edge.setData(dataObj);
                edge.setReady();
                return;
            }
            // Choices are tried in the edge's preference order. SAX needs a convertible source and
            // a live handler, an output stream needs the edge to supply one, and any other type
            // needs convertTo.
            Iterator choiceIter = choices.iterator();
            Integer choice;
            while( choiceIter.hasNext() ) {
                choice = (Integer) choiceIter.next();
                // If SAX is impossible or no handler exists, the next choice is tried.
                if( choice == DataWrapper.DATA_SAX ) {
                    if( dataObj.canConvertTo(choice) ) {
                        ContentHandler handler = edge.getContentHandler();
                        if( handler != null ) {
                            dataObj.writeSAX(handler);
                            return;
                        }
                    }
                    continue;
                }
                if( choice == DataWrapper.DATA_OUTPUT_STREAM ) {
                    OutputStream os;
                    if( (os=edge.getOutputStream()) != null ) {
                        try {
                            dataObj.writeOutputStream(os,edge.getSystemId());
                            // Closing may still write the output, so its failure is the copy's.
                            OutputStream written = os;
                            os = null;
                            written.close();
                        } finally {
                            if( os != null ) {
                                // After a failed write, closing is best effort; a failure to close
                                // does not hide the exception thrown by the write.
                                try { os.close(); } catch(IOException e){;}
                            }
                        }
                        // After the stream is written and closed, the edge has its data, so no
                        // other choice is tried.
                        return;
                    }
                    continue;
                }
                // Conversion creates a new wrapper of the chosen type, which is set on the edge
                // and marked ready.
                if( dataObj.canConvertTo(choice) ) {
                    edge.setData(dataObj.convertTo(choice));
                    edge.setReady();
                    return;
                }
            }
        }
        
        // SAX splitter
        if( dataObj.canConvertTo(DataWrapper.DATA_SAX) ) {
            Iterator edgeIter;
            // Counts the leading edges whose first choice is SAX and that can accept SAX now,
            // stopping at the first that can't. saxCount therefore equals the edge count only if
            // every edge qualifies. With three edges where the second prefers DOM, saxCount is 1
            // and the general path runs.
            int saxCount = 0;
            Edge edge;
            edgeIter = edgeCollection.iterator();
            while( edgeIter.hasNext() ) {
                edge = (Edge) edgeIter.next();
                if( ((Integer)edge.getSinkChoices().get(0)) == DataWrapper.DATA_SAX && edge.canAcceptSAX() ) {
                    saxCount++;
                } else {
                    break;
                }
            }
            if( saxCount == edgeCollection.size() ) {
                edgeIter = edgeCollection.iterator();
                // One SAX edge gets the events directly, without a splitter.
                if( saxCount == 1 ) {
                    edge = (Edge) edgeIter.next();
                    ContentHandler handler = edge.getContentHandler();
                    if( handler != null ) {
                       dataObj.writeSAX(handler);
                       return;
                    } else {
                        throw new RuntimeException(Translate.format("pp.ao.InternalError4",edge.getName()));
                    }
                } else {
                    getManager().traceConversions(dataObj, "SAXSplitter");
                    // The splitter fans one SAX event stream out to saxCount handlers, so dataObj
                    // is read only once for all edges.
                    SAXSplitter splitter = new SAXSplitter(saxCount);
                    ContentHandler handler;
                    while( edgeIter.hasNext() ) {
                        edge = (Edge) edgeIter.next();
                        handler = edge.getContentHandler();
                        if( handler != null ) {
                            splitter.register(handler);
                        } else {
                            throw new RuntimeException(Translate.format("pp.ao.InternalError4",edge.getName()));
                        }
                    }
                    dataObj.writeSAX(splitter);
                    return;
                }
            }
        }
        
        // normal case, general multiple outputs
        LinkedList resultList = new LinkedList();
        // resultList starts with the original data. Converted results are appended so later edges
        // can pick up an existing representation instead of converting again.
        resultList.addLast(dataObj);
        Iterator edgeIter = edgeCollection.iterator();
        Iterator choiceIter;
        Iterator resultIter;
        List choices;
        Integer choice;
        Edge edge;
        nextEdge:
        while( edgeIter.hasNext() ) {
            edge = (Edge) edgeIter.next();
            // As in the single-edge case, doStop is called and delivery still goes on.
            if( edge.isStop() ) {
                edge.doStop();
            }
            choices = edge.getSinkChoices();
            choiceIter = choices.iterator();
            while( choiceIter.hasNext() ) {
                choice = (Integer) choiceIter.next();
                // The first pass tries, per choice, direct SAX, then direct output-stream writing,
                // then an exact type already in resultList.
                if( (choice == DataWrapper.DATA_SAX) && dataObj.canConvertTo(choice) ) {
                    ContentHandler handler = edge.getContentHandler();
                    // No handler: this choice is skipped and the next one tried.
                    if( handler == null ) {
                        continue;
                    }
                    // With several edges, a wrapper that can't be reused is copied first, so the
                    // original remains readable for the other edges.
                    if( (edgeCollection.size() > 1) && !dataObj.canReuse() ) {
                        dataObj.getCopy().writeSAX(handler);
                    } else {
                        dataObj.writeSAX(handler);
                    }
                    // SAX delivery completes this edge, so the loop moves to the next edge.
                    continue nextEdge;
                }
                if( choice == DataWrapper.DATA_OUTPUT_STREAM ) {
                    OutputStream os = null;
                    try {
                        // If the edge supplies no stream, the finally block has nothing to close
                        // and the next choice is tried.
                        os = edge.getOutputStream();
                        if( os == null ) {
                            continue;
                        }
                        if( (edgeCollection.size() > 1) && !dataObj.canReuse() ) {
                            dataObj.getCopy().writeOutputStream(os,edge.getSystemId());
                        } else {
                            dataObj.writeOutputStream(os,edge.getSystemId());
                        }
                        // Nulling os before close means a failing close propagates. An exception
                        // during the write leaves os set, so finally closes it quietly and the
                        // write error is kept.
                        OutputStream written = os;
                        os = null;
                        written.close();
                    } finally {
                        if( os != null ) {
                            try { os.close(); } catch( IOException e ) { ; }
                        }
                    }
                    continue nextEdge;
                }
                resultIter = resultList.iterator();
                while( resultIter.hasNext() ) {
                    DataWrapper result = (DataWrapper) resultIter.next();
                    // An existing result of the exact type is shared if reusable, otherwise
                    // copied. It is then marked used.
                    if( result.isType(choice) ) {
                        if( result.canReuse() ) {
                            edge.setData(result);
                        } else {
                            edge.setData(result.getCopy());
                        }
                        result.setUsed();
                        continue nextEdge;
                    }
                }
            }
            // no choice works directly; do conversions
            // first go through choices, in default order, and see if any can be obtained
            // from the result list by simple cast of type
            choiceIter = choices.iterator();
            // The second pass runs only if no choice was met directly. It skips SAX and repeats
            // the exact-type lookup before falling back to conversion.
            while( choiceIter.hasNext() ) {
                choice = (Integer) choiceIter.next();
                if( choice == DataWrapper.DATA_SAX ) {
                    continue;
                }
                resultIter = resultList.iterator();
                while( resultIter.hasNext() ) {
                    DataWrapper result = (DataWrapper) resultIter.next();
                    if( result.isType(choice) ) {
                        if( result.canReuse() ) {
                            edge.setData(result);
                        } else {
                            edge.setData(result.getCopy());
                        }
                        result.setUsed();
                        continue nextEdge;
                    }
                }
                // if can't do that, do a conversion; if we can either copy or reuse
                // the object after the conversion, then add it to the result list
                resultIter = resultList.iterator();
                // The first result in list order that can convert to this choice is used. A
                // reusable result is converted in place, otherwise a copy is converted.
                while( resultIter.hasNext() ) {
                    DataWrapper result = (DataWrapper) resultIter.next();
                    if( result.canConvertTo(choice) ) {
                        DataWrapper newResult;
                        if( result.canReuse() ) {
                            newResult = result.convertTo(choice);
                        } else {
                            newResult = result.getCopy().convertTo(choice);
                        }
                        if( newResult.hasTempFile() ) {
                            // The temp file is deleted in close().
                            m_tmpFile = newResult.getTempFile();  // for deletion in close()
                        }
                        newResult.setUsed();
                        edge.setData(newResult);
                        // Keeping the converted result lets later edges share it. For example, if
                        // two edges both want DOM and the data is a stream, the first edge
                        // triggers a conversion and the second finds the DOM by exact type.
                        if( newResult.canCopy() || newResult.canReuse() ) {
                            resultList.addLast(newResult);
                        }
                        continue nextEdge;
                    }
                }
            }
            // Reached only when every choice failed. This logs the details and throws.
            reportConvertFailure(resultList,choices,edge);
        }
    }

    protected List doStopAndWarning(List edgeCollection) throws PipelineException {
        boolean hasWarning = false;
        Iterator iter = edgeCollection.iterator();
        Edge edge;
        while( iter.hasNext() ) {
            edge = (Edge) iter.next();
            // Stop edges have their data cleared.
            if( edge.isStop() ) {
                edge.setData(null);
            }
        }
        if( !hasWarning ) {
            return edgeCollection;
        }
        LinkedList newList = new LinkedList();
        iter = edgeCollection.iterator();
        while( iter.hasNext() ) {
            edge = (Edge) iter.next();
            if( edge.isWarning() ) {
                edge.setData(null);
            } else {
                newList.addLast(edge);
            }
        }
        return newList;
    }
    
    
    /**
     * Logs the operation and edge, every available result, and the edge's acceptable types, then
     * throws a RuntimeException carrying the first message. It never returns normally.
     */
    protected void reportConvertFailure(List resultList, List choices, Edge edge) {
        String msg = Translate.format("pp.ao.ConvError1",getName(),edge.getName());
        getManager().printlnError(msg);
        if( resultList != null ) {
            getManager().printlnError(Translate.format("pp.ao.ConvError2"));
            Iterator resultIter = resultList.iterator();
            while( resultIter.hasNext() ) {
                // Each result is printed through its toString.
                getManager().printError(" "+resultIter.next());
            }
            getManager().printlnError("");
        }
        getManager().printlnError(Translate.format("pp.ao.ConvError3"));
        Iterator choiceIter = choices.iterator();
        while( choiceIter.hasNext() ) {
            getManager().printError(" "+DataWrapper.getDataName((Integer)choiceIter.next()));
        }
        getManager().printlnError("");
        throw new RuntimeException(msg);
    }
    

    
    /**
     * Chooses how the subclass should write its output by setting m_result and the matching
     * distributor. Returns false only when there are no default output edges, otherwise true.
     */
    protected boolean initOutput(ContentType contentType) throws Exception {
        List outputChoices = getOutputChoices();
        // A non-null m_result means the previous output was never distributed, because
        // distributeOutput clears it.
        if( m_result != null ) {
            throw new RuntimeException(Translate.format("pp.ao.InternalError5",getName()));
        }
        if( m_outputEdgeList.isEmpty() ) {
            return false;
        }
        // For a single edge the order of preference is SAX, TinyTree, DOM, input stream, in-memory
        // text, the edge's own output stream, and finally a temporary file.
        if( m_outputEdgeList.size() == 1 ) {
            Edge edge = (Edge) m_outputEdgeList.get(0);
            List sinkChoices = edge.getSinkChoices();
            ContentHandler contentHandler;
            // Streaming SAX straight into the edge's handler needs no distributor, because the
            // data reaches the edge as it is generated.
            if( canGenerateSAX() && edge.canAcceptSAX() && (contentHandler=edge.getContentHandler()) != null ) {
                m_result = new SAXResult(contentHandler);
                setOutputDistributor(null);
                return true;
            } else if( outputChoices.contains(DataWrapper.DATA_TINYTREE) && contentType==ContentType.XML && sinkChoices.contains(DataWrapper.DATA_TINYTREE) ) {
                m_result = new TinyBuilder();
                setOutputDistributor(new OutputDistributor() {
                    public void distribute() throws PipelineException {
                        setAllOutputEdgesObject(new DataWrapper.TinyTreeWrapper((TinyBuilder)m_result,getEnvironment()));
                    }
                });
                return true;
            } else if( outputChoices.contains(DataWrapper.DATA_DOM) && contentType==ContentType.XML && sinkChoices.contains(DataWrapper.DATA_DOM) ) {
                m_result = new DOMResult();
                setOutputDistributor(new OutputDistributor() {
                    public void distribute() throws PipelineException {
                        setAllOutputEdgesObject(new DataWrapper.DOMWrapper((DOMResult)m_result,getEnvironment()));
                    }
                });
                return true;
            } else if( outputChoices.contains(DataWrapper.DATA_INPUT_STREAM) && sinkChoices.contains(DataWrapper.DATA_INPUT_STREAM) ) {
                 // The distributor wraps the stream from the InputStreamResult together with its
                 // system id and the content type captured here.
                 m_result = new InputStreamResult();
                 setOutputDistributor(new ContentTypeOutputDistributor(contentType) {
                    public void distribute() throws PipelineException {
                        setAllOutputEdgesObject(new DataWrapper.InputStreamWrapper(((InputStreamResult)m_result).getInputStream(), ((InputStreamResult)m_result).getSystemId(), null,getEnvironment(),m_contentType));
                    }
                 });
                 return true;
                } else if( sinkChoices.contains(DataWrapper.DATA_TEXT) ) {
                // Text is buffered in memory and turned into a String with the platform's default
                // charset when distributed.
                m_outputStream = new ByteArrayOutputStream();
                m_result = new StreamResult(m_outputStream);
                setOutputDistributor(new ContentTypeOutputDistributor(contentType) {
                    public void distribute() throws PipelineException {
                        String text = ((StreamResult)m_result).getOutputStream().toString();
                        setAllOutputEdgesObject(new DataWrapper.TextWrapper(text,getEnvironment(),m_contentType));
                    }
                });
                return true;
            } else if( sinkChoices.contains(DataWrapper.DATA_OUTPUT_STREAM) ) {
                // The output goes straight into the edge's own stream. The distributor only closes
                // that stream and sets no data object.
                m_outputStream = edge.getOutputStream();
                m_result = new StreamResult(m_outputStream);
                m_result.setSystemId(edge.getSystemId());
                setOutputDistributor(new OutputDistributor() {
                    public void distribute() {
                        try {
                            m_outputStream.close();
                        } catch(Exception e){;}
                        m_outputStream = null;
                    }
                });
                return true;
            } else {  // last resort
                // If no other form fits, the output goes to a temporary file handed to the edge as
                // a file wrapper.
                useTempFile(contentType);
                return true;
            }
        }
        // With several edges, SAX is used only if every edge accepts it, and then one splitter
        // feeds all of their handlers.
        if( canGenerateSAX() ) {
            int saxCount = 0;
            Edge edge;
            Iterator edgeIter = m_outputEdgeList.iterator();
            // The loop stops at the first edge that refuses SAX. Calling next() in the condition
            // advances past each edge as it is tested.
            while( edgeIter.hasNext() && ((Edge)edgeIter.next()).canAcceptSAX() ) {
                saxCount++;
            }
            if( saxCount == m_outputEdgeList.size() ) {
                getManager().traceConversions(getName(), "SAXSplitter");
                SAXSplitter splitter = new SAXSplitter(saxCount);
                edgeIter = m_outputEdgeList.iterator();
                ContentHandler handler;
                while( edgeIter.hasNext() ) {
                    edge = (Edge) edgeIter.next();
                    handler = edge.getContentHandler();
                    if( handler != null ) {
                        splitter.register(handler);
                    } else {
                        throw new RuntimeException(Translate.format("pp.ao.InternalError4",edge.getName()));
                    }
                }
                m_result = new SAXResult(splitter);
                setOutputDistributor(null);
                return true;
            }
        }
        Object obj;
        CopyToUrl edge;
        Iterator edgeIter = m_outputEdgeList.iterator();
        // Otherwise the first CopyToUrl edge that maps to a local file path and supplies a stream
        // receives the output directly. That file is then shared with every edge.
        while( edgeIter.hasNext() ) {
            obj = edgeIter.next();
            if( obj instanceof CopyToUrl ) {
                edge = (CopyToUrl) obj;
                StUrl sturl = StUrl.newInstance(edge.getRelativeUrl(), getBaseURI());
                String localPathname = sturl.getLocalFilePath();
                // URLs without a local file path can't be reread as a file, so such edges are
                // skipped.
                if( localPathname == null ) {
                    continue;
                }
                m_outputStream = edge.getOutputStream();
                if( m_outputStream == null ) {
                    continue;
                }
                m_result = new StreamResult(m_outputStream);
                m_result.setSystemId(edge.getSystemId());
                m_urlFile = new File(localPathname);
                setOutputDistributor(new ContentTypeOutputDistributor(contentType) {
                    public void distribute() throws PipelineException {
                        if( m_outputStream != null ) {
                            try { m_outputStream.close(); } catch( Exception e ) { ; }
                        }
                        m_outputStream = null;
                        // The stream is closed before wrapping so the file is complete when edges
                        // read it. The wrapper goes to the default list and all port lists.
                        setAllOutputEdgesObject(new DataWrapper.FileWrapper(m_urlFile,getEnvironment(),false,m_contentType));
                    }
                });
                return true;
            }
        }
        // Without a usable local CopyToUrl edge, all edges share a temporary file.
        useTempFile(contentType);
        return true;
    }
    
    protected void useTempFile(final ContentType contentType) throws PipelineException, IOException {
        // The file is created through the manager and recorded in m_tmpFile so that close()
        // deletes it.
        m_tmpFile = getManager().createTempFile("ppAO", ".xml");
        m_outputStream = new FileOutputStream(m_tmpFile);
        m_result = new StreamResult(m_outputStream);
        // The result's system id is the canonical path of the temporary file.
        m_result.setSystemId(m_tmpFile.getCanonicalPath());
        setOutputDistributor(new ContentTypeOutputDistributor(contentType) {
            public void distribute() throws PipelineException {
                if( m_outputStream != null ) {
                    try { m_outputStream.close(); } catch( Exception t ) {;}
                }
                m_outputStream = null;
                // The content type given to initOutput travels with the file wrapper.
                setAllOutputEdgesObject(new DataWrapper.FileWrapper(m_tmpFile,getEnvironment(),true,m_contentType));
            }
        });
    }
    
    protected void distributeOutput() throws PipelineException {
        // The distributor is null after a SAX result was chosen, because the handlers already have
        // the data.
        if(getOutputDistributor()!=null) {
            getOutputDistributor().distribute();
        }
        // Clearing m_result allows initOutput to be called again.
        m_result = null;
    }
    

    public void setInputUrl(String inputUrl, DataType dataType) {
        // A URL input becomes a DefaultInput.Url edge on the default input list.
        addInputEdge(new DefaultInput.Url(inputUrl, getEnvironment(), dataType));
    }
    
    public void setInputUrl(String portName, String inputUrl, DataType dataType) {
        addInputEdge(portName, new DefaultInput.Url(inputUrl, getEnvironment(), dataType));
    }
    
    public void setInputLiteral(String value, DataType dataType) {
        Edge edge;
        // A string type always gets a plain text value, even in an XQuery operation; other types get
        // an XQuery edge only in an XQueryOperation.
        if( dataType.getType() == DataType.TYPE_STRING ) {
            edge = new DefaultInput.TextValue(value, getEnvironment(), dataType);
        } else if( this instanceof XQueryOperation ) {
            edge = new DefaultInput.XQuery(value, (XQueryOperation) this, dataType);
        } else {
            edge = new DefaultInput.TextValue(value, getEnvironment(), dataType);
        }
        addInputEdge(edge);
    }
    
    /**
     * The same type rules as the unnamed form apply, but the edge is added to the named port,
     * which requires the input port map.
     */
    public void setInputLiteral(String portName, String value, DataType dataType) {
        Edge edge;
        if( dataType.getType() == DataType.TYPE_STRING ) {
            edge = new DefaultInput.TextValue(value, getEnvironment(), dataType);
        } else if( this instanceof XQueryOperation ) {
            edge = new DefaultInput.XQuery(value, (XQueryOperation) this, dataType);
        } else {
            edge = new DefaultInput.TextValue(value, getEnvironment(), dataType);
        }
        addInputEdge(portName, edge);
    }
    

    public void bindOutput(Object receiverObject) {
        throwUnimplemented("bindOutput(Object obj)");
    }

    public void bindOutput(String portName, Object receiverObject) {
        throwUnimplemented("bindOutput(String portName, Object obj)");
    }
   
    
    public void close() {
        // Only the most recently recorded temporary file is deleted. The field is then cleared, so
        // a repeated close does nothing.
        if( m_tmpFile != null ) {
            m_tmpFile.delete();
            m_tmpFile = null;
        }
    }
    

  /**
   * Turn off all output edges for this operation.
   */
    public void turnOffAllOutputEdges() {
        // Covers the default list and, if present, every named output port.
        turnOffOutputEdges(m_outputEdgeList);
        if( m_outputPortMap != null ) {
            Iterator iter = m_outputPortMap.values().iterator();
            while( iter.hasNext() ) {
                turnOffOutputEdges((List) iter.next());
            }
        }
    }


    public void turnOffOutputEdges(List edgeCollection) {
        // A null list is ignored.
        if( edgeCollection == null ) return;
        Iterator iter = edgeCollection.iterator();
        while( iter.hasNext() ) {
            ((Edge) iter.next()).turnOff();
        }
    }


    /**
     * Set the data object for all output edges for this operation.
     */
    public void setAllOutputEdgesObject(DataWrapper obj) throws PipelineException {
        setOutputEdgesObject(obj,m_outputEdgeList);
        if( m_outputPortMap != null ) {
            Iterator iter = m_outputPortMap.values().iterator();
            while( iter.hasNext() ) {
                setOutputEdgesObject(obj,(List) iter.next());
            }
        }
    }
    

    public void setOutputEdgesObject(DataWrapper obj, List edgeList) throws PipelineException {
        if( edgeList == null ) return;
        Iterator iter = edgeList.iterator();
        Edge edge;
        while( iter.hasNext() ) {
            edge = (Edge) iter.next();
                // The same wrapper instance is set on every edge, with no copy.
                edge.setData(obj);
        }
    }
    
    /**
     * Return a list of input types that the operation can process (first choice is first in list).
     */
        public List getInputChoices(String portName, DataType type) {
            // The default ignores the port and the type and accepts only an input stream.
            return s_standardInputChoices;
        }

    /**
     * Return a list of possible output types (first choice is first in list) for the default output port.
     */
        public List getOutputChoices() {
            // The default offers only an output stream, so initOutput never picks the TinyTree,
            // DOM or input-stream results unless a subclass overrides this.
            return s_standardOutputChoices;
        }

    /**
     * Return a list of possible output types (first choice is first in list) for a named output port.
     */
          public List getOutputChoices(String portName) {
              // Named ports share the same default list as the default port.
              return s_standardOutputChoices;
         }

      
        /**
         * With false, initOutput never chooses a SAX result. Subclasses that can emit SAX override
         * this.
         */
        public boolean canGenerateSAX() {
            // default: no
            return false;
        }

    public void addInputEdge(Edge edge) {
        // The default input list is created on first use. A null edge is stored but not linked.
        getInputEdgeList().add(edge);
        if( edge != null ) {
            edge.setSinkOperation(this,null);
        }
    }
    public void addInputEdge(String portName, Edge edge) {
        // Throws unless a subclass created the input port map. An unknown port gets a new empty
        // list.
        getEdgeListFromPortMap(portName).add(edge);
        if( edge != null ) {
            edge.setSinkOperation(this,portName);
        }
    }
    
    // obtain ready input from named port
    protected Edge getReadyInputEdge(String portName) {
        // An unknown port gets an empty list created for it, so the result is null rather than an
        // error.
        return getReadyInputEdge(getEdgeListFromPortMap(portName));
    }
    

      // obtain ready input from default port
        protected Edge getReadyInputEdge() {
            // No input edge was ever added, so there is no ready input.
            if( m_inputEdgeList == null ) {
                return null;
            }
            return getReadyInputEdge(m_inputEdgeList);
        }

        /**
         * Returns the single ready edge, or null if none is ready. Null entries are skipped.
         */
        protected Edge getReadyInputEdge(List edgeList) {

            Iterator iter = edgeList.iterator();
            Edge edge = null;
            Edge newEdge;
            while( iter.hasNext() ) {
                newEdge = (Edge) iter.next();
                if( newEdge != null && newEdge.isReady() ) {
                    // Two ready edges on one list are an error, because an operation takes one
                    // input per port.
                    if( edge != null ) {
                        throw new RuntimeException(Translate.format("pp.ao.TwoEdges1",getName()));
                    }
                    edge = newEdge;
                }
            }
            return edge;
    
        }
    
        protected List getInputEdgeList() {
            // Created lazily, so m_inputEdgeList can be null until the first default input edge is
            // added.
            if( m_inputEdgeList == null ) {
                m_inputEdgeList = new LinkedList();
            }
            return m_inputEdgeList;
        }

        protected Map getInputPortMap() {
            if( m_inputPortMap == null ) {
                // Operations without named input ports never set this map, so any port lookup is
                // an internal error.
                throw new RuntimeException(Translate.format("pp.ao.InternalError2","getInputPortMap",getClass().getName()));
            }
            return m_inputPortMap;
        }

        protected List getEdgeListFromPortMap(String portName) {
            List edgeList = (List) getInputPortMap().get(portName);
            if( edgeList == null ) {
                edgeList = new LinkedList();
                getInputPortMap().put(portName,edgeList);
            }
            return edgeList;
        }


        // obtain the default input; return false if there is no ready input
        protected boolean getRequiredDefaultInput() {

            // The result is stored in m_inputEdge for process to read.
            m_inputEdge = getReadyInputEdge();
            getManager().traceInputEdge(m_inputEdge);
            if( m_inputEdge == null ) {
                traceSkipping(Translate.format("pp.ao.SkipMsg1"));
                // no input: turn off all output edges
                turnOffAllOutputEdges();
                return false;
            }
            return true;
        }
        

    /**
     * Default preference list for the input types, used by getInputChoices.
     */
    private static final List s_standardInputChoices =
        Arrays.asList(new Integer[] {
            DataWrapper.DATA_INPUT_STREAM
            });
        
    /**
     * Default preference list for the output types, used by getOutputChoices.
     */
    private static final List s_standardOutputChoices =
        Arrays.asList(new Integer[] {
            DataWrapper.DATA_OUTPUT_STREAM
            });
        
    /**
     * The ready default input found by getRequiredDefaultInput, or null.
     */
    protected Edge   m_inputEdge;
    /**
     * Null until the first default input edge is added through getInputEdgeList.
     */
    protected List   m_inputEdgeList;
    /**
     * Null unless a subclass assigns it. Named-port input methods throw while it is null.
     */
    protected Map    m_inputPortMap;
    /**
     * Created eagerly, so default-output code never checks for null.
     */
    protected List   m_outputEdgeList = new LinkedList();
    /**
     * Null unless a subclass assigns it. addOutputEdge and setOutputUrl with a port name throw
     * while it is null.
     */
    protected Map    m_outputPortMap;
    
    /**
     * Set by the first go() call and never reset.
     */
    private boolean m_goCalled=false;
    private File    m_tmpFile;       // temporary file for output of operation
    
    /**
     * Shared between initOutput and the distributor closures, which close it and set it back to
     * null.
     */
    protected OutputStream m_outputStream;
    private   File  m_urlFile;   // initialized only if result generating object writes to file specified by URL
    
    /**
     * The Result the subclass writes into between initOutput and distributeOutput. Null at all
     * other times.
     */
    protected Result m_result;
    
    /**
     * Set by conditionalInit before init() runs.
     */
    protected boolean m_initDone = false;
    /**
     * Remembered return value of init(), returned by every later conditionalInit call.
     */
    protected boolean m_initResult;
        
    protected String m_name;
    
    protected int [] m_defaultOutputChoices;
    
    protected Environment m_env;
    
    /**
     * Set by initOutput and run by distributeOutput. Null when there is nothing to hand over.
     */
    private OutputDistributor m_outputDistributor;

    /**
     * A callback run after the subclass has finished writing m_result. It turns the result into
     * edge data or closes streams.
     */
    public static abstract class OutputDistributor {
        public abstract void distribute() throws PipelineException;
    }
    
    /**
     * Holds the ContentType given to initOutput, so the distributor can attach it to the wrapper
     * it creates.
     */
    public static abstract class ContentTypeOutputDistributor extends OutputDistributor {
        ContentType m_contentType;
        public ContentTypeOutputDistributor(ContentType contentType) {
            m_contentType = contentType;
        }
    }
    
}
