package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ProcessorTypeNotSupportedException;

import java.util.Iterator;
import java.util.Locale;

/**
 * getMessage(Locale) formats the cause's message with a fixed key; without a cause it gives the
 * message as built.
 */
public class ProcessorTypeNotSupportedExceptionImpl extends
		ProcessorTypeNotSupportedException
{
	private static String msgKey = "exception.processortype.not.supported";
	private static final long serialVersionUID = 1L;

	public ProcessorTypeNotSupportedExceptionImpl(String message)
	{
		super(message);
	}

	public Iterator getLocales()
	{
		return Localizer.getSupportedLocales();
	}

	public String getMessage(Locale locale)
	{
		return getCause() == null ? getMessage() : Localizer.localize(locale,
				msgKey, getCause().getMessage());
	}

}
