/*
 * Concrete content-type exception whose locale list comes from Localizer and whose localized text,
 * when a cause is set, comes from the bundle.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ContentTypeNotSupportedException;

import java.util.Iterator;
import java.util.Locale;

/**
 * getMessage(Locale) formats the cause's message with a fixed key; without a cause it gives the
 * message as built.
 */
public class ContentTypeNotSupportedExceptionImpl extends
		ContentTypeNotSupportedException
{
	/**
	 * Bundle key of the pattern the cause's message is formatted into.
	 */
	private static String msgKey = "exception.contenttype.not.supported";
	private static final long serialVersionUID = 1L;

	public ContentTypeNotSupportedExceptionImpl(String message)
	{
		super(message);
	}

	public Iterator getLocales()
	{
		return Localizer.getSupportedLocales();
	}

	/**
	 * With a cause, the constructor's message is ignored; for example, a cause whose message is
	 * text/plain yields the bundle sentence with text/plain filled in.
	 */
	public String getMessage(Locale locale)
	{
		return getCause() == null ? getMessage() : Localizer.localize(locale,
				msgKey, getCause().getMessage());
	}

}
