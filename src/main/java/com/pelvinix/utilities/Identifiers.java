package com.pelvinix.utilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes Java identifiers out of pipeline names, and checks class and package names.
 */
public class Identifiers
{
  /**
   * Reserved words, including the literals true, false and null; makeValidIdentifier appends '_'
   * to a result equal to one of them.
   */
  private static final Set s_keywords = new HashSet(Arrays.asList(new String[] {
    "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
    "continue", "default", "do", "double", "else", "enum", "extends", "false", "final", "finally",
    "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
    "native", "new", "null", "package", "private", "protected", "public", "return", "short",
    "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
    "transient", "true", "try", "void", "volatile", "while"
  }));

  private Identifiers()
  {
  }

  /**
   * Replaces each character that may not stand in an identifier by '_', puts '_' before a
   * leading digit and after a keyword; "2 orders.xml" gives "_2_orders_xml".
   */
  public static String makeValidIdentifier(String name)
  {
    // Null and empty names both give "_".
    if (name == null || name.length() == 0)
    {
      return "_";
    }
    // One extra place for a possible leading '_'.
    StringBuffer buffer = new StringBuffer(name.length() + 1);
    // The leading character is still copied by the loop below: "-x" gives "__x" and "2x" gives
    // "_2x".
    if (!Character.isJavaIdentifierStart(name.charAt(0)))
    {
      buffer.append('_');
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      // '$' is replaced too, although Java allows it in identifiers.
      buffer.append(Character.isJavaIdentifierPart(c) && c != '$' ? c : '_');
    }
    String identifier = buffer.toString();
    if (s_keywords.contains(identifier))
    {
      identifier += "_";
    }
    return identifier;
  }

  /**
   * Upper-cases the first letter: "orders" gives "Orders".
   */
  public static String makeNiceClassName(String identifier)
  {
    // An empty identifier throws StringIndexOutOfBoundsException.
    return makeValidIdentifier(Character.toUpperCase(identifier.charAt(0)) + identifier.substring(1));
  }

  /**
   * Lower-cases the leading capitals, keeping the last one when a lower-case letter follows it:
   * "XSLT" gives "xslt", "XSLTNode" gives "xsltNode" and "Transform" gives "transform".
   */
  public static String makeNiceVariableName(String identifier)
  {
    int end = 0;
    while (end < identifier.length() && Character.isUpperCase(identifier.charAt(end)))
    {
      end++;
    }
    // With end > 1, a single leading capital is still lowered: "Xy" gives "xy", not "Xy".
    if (end > 1 && end < identifier.length() && Character.isLowerCase(identifier.charAt(end)))
    {
      end--;
    }
    return makeValidIdentifier(identifier.substring(0, end).toLowerCase() + identifier.substring(end));
  }

  /**
   * Unlike makeValidIdentifier, this accepts '$'; it rejects keywords and the literals true, false
   * and null.
   */
  public static boolean isValidIdentifier(String name)
  {
    if (name == null || name.length() == 0 || s_keywords.contains(name)
        || !Character.isJavaIdentifierStart(name.charAt(0)))
    {
      return false;
    }
    for (int i = 1; i < name.length(); i++)
    {
      if (!Character.isJavaIdentifierPart(name.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * True for identifiers joined by single dots, such as "com.example.app".
   */
  public static boolean isValidPackageName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    // The limit -1 keeps empty trailing parts, so "a.", ".a" and "a..b" fail on their empty part.
    String[] parts = name.split("\\.", -1);
    for (int i = 0; i < parts.length; i++)
    {
      if (!isValidIdentifier(parts[i]))
      {
        return false;
      }
    }
    return true;
  }
}
