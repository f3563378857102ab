/*
 * Stand-in for the RenderX XEP configuration error (com.renderx.xep.lib.ConfigurationException):
 * the formatter could not be set up.
 */
package com.renderx.xep.lib;

public class ConfigurationException extends Exception
{
}
