/*
 * Pins down how Identifiers rewrites arbitrary names into Java identifiers, and how its validity
 * checks behave, with a sample of what each case yields.
 */
package com.pelvinix.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdentifiersTest
{
  @Test
  public void namesBecomeValidIdentifiers()
  {
    // Here the space and the dot both become underscores, and the leading digit gets an underscore
    // prefix. A keyword gets a trailing underscore, and an empty name gives a lone underscore.
    assertEquals("_2_orders_xml", Identifiers.makeValidIdentifier("2 orders.xml"));
    assertEquals("class_", Identifiers.makeValidIdentifier("class"));
    assertEquals("_", Identifiers.makeValidIdentifier(""));
    assertEquals("Orders", Identifiers.makeNiceClassName("orders"));
    // Variable names lower-case a leading run of capitals, all of it when the name is only
    // capitals; New lowers to the keyword new and so gets the trailing underscore.
    assertEquals("xsltNode", Identifiers.makeNiceVariableName("XSLTNode"));
    assertEquals("xslt", Identifiers.makeNiceVariableName("XSLT"));
    assertEquals("new_", Identifiers.makeNiceVariableName("New"));
  }

  @Test
  public void classAndPackageNamesAreChecked()
  {
    assertTrue(Identifiers.isValidIdentifier("Main"));
    assertFalse(Identifiers.isValidIdentifier("9lives"));
    assertFalse(Identifiers.isValidIdentifier("int"));
    assertTrue(Identifiers.isValidPackageName("com.example.app"));
    assertFalse(Identifiers.isValidPackageName("com..app"));
    // package is a keyword, so one keyword segment makes the whole name invalid, as does an empty
    // segment between two dots.
    assertFalse(Identifiers.isValidPackageName("com.package"));
  }
}
