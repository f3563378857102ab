/*
 * Stand-in for the XQuery API's data factory (com.ellefen.xquery3.XQDataFactory): copies a
 * sequence through Saxon's XQJ.
 */
package com.ellefen.xquery3;

public class XQDataFactory
{
	private javax.xml.xquery.XQDataFactory m_factory;

	XQDataFactory(javax.xml.xquery.XQDataFactory factory)
	{
		m_factory = factory;
	}

	/**
	 * @return a scrollable copy of what is left of the sequence
	 */
	public XQSequence createSequence(XQSequence sequence) throws XQException
	{
		try { return new XQSequence(m_factory.createSequence(sequence.m_sequence)); }
		catch (javax.xml.xquery.XQException e) { throw new XQException(e); }
	}
}
