/*
 * Raised when a content type, such as text/plain, maps to no processor.
 */
package com.ibm.trl.acf.api;

public abstract class ContentTypeNotSupportedException extends ActiveContentProcessorException
{
	public ContentTypeNotSupportedException(String message)
	{
		super(message);
	}

}
