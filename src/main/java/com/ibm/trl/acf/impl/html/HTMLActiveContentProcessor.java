/*
 * Filters HTML or XHTML held wholly in memory. process scans for comments and tags with
 * TOKEN_PATTERN, copies the text between them, and hands each kept tag to writeTag, which
 * re-parses its attributes and writes back only the accepted ones. The set of element names to
 * drop is fixed at construction from properties, a named rule set, or a config element in an XML
 * stream, and every constructor funnels into the properties one. Name comparison follows isXhtml
 * through normalize, and style checks follow the user agent.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.RuleSetNotFoundException;
import com.ibm.trl.acf.impl.Localizer;
import com.ibm.trl.acf.impl.RuleSetNotFoundExceptionImpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Drops comments and the listed elements with their content, and writes every other tag back
 * less its event handlers, script URLs and browser-specific style code. Text passes unchanged.
 */
public class HTMLActiveContentProcessor implements ActiveContentProcessor
{
	/**
	 * The property naming the elements to drop, separated by commas.
	 */
	private static final String PROPERTY_REMOVE_ELEMENTS = "acf.remove.elements";
	/**
	 * Named rule sets, each a comma list of element names, where strict extends default with form
	 * controls; filled once in the static block and only read afterwards.
	 */
	private static final Properties RULE_SETS = new Properties();
	/**
	 * One attribute is leading spaces or slashes, a name, and an optional value that is
	 * double-quoted, single-quoted, or unquoted up to whitespace or a closing angle bracket.
	 * Possessive quantifiers stop backtracking. Example: in <a href='a>b'onmouseover=y> the quoted
	 * value ends at its quote, so the bracket inside it ends nothing, and onmouseover is matched
	 * as a second attribute with no space before it.
	 */
	private static final String ATTRIBUTE = "[\\s/]*+([^\\s/>][^\\s/>=]*+)(?:\\s*+=\\s*+(\"[^\"]*+\"|'[^']*+'|[^\\s>]*+))?";
	/**
	 * Applied to the attribute group alone, so find walks the attributes in order without seeing
	 * the tag name.
	 */
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(ATTRIBUTE);
	/**
	 * A comment, or a start or end tag: group 1 is the slash of an end tag, group 2 the name,
	 * group 3 the attributes.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("<!--.*?(?:-->|\\z)|<(/?)([a-zA-Z][^\\s/>]*+)((?:"
			+ ATTRIBUTE + ")*+)[\\s/]*+>", Pattern.DOTALL);
	private final String httpUserAgent;
	private final boolean isXhtml;
	/**
	 * Holds names already passed through normalize, so process can compare normalize(name) against
	 * it directly.
	 */
	private final Set removeElements;

	static {
		RULE_SETS.setProperty("default",
				"script,style,object,embed,applet,iframe,frame,frameset,base,link,meta");
		RULE_SETS.setProperty("strict", RULE_SETS.getProperty("default")
				+ ",form,input,button,select,textarea");
	}

	/**
	 * Without the property, the default rule set's elements are dropped.
	 */
	public HTMLActiveContentProcessor(String httpUserAgent, boolean isXhtml,
			Properties acProperties)
	{
		this.httpUserAgent = httpUserAgent;
		this.isXhtml = isXhtml;
		// A config element lacking the property also falls back to this list.
		String list = RULE_SETS.getProperty("default");
		if (null != acProperties)
		{
			list = acProperties.getProperty(PROPERTY_REMOVE_ELEMENTS, list);
		}
		// The list is trimmed, normalized, then split on commas with surrounding spaces: " B , i"
		// becomes b and i in HTML but B and i in XHTML. isXhtml must already be set, because
		// normalize reads it.
		removeElements = new HashSet(Arrays.asList(normalize(list.trim())
				.split("\\s*,\\s*")));
	}

	public HTMLActiveContentProcessor(String httpUserAgent, String ruleSetName,
			boolean isXhtml) throws RuleSetNotFoundException
	{
		// getRuleSet must be static because it runs inside this(), and an unknown name throws
		// before any field is set.
		this(httpUserAgent, isXhtml, getRuleSet(ruleSetName));
	}

	/**
	 * Takes the properties of the config element whose key is configKey. The stream is not
	 * closed.
	 */
	public HTMLActiveContentProcessor(String httpUserAgent, String configKey,
			InputStream configFileStream, boolean isXhtml)
			throws ActiveContentProcessorException, IOException,
			ParserConfigurationException, SAXException
	{
		this(httpUserAgent, isXhtml, getConfig(configKey, configFileStream));
	}

	private static Properties getRuleSet(String ruleSetName)
			throws RuleSetNotFoundException
	{
		// Keys are case-sensitive, so Default is not default.
		if (!RULE_SETS.containsKey(ruleSetName))
		{
			throw getRuleSetNotFoundException(ruleSetName);
		}
		Properties properties = new Properties();
		properties.setProperty(PROPERTY_REMOVE_ELEMENTS,
				RULE_SETS.getProperty(ruleSetName));
		return properties;
	}

	private static Properties getConfig(String configKey,
			InputStream configFileStream) throws RuleSetNotFoundException,
			IOException, ParserConfigurationException, SAXException
	{
		// The no-op close keeps the caller's stream open even if the parser closes its input.
		InputStream stream = new FilterInputStream(configFileStream)
		{
			public void close()
			{
			}
		};
		// Every config element counts, however deeply nested, in document order, and the first
		// whose key attribute equals configKey wins; malformed XML throws SAXException.
		NodeList configs = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(stream)
				.getElementsByTagName("config");
		for (int i = 0; i < configs.getLength(); i++)
		{
			Element config = (Element) configs.item(i);
			if (config.getAttribute("key").equals(configKey))
			{
				Properties properties = new Properties();
				NodeList list = config.getElementsByTagName("property");
				for (int j = 0; j < list.getLength(); j++)
				{
					Element property = (Element) list.item(j);
					// A missing name or value attribute reads as an empty string, a repeated name
					// keeps its last value, and property elements are taken from any depth under
					// the config.
					properties.setProperty(property.getAttribute("name"), property
							.getAttribute("value"));
				}
				return properties;
			}
		}
		// The config key is reported as the missing rule set name.
		throw getRuleSetNotFoundException(configKey);
	}

	private static RuleSetNotFoundException getRuleSetNotFoundException(
			String name)
	{
		// The message is fixed in the default locale when the exception is built.
		return new RuleSetNotFoundExceptionImpl(Localizer.localize(Locale
				.getDefault(), "exception.ruleset.not.found", name));
	}

	/**
	 * Names match ignoring case in HTML and exactly in XHTML.
	 */
	private String normalize(String name)
	{
		return isXhtml ? name : name.toLowerCase(Locale.ENGLISH);
	}

	public void process(Reader reader, Writer writer) throws IOException
	{
		// The whole input is buffered first, because dropping an element needs to search ahead for
		// its end tag.
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[4096];
		for (int n; -1 != (n = reader.read(chars));)
		{
			buffer.append(chars, 0, n);
		}
		String text = buffer.toString();
		Matcher token = TOKEN_PATTERN.matcher(text);
		int pos = 0;
		// find(pos) resets the matcher and searches from pos, so moving pos past a dropped
		// element's end tag is enough to go on. A '<' that starts no valid tag, as in 1 < 2, never
		// matches and passes as text, and an unterminated comment matches to the end of input.
		while (token.find(pos))
		{
			writer.write(text, pos, token.start() - pos);
			pos = token.end();
			// Comments have no group 2 and are dropped by writing nothing.
			if (null == token.group(2))
			{
				continue;
			}
			String name = normalize(token.group(2));
			// An end tag of a listed element, even a stray one like </IFRAME>, falls through both
			// branches and is dropped.
			if (!removeElements.contains(name))
			{
				writeTag(text, token, writer);
			}
			else if (0 == token.group(1).length())
			{
				// Without an end tag, only the start tag is dropped.
				Matcher endTag = Pattern.compile("</" + Pattern.quote(name) + "(?:[\\s/][^>]*)?>",
						isXhtml ? 0 : Pattern.CASE_INSENSITIVE).matcher(text);
				// The first matching end tag closes the drop, whatever lies between, so nested
				// tags of the same name are not counted. Example: <SCRIPT>x</script >ok gives ok
				// in HTML, since case is ignored and space may precede the bracket.
				if (endTag.find(pos))
				{
					pos = endTag.end();
				}
			}
		}
		// Writes the text after the last token, or all of it when nothing matched.
		writer.write(text, pos, text.length() - pos);
	}

	private void writeTag(String text, Matcher token, Writer writer)
			throws IOException
	{
		// Copies '<', any slash, and the tag name exactly as written.
		writer.write(text, token.start(), token.start(3) - token.start());
		Matcher attribute = ATTRIBUTE_PATTERN.matcher(token.group(3));
		while (attribute.find())
		{
			String name = normalize(attribute.group(1));
			// The value is tested with one pair of matching outer quotes removed, trimmed, and
			// lower-cased, so " JavaScript:go()" counts; only names follow isXhtml, and values are
			// always lower-cased.
			String value = null == attribute.group(2) ? "" : attribute.group(2)
					.replaceFirst("(?s)^([\"'])(.*)\\1$", "$2").trim().toLowerCase(Locale.ENGLISH);
			boolean isStyle = "style".equals(name);
			// Any name starting with on is dropped on every element, and script URLs are dropped
			// under any name, such as src=vbscript:z. Style code is dropped only for its browser:
			// with Mozilla/5.0 Gecko/20100101, expression( stays and -moz-binding goes.
			if (!name.startsWith("on") && !value.startsWith("javascript:")
					&& !value.startsWith("vbscript:")
					&& !(isStyle && value.contains("expression(") && isAgent("MSIE"))
					&& !(isStyle && value.contains("-moz-binding") && isAgent("Gecko")))
			{
				// group() includes the leading whitespace, so a dropped attribute takes its
				// separator with it and a kept one keeps its spacing.
				writer.write(attribute.group());
			}
		}
		// Copies the trailing spaces, slashes, and bracket unchanged, so a self-closing />
		// survives.
		writer.write(text, token.end(3), token.end() - token.end(3));
	}

	/**
	 * A null user agent counts as every browser.
	 */
	private boolean isAgent(String browser)
	{
		// A plain case-sensitive substring test.
		return null == httpUserAgent || httpUserAgent.contains(browser);
	}

}
