/*
 * Builds active-content processors by matching a content type to either a JSON or an HTML
 * processor, using a static table that holds one set of content types per processor kind. The four
 * built-in types are fixed, and registerContentType and unregisterContentType add or drop extra
 * types at run time. Each getActiveContentProcessor overload checks the JSON set first, then the
 * HTML set, and otherwise throws ContentTypeNotSupportedExceptionImpl. The annotation methods pass
 * straight through to HTMLAnnotationManager, and init sets that manager's default random number
 * expiration and length from properties. The table is static, so a registration made through one
 * factory is seen by every instance in the class loader.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.api.ProcessorTypeNotSupportedException;
import com.ibm.trl.acf.api.RuleSetNotFoundException;
import com.ibm.trl.acf.impl.html.HTMLActiveContentProcessor;
import com.ibm.trl.acf.impl.html.HTMLAnnotationManager;
import com.ibm.trl.acf.impl.json.JSONActiveContentProcessor;
import com.ibm.trl.acf.spi.ActiveContentProcessorFactorySPI;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Serves both the public factory API and the SPI, which adds the registration calls and init.
 */
public class DefaultActiveContentProcessorFactory implements
		ActiveContentProcessorFactory, ActiveContentProcessorFactorySPI
{
	private static final String CLS;
	private static final Logger logger;
	/**
	 * Comes from the logger's resource bundle and supplies the patterns for every exception
	 * message this class builds.
	 */
	private static ResourceBundle bundle;
	private static final int INT_PROCESSOR_TYPE_COUNT = 2;
	private static final int INT_PROCESSOR_TYPE_HTML = 0;
	private static final int INT_PROCESSOR_TYPE_JSON = 1;
	private static final String CONTENT_TYPE_TEXT_HTML;
	private static final String CONTENT_TYPE_APPLICATION_XHTML;
	private static final String CONTENT_TYPE_TEXT_JSON;
	private static final String CONTENT_TYPE_APPLICATION_JSON;
	private static final String PROPERTY_RANDOM_NUMBER_LENGTH_IN_ANNOTATION;
	private static final String PROPERTY_RANDOM_NUMBER_EXPIRATION_IN_ANNOTATION;
	/**
	 * Holds the built-in types; registerContentType and unregisterContentType reject them, so they
	 * cannot be moved or removed.
	 */
	private static final List CONTENT_TYPES_BY_DEFAULT;
	/**
	 * Indexed by INT_PROCESSOR_TYPE_HTML and INT_PROCESSOR_TYPE_JSON, which must stay below
	 * INT_PROCESSOR_TYPE_COUNT; the sets are changed at run time by the registration calls.
	 */
	private static final Set[] CONTENT_TYPES_BY_PT;

	static {
		CLS = DefaultActiveContentProcessorFactory.class.getName();
		// Binds the logger to the named resource bundle, which the next line reads back for
		// message lookup.
		logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
		bundle = logger.getResourceBundle();
		CONTENT_TYPE_TEXT_HTML = "text/html".intern();
		CONTENT_TYPE_APPLICATION_XHTML = "application/xhtml+xml".intern();
		CONTENT_TYPE_TEXT_JSON = "text/json".intern();
		CONTENT_TYPE_APPLICATION_JSON = "application/json".intern();
		PROPERTY_RANDOM_NUMBER_LENGTH_IN_ANNOTATION = "acf.random.number.length.in.annotation"
				.intern();
		PROPERTY_RANDOM_NUMBER_EXPIRATION_IN_ANNOTATION = "acf.random.number.expiration.in.annotation"
				.intern();
		List list = new ArrayList(10);
		list.add(CONTENT_TYPE_TEXT_HTML);
		list.add(CONTENT_TYPE_APPLICATION_XHTML);
		list.add(CONTENT_TYPE_TEXT_JSON);
		list.add(CONTENT_TYPE_APPLICATION_JSON);
		CONTENT_TYPES_BY_DEFAULT = Collections.unmodifiableList(list);
		CONTENT_TYPES_BY_PT = new Set[INT_PROCESSOR_TYPE_COUNT];
		// Each single add, remove or contains on these sets is synchronized, because lookups and
		// registrations share the static table.
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML] = Collections
				.synchronizedSet(new HashSet());
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML]
				.add(CONTENT_TYPE_TEXT_HTML);
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML]
				.add(CONTENT_TYPE_APPLICATION_XHTML);
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON] = Collections
				.synchronizedSet(new HashSet());
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON]
				.add(CONTENT_TYPE_TEXT_JSON);
		CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON]
				.add(CONTENT_TYPE_APPLICATION_JSON);

	}

	
	
	public ActiveContentProcessor getActiveContentProcessor(String contentType)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException
	{
		// Passes null for both the user agent and the properties, and the four-argument overload
		// accepts them as they are.
		return getActiveContentProcessor(contentType, null, (Properties) null);
	}

	
	public ActiveContentProcessor getActiveContentProcessor(
			String contentType, Properties acProperties)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException
	{
		return getActiveContentProcessor(contentType, null, acProperties);
	}

	
	public ActiveContentProcessor getActiveContentProcessor(
			String contentType, String httpUserAgent)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException
	{
		return getActiveContentProcessor(contentType, httpUserAgent,
				(Properties) null);
	}

	
	public ActiveContentProcessor getActiveContentProcessor(
			String contentType, String httpUserAgent, Properties acProperties)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "getActiveContentProcessor", new Object[]
			{
					contentType, httpUserAgent, acProperties
			});
		}
		ActiveContentProcessor acp = null;
		// JSON is tested before HTML, so "application/json" yields a JSON processor; a type in
		// neither set, including one never registered, falls through to the exception.
		if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].contains(contentType))
		{
			acp = new JSONActiveContentProcessor(httpUserAgent);
		}
		else if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML]
				.contains(contentType))
		{
			// Only the exact built-in XHTML type sets the flag: "application/xhtml+xml" gives
			// true, while "text/html" or a custom type registered for HTML gives false.
			boolean isXhtml = CONTENT_TYPE_APPLICATION_XHTML.equals(contentType);
			acp = new HTMLActiveContentProcessor(httpUserAgent, isXhtml,
					acProperties);
		}
		else
		{
			// The pattern from the bundle receives the rejected content type as its only argument.
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.contenttype.not.supported"),
							contentType);
			throw new ContentTypeNotSupportedExceptionImpl(errorMes);
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "getActiveContentProcessor", acp);
		}
		return acp;
	}

	
	/**
	 * Same dispatch as the Properties overload, but the rule set name goes to the processor
	 * constructor and no properties are passed on.
	 */
	public ActiveContentProcessor getActiveContentProcessor(final String contentType, final String httpUserAgent, final String ruleSetName)
			throws ContentTypeNotSupportedException, RuleSetNotFoundException
			{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "getActiveContentProcessor", new Object[]
			{
					contentType, httpUserAgent, ruleSetName
			});
		}
		ActiveContentProcessor acp = null;
		if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].contains(contentType))
		{
			acp = new JSONActiveContentProcessor(httpUserAgent, ruleSetName);
		}
		else if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML]
				.contains(contentType))
		{
			boolean isXhtml = CONTENT_TYPE_APPLICATION_XHTML.equals(contentType);
			acp = new HTMLActiveContentProcessor(httpUserAgent, ruleSetName, isXhtml);
		}
		else
		{
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.contenttype.not.supported"),
							contentType);
			throw new ContentTypeNotSupportedExceptionImpl(errorMes);
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "getActiveContentProcessor", acp);
		}
		return acp;
	}

	
	
	/**
	 * Passes the config key and stream to the chosen processor; IOException, parser and SAX
	 * exceptions are not caught here and reach the caller.
	 */
	public ActiveContentProcessor getActiveContentProcessor(
			String contentType, String httpUserAgent, String configKey, InputStream configFileStream)
			throws ContentTypeNotSupportedException, ActiveContentProcessorException, IOException, ParserConfigurationException, SAXException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "getActiveContentProcessor", new Object[]
			{
					contentType, httpUserAgent, configKey, configFileStream
			});
		}
		ActiveContentProcessor acp = null;
		if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].contains(contentType))
		{
			acp = new JSONActiveContentProcessor(httpUserAgent, configKey, configFileStream);
		}
		else if (CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML]
				.contains(contentType))
		{
			boolean isXhtml = CONTENT_TYPE_APPLICATION_XHTML.equals(contentType);
			acp = new HTMLActiveContentProcessor(httpUserAgent, configKey, configFileStream, isXhtml);
		}
		else
		{
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.contenttype.not.supported"),
							contentType);
			throw new ContentTypeNotSupportedExceptionImpl(errorMes);
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "getActiveContentProcessor", acp);
		}
		return acp;
	}
	
	
	public final void unregisterContentType(String actionBlockType,
			String contentType) throws ProcessorTypeNotSupportedException,
			ContentTypeNotSupportedException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "unregisterContentType", new Object[]
			{
					actionBlockType, contentType
			});
		}
		// The built-in check runs before the processor type check, so unregistering "text/html"
		// fails with ContentTypeNotSupportedException even when actionBlockType is unknown.
		if (CONTENT_TYPES_BY_DEFAULT.contains(contentType))
		{
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.in.unregistering.default.contenttype"),
							contentType);
			throw new ContentTypeNotSupportedExceptionImpl(errorMes);
		}
		// The processor type name is compared ignoring case, so "HTML" and "html" pick the same
		// set.
		if (PROCESSOR_TYPE_HTML.equalsIgnoreCase(actionBlockType))
		{
			// Removing a type that is not in the set changes nothing and throws nothing.
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML].remove(contentType);
		}
		else if (PROCESSOR_TYPE_JSON.equalsIgnoreCase(actionBlockType))
		{
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].remove(contentType);
		}
		else
		{
			String errorMes = MessageFormat.format(bundle
					.getString("exception.processortype.not.supported"),
					actionBlockType);
			throw new ProcessorTypeNotSupportedExceptionImpl(errorMes);
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "unregisterContentType");
		}
	}

	
	public final void registerContentType(String actionBlockType,
			String contentType) throws ProcessorTypeNotSupportedException,
			ContentTypeNotSupportedException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "registerContentType", new Object[]
			{
					actionBlockType, contentType
			});
		}
		// Rejects the built-in types first, for the same reason as in unregisterContentType.
		if (CONTENT_TYPES_BY_DEFAULT.contains(contentType))
		{
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.in.registering.default.contenttype"),
							contentType);
			throw new ContentTypeNotSupportedExceptionImpl(errorMes);
		}
		if (PROCESSOR_TYPE_HTML.equalsIgnoreCase(actionBlockType))
		{
			// The add and the remove from the other set keep a custom type in at most one set:
			// registering "text/x-foo" for JSON after HTML moves it out of the HTML set.
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML].add(contentType);
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].remove(contentType);
		}
		else if (PROCESSOR_TYPE_JSON.equalsIgnoreCase(actionBlockType))
		{
			// Mirror of the HTML branch; lookups test JSON first, but the removal keeps the sets
			// disjoint anyway.
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_JSON].add(contentType);
			CONTENT_TYPES_BY_PT[INT_PROCESSOR_TYPE_HTML].remove(contentType);
		}
		else
		{
			String errorMes = MessageFormat
					.format(bundle
							.getString("exception.processortype.not.supported"),
							actionBlockType);
			throw new ProcessorTypeNotSupportedExceptionImpl(errorMes);
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "registerContentType");
		}
	}

	
	public final String getStartAnnotation()
	{
		// All eight annotation methods forward their arguments unchanged to the static methods of
		// HTMLAnnotationManager.
		return HTMLAnnotationManager.getStartAnnotation();
	}

	
	/**
	 * The expiration and length are handed on without any range check in this class.
	 */
	public final String getStartAnnotation(int randomNumberExpiration,
			int randomNumberLength)
	{
		return HTMLAnnotationManager.getStartAnnotation(
				randomNumberExpiration, randomNumberLength);
	}

	
	public final String getStartAnnotation(String actionBlock)
	{
		return HTMLAnnotationManager.getStartAnnotation(actionBlock);
	}

	
	public final String getStartAnnotation(String actionBlock,
			int randomNumberExpiration, int randomNumberLength)
	{
		return HTMLAnnotationManager.getStartAnnotation(actionBlock,
				randomNumberExpiration, randomNumberLength);
	}

	
	public final String getEndAnnotation()
	{
		return HTMLAnnotationManager.getEndAnnotation();
	}

	
	public final String getEndAnnotation(int randomNumberExpiration,
			int randomNumberLength)
	{
		return HTMLAnnotationManager.getEndAnnotation(randomNumberExpiration,
				randomNumberLength);
	}

	
	public final String getEndAnnotation(String actionBlock)
	{
		return HTMLAnnotationManager.getEndAnnotation(actionBlock);
	}

	
	public final String getEndAnnotation(String actionBlock,
			int randomNumberExpiration, int randomNumberLength)
	{
		return HTMLAnnotationManager.getEndAnnotation(actionBlock,
				randomNumberExpiration, randomNumberLength);
	}

	
	/**
	 * Reads the two annotation settings from the properties and sets them through static calls on
	 * HTMLAnnotationManager rather than keeping them on this factory.
	 */
	public void init(Properties properties) throws ActiveContentException
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLS, "init", new Object[]
			{
				properties
			});
		}
		// A null Properties object leaves both defaults as they were.
		if (null != properties)
		{
			// Properties.get is used rather than getProperty, so non-String values such as an
			// Integer are also seen.
			Object obj = properties
					.get(PROPERTY_RANDOM_NUMBER_EXPIRATION_IN_ANNOTATION);
			// A missing key leaves that default unchanged; each key is handled on its own.
			if (null != obj)
			{
				int intValue;
				if (obj instanceof Integer)
				{
					intValue = ((Integer) obj).intValue();
				}
				else
				{
					// A value such as "30" becomes 30; text that is not an integer throws
					// NumberFormatException, which is unchecked and is not wrapped in
					// ActiveContentException.
					intValue = Integer.parseInt(obj.toString());
				}
				HTMLAnnotationManager
						.setDefaultRandomNumberExpiration(intValue);
			}
			obj = properties
					.get(PROPERTY_RANDOM_NUMBER_LENGTH_IN_ANNOTATION);
			if (null != obj)
			{
				int intValue;
				if (obj instanceof Integer)
				{
					intValue = ((Integer) obj).intValue();
				}
				else
				{
					intValue = Integer.parseInt(obj.toString());
				}
				// If the length is malformed, the expiration set above has already been applied,
				// because the two settings are written one after the other.
				HTMLAnnotationManager.setDefaultRandomNumberLength(intValue);
			}
		}
		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(CLS, "init");
		}
	}

}
