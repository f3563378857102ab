/*
 * Contract for a deployer: key/value properties, dialog properties validated one at a time or all
 * together, a deploy step that may throw DeployerException, and close; ErrorHandler receives plain
 * or tagged warnings and errors.
 */
package com.pelvinix.xmlpipeline;

public interface Deployer
{
  void setProperty(String key, Object value);

  Object getProperty(String key);

  DialogProperty[] getDialogProperties();

  ValidateResult validateAllDialogProperties();

  ValidateResult setDialogPropertyValue(DialogProperty dialogProperty, String newValue);

  void deploy() throws DeployerException;

  void close();
    
  public interface ErrorHandler
  {
    void issueWarning(String message);
    
    void issueWarning(Pipeline.Taggable object, String message);
    
    void issueError(String message);
    
    void issueError(Pipeline.Taggable object, String message);
  }
}
