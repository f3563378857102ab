/*
 * Stand-in for the RenderX XEP logger interface (com.renderx.xep.lib.Logger): what the formatter
 * tells about its work.
 */
package com.renderx.xep.lib;

public interface Logger
{
	void openDocument();
	void closeDocument();
	void info(String message);
	void warning(String message);
	void error(String message);
	void exception(String message, Exception exception);
}
