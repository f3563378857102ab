/*
 * Base deployer that keeps named settings in a map and builds its dialog properties once through
 * the subclass hook. It folds their validation results into one shared ValidateResult.
 * getDialogProperties must run before validateAllDialogProperties or setDialogPropertyValue, since
 * it creates both the property array and that result. The directory getters derive paths from map
 * entries and cache them once read. Warnings and errors are printed to standard output with the
 * pipeline document name, and they are counted.
 */
package com.pelvinix.xmlpipeline;

import com.ellefen.xmlconverter.utilities.Translate;

import java.util.HashMap;

public abstract class AbstractDeployer implements Deployer, Deployer.ErrorHandler
{
  protected DialogProperty[] m_properties;
  protected ValidateResult m_validateResult;
  protected String m_xmlFilename;
  protected HashMap m_propertyMap;
  private String m_stylusRootDir;
  private String m_stylusBinDir;
  private String m_ddxqRootDir;
  private String m_ddxcJavaRootDir;
  private String m_ddxcNetRootDir;
  private String m_saxonNetRootDir;

  public AbstractDeployer()
  {
    m_properties = null;
    m_validateResult = null;
    m_xmlFilename = null;
    m_propertyMap = new HashMap();
    // Gives DeployerDescription a translated placeholder until it is set again.
    setProperty("DeployerDescription", Translate.format("pp.ad.DescNotSet"));
  }

  public void setProperty(String key, Object value)
  {
    // StylusBinDir is normalized to forward slashes with a trailing slash. StylusRootDir is
    // derived from it by dropping a trailing bin, Debug or Release folder, or else by going up one
    // level. Example: C:\tools\bin gives bin dir C:/tools/bin/ and root C:/tools/, while
    // /opt/x/lib gives root /opt/x/lib/../.
    if (key.equals("StylusBinDir"))
    {
      // set StylusBinDir
      String dir = value.toString().replace('\\', '/');
      if (!dir.endsWith("/"))
      {
        dir = dir + "/";
      }
      m_propertyMap.put("StylusBinDir", dir);

      // set StylusRootDir
      if (dir.endsWith("bin/"))
      {
        dir = dir.substring(0, dir.length() - 4);
      }
      else if (dir.endsWith("Debug/") || dir.endsWith("debug/"))
      {
        dir = dir.substring(0, dir.length() - 6);
      }
      else if (dir.endsWith("Release/") || dir.endsWith("release/"))
      {
        dir = dir.substring(0, dir.length() - 8);
      }
      else
      {
        dir = dir + "../";
      }
      m_propertyMap.put("StylusRootDir", dir);
    }
    else
    {
      m_propertyMap.put(key, value);
    }
  }

  public Object getProperty(String key)
  {
    return m_propertyMap.get(key);
  }

  public String getStylusRootDir()
  {
    if (m_stylusRootDir == null)
    {
      // Once a non-null value is read it is cached, so later setProperty calls do not change the
      // result.
      m_stylusRootDir = (String)m_propertyMap.get("StylusRootDir");
    }
    return m_stylusRootDir;
  }

  public String getStylusBinDir()
  {
    if (m_stylusBinDir == null)
    {
      m_stylusBinDir = (String)m_propertyMap.get("StylusBinDir");
    }
    return m_stylusBinDir;
  }

  public String getDDXQRootDir()
  {
    if (m_ddxqRootDir == null)
    {
      // DDXQ Home must be set before the first call, since its value is dereferenced.
      m_ddxqRootDir = ((String)m_propertyMap.get("DDXQ Home")).replace('\\', '/');
    }
    return m_ddxqRootDir;
  }

  public String getDDXCJavaRootDir()
  {
    if (m_ddxcJavaRootDir == null)
    {
      m_ddxcJavaRootDir = ((String)m_propertyMap.get("DDXC Java Home")).replace('\\', '/');
    }
    return m_ddxcJavaRootDir;
  }

  public String getDDXCNetRootDir()
  {
    if (m_ddxcNetRootDir == null)
    {
      String dir = (String)m_propertyMap.get("DDXC Net Home");
      // A missing DDXC Net Home yields null and is retried on the next call; otherwise slashes are
      // normalized and a trailing slash is added.
      m_ddxcNetRootDir = (dir == null) ? null : dir.replace('\\', '/');
      if ((m_ddxcNetRootDir != null) && !m_ddxcNetRootDir.endsWith("/"))
      {
        m_ddxcNetRootDir += "/";
      }
    }
    return m_ddxcNetRootDir;
  }

  public String getSaxonNetBinDir()
  {
    if (m_saxonNetRootDir == null)
    {
      m_saxonNetRootDir = ((String)m_propertyMap.get("Saxon Net Home")).replace('\\', '/');
      // An empty value stays empty rather than becoming a lone slash.
      if ((m_saxonNetRootDir.length() > 0) && (m_saxonNetRootDir.charAt(m_saxonNetRootDir.length()-1) != '/'))
      {
        m_saxonNetRootDir += '/';
      }
    }
    return m_saxonNetRootDir;
  }

  protected abstract DialogProperty[] buildDialogProperties();

  public final DialogProperty[] getDialogProperties()
  {
    // Built only once; the shared result object is also created here.
    if (m_properties == null)
    {
      m_properties = buildDialogProperties();
    }
    if (m_validateResult == null)
    {
      m_validateResult = new ValidateResult();
    }
    return m_properties;
  }

  // default close does nothing
  public void close()
  {
  }

  public ValidateResult validateAllDialogProperties()
  {
    // Every property is re-validated, and global checks run only when the combined result is not
    // an error.
    m_validateResult.reset();
    for (int i = 0; i < m_properties.length; i++)
    {
      m_properties[i].validate();
      m_validateResult.pickWorse(m_properties[i].m_validateResult);
    }
    if (m_validateResult.isError())
    {
      return m_validateResult;
    }
    doGlobalDialogValidations();
    return m_validateResult;
  }

  public ValidateResult setDialogPropertyValue(DialogProperty dialogProperty, String newValue)
  {
    // setValue re-validates only the changed property; the others contribute their stored results
    // without being re-validated.
    dialogProperty.setValue(newValue);
    m_validateResult.reset();
    m_validateResult.pickWorse(dialogProperty.m_validateResult);
    for (int i = 0; i < m_properties.length; i++)
    {
      m_validateResult.pickWorse(m_properties[i].m_validateResult);
    }
    if (m_validateResult.isError())
    {
      return m_validateResult;
    }
    doGlobalDialogValidations();
    return m_validateResult;
  }

  /**
   * Does nothing by default; subclasses override it for checks spanning several properties, which
   * run only after no per-property error.
   */
  protected void doGlobalDialogValidations()
  {
  }

  private int m_warnings = 0;
  private int m_errors = 0;

  public void issueWarning(String message)
  {
    // Untagged messages use 0: in place of a tag; every issue call is counted, and the increment
    // methods count without printing.
    System.out.println(Translate.format("pp.ad.WarningNoTag", getProperty("PipelineDocumentName"), "0:", message));
    m_warnings++;
  }
  
  public void issueWarning(Pipeline.Taggable object, String message)
  {
    System.out.println(Translate.format("pp.ad.WarningWithTag", getProperty("PipelineDocumentName"), object.getTag(), object.getName(), message));
    m_warnings++;
  }
  
  public void issueError(String message)
  {
    System.out.println(Translate.format("pp.ad.ErrorNoTag", getProperty("PipelineDocumentName"), "0:", message));
    m_errors++;
  }
  
  public void issueError(Pipeline.Taggable object, String message)
  {
    System.out.println(Translate.format("pp.ad.ErrorWithTag", getProperty("PipelineDocumentName"), object.getTag(), object.getName(), message));
    m_errors++;
  }
  
  public int getWarningCount()
  {
    return m_warnings;
  }
  
  public int getErrorCount()
  {
    return m_errors;
  }
  
  public void incrementWarningCount()
  {
    m_warnings++;
  }
  
  public void incrementErrorCount()
  {
    m_errors++;
  }
}
