/*
 * Describes one named deployer setting: a type code and a string value, plus allowed values for
 * choice properties or child properties for node properties, so settings can form a tree.
 */
package com.pelvinix.xmlpipeline;

public class DeployerProperty
{
  /**
   * Type codes; DialogProperty accepts all of them except TYPE_NODE.
   */
  public static final int TYPE_STRING = 1;
  public static final int TYPE_INT = 2;
  public static final int TYPE_URL = 3;
  public static final int TYPE_CHOICE = 4;
  public static final int TYPE_BOOLEAN = 5;
  public static final int TYPE_DIRECTORY = 6;
  public static final int TYPE_NODE = 7;
  public static final int TYPE_OUTPUT_URL = 8;

  protected String m_name;
  protected String m_value;
  protected int m_type;
  protected DeployerProperty[] m_children;
  protected String[] m_choices;

  /**
   * Leaves m_choices and m_children null, so this form carries no choices or children.
   */
  public DeployerProperty(String name, int type, String value)
  {
    m_name = name;
    m_type = type;
    m_value = value;
  }

  public DeployerProperty(String name, String value, String[] choices)
  {
    m_name = name;
    m_type = TYPE_CHOICE;
    m_value = value;
    m_choices = choices;
  }

  public DeployerProperty(String name, DeployerProperty[] children)
  {
    m_name = name;
    // The value stays null.
    m_type = TYPE_NODE;
    m_children = children;
  }

  public DeployerProperty[] getChildren()
  {
    return m_children;
  }

  public String getName()
  {
    return m_name;
  }

  public String getValue()
  {
    return m_value;
  }

  public int getType()
  {
    return m_type;
  }

  public String[] getChoices()
  {
    return m_choices;
  }

}
