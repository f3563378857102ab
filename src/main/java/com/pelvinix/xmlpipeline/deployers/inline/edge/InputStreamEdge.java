package com.pelvinix.xmlpipeline.deployers.inline.edge;

/**
 * When an input node reads from a stream, we don't need an actual
 * edge.
 */
public class InputStreamEdge {

	/**
	 * Always false: a stream input is never parsed XML.
	 */
	public boolean isParsedXML() { return false; }
}
