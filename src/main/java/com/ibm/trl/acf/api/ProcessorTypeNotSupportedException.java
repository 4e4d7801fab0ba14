/*
 * Raised when a processor type name, such as xml, is unknown.
 */
package com.ibm.trl.acf.api;

public abstract class ProcessorTypeNotSupportedException extends ActiveContentProcessorException
{
	public ProcessorTypeNotSupportedException(String message)
	{
		super(message);
	}

}
