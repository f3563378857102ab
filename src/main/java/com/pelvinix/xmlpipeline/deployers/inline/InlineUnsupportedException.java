/*
 * Unchecked exception that pairs a message with the pipeline object it concerns, or null when none
 * applies.
 */
package com.pelvinix.xmlpipeline.deployers.inline;

import com.pelvinix.xmlpipeline.Pipeline;

public class InlineUnsupportedException extends RuntimeException
{
  Pipeline.Taggable m_taggedObject;

  public InlineUnsupportedException(Pipeline.Taggable object, String msg)
  {
    super(msg);
    m_taggedObject = object;
  }

  public Pipeline.Taggable getTaggedObject()
  {
    return m_taggedObject;
  }
}
