/*
 * Abstract base for failures to choose or build a processor.
 */
package com.ibm.trl.acf.api;

public abstract class ActiveContentProcessorException extends ActiveContentException
{
	public ActiveContentProcessorException(String message)
	{
		super(message);
	}

}
