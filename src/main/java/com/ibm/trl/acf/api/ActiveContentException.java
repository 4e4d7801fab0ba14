/*
 * Root of the library's checked exceptions; subclasses supply getLocales and the per-locale text,
 * while getMessage() keeps the constructor's text.
 */
package com.ibm.trl.acf.api;

import java.util.Iterator;
import java.util.Locale;

/**
 * Base of the library's exceptions. The message can be had in each supported locale.
 */
public abstract class ActiveContentException extends Exception
{
	public ActiveContentException(String message)
	{
		super(message);
	}

	public abstract Iterator getLocales();

	public abstract String getMessage(Locale locale);

}
