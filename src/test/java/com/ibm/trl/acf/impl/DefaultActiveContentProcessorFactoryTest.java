package com.ibm.trl.acf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.api.ProcessorTypeNotSupportedException;
import com.ibm.trl.acf.api.RuleSetNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.SAXException;

public class DefaultActiveContentProcessorFactoryTest
{
	private final DefaultActiveContentProcessorFactory factory = new DefaultActiveContentProcessorFactory();

	private static String process(ActiveContentProcessor acp, String text)
			throws Exception
	{
		StringWriter writer = new StringWriter();
		acp.process(new StringReader(text), writer);
		return writer.toString();
	}

	private String process(String contentType, String text) throws Exception
	{
		return process(factory.getActiveContentProcessor(contentType), text);
	}

	@Test
	public void htmlDropsActiveContent() throws Exception
	{
		assertEquals("<p>Hi <a>a</a></p><b>end</b>", process("text/html",
				"<p onclick=\"x()\">Hi <a href=\" JavaScript:go()\">a</a></p><script>alert(1)</script><!-- c --><b>end</b>"));
		// Unquoted and unspaced attributes, void and stray end tags of listed elements.
		assertEquals("<img src=x x=><a href='a>b'>1 < 2</a>xy", process("text/html",
				"<img src=x onerror=alert(1) x=><a href='a>b'onmouseover=y src=vbscript:z>1 < 2</a>x<meta content=0></IFRAME>y<!-- open"));
	}

	@Test
	public void namesMatchIgnoringCaseOnlyInHtml() throws Exception
	{
		assertEquals("ok", process("text/html", "<SCRIPT>x</script >ok"));
		assertEquals("<SCRIPT>x</SCRIPT><p ONCLICK=y>", process(
				"application/xhtml+xml", "<SCRIPT>x</SCRIPT><p ONCLICK=y onclick=z>"));
		Properties properties = new Properties();
		properties.setProperty("acf.remove.elements", " B , i");
		assertEquals("<script>z</script>", process(factory.getActiveContentProcessor(
				"text/html", properties), "<b>x</b><I>y</I><script>z</script>"));
	}

	@Test
	public void styleCodeIsDroppedForItsBrowser() throws Exception
	{
		String text = "<p style=\"width:expression(alert(1))\"><p style='-moz-binding:url(x)'>";
		assertEquals("<p style=\"width:expression(alert(1))\"><p>", process(factory
				.getActiveContentProcessor("text/html", "Mozilla/5.0 Gecko/20100101"), text));
		assertEquals("<p><p style='-moz-binding:url(x)'>", process(factory
				.getActiveContentProcessor("text/html", "Mozilla/4.0 (compatible; MSIE 7.0)"), text));
	}

	@Test
	public void jsonFiltersStringValues() throws Exception
	{
		assertEquals("{\"<b>k</b>\": \"<b>hi</b>\", \"n\": [1, true, \"a \\\"q\\\" \\\\ b\"]}",
				process("application/json",
						"{\"<b>k</b>\": \"<b onmouseover=\\\"x()\\\">hi<\\/b><script>alert(1)<\\/script>\", \"n\": [1, true, \"a \\\"q\\\" \\\\ b\"]}"));
		assertEquals("{\"<script>\" : \"\\t\\u0001\u00e9/\\n\"}", process("text/json",
				"{\"<script>\" : \"\\t\\u0001\\u00E9\\/\\n\"}"));
	}

	@Test
	public void ruleSets() throws Exception
	{
		String form = "<form><input name=a></form>";
		assertEquals(form, process(factory.getActiveContentProcessor("text/html", null, "default"), form));
		assertEquals("[\"\"]", process(factory.getActiveContentProcessor("text/json", null, "strict"),
				"[\"" + form + "\"]"));
		assertEquals("The rule set nosuch is not found.", assertThrows(RuleSetNotFoundException.class,
				() -> factory.getActiveContentProcessor("text/html", null, "nosuch")).getMessage(Locale.ENGLISH));
	}

	@Test
	public void configStream() throws Exception
	{
		byte[] config = "<acf-config><config key=\"k\"><property name=\"acf.remove.elements\" value=\"iframe\"/></config></acf-config>"
				.getBytes("UTF-8");
		ByteArrayInputStream stream = new ByteArrayInputStream(config);
		assertEquals("<object>o</object>", process(factory.getActiveContentProcessor("text/html", null, "k",
				stream), "<iframe src=x></iframe><object>o</object>"));
		assertThrows(RuleSetNotFoundException.class, () -> factory.getActiveContentProcessor("text/json",
				null, "nosuch", new ByteArrayInputStream(config)));
		assertThrows(SAXException.class, () -> factory.getActiveContentProcessor("text/html", null, "k",
				new ByteArrayInputStream("<acf-config>".getBytes("UTF-8"))));
	}

	@Test
	public void contentTypes() throws Exception
	{
		assertEquals("The content type text/plain is not supported.", assertThrows(
				ContentTypeNotSupportedException.class,
				() -> factory.getActiveContentProcessor("text/plain")).getMessage(Locale.ENGLISH));
		factory.registerContentType("html", "text/x-fragment");
		assertEquals("", process("text/x-fragment", "<script>x</script>"));
		factory.registerContentType("JSON", "text/x-fragment");
		assertEquals("[\"\"]", process("text/x-fragment", "[\"<script>x</script>\"]"));
		factory.unregisterContentType("json", "text/x-fragment");
		assertThrows(ContentTypeNotSupportedException.class, () -> factory.getActiveContentProcessor("text/x-fragment"));
		assertThrows(ContentTypeNotSupportedException.class, () -> factory.registerContentType("json", "text/html"));
		assertThrows(ContentTypeNotSupportedException.class, () -> factory.unregisterContentType("html", "text/html"));
		assertEquals("The processor type xml is not supported.", assertThrows(
				ProcessorTypeNotSupportedException.class,
				() -> factory.registerContentType("xml", "text/x-fragment")).getMessage(Locale.ENGLISH));
	}

	@Test
	public void annotations() throws Exception
	{
		String start = factory.getStartAnnotation();
		assertTrue(start, start.matches("<!--acf:start:html:\\d{16}-->"));
		assertEquals(start.replace("start:html", "end:json"), factory.getEndAnnotation("json"));
		start = factory.getStartAnnotation("json", 60, 8);
		assertTrue(start, start.matches("<!--acf:start:json:\\d{8}-->"));
		assertEquals(start.replace("start:json", "end:html"), factory.getEndAnnotation(60, 8));
		Properties properties = new Properties();
		properties.setProperty("acf.random.number.length.in.annotation", "10");
		properties.put("acf.random.number.expiration.in.annotation", Integer.valueOf(0));
		factory.init(properties);
		start = factory.getStartAnnotation();
		assertTrue(start, start.matches("<!--acf:start:html:\\d{10}-->"));
		assertNotEquals(start.replace("start", "end"), factory.getEndAnnotation());
	}

	@Test
	public void localizedMessage()
	{
		ActiveContentException e = new ProcessorTypeNotSupportedExceptionImpl("");
		e.initCause(new Exception("x"));
		assertEquals("The processor type x is not supported.", e.getMessage(Locale.ENGLISH));
		assertEquals(Locale.ENGLISH, e.getLocales().next());
	}

}
