/*
 * Stand-in for the converter library's message catalogue (com.ellefen.xmlconverter.utilities.Translate).
 * It looks message keys up in the project's own com/pelvinix/xmlpipeline/messages.properties and
 * formats them with java.text.MessageFormat; a key that is not in the file is its own text.
 */
package com.ellefen.xmlconverter.utilities;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translate
{
	private static final String BUNDLE = "com.pelvinix.xmlpipeline.messages";

	private static ResourceBundle s_bundle;

	private Translate()
	{
	}

	/**
	 * Returns the text of the key with {0}, {1}, ... replaced by the arguments; a key that the
	 * catalogue does not hold is returned as it is.
	 */
	public static String format(String key, Object... args)
	{
		String text = lookup(key);
		if (text == null)
			return key;
		return MessageFormat.format(text, args);
	}

	/**
	 * Returns the text of the key, or the key itself when the catalogue does not hold it.
	 */
	public static String msgd(String key)
	{
		return format(key);
	}

	private static synchronized String lookup(String key)
	{
		try
		{
			if (s_bundle == null)
				s_bundle = ResourceBundle.getBundle(BUNDLE);
			return s_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
}
