/*
 * Stand-in for the converter library's file helpers (com.ellefen.xmlconverter.utilities.FileHelpers):
 * tells local files from other URLs and resolves them, through StUrl.
 */
package com.ellefen.xmlconverter.utilities;

import com.ellefen.xmlconverter.ConverterFactory;
import com.ellefen.xmlconverter.ConverterResolver;

public class FileHelpers
{
	private static ConverterResolver s_resolver;

	private FileHelpers()
	{
	}

	/**
	 * True for a file: URL and for an absolute file path: a local file that needs no base.
	 */
	public static boolean isAbsolute(String url)
	{
		return url != null && (url.regionMatches(true, 0, "file:", 0, 5) || StUrl.isAbsolutePath(url));
	}

	/**
	 * True when the URL, resolved against the base, names a local file.
	 */
	public static boolean isLocalFile(String url, String base)
	{
		if (url == null)
			return false;
		if (StUrl.hasScheme(url))
			return url.regionMatches(true, 0, "file:", 0, 5);
		return base == null || StUrl.newInstance(url, base).getLocalFilePath() != null;
	}

	public static String resolve(String url, String base)
	{
		return StUrl.newInstance(url, base).getCanonical();
	}

	public static String getCanonical(String url, String base)
	{
		return resolve(url, base);
	}

	/**
	 * The local file path of the URL resolved against the base, or null if it is not a file.
	 */
	public static String getResolvedPathname(String url, String base)
	{
		return StUrl.newInstance(url, base).getLocalFilePath();
	}

	/**
	 * Turns a file: URL into its path; any other text is returned unchanged.
	 */
	public static String stripFile(String url)
	{
		if (url == null || !url.regionMatches(true, 0, "file:", 0, 5))
			return url;
		return StUrl.newInstance(url).getLocalFilePath();
	}

	public static synchronized ConverterResolver getStaticResolver()
	{
		if (s_resolver == null)
			s_resolver = new ConverterFactory().newResolver();
		return s_resolver;
	}
}
