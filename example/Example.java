/*
 * Filters standard input to standard output, both read and written as UTF-8, with the processor
 * the factory returns for the content type named in the first argument.
 */
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.impl.DefaultActiveContentProcessorFactory;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Prints standard input filtered by the factory's processor for a content type and, when one is
 * named, a rule set.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		DefaultActiveContentProcessorFactory factory = new DefaultActiveContentProcessorFactory();
		// A second argument is passed as the rule set name, with a null user agent.
		ActiveContentProcessor acp = 1 < args.length ? factory
				.getActiveContentProcessor(args[0], null, args[1]) : factory
				.getActiveContentProcessor(args[0]);
		Writer writer = new OutputStreamWriter(System.out, "UTF-8");
		acp.process(new InputStreamReader(System.in, "UTF-8"), writer);
		// process closes neither stream, so the writer's buffered output must be flushed here or
		// it may never reach standard output.
		writer.flush();
	}

}
