package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ProcessorTypeNotSupportedException;

import java.util.Iterator;
import java.util.Locale;

/**
 * getMessage(Locale) always uses its fixed key with the cause's message as the argument, so it
 * needs a cause.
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
		return Localizer.localize(locale, msgKey, getCause().getMessage());
	}

}
