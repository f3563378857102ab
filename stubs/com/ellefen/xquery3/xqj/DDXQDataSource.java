/*
 * Stand-in for the data source of the "DataDirect XQuery" processor
 * (com.ellefen.xquery3.xqj.DDXQDataSource): its connections are connections of Saxon's XQJ. The
 * JDBC connections of the XQuery collections are kept, not served: there is no database.
 */
package com.ellefen.xquery3.xqj;

import com.ellefen.xquery3.XQConnection;
import com.ellefen.xquery3.XQException;

import net.sf.saxon.xqj.SaxonXQDataSource;

public class DDXQDataSource
{
	private DDXQJDBCConnection[] m_jdbcConnections;

	public void setDdxqJdbcConnection(DDXQJDBCConnection[] connections)
	{
		m_jdbcConnections = connections;
	}

	public XQConnection getConnection() throws XQException
	{
		try { return new XQConnection(new SaxonXQDataSource().getConnection()); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
