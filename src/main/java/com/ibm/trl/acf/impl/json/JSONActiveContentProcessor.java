/*
 * Reads the whole JSON text, finds string literals with STRING_PATTERN, and rewrites only those
 * not followed by a colon. Each such string is unescaped by decode, filtered by an HTML (not
 * XHTML) processor built from the same user agent and rule source, and re-escaped by encode.
 * Everything between strings, such as numbers, literals, and structure, is copied unchanged, so
 * the text is never parsed as JSON.
 */
package com.ibm.trl.acf.impl.json;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.RuleSetNotFoundException;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Runs each string value of the JSON text through an HTML processor. Keys and every other token
 * pass unchanged.
 */
public class JSONActiveContentProcessor implements ActiveContentProcessor
{
	/**
	 * A string: group 1 is its escaped content, group 2 the colon that makes it a key.
	 */
	private static final Pattern STRING_PATTERN = Pattern
			.compile("\"((?:[^\"\\\\]|\\\\(?:u\\p{XDigit}{4}|[^u]))*+)\"(\\s*+:)?");
	/**
	 * The letter at each index here stands for the control character at the same index in ESCAPED;
	 * decode and encode both rely on this pairing.
	 */
	private static final String ESCAPES = "bfnrt";
	private static final String ESCAPED = "\b\f\n\r\t";
	private final HTMLActiveContentProcessor htmlProcessor;

	public JSONActiveContentProcessor(String httpUserAgent)
	{
		// Null properties select the default rule set.
		htmlProcessor = new HTMLActiveContentProcessor(httpUserAgent, false, null);
	}

	public JSONActiveContentProcessor(String httpUserAgent, String ruleSetName)
			throws RuleSetNotFoundException
	{
		htmlProcessor = new HTMLActiveContentProcessor(httpUserAgent,
				ruleSetName, false);
	}

	public JSONActiveContentProcessor(String httpUserAgent, String configKey,
			InputStream configFileStream) throws ActiveContentProcessorException,
			IOException, ParserConfigurationException, SAXException
	{
		htmlProcessor = new HTMLActiveContentProcessor(httpUserAgent, configKey,
				configFileStream, false);
	}

	public void process(Reader reader, Writer writer) throws IOException
	{
		StringWriter buffer = new StringWriter();
		char[] chars = new char[4096];
		for (int n; -1 != (n = reader.read(chars));)
		{
			buffer.write(chars, 0, n);
		}
		String text = buffer.toString();
		Matcher string = STRING_PATTERN.matcher(text);
		int pos = 0;
		// Matches are consumed in order, and pos marks the first character not yet written.
		while (string.find())
		{
			writer.write(text, pos, string.start() - pos);
			pos = string.end();
			if (null != string.group(2))
			{
				// A key is written unchanged with its spacing and colon, so "<b>k</b>": keeps its
				// markup.
				writer.write(string.group());
				continue;
			}
			StringWriter html = new StringWriter();
			// Decoding turns <\/b> into </b> so the HTML processor sees end tags. Example: "<b
			// onmouseover=\"x()\">hi<\/b>" comes out as "<b>hi</b>".
			htmlProcessor.process(new StringReader(decode(string.group(1))), html);
			writer.write(encode(html.toString()));
		}
		writer.write(text, pos, text.length() - pos);
	}

	private static String decode(String escaped)
	{
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < escaped.length(); i++)
		{
			char c = escaped.charAt(i);
			if ('\\' == c)
			{
				c = escaped.charAt(++i);
				if ('u' == c)
				{
					c = (char) Integer.parseInt(escaped.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if (0 <= ESCAPES.indexOf(c))
				{
					c = ESCAPED.charAt(ESCAPES.indexOf(c));
				}
			}
			// An escape not handled above, such as \/ or \", yields the character after the
			// backslash.
			value.append(c);
		}
		return value.toString();
	}

	private static String encode(String value)
	{
		StringBuffer escaped = new StringBuffer("\"");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ('"' == c || '\\' == c)
			{
				escaped.append('\\').append(c);
			}
			else if (0 <= ESCAPED.indexOf(c))
			{
				escaped.append('\\').append(ESCAPES.charAt(ESCAPED.indexOf(c)));
			}
			else if (' ' > c)
			{
				escaped.append(String.format("\\u%04x", Integer.valueOf(c)));
			}
			else
			{
				escaped.append(c);
			}
		}
		return escaped.append('"').toString();
	}

}
