/*
 * Stand-in for the converter library's URL class (com.ellefen.xmlconverter.utilities.StUrl):
 * resolves a URL or file path against a base and gives its canonical URL and local file path.
 * URLs of the converter: scheme are made as AdapterUrl.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class StUrl
{
	protected String m_canonical;

	protected StUrl(String canonical)
	{
		m_canonical = canonical;
	}

	public static StUrl newInstance(String url)
	{
		return newInstance(url, (String) null);
	}

	public static StUrl newInstance(String url, StUrl base)
	{
		return newInstance(url, base == null ? null : base.getCanonical());
	}

	/**
	 * Resolves the URL against the base, a URL or a file path; with no base a relative URL is
	 * taken from the current directory. Returns null for a null URL.
	 */
	public static StUrl newInstance(String url, String base)
	{
		if (url == null)
			return null;
		url = url.trim().replace('\\', '/');
		if (AdapterUrl.isConverter(url))
			return new AdapterUrl(url, base);
		if (hasScheme(url))
			return new StUrl(fileUrl(url));
		if (isAbsolutePath(url))
			return new StUrl(new File(url).toURI().toString());
		URI baseUri;
		if (base == null || base.length() == 0)
			baseUri = new File("").getAbsoluteFile().toURI();
		else
			baseUri = URI.create(newInstance(base).getCanonical());
		try
		{
			return new StUrl(baseUri.resolve(new URI(null, null, url, null).getRawPath()).toString());
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * A file: URL is written as file:/path, the form File.toURI gives.
	 */
	private static String fileUrl(String url)
	{
		if (!url.regionMatches(true, 0, "file:", 0, 5))
			return url;
		try
		{
			return new File(URI.create(url).getPath()).toURI().toString();
		}
		catch (IllegalArgumentException e)
		{
			return url;
		}
	}

	/**
	 * True for a scheme of two letters or more, so that a drive letter is not taken for one.
	 */
	static boolean hasScheme(String url)
	{
		int colon = url.indexOf(':');
		if (colon < 2)
			return false;
		for (int i = 0; i < colon; i++)
		{
			char c = url.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		return Character.isLetter(url.charAt(0));
	}

	public static boolean isAbsolutePath(String path)
	{
		if (path == null || path.length() == 0)
			return false;
		path = path.replace('\\', '/');
		if (path.startsWith("/"))
			return true;
		return path.length() > 2 && path.charAt(1) == ':' && path.charAt(2) == '/'
			&& Character.isLetter(path.charAt(0));
	}

	public String getCanonical()
	{
		return m_canonical;
	}

	/**
	 * The file path of a file: URL, or null for any other scheme.
	 */
	public String getLocalFilePath()
	{
		if (!m_canonical.startsWith("file:"))
			return null;
		String path = URI.create(m_canonical).getPath();
		return path == null ? null : new File(path).getPath();
	}

	public String toString()
	{
		return m_canonical;
	}
}
