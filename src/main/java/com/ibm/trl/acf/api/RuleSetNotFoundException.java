/*
 * Raised when a rule set name or a config key matches nothing.
 */
package com.ibm.trl.acf.api;

public abstract class RuleSetNotFoundException extends ActiveContentProcessorException
{
	public RuleSetNotFoundException(String message)
	{
		super(message);
	}

}
