/*
 * All state is static and guarded by the class lock: getAnnotation, the setters, and the overloads
 * that read the defaults are synchronized, so a default is never read half-set. Every overload
 * ends in getAnnotation, supplying html as the action block and the default expiration and length
 * where they are missing.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.ActiveContentProcessorFactory;

import java.security.SecureRandom;

/**
 * Gives the annotations &lt;!--acf:start:ACTIONBLOCK:NUMBER--&gt; and
 * &lt;!--acf:end:ACTIONBLOCK:NUMBER--&gt;. The same random number is handed out until it is
 * expiration seconds old or another length is asked for, so a start and an end annotation taken
 * in one period match.
 */
public class HTMLAnnotationManager
{
	/**
	 * One shared generator, from which each digit is drawn separately.
	 */
	private static final SecureRandom random = new SecureRandom();
	private static int defaultRandomNumberExpiration = 300;
	private static int defaultRandomNumberLength = 16;
	/**
	 * The number last handed out, null before the first call, and the millisecond time it was
	 * drawn.
	 */
	private static String randomNumber;
	private static long randomNumberTime;

	public static synchronized void setDefaultRandomNumberExpiration(
			int randomNumberExpiration)
	{
		defaultRandomNumberExpiration = randomNumberExpiration;
	}

	public static synchronized void setDefaultRandomNumberLength(
			int randomNumberLength)
	{
		defaultRandomNumberLength = randomNumberLength;
	}

	public static String getStartAnnotation()
	{
		return getStartAnnotation(ActiveContentProcessorFactory.PROCESSOR_TYPE_HTML);
	}

	public static String getStartAnnotation(int randomNumberExpiration,
			int randomNumberLength)
	{
		return getStartAnnotation(ActiveContentProcessorFactory.PROCESSOR_TYPE_HTML,
				randomNumberExpiration, randomNumberLength);
	}

	public static synchronized String getStartAnnotation(String actionBlock)
	{
		return getStartAnnotation(actionBlock, defaultRandomNumberExpiration,
				defaultRandomNumberLength);
	}

	public static String getStartAnnotation(String actionBlock,
			int randomNumberExpiration, int randomNumberLength)
	{
		return getAnnotation("start", actionBlock, randomNumberExpiration,
				randomNumberLength);
	}

	public static String getEndAnnotation()
	{
		return getEndAnnotation(ActiveContentProcessorFactory.PROCESSOR_TYPE_HTML);
	}

	public static String getEndAnnotation(int randomNumberExpiration,
			int randomNumberLength)
	{
		return getEndAnnotation(ActiveContentProcessorFactory.PROCESSOR_TYPE_HTML,
				randomNumberExpiration, randomNumberLength);
	}

	public static synchronized String getEndAnnotation(String actionBlock)
	{
		return getEndAnnotation(actionBlock, defaultRandomNumberExpiration,
				defaultRandomNumberLength);
	}

	public static String getEndAnnotation(String actionBlock,
			int randomNumberExpiration, int randomNumberLength)
	{
		return getAnnotation("end", actionBlock, randomNumberExpiration,
				randomNumberLength);
	}

	private static synchronized String getAnnotation(String position,
			String actionBlock, int randomNumberExpiration, int randomNumberLength)
	{
		long now = System.currentTimeMillis();
		// Age is compared in milliseconds, with the long multiply avoiding int overflow. Example:
		// with 300 seconds the number is reused until 300000 ms pass; with 0, each call draws anew
		// unless the clock steps back, so start and end stop matching.
		if (null == randomNumber || randomNumber.length() != randomNumberLength
				|| now - randomNumberTime >= randomNumberExpiration * 1000L)
		{
			StringBuffer digits = new StringBuffer(randomNumberLength);
			// Digits are appended as characters, so leading zeros are kept and the length is
			// exact, 16 by default.
			for (int i = 0; i < randomNumberLength; i++)
			{
				digits.append(random.nextInt(10));
			}
			randomNumber = digits.toString();
			randomNumberTime = now;
		}
		// actionBlock is inserted as given.
		return "<!--acf:" + position + ":" + actionBlock + ":" + randomNumber
				+ "-->";
	}

}
