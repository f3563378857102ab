/*
 * Carries pipeline errors with the message in its own field, so getMessage returns m_msg instead
 * of the superclass text and the message can be rewritten after construction.
 */
package com.pelvinix.xmlpipeline.runtime;

/**
 * This exception type is thrown by the XML pipeline interface.
 */
public class PipelineException
    extends Exception
{
	private String m_msg;

	public PipelineException( String msg )
	{
		m_msg = msg;
	}

	public PipelineException( String msg, Throwable cause )
	{
		super( cause );
		m_msg = msg;
	}

	static PipelineException createPipelineException( Throwable t )
	{
	    // An existing PipelineException is returned unchanged; anything else becomes a new one
	    // with its toString text and stack trace, but not set as its cause.
	    if ( t instanceof PipelineException )
	    {
		return (PipelineException)t;
	    }
	    else
	    {
		PipelineException e = new PipelineException( t.toString() );
		e.setStackTrace( t.getStackTrace() );
		return e;
	    }
	}

	static PipelineException createPipelineException( Throwable t, String message )
	{
		if ( t instanceof PipelineException )
		{
			PipelineException e = (PipelineException)t;			
			// The existing exception is changed in place: message A over old text B becomes
			// "A\nB".
			e.setMessage( message + "\n" + e.getMessage() );
			return e;
		}
		else
		{			
			PipelineException e =  new PipelineException( message + "\n" + t.toString() );
			e.setStackTrace( t.getStackTrace() );
			return e;
		}
	}

	private void setMessage( String newMessage )
	{
		m_msg = newMessage;
	}

	/**
	 * Retrieve the content of this exception.
	 */
	public String getMessage()
	{
		return m_msg;
	}

	void prefixMessage( String newMessage )
	{
		if ( m_msg == null )
		{
			m_msg = newMessage;
		}
		else
		{
			m_msg = newMessage + "\n" + m_msg;
		}
	}
}
