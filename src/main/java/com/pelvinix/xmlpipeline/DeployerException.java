/*
 * Checked exception reporting a deploy failure, with an optional underlying cause.
 */
package com.pelvinix.xmlpipeline;

public class DeployerException extends Exception
{

  public DeployerException(String msg)
  {
    super(msg);
  }

public DeployerException(String msg, Exception cause)
{
  super(msg, cause);
}

}
