/*
 * Static helper that looks up a key in one resource bundle for a locale and formats it with a
 * single argument.
 */
package com.ibm.trl.acf.impl;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the texts of the bundle com.ibm.trl.acf.impl.resources.acf.
 */
public class Localizer
{
	private static final String BUNDLE = "com.ibm.trl.acf.impl.resources.acf";

	/**
	 * Only the base bundle ships, in English.
	 */
	public static Iterator getSupportedLocales()
	{
		return Collections.singletonList(Locale.ENGLISH).iterator();
	}

	/**
	 * Each call fetches the bundle, which ResourceBundle caches, and builds a MessageFormat in the
	 * same locale; a missing key throws MissingResourceException. Example:
	 * exception.ruleset.not.found with nosuch in English gives The rule set nosuch is not found.
	 */
	public static String localize(Locale locale, String key, Object argument)
	{
		return new MessageFormat(ResourceBundle.getBundle(BUNDLE, locale)
				.getString(key), locale).format(new Object[]
		{
			argument
		});
	}

}
