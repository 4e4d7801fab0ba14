/*
 * Declares how callers obtain a processor for a content type, optionally narrowed by a user agent,
 * properties, a named rule set, or a config stream with a key. It also declares how content types
 * are mapped to processor types and how start and end annotations are produced. The HTML and JSON
 * processors' constructors take the same inputs, and HTMLAnnotationManager offers the same
 * annotation overloads.
 */
package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface ActiveContentProcessorFactory
{
	/**
	 * Processor type names; HTMLAnnotationManager uses the html one as the action block when none
	 * is given.
	 */
	String PROCESSOR_TYPE_HTML = "html";
	String PROCESSOR_TYPE_JSON = "json";

	ActiveContentProcessor getActiveContentProcessor(String contentType)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException;

	ActiveContentProcessor getActiveContentProcessor(String contentType,
			Properties acProperties) throws ContentTypeNotSupportedException,
			ActiveContentProcessorException;

	ActiveContentProcessor getActiveContentProcessor(String contentType,
			String httpUserAgent) throws ContentTypeNotSupportedException,
			ActiveContentProcessorException;

	ActiveContentProcessor getActiveContentProcessor(String contentType,
			String httpUserAgent, Properties acProperties)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException;

	/**
	 * In the HTML and JSON processors, only default and strict are known rule set names; any other
	 * raises RuleSetNotFoundException.
	 */
	ActiveContentProcessor getActiveContentProcessor(String contentType,
			String httpUserAgent, String ruleSetName)
			throws ContentTypeNotSupportedException, RuleSetNotFoundException;

	/**
	 * In the HTML and JSON processors, configKey picks the config element of the XML stream whose
	 * property children are used, which is why parser and IO exceptions are declared.
	 */
	ActiveContentProcessor getActiveContentProcessor(String contentType,
			String httpUserAgent, String configKey, InputStream configFileStream)
			throws ContentTypeNotSupportedException,
			ActiveContentProcessorException, IOException,
			ParserConfigurationException, SAXException;

	/**
	 * actionBlockType names a processor type such as html or json; a name like xml raises
	 * ProcessorTypeNotSupportedException.
	 */
	void unregisterContentType(String actionBlockType, String contentType)
			throws ProcessorTypeNotSupportedException,
			ContentTypeNotSupportedException;

	void registerContentType(String actionBlockType, String contentType)
			throws ProcessorTypeNotSupportedException,
			ContentTypeNotSupportedException;

	String getStartAnnotation();

	/**
	 * randomNumberExpiration is in seconds and randomNumberLength in digits, as
	 * HTMLAnnotationManager treats them.
	 */
	String getStartAnnotation(int randomNumberExpiration, int randomNumberLength);

	String getStartAnnotation(String actionBlock);

	String getStartAnnotation(String actionBlock, int randomNumberExpiration,
			int randomNumberLength);

	String getEndAnnotation();

	String getEndAnnotation(int randomNumberExpiration, int randomNumberLength);

	String getEndAnnotation(String actionBlock);

	String getEndAnnotation(String actionBlock, int randomNumberExpiration,
			int randomNumberLength);

}
