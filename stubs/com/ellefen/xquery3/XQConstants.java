/*
 * Stand-in for the XQuery API's constants (com.ellefen.xquery3.XQConstants): the same values as
 * Saxon's XQJ, which runs the queries.
 */
package com.ellefen.xquery3;

import javax.xml.namespace.QName;

public class XQConstants
{
	public static final QName CONTEXT_ITEM = javax.xml.xquery.XQConstants.CONTEXT_ITEM;
	public static final int BINDING_MODE_DEFERRED = javax.xml.xquery.XQConstants.BINDING_MODE_DEFERRED;
}
