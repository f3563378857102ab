/*
 * Stand-in for the JDBC connection settings of an XQuery collection of the "DataDirect XQuery"
 * processor (com.ellefen.xquery3.xqj.DDXQJDBCConnection): the settings are kept, not served.
 */
package com.ellefen.xquery3.xqj;

public class DDXQJDBCConnection
{
	private String m_name;
	private String m_url;
	private String m_user;
	private String m_password;
	private boolean m_sqlXmlForest;
	private String m_sqlXmlIdentifierEscaping;

	public DDXQJDBCConnection(String name)
	{
		m_name = name;
	}

	public void setUrl(String url)
	{
		m_url = url;
	}

	public void setUser(String user)
	{
		m_user = user;
	}

	public void setPassword(String password)
	{
		m_password = password;
	}

	public void setSqlXmlForest(boolean forest)
	{
		m_sqlXmlForest = forest;
	}

	public void setSqlXmlIdentifierEscaping(String escaping)
	{
		m_sqlXmlIdentifierEscaping = escaping;
	}
}
