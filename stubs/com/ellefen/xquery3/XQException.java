/*
 * Stand-in for the XQuery API's exception (com.ellefen.xquery3.XQException), used with the
 * "DataDirect XQuery" processor: carries an error of Saxon's XQJ, which runs the queries.
 */
package com.ellefen.xquery3;

public class XQException extends Exception
{
	public XQException(javax.xml.xquery.XQException cause)
	{
		super(cause.getMessage(), cause);
	}
}
