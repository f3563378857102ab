/*
 * Stand-in for the converter library's adapter URL (com.ellefen.xmlconverter.utilities.AdapterUrl):
 * a StUrl of the converter: scheme, naming a converter and the URL of the data it converts.
 */
package com.ellefen.xmlconverter.utilities;

public class AdapterUrl extends StUrl
{
	protected AdapterUrl(String url, String base)
	{
		super(url);
	}

	public static boolean isConverter(String url)
	{
		return url != null && url.regionMatches(true, 0, "converter:", 0, 10);
	}

	public boolean hasConfigUrl()
	{
		return false;
	}

	public StUrl getConfigUrl()
	{
		return null;
	}

	public boolean requiresBinaryResult()
	{
		return false;
	}
}
