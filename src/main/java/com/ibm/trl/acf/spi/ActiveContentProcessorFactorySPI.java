/*
 * Hook that configures a factory from properties, such as annotation defaults.
 */
package com.ibm.trl.acf.spi;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.Properties;

public interface ActiveContentProcessorFactorySPI
{
	void init(Properties properties) throws ActiveContentException;

}
