package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs an XQuery with Saxon. The context item comes from SAX events, a DOM,
 * a stream or a Saxon sequence; query parameters come from the input ports.
 */
public class SaxonXQueryOperation extends XQueryOperation
{
  protected Configuration m_cfg;
  protected StaticQueryContext m_sqc;
  protected DynamicQueryContext m_dqc;

  protected InputStreamReader m_queryReader;
  protected InputStream m_scriptStream;
  protected InputStream m_inputStream;
  protected TinyBuilder m_tinyBuilder; // builds a TinyTree from SAX input
  protected boolean m_SAXInput = false; // True if we need to wait for SAX
  protected TransformerHandler m_tHandler; // If we're getting SAX events
  protected Transformer m_transformer; // transformer behind m_tHandler

  private Properties m_props; // output properties, created per run
  
  String m_outputUrl;

  public SaxonXQueryOperation(String name, ContentType contentType,
      Environment env)
  {
    super(name, contentType, env);
  }

  public boolean hasContentHandler(String portName)
  {
    if (portName == null)
    {
      return true; // the default input accepts SAX
    }
    else
    {
      return false; // no parameter handlers
    }
  }

  public ContentHandler getContentHandler() throws PipelineException
  {
    // A second call would replace the handler already feeding the tree, so only one SAX source is
    // allowed per run.
    if (m_tHandler != null)
    {
      throw new RuntimeException(Translate.format("pp.sxq.TwiceSAX", getName()));
    }
    traceContentHandler();

    m_tinyBuilder = new TinyBuilder();

    m_tHandler = getManager().getSaxonSAXTransformer();
    
    m_transformer = m_tHandler.getTransformer();
    m_transformer.setErrorListener(this);
    
    // The transformer writes into the TinyBuilder, so init can take the finished tree from it once
    // the events have arrived.
    m_tHandler.setResult(m_tinyBuilder);
    m_SAXInput = true; // events are gathered into the tree before init

    // Events pass through the stripper so stray xmlns: attributes never reach the tree builder.
    return new ContentHandlerStripper(m_tHandler, false);
  }

  /** Bring in query and check for completeness.  Also create input tree. 
   *  (1) XQuery is open and m_queryReader ready to go.
   *  (2) m_tinyBuilder is ready with data if any or input edge is ready to locate it.
   *  (3) Query parameters evaluated. */
  public boolean init() throws Exception
  {
    // Read scripts
    if (getScriptSource() != null)
    {
      // Without a script there is nothing to run, so the operation shuts its outputs and input
      // down and reports that it did not start.
      m_scriptStream = getScriptSource().getInputStream();
      m_queryReader = new InputStreamReader(m_scriptStream);

    }
    else
    {
      // can't leave input hanging around!
      traceSkipping(Translate.format("pp.ddxq.Skipping2"));
      turnOffAllOutputEdges();
      close();
      return false;
    }

    // A port whose edges are all turned off stops the operation.
    Iterator portIter = m_inputPortMap.keySet().iterator();
    // An edge that is null counts as off, so a port whose every edge is null or off also stops the
    // run.
    while (portIter.hasNext())
    {
      String portName = (String) portIter.next();
      List edgeList = (List) m_inputPortMap.get(portName);
      boolean allEdgesOff = true; // all edges have been turned off already

      Iterator edgeIter = edgeList.iterator();

      while (edgeIter.hasNext())
      {
        Edge edge = (Edge) edgeIter.next();

        // any edge which may yet fire
        if (!(edge == null || edge.isAlreadyOff()))
        {
          allEdgesOff = false;
          break;
        }
      }

      if (allEdgesOff)
      {
        traceSkipping(Translate.format("pp.ddxq.Skipping1", portName));
        turnOffAllOutputEdges();
        return false;
      }
    }

    // Read input file
    if (!m_SAXInput && m_inputEdgeList != null && !m_inputEdgeList.isEmpty())
    {
      // side effect: sets m_inputEdge to first (or default) input

      if (!getRequiredDefaultInput())// first input edge not turned off
      {
        // False here means the default input was turned off, and the operation does not run.
        return false;
      }
    }
    else
    {
      m_inputEdge = null;
    }

    NodeInfo contextItem = null;

    if (m_SAXInput)
    {
      // Node 0 of the tree is its document node.
      contextItem = m_tinyBuilder.getTree().getNode(0); // will be a DocumentInfo

      // use the configuration from the TinyTree when we have one
      m_cfg = contextItem.getConfiguration();
    }
    else
    {
      // otherwise a fresh configuration
      m_cfg = new Configuration();
    }

    // The resolver is set on whichever configuration was chosen, so query imports and doc() calls
    // resolve through the manager in both cases.
    m_cfg.setURIResolver(getManager().getResolver());

    // Static context for compiling the query:
    m_sqc = new StaticQueryContext(m_cfg);
    m_sqc.setBaseURI(getScriptSource().getSystemId());

    m_dqc = new DynamicQueryContext(m_cfg); // ... dynamic context

    // Parameters are bound before the context item; a missing parameter edge stops the run with
    // the context still unset.
    if (!setParameters())
      return false;

    if (m_SAXInput)
    {
      m_dqc.setContextItem(contextItem);
    }
    else
      if (m_inputEdge != null)
      {
        DataWrapper wrapper = m_inputEdge.getData();
        InputStream is = null;

        if (wrapper instanceof SaxonSequenceWrapper)
        {
          // Sequence (usually a document, but not for sure)
          SequenceIterator seqIter = (SequenceIterator) wrapper.getObject();
          Item item = seqIter.next();

          // An empty input sequence is only reported; the query still runs, with no context item.
          if (item == null)
          {
            getManager()
                .println(Translate.format("pp.sxq.EmptyInput", getName()));
          }
          else
          {
            // More than one item cannot be a single context item, so a second item fails the run.
            if (seqIter.next() != null)
              throw new RuntimeException(Translate.format("pp.sxq.SeqInput",
                  getName()));

            // A node is copied into a document under this query's configuration, as a context
            // document; the upstream query built it under its own.
            m_dqc.setContextItem(item instanceof NodeInfo ? m_sqc.buildDocument((NodeInfo) item) : item);
          }
        }
        else
          if (wrapper instanceof DataWrapper.DOMWrapper
              || wrapper.canConvertTo(DataWrapper.DATA_DOM))
          {
            // Save a DOM...
            if (!(wrapper instanceof DataWrapper.DOMWrapper))
            {
              wrapper = wrapper.convertTo(DataWrapper.DATA_DOM);
            }

            DataWrapper.DOMWrapper domWrapper = (DataWrapper.DOMWrapper) wrapper;
            // The DOM is wrapped with the query's configuration so Saxon can treat it as a node in
            // the same context.
            Configuration cfg = m_sqc.getConfiguration();
            m_dqc.setContextItem(new DocumentWrapper(domWrapper.getDocument(),
                domWrapper.getSystemId(), cfg));
          }
          else
            if ((is = wrapper.getInputStream()) != null)
            {
              try
              {
                StreamSource source = new StreamSource(is, m_inputEdge.getSystemId());

                // The stream is parsed into a tree before running, so it can be closed straight
                // after in the finally block.
                m_dqc.setContextItem(m_sqc.buildDocument(source));
              }
              finally
              {
                is.close(); // let go when done.
              }
            }
            else
            {
              throw new RuntimeException(Translate.format("pp.sxq.BadInput",
                  getName(), wrapper.getClass().getName()));
            }
      }

    // Ready to process:
    initOutput(getContentType());

    return true;
  }

  /** Runs the query into the result if there is one, else sends the result sequence to the output edges */
  public void process() throws Exception
  {
    // Query master execution:
    XQueryExpression exp = m_sqc.compileQuery(m_queryReader);

    // Created fresh on each run so properties never carry over between runs.
    m_props = new Properties();

    m_props.setProperty("omit-xml-declaration", "yes");

    // With a result set up by initOutput the query streams straight into it; otherwise the lazy
    // result sequence is handed to the output edges.
    if (getResult() != null)
    {
      exp.run(m_dqc, getResult(), m_props);
      distributeOutput();
    }
    else
    {
      // The iterator is lazy, so the query is evaluated as the receiving edges read it.
      SequenceIterator resultIter = exp.iterator(m_dqc);

      DataWrapper wrappedSequence = new SaxonSequenceWrapper(resultIter,
            getEnvironment(), m_cfg, getContentType());

      sendOutputToEdges(wrappedSequence);
    }
  }

  /**
   * Binds one parameter per input port, named after the port; returns false if any port has no
   * ready edge yet.
   */
  private boolean setParameters() throws PipelineException
  {
    // Every input port is bound as a query parameter of the same name.
    Iterator portIter = m_inputPortMap.keySet().iterator();

    while (portIter.hasNext())
    {
      String parmName = (String) portIter.next();

      Edge edge = getReadyInputEdge(parmName);

      if (edge == null)
      {
        traceSkipping(Translate.format("pp.ddxq.Skipping3", parmName));
        return false;
      }

      try
      {
        bindOneParameter(parmName, edge);
      }
      catch (Exception e)
      {
        // Any binding failure is rethrown with the operation and parameter name attached.
        throw PipelineException.createPipelineException(e, Translate.format(
            "pp.ddxq.BadParm1", getName(), parmName));
      }

    }
    return true;
  }

  // Version to override in custom Operations
  protected void bindOneParameter(String parmName, Edge edge) throws Exception
  {
    // Called by setParameters for each parm,
    // throws exceptions for failures detected genericly

    getManager().traceInputEdge(edge);

    DataType dataType = edge.getSinkDataType();
    DataWrapper wrapper = edge.getData();

    // A type with an occurrence indicator takes the whole sequence, whatever its base type.
    if (dataType.hasOccurrenceIndicator()
        && wrapper instanceof SaxonSequenceWrapper)
    {
      SequenceIterator seqIter = (SequenceIterator) wrapper.getObject();

      // The sequence is read in full here, so the iterator is used up once bound.
      ValueRepresentation value = SequenceExtent.makeSequenceExtent(seqIter);

      m_dqc.setParameter(parmName, value);
      return;
    }

    // handle document and element types
    if (dataType.getType() == DataType.TYPE_DOCUMENT
        || dataType.getType() == DataType.TYPE_NODE)
    {
      // Reached only when the wrapper is neither a DOM nor convertible to one, yet it is still
      // converted to DOM here; any failure is reported as a bad parameter.
      if (!(wrapper instanceof DataWrapper.DOMWrapper)
          && !wrapper.canConvertTo(DataWrapper.DATA_DOM))
      {
        try
        {
          wrapper = wrapper.convertTo(DataWrapper.DATA_DOM);

          m_dqc.setParameter(parmName, new DocumentWrapper((Document) wrapper
              .getObject(), wrapper.getSystemId(), m_cfg));
        }
        catch (PipelineException pe)
        {
          pe.prefixMessage(Translate.format("pp.ddxq.BadParm2", getName(),
              parmName));
          throw pe;
        }
        catch (Exception e)
        {
          throw new PipelineException(Translate.format("pp.ddxq.BadParm2",
              getName(), parmName), e);
        }
      }
      else
      {
        // Already On DOM:
        if (!(wrapper instanceof DataWrapper.DOMWrapper))
        {
          wrapper = wrapper.convertTo(DataWrapper.DATA_DOM);
        }
        m_dqc.setParameter(parmName, new DocumentWrapper((Document) wrapper
            .getObject(), wrapper.getSystemId(), m_cfg));
      }
      return;
    }

    // handle text types

    if (dataType.getType() == DataType.TYPE_STRING)
    {
      if (wrapper instanceof SaxonSequenceWrapper)
      {
        SequenceIterator seqIter = (SequenceIterator) wrapper.getObject();

        // The iterator is bound as it is, with no copy made.
        m_dqc.setParameter(parmName, seqIter);
      }
      else
        if (wrapper instanceof DataWrapper.TextWrapper)
        {
          m_dqc.setParameter(parmName, wrapper.getObject());
        }
        else
          if (wrapper.canConvertTo(DataWrapper.DATA_TEXT))
          {
            // Other wrappers that can give text are bound as a plain string.
            String stringData = (String) wrapper.convertTo(DataWrapper.DATA_TEXT).getObject();

            m_dqc.setParameter(parmName, stringData);
          }
      else
      {
        throw new PipelineException(Translate.format("pp.ddxq.Convert1", wrapper
            .getClass().getName()));
      }
      return;
    }
    // it must be a sequence!
    if (dataType.getType() != DataType.TYPE_ATOMIC)
      throw new RuntimeException(Translate.format("pp.ddxq.BadParm3", getName(),
          parmName));
    
    if (wrapper instanceof SaxonSequenceWrapper)
    {
      SequenceIterator seqIter = (SequenceIterator) wrapper.getObject();

      ValueRepresentation value = SequenceExtent.makeSequenceExtent(seqIter);

      m_dqc.setParameter(parmName, value);
    }
    else
      if (wrapper instanceof DataWrapper.TextWrapper)
      {
        // Evaluate the text as an XQuery expression
        m_dqc.setParameter(parmName, evalParameter(parmName,
                  (String) wrapper.getObject()));
        
      }
      else
        if (wrapper.canConvertTo(DataWrapper.DATA_TEXT))
        {
          // Non-text data is turned into text and built into an XQuery constructor for the type
          // before it is evaluated.
          String stringData = dataType
              .getXQueryDataConstructor(((String) wrapper
                  .convertTo(DataWrapper.DATA_TEXT).getObject()));
          
          m_dqc.setParameter(parmName, evalParameter(parmName,
              stringData));
        }
        else
        {
          throw new PipelineException(Translate.format("pp.ddxq.Convert1", wrapper
              .getClass().getName()));
        }
  }
  
  /** Evaluates the text as an XQuery expression; if that fails, the text is
   *  used as an untyped atomic value. */
  protected ValueRepresentation evalParameter(String parmName, String stringData)
  {
    ValueRepresentation result;
    try
    {
      // A separate context with no parameters and no context item, so the expression cannot see
      // the main query's bindings.
      StaticQueryContext sqc = new StaticQueryContext(m_cfg);
      sqc.setBaseURI(getBaseURI());
      DynamicQueryContext localDQC = new DynamicQueryContext(m_cfg);
  
      XQueryExpression xqe = sqc.compileQuery(stringData); 
      SequenceIterator si = xqe.iterator(localDQC);
      result = SequenceExtent.makeSequenceExtent(si);
    }
    catch (Throwable t)
    {
      getManager().println(Translate.format("pp.ddxq.BadParm4", getName(), parmName, stringData));
      result = new UntypedAtomicValue(stringData);
    }   
    return result; 
  }
  
  // Evaluates the query read from the stream and returns its result sequence
  protected SequenceIterator evalParameterAsSequence(String parmName, InputStream is) 
      throws IOException, XPathException
  {
    StaticQueryContext sqc = new StaticQueryContext(m_cfg);
    sqc.setBaseURI(getBaseURI());
    DynamicQueryContext localDQC = new DynamicQueryContext(m_cfg);

    XQueryExpression xqe = sqc.compileQuery(new InputStreamReader(is));
    return xqe.iterator(localDQC);
  }

  /** Evaluates a default value expression into a Saxon sequence */
  protected DataWrapper convertDefault(String xquery, ContentType contentType)
  {
    try
    {
      StaticQueryContext sqc = new StaticQueryContext(m_cfg);
      sqc.setBaseURI(getBaseURI());
      DynamicQueryContext localDQC = new DynamicQueryContext(m_cfg);
      XQueryExpression xqe = sqc.compileQuery(xquery);
  
      SequenceIterator si = xqe.iterator(localDQC);
      
      return new SaxonSequenceWrapper(si, getEnvironment(), m_cfg, contentType);
    }
    catch (Exception e)
    {
      // A default that fails to compile is a setup error and is thrown unchecked with the query
      // text.
      throw new RuntimeException(Translate.format("pp.sxq.BadDefault", getName(), xquery), e);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////
  // Output:
  protected  boolean initOutput(ContentType contentType) throws Exception
  {
    // A result already set for this run is kept.
    if (m_result != null)
    {
      return true;
    }

    // Streams SAX straight to the only output edge when no output URL is set, its type is a node
    // and it accepts SAX.
    if (m_outputUrl == null && m_outputEdgeList.size() == 1)
    {
      Edge edge = (Edge) m_outputEdgeList.get(0);
      if (edge.getSourceDataType().getType() == DataType.TYPE_NODE
          && edge.canAcceptSAX())
      {
        m_result = new SAXResult(edge.getContentHandler());

        return true;
      }
    }

    // Otherwise the output goes out as a Saxon sequence
    return true;
  }

  /**
   * Close errors are ignored so the rest of cleanup and super.close always run.
   */
  public void close()
  {
    if (m_scriptStream != null)
    {
      try
      {
        m_scriptStream.close();
      }
      catch (Throwable t)
      {
        ;
      }
      m_scriptStream = null;
    }

    if (m_inputStream != null)
    {
      try
      {
        m_inputStream.close();
      }
      catch (Throwable t)
      {
        ;
      }
      m_inputStream = null;
    }
    super.close();
  }

  // Input edge handling:
  // Use a ContentHandler to strip off stray xmlns: qualified attributes.

  public static class ContentHandlerStripper extends ContentHandlerFilter
  {
    ContentHandlerStripper(ContentHandler handler, boolean trace)
    {
      super(handler, trace);
    }

    public void startElement(String namespaceURI, String localName,
        String qName, Attributes atts) throws SAXException
    {
      if (m_trace)
      {
        sniff("startElement(" + namespaceURI + ", " + localName + ", " + qName);
        dmp_attrs(atts);
      }

      // strip off dangerous xmlns
      AttributesImpl newAttributes = null;

      // copy on write if we find something to change

      for (int i = atts.getLength() - 1; i >= 0; i--)
      {
        if (atts.getQName(i).startsWith("xmlns:"))
        {
          // The copy is made only on the first match, so the caller's Attributes are never
          // changed.
          if (newAttributes == null)
          {
            newAttributes = new AttributesImpl(atts);
            atts = newAttributes;
          }
          newAttributes.removeAttribute(i);
        }
      }

      if (m_trace && newAttributes != null)
      {
        System.out.println("Modified attribute list:");
        dmp_attrs(atts);
      }

      // Namespace must not be null
      if (namespaceURI == null) // Force it
        namespaceURI = "";

      // pass on what remains
      m_handler.startElement(namespaceURI, localName, qName, atts);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////
  // Display interface:

  private static final List s_DocumentChoices = Arrays
        .asList(new Integer[] { DataWrapper.DATA_DOM, DataWrapper.DATA_SAXON_SEQUENCE,
                  DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE, DataWrapper.DATA_URL,
                  DataWrapper.DATA_TEXT });
  private static final List s_TextChoices = Arrays
        .asList(new Integer[] { DataWrapper.DATA_INPUT_STREAM, DataWrapper.DATA_FILE,
                  DataWrapper.DATA_URL, DataWrapper.DATA_TEXT, DataWrapper.DATA_DOM,
                  DataWrapper.DATA_TINYTREE, DataWrapper.DATA_SAXON_SEQUENCE });
  private static final List s_OutputChoices = Arrays.asList(new Integer[] {
            DataWrapper.DATA_SAXON_SEQUENCE });
  
  
  /**
   * @return list of Integer data kinds accepted for the port's type
   */
  public List getInputChoices(String portName, DataType type)
  {
    switch (type.getType()) // check single source type
    {
      case DataType.TYPE_DOCUMENT:
      case DataType.TYPE_NODE:
        return s_DocumentChoices;

      case DataType.TYPE_STRING:
      case DataType.TYPE_ATOMIC:
        return s_TextChoices;
        
      default:
        throw new RuntimeException(Translate.format("pp.ddxq.InternalErr1", getName(), type
            .getTypeString()));
    }
  }

  public List getOutputChoices()
  {
    return s_OutputChoices;
  }
}
