/*
 * Wraps log4j calls so every message carries a per-process random id and the calling method's
 * name, as "[id] method: message". The four level methods all delegate to log. getLogWriter adapts
 * a Logger into a PrintWriter, so output written by other code, such as the Derby server console,
 * ends up in the debug log.
 */
package at.arz.hbp.dbms;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Helper to simplify logging
 */
public class LogHelper {
	// short random id to tell log lines of different processes apart
	private static final String INSTANCE_ID = UUID.randomUUID().toString().substring(0, 8);
	
	public static final void debug(final Logger logger, final String method, final String message, final Throwable throwable) {
		log(logger, Priority.DEBUG_INT, method, message, throwable);
	}

	public static final void info(final Logger logger, final String method, final String message, final Throwable throwable) {
		log(logger, Priority.INFO_INT, method, message, throwable);
	}
	
	public static final void warn(final Logger logger, final String method, final String message, final Throwable throwable) {
		log(logger, Priority.WARN_INT, method, message, throwable);
	}
	
	public static final void error(final Logger logger, final String method, final String message, final Throwable throwable) {
		log(logger, Priority.ERROR_INT, method, message, throwable);
	}

	
	private static void log(final Logger logger, final int level, final String method, final String message, final Throwable throwable) {
		// Maps the int level back to a log4j Priority and falls back to DEBUG for an unknown
		// value.
		logger.log(Priority.toPriority(level, Priority.DEBUG), String.format("[%s] %s: %s", INSTANCE_ID, method, message),
				throwable);
	}
	
	public static final PrintWriter getLogWriter(final Logger logger, final String method) {
		// forwards everything written to the debug log
		final PrintWriter writer = new PrintWriter(new Writer() {
			
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				// Each chunk handed to write becomes its own debug entry, so one printed line may
				// span several log entries.
				debug(logger, method, new String(cbuf, off, len), null);
			}
			
			@Override
			public void flush() throws IOException {
				// empty
			}
			
			@Override
			public void close() throws IOException {
				// empty
			}
		});
		
		return writer;
	}
}
