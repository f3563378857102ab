package com.pelvinix.xmlpipeline;

/**
 * Validation result has an error/warning code and a message.
 * Use pickWorse to choose the worst result from a set of them.
 */
public class ValidateResult {
	public final static int STATUS_OK = 0;
	public final static int STATUS_WARNING = 1;
	public final static int STATUS_ERROR = 2;

	public int m_status = STATUS_OK;
	public String m_message = null;

	public int getStatus() {
		return m_status;
	}

	public String getMessage() {
		return m_message;
	}

	/**
	ValidateResult.pickWorse
	Given two ValidateResult values, use the one with the 
	worse status (larger status, basically)	and remember
	 m_status and m_message.
	*/
	public void pickWorse(ValidateResult rhs) {
		// Only a strictly worse status replaces this one, so on a tie the first message is kept.
		if (rhs.m_status > m_status) {
			m_status = rhs.m_status;
			m_message = rhs.m_message;
		}
	}

	/**
	 * Sets the result back to OK with no message so the object can be reused.
	 */
	public void reset() {
		m_status = STATUS_OK;
		m_message = null;
	}

	public void set(int status, String message) {
		m_status = status;
		m_message = message;
	}

	public boolean isError() {
		return m_status == STATUS_ERROR;
	}
}
