/*
 * Configures an XQuery node to emit Java source that runs its query over DDXQ connections. The
 * constructor installs three connection fragments on the tree's manager: declare, create and
 * finally. It reuses XQueryNode's declare, create, set-parameter and start fragments and leaves
 * cleanup and finish empty. The declare fragment emits the reader, connection and data source
 * variables, plus one createJdbcConnection call per property set when collections exist. The
 * create fragment opens the connection with deferred binding, and the finally fragment closes the
 * reader and then the connection.
 */
package com.pelvinix.xmlpipeline.deployers.inline.node;

import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.ClassGen;
import com.pelvinix.xmlpipeline.deployers.JavaDeployer;
import com.pelvinix.xmlpipeline.deployers.inline.CodeFrag;
import com.pelvinix.xmlpipeline.deployers.inline.CodeGen;
import com.pelvinix.xmlpipeline.deployers.inline.ExecTree;
import com.pelvinix.xmlpipeline.deployers.inline.Tables;

import java.util.Properties;

/**
 * XQuery node that runs its query through DDXQ connections.
 */
public class DDXQNode extends XQueryNode  
{

    public DDXQNode(ExecTree eTree, PipelineNode pipeNode)
    {
        super(eTree, pipeNode);

        // register the XQConnection fragments with the manager
        eTree.getManager().setXQConnectionDeclareFragment(new XQConnectionDeclare(eTree.getPipeline().getXQueryCollectionUrls(), eTree.getPipeline().getXQueryCollectionNames() ));
        eTree.getManager().setXQConnectionCreateFragment(new XQConnectionCreate() );
        eTree.getManager().setXQConnectionFinallyFragment(new XQConnectionFinally() );

        // Cleanup and finish get dummy fragments, so this node emits nothing in those phases;
        // closing is emitted by XQConnectionFinally instead.
        setFragment(DECLARE_IDX, new XQueryNode.Declare());
        setFragment(CREATE_IDX, new XQueryNode.Create());
        setFragment(SETPARMS_IDX, new XQueryNode.SetParms());
        setFragment(START_IDX, new XQueryNode.Start());
        setFragment(CLEANUP_IDX, new CodeGen.DummyFragment());
        setFragment(FINISH_IDX, new CodeGen.DummyFragment());
        
        // The emitted declarations and setup name XQConnection, XQStaticContext, XQConstants and
        // DDXQDataSource, so these packages must be imported into the generated class.
        addImport("com.ellefen.xquery3.xqj.*");
        addImport("com.ellefen.xquery3.*");
    }

    /**
    * DDXQ nodes have no third parameter.
    */
    protected String getThirdParameter()
    {
        return "";
    }
    
    public int getOutputPortType() 
    { return Tables.OUT_DDXQ; }
    
    public int getInputPortType(PipelineNode.PortInfo inputPortInfo)
    {
        // The default input becomes the query's context, and every other port becomes an external
        // parameter. The parameter is typed by whether the port carries XML data; for example, a
        // second XML port maps to IN_DDXQ_NODE_PARM.
        if (inputPortInfo.isDefaultInput())
            return Tables.IN_DDXQ_CTXT;
        else if (inputPortInfo.isDataXML())
            return Tables.IN_DDXQ_NODE_PARM;
        else return Tables.IN_DDXQ_TEXT_PARM;
    }

    /***
    * When Java is being generated, this code fragment declares the 
    * connection variables and creates all the DDXQ connections used
    * by the Pipeline.
    */
    public class XQConnectionDeclare extends CodeFrag {

        /**
         * Parallel arrays of collection URLs and names taken from the pipeline; they are passed
         * together to ClassGen.createDDXQConnections.
         */
        String[] m_xqueryCollections;
        String[] m_xqueryNames;

        public XQConnectionDeclare(String[] xqueryCollections, String[] xqueryNames)
        {
            m_xqueryCollections = xqueryCollections;
            m_xqueryNames = xqueryNames;
        }

        public void emitFragment()
        {
            emit();
            emit("// Declarations for DDXQ Collection connections.");
            emit("Reader         xqueryReader = null;");
            emit("XQConnection   xqconnection = null;");
            // The data source is declared even when there are no collections, because
            // XQConnectionCreate's emitted getConnection call always refers to ddxqDataSource.
            emit("DDXQDataSource ddxqDataSource = new DDXQDataSource();");
            
            // With zero collection URLs, no connection array is emitted and setDdxqJdbcConnection
            // is never called on the data source.
            if (m_xqueryCollections.length > 0)
            {
                emit();
                emit("// Create all the DDXQ Collection connections used by this pipeline.");
                
                // The emitted array is sized from the returned Properties array, one per
                // connection, not from the collection count.
                Properties[] propsArray =  ClassGen.createDDXQConnections(m_xqueryCollections, m_xqueryNames);

                emit("DDXQJDBCConnection[] jdbcConnections = new DDXQJDBCConnection[%0%];", Integer.toString(propsArray.length));

                for(int i = 0; i < propsArray.length; i++)
                {
                    // The support routine is requested inside the loop, so it is requested only
                    // when at least one connection exists.
                    addSupportRoutine("createJdbcConnection");
                    Properties props = propsArray[i];
                    // Every value except forest goes through makeStringArg. Forest is pasted in
                    // raw, so its value, "true" by default, lands as a Java expression. Missing
                    // user and password become empty strings, and a missing esc becomes "full".
                    emit("jdbcConnections[%0%] = createJdbcConnection(%1%, %2%, %3%, %4%, %5%, %6%);", 
                      Integer.toString(i),
                      JavaDeployer.makeStringArg(props.getProperty("serverKey")), 
                      JavaDeployer.makeStringArg(props.getProperty("connectionURL")),
                      JavaDeployer.makeStringArg(props.getProperty("user", "")),
                      JavaDeployer.makeStringArg(props.getProperty("password", "")),
                      props.getProperty("forest","true"),
                      JavaDeployer.makeStringArg(props.getProperty("esc", "full")));
                }

                // All connections are attached in one call, after every array slot has been
                // assigned.
                emit("ddxqDataSource.setDdxqJdbcConnection(jdbcConnections);");
            }
        }
    }

    public class XQConnectionCreate extends CodeFrag {

        public void emitFragment()
        {
            emit();
            emit("// setup common to all XQuery nodes.");
            // This relies on the xqconnection and ddxqDataSource variables emitted by
            // XQConnectionDeclare, so that fragment must come earlier in the generated code.
            emit("xqconnection = ddxqDataSource.getConnection();");
            emit("XQStaticContext context = xqconnection.getStaticContext();");
            emit("context.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);");
            // In XQJ, edits to a static context take effect only once it is passed back through
            // setStaticContext; deferred binding lets bound values be read lazily.
            emit("xqconnection.setStaticContext(context);");
        }
    }

    /***
    * close the query reader and the connection.
    */
    public class XQConnectionFinally extends CodeFrag {

        public void emitFragment()
        {
            // Both null checks are needed because this finally code can run before either variable
            // is assigned, for example when getConnection throws.
            emit("if (xqueryReader != null) xqueryReader.close();");
            emit("if (xqconnection != null) xqconnection.close();");
        }
    }
}
