/*
 * Base for schema validators that report SAX parse problems and route the input to an "Output
 * valid" or an "Output invalid" branch. initEdgeLists reads both branch edge lists once and notes
 * any StopOperation sitting on them; getAbortOnError is true exactly when the invalid branch has
 * one. Before validation, prepareInvalidCopy keeps the input data, reused or copied, for the
 * invalid branch. During validation, error and fatalError pass the valid-branch edges to
 * turnOffOutputEdges and log each message, warnings are only logged, and close releases the
 * streams.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ellefen.xmlconverter.utilities.Translate;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
*** Abstract class for Validate operations.
***/

public abstract class ValidateOperation
		extends AbstractOperation
		implements ErrorHandler 
{
// Data:
	protected boolean m_SAXInput;
	protected int m_warningCount;
	protected int m_errorCount;
	protected InputStream m_inputStream;
	protected int m_processor;
	protected String[] m_schemaUrlArray;
	protected String m_errorUrl;

	private boolean m_initDone = false;
	protected List m_validEdgeList;
	protected List m_invalidEdgeList;
	protected StopOperation m_stopIfValid;
	protected StopOperation m_stopIfInvalid;
	private DataWrapper m_dataForInvalidOutput;

//    Construction:
	public ValidateOperation(String name, Environment env) {
		super(name, env);
		// LinkedHashMap keeps output ports in the order they are added.
		m_outputPortMap = new LinkedHashMap();
	}

	public void setSchemaUrl(String schemaUrl) {
		int len = schemaUrl.length();
		if (schemaUrl.endsWith(";"))
			len--;
		// A trailing semicolon is dropped first, so "a.xsd;b.xsd;" yields the two entries a.xsd
		// and b.xsd; schemaUrl must not be null, since length() is called on it.
		m_schemaUrlArray = schemaUrl.substring(0, len).split(";");
	}

//	implementation of getAbortOnError()
	public boolean getAbortOnError() {
		initEdgeLists();

		if (m_stopIfInvalid != null)
			return true;
		return false;
	}

	public void initEdgeLists() {
		if (m_initDone)
			return;
		// Marked done up front; later calls reuse the cached lists and stop operations.
		m_initDone = true;

		m_validEdgeList = (List) m_outputPortMap.get("Output valid");
		m_invalidEdgeList = (List) m_outputPortMap.get("Output invalid");

//	see if there is a StopOperation down either branch.
		m_stopIfValid = getStopOperation(m_validEdgeList);
		m_stopIfInvalid = getStopOperation(m_invalidEdgeList);
	}

	protected void prepareInvalidCopy()
			throws Exception {
		if (m_dataForInvalidOutput != null)
			return;

		// getAbortOnError also runs initEdgeLists, so m_invalidEdgeList is filled before the check
		// below; when a stop waits on the invalid branch, no copy is kept.
		if (getAbortOnError())
			return;

		if (m_invalidEdgeList == null || m_invalidEdgeList.size() <= 0)
			return;

		DataWrapper wrapper = m_inputEdge.getData();
		// Reusable data is shared as is; otherwise getCopy supplies a separate copy for the
		// invalid branch.
		if (wrapper.canReuse())
			m_dataForInvalidOutput = wrapper;
		else
			m_dataForInvalidOutput = wrapper.getCopy();
	}

	protected DataWrapper getInvalidCopy() {
		return m_dataForInvalidOutput;
	}

	private StopOperation getStopOperation(List edges) {
		if (edges == null)
			return null;

		for (Iterator iter = edges.iterator(); iter.hasNext(); ) {
			Edge edge = (Edge) iter.next();
			// Only the first stop edge in the list counts, and its sink is cast to StopOperation.
			if (edge.isStop())
				return (StopOperation) edge.getSinkOperation();
		}
		return null;
	}

	public void warning(SAXParseException exception)
			throws SAXException {
		// The count is tested before it is incremented, so counts 0 through 100 print and at most
		// 101 warnings are logged.
		if (m_warningCount++ > 100)
			return;

		String file = exception.getSystemId();
		if (file == null)
			file = Translate.format("pp.copy.Unknown");
		int line = exception.getLineNumber();
		int col = exception.getColumnNumber();
		String msg = exception.getLocalizedMessage();
		getManager().println(Translate.format("pp.val.Warning", getName(), file, Integer.toString(line), Integer.toString(col), msg));
	}

	public void error(SAXParseException exception)
			throws SAXException {
		// Errors and fatal errors share m_errorCount, so together they print at most 101 messages;
		// past that, turnOffOutputEdges is skipped as well, having already run on the first error.
		if (m_errorCount++ > 100)
			return;

		turnOffOutputEdges(m_validEdgeList);

		String file = exception.getSystemId();
		if (file == null)
			file = Translate.format("pp.copy.Unknown");
		int line = exception.getLineNumber();
		int col = exception.getColumnNumber();
		String msg = exception.getLocalizedMessage();
		getManager().println(Translate.format("pp.val.Error", getName(), file, Integer.toString(line), Integer.toString(col), msg));

	}

	public void fatalError(SAXParseException exception)
			throws SAXException {
		if (m_errorCount++ > 100)
			return;

		turnOffOutputEdges(m_validEdgeList);

		String file = exception.getSystemId();
		if (file == null)
			file = Translate.format("pp.copy.Unknown");
		int line = exception.getLineNumber();
		int col = exception.getColumnNumber();
		String msg = exception.getLocalizedMessage();
		getManager().println(Translate.format("pp.val.Fatal", getName(), file, Integer.toString(line), Integer.toString(col), msg));

	}

	public void close() {
		if (m_inputStream != null) {
			try {
				m_inputStream.close();
				m_inputStream = null;
			} catch (Throwable t) { /* ignore */ }
		}
		if (m_outputStream != null) {
			try {
				m_outputStream.close();
			} catch (Throwable t) { /* ignore */ }
		}
		super.close();
	}

}
