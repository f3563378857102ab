/*
 * Stand-in for the converter library's adapter URL (com.ellefen.xmlconverter.utilities.AdapterUrl):
 * a StUrl of the converter: scheme, naming a converter and the URL of the data it converts.
 *
 * The forms are converter:CSV:option=value:...?data-url, where the options are percent-encoded,
 * and converter:config-url?data-url, where the config file holds the text CSV:option=value:...
 * The ?data-url part is only read by the resolver. With a base, the config and data URLs are
 * resolved against it; without one, relative URLs are kept as they are.
 */
package com.ellefen.xmlconverter.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Properties;

public class AdapterUrl extends StUrl
{
	protected String m_name;
	protected Properties m_options;
	protected StUrl m_config;
	protected String m_data;

	protected AdapterUrl(String url, String base)
	{
		super(url);
		String spec = url.substring(10);
		int query = spec.indexOf('?');
		if (query >= 0)
		{
			m_data = resolve(spec.substring(query + 1), base).getCanonical();
			spec = spec.substring(0, query);
		}
		int colon = spec.indexOf(':');
		if (spec.length() > 0 && !"CSV".equalsIgnoreCase(colon < 0 ? spec : spec.substring(0, colon)))
		{
			m_config = resolve(spec, base);
			spec = m_config.getCanonical();
		}
		else
			parse(spec);
		m_canonical = "converter:" + spec + (m_data == null ? "" : "?" + m_data);
	}

	/**
	 * A relative URL with no base stays relative, and is its own local file path.
	 */
	private static StUrl resolve(final String url, String base)
	{
		if (base != null || hasScheme(url) || isAbsolutePath(url))
			return StUrl.newInstance(url, base);
		return new StUrl(url)
		{
			public String getLocalFilePath()
			{
				return url;
			}
		};
	}

	private void parse(String spec)
	{
		String[] parts = spec.split(":");
		m_name = parts[0];
		m_options = new Properties();
		try
		{
			for (int i = 1; i < parts.length; i++)
			{
				int equals = parts[i].indexOf('=');
				if (equals > 0)
					m_options.setProperty(parts[i].substring(0, equals).toLowerCase(),
						URLDecoder.decode(parts[i].substring(equals + 1).replace("+", "%2B"), "UTF-8"));
			}
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static boolean isConverter(String url)
	{
		return url != null && url.regionMatches(true, 0, "converter:", 0, 10);
	}

	public boolean hasConfigUrl()
	{
		return m_config != null;
	}

	public StUrl getConfigUrl()
	{
		return m_config;
	}

	/**
	 * The URL of the data after '?', or null.
	 */
	public String getDataUrl()
	{
		return m_data;
	}

	/**
	 * The converter's name, such as CSV; a config file is read for it the first time.
	 */
	public String getName() throws IOException
	{
		if (m_options == null)
		{
			InputStream in = FileHelpers.getStaticResolver().createInputStream(m_config.getCanonical(), null);
			try
			{
				Reader reader = new InputStreamReader(in, "UTF-8");
				StringWriter text = new StringWriter();
				char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) > 0; )
					text.write(buffer, 0, n);
				parse(text.toString().trim());
			}
			finally
			{
				in.close();
			}
		}
		return m_name;
	}

	/**
	 * An option of the URL (or of its config file, once read), or the default.
	 */
	public String getOption(String name, String defaultValue)
	{
		return m_options == null ? defaultValue : m_options.getProperty(name, defaultValue);
	}

	/**
	 * True when the URL names the encoding of the text: the result then travels as bytes.
	 */
	public boolean requiresBinaryResult()
	{
		return getOption("enc", null) != null;
	}
}
