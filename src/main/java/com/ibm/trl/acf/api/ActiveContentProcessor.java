/*
 * Single-method contract shared by the HTML and JSON processors; the JSON one delegates each
 * string value to the HTML one.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public interface ActiveContentProcessor
{
	/**
	 * Reads all of the reader and writes the text less its active content. Closes neither.
	 */
	void process(Reader reader, Writer writer) throws IOException;

}
