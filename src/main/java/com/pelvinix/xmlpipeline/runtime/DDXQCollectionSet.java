/*
 * Gathers a fixed number of JDBC connection descriptors and, on first use, builds one XQuery
 * connection over all of them, from which it creates expressions and exposes the data factory. The
 * array is given to the data source only when that connection is created, so add should fill the
 * slots before the first getXQExpression. Every expression shares that connection until close
 * clears it, and the next request after that builds a new one.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQConstants;
import com.ellefen.xquery3.XQDataFactory;
import com.ellefen.xquery3.XQException;
import com.ellefen.xquery3.XQExpression;
import com.ellefen.xquery3.XQStaticContext;
import com.ellefen.xquery3.xqj.DDXQDataSource;
import com.ellefen.xquery3.xqj.DDXQJDBCConnection;

/**
 * Information needed by a DDXQOperation class
 */
public class DDXQCollectionSet
{
    protected XQConnection m_XQConnection;
    protected DDXQJDBCConnection[] m_jdbcConnection;
    /**
     * Next free slot; an add past the constructor's count throws ArrayIndexOutOfBoundsException.
     */
    private int m_nextIdx;
    protected String m_unlockKey;

    public DDXQCollectionSet (int count)
    {
        m_jdbcConnection = new DDXQJDBCConnection[count];
    }

    public void add (
        String name,
        String url,
        String user,
        String pswd,
        boolean forest,
        String esc)
    {
        DDXQJDBCConnection c = new DDXQJDBCConnection (name);
        c.setUrl (url);
        // A null or empty user or password leaves that setting off the descriptor.
        if (user != null && user.length() > 0)
            c.setUser (user);
        if (pswd != null && pswd.length() > 0)
            c.setPassword (pswd);
        c.setSqlXmlForest (forest);
        c.setSqlXmlIdentifierEscaping (esc);
        m_jdbcConnection[m_nextIdx] = c;
        ++m_nextIdx;
    }

    public XQExpression getXQExpression (String baseUri)
        throws XQException
    {
        if (m_XQConnection == null)
        {
            DDXQDataSource ds = new DDXQDataSource();
            ds.setDdxqJdbcConnection (m_jdbcConnection);
            m_XQConnection = ds.getConnection();

            // set up the binding mode of the connection
            XQStaticContext ctxt = m_XQConnection.getStaticContext();
            // Deferred binding mode is set only once, when the connection is created.
            ctxt.setBindingMode (XQConstants.BINDING_MODE_DEFERRED);
            // apply the changed static context to the connection
            m_XQConnection.setStaticContext(ctxt);
        }

        XQStaticContext context = m_XQConnection.getStaticContext();
        context.setBaseURI (baseUri);

        return m_XQConnection.createExpression (context);
    }

    public XQDataFactory getDataFactory()
    {
        // Null until getXQExpression first runs, and null again after close.
        return m_XQConnection;
    }

    public void close()
    {
        try
        {
            if (m_XQConnection != null)
            {
                try
                {
                    m_XQConnection.close();
                }
                catch (XQException e)
                {
                    // ignore
                }
            }
        }
        finally
        {
            m_XQConnection = null;
        }
    }
}
