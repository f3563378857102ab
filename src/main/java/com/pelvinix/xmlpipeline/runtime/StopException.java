/*
 * Marks a pipeline stop; getStopException walks a throwable's cause chain and returns the first
 * StopException found, or null.
 */
package com.pelvinix.xmlpipeline.runtime;

public class StopException extends PipelineException
{
  public StopException(String msg)
  {
    super(msg);
  }
  
  
  public static StopException getStopException(Throwable t)
  {
    // search the whole cause chain
    
    while (t != null)
    {
      if (t instanceof StopException)
        return (StopException) t;
      
      t = t.getCause();
    }
    return null;
  }
}
