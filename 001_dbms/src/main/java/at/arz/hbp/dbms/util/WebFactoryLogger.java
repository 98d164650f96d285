package at.arz.hbp.dbms.util;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;

/**
 * Wraps a log4j Logger so every message is written as "functionName: message". Level, NDC and MDC
 * values come from log4j directly.
 */
public class WebFactoryLogger {

	protected Logger logger = null;

    /**
     * Priority-Level ALL
     */
    public static final int ALL_INT= Integer.MIN_VALUE;
    /**
     * Priority-Level DEBUG
     */
    public static final int DEBUG_INT= 10000;
    /**
     * Priority-Level ERROR
     */
    public static final int ERROR_INT= 40000;
    /**
     * Priority-Level FATAL
     */
    public static final int FATAL_INT= 50000;
    /**
     * Priority-Level INFO
     */
    public static final int INFO_INT= 20000;
    /**
     * Priority-Level OFF
     */
    public static final int OFF_INT= Integer.MAX_VALUE;
    /**
     * Priority-Level WARN
     */
    public static final int WARN_INT= 30000;

	/**
	 * Category prefixes let the log4j configuration route all user or security loggers as a group,
	 * whatever service name follows.
	 */
	private static final String LOG_CATEGORY_PREFIX_USER = "USER.";

	private static final String LOG_CATEGORY_PREFIX_SECURITY = "SECURITY.";

    /**
     * Initialize a Logger with a Class-Identifier.
     *
     * @param	component	Class-Identifier.
     */
	public WebFactoryLogger(Class<?> component) {
		logger = LogManager.getLogger(component);
	}

    /**
     * Initialize a Logger with a Logname.
     *
     * @param	componentName	Logname.
     */
	public WebFactoryLogger(String componentName) {
		logger = LogManager.getLogger(componentName);
	}

    /**
     * Create a user logger
     * @param strServiceName the name of the Service for a this logger
     * @return the logger for the category "USER." + strServiceName
     */
    public static WebFactoryLogger createUserLogger(String strServiceName) {
    	// A null service name still gives a category, "USER.null". Each call returns a new
    	// wrapper, but log4j hands back the same Logger for the same category name.
    	WebFactoryLogger wl = new WebFactoryLogger(LOG_CATEGORY_PREFIX_USER + strServiceName);
        return wl;
    }
    public static WebFactoryLogger createUserLogger(Class<?> clazz) {
    	// Uses the fully qualified class name, so the category becomes for example
    	// "USER.com.example.Foo".
    	return createUserLogger(clazz.getName());
    }
    
    /**
     * Create a security logger
     * @param strServiceName the name of the Service for a this logger
     * @return the logger for the category "SECURITY." + strServiceName
     */
    public static WebFactoryLogger createSecurityLogger(String strServiceName) {
    	WebFactoryLogger wl = new WebFactoryLogger(LOG_CATEGORY_PREFIX_SECURITY + strServiceName);
        return wl;
    }
    public static WebFactoryLogger createSecurityLogger(Class<?> clazz) {
    	return createSecurityLogger(clazz.getName());
    }

    /**
     * Print a debug-log-message.
     *
     * @param	functionName	Name of the logging-method.
     * @param	message	Message to log.
     */
    public void debug(String functionName, Object message) {
        // The guard skips building the message string when DEBUG is off. The other levels
        // concatenate even when their level is disabled.
        if(logger.isDebugEnabled()) {
            // String.valueOf turns a null message into "null" instead of throwing.
            logger.debug(functionName + ": " + String.valueOf(message));
        }
    }

    /**
     * Print a debug-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     * @param	throwable	Exception to log
     */
    public void debug(String functionName, Object message, Throwable throwable) {
        if(logger.isDebugEnabled()) {
            logger.debug(functionName + ": " + String.valueOf(message), throwable);
        }
    }

    /**
     * Print a error-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     */
	public void error(String functionName, Object message) {
		logger.error(functionName + ": "
					 + String.valueOf(message));
	}
    /**
     * Print a error-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     * @param	throwable	Exception to log
     */
	public void error(String functionName, Object message, Throwable throwable) {
		logger.error(functionName + ": "
					 + String.valueOf(message), throwable);
	}

    /**
     * Print a info-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     */
    public void info(String functionName, Object message) {
		logger.info(functionName + ": "
					 + String.valueOf(message));
	}
    /**
     * Print a info-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     * @param	throwable	Exception to log
     */
    public void info(String functionName, Object message, Throwable throwable) {
		logger.info(functionName + ": "
					 + String.valueOf(message), throwable);
	}

    /**
     * Print a fatal -log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     * @param	throwable	Exception to log
     */
	public void fatal(String functionName, Object message, Throwable throwable) {
		logger.fatal(functionName + ": "
					 + String.valueOf(message), throwable);
	}
    /**
     * Print a fatal -log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     */
	public void fatal(String functionName, Object message) {
		logger.fatal(functionName + ": "
					 + String.valueOf(message));
	}
    /**
     * Print a warn-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     */
	public void warn(String functionName, Object message) {
		logger.warn(functionName + ": "
					 + String.valueOf(message));
	}
    /**
     * Print a warn-log-message
     * @param	functionName	Name of the logging-method
     * @param	message	Message to log
     * @param	throwable	Exception to log
     */
	public void warn(String functionName, Object message, Throwable throwable) {
		logger.warn(functionName + ": "
					 + String.valueOf(message), throwable);
	}

    public void log(int intLevel, String functionName, Object message, Throwable throwable) {
        logger.log(Level.toLevel(intLevel), functionName + ": "
                         + String.valueOf(message), throwable);
    }
    public void log(int intLevel, String functionName, String message) {
        // Plain concatenation also prints a null message as "null". Unlike the other overloads,
        // log(int, String) adds no function-name prefix.
        logger.log(Level.toLevel(intLevel), functionName + ": " + message);
    }
    public void log(int level, String message) {
        logger.log(Level.toLevel(level), message);
    }

    /**
     * Is the log-level for this logger set enabled for debugging?
     * <p>
     * It is intended to be used by expensive debug statements. Such as
     * <p>
     * <code>if(logger.isDebugEnabled()) {<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;String message = expensiveOperation(o1, o2, o3);<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;logger.debug("theFunction", message);<br>
     * }</code>
     * <p>
     * This check can be skipped if the log-lever is generally above debug-level.
     * @return <code>true</code> if this logger is enabled for debug,
     * <code>false</code> otherwise.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }


    /**
     * Is the log-level for this logger set enabled for info?
     * <p>
     * It is intended to be used by expensive info statements. Such as
     * <p>
     * <code>if(logger.isInfoEnabled()) {<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;String message = expensiveOperation(o1, o2, o3);<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;logger.info("theFunction", message);<br>
     * }</code>
     * <p>
     * This check can be skipped if the log-lever is generally above info-level.
     * @return <code>true</code> if this logger is enabled for info,
     * <code>false</code> otherwise.
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * Is the log-level for this logger set enabled for priority
     * <p>
     * It is intended to be used by expensive info statements. Such as
     * <p>
     * <code>if(logger.isEnabledFor(priority)) {<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;String message = expensiveOperation(o1, o2, o3);<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;logger.info("theFunction", message);<br>
     * }</code>
     * <p>
     * This check can be skipped if the log-lever is generally above info-level.
     * @param intLevel - on of the WebFactoryLogger.XXX_INT
     * @return <code>true</code> if this logger is enabled for the priority,
     * <code>false</code> otherwise.
     */
    public boolean isEnabledFor(int intLevel) {
        return logger.isEnabledFor(Level.toLevel(intLevel));
    }

    /**
     * write the starting time of the Method to the log
     * @param functionName
     * @return startTime (actual timestamp) of the method in milliseconds. Use this value
     * to calculate the methods execution time.
     */
    public long startMethod(String functionName) {
        // The timestamp is returned even when DEBUG is off, so callers can always pass it to
        // endMethod.
        debug(functionName, "Method started.");
        return System.currentTimeMillis();
    }
    /**
     * write the end of the Method to the log
     * @param functionName
     * @param startTime (actual timestamp) in milliseconds of the method. Use this value
     * to calculate the methods execution time.
     */
    public void endMethod(String functionName, long startTime) {
        // A start time of zero or less means "not measured", so no duration is computed from it.
        if(startTime <= 0) {
            debug(functionName, "Method finished. (No startTime given)");
        } else {
            // Example: a start of 1000 and a current time of 1250 log "Method finished in 250 ms."
            long methodExecutionTime = System.currentTimeMillis() - startTime;
            debug(functionName, "Method finished in " + methodExecutionTime + " ms.");
        }
    }

    /**
     * write the starttime of the Subroutine to the log
     * @param functionName
     * @return startTime (actual timestamp) of the subroutine in milliseconds. Use this value
     * to calculate the execution time.
     */
    public long startSubroutine(String functionName) {
    	return startMethod(functionName);
    }
    /**
     * write the end of the Subroutine to the log
     * @param functionName
     * @param startTime (actual timestamp) in milliseconds of the subroutine. Use this value
     * to calculate the execution time.
     */
    public void endSubroutine(String functionName, long startTime) {
    	endMethod(functionName, startTime);
    }

    /**
     * Pushes a process-identifier into the NDC (nested diagnostic context)
     * which will then be printed out in every log-output
     * @param strVerfueger The process-identifier to be added to the NDC
     */
    public void initNDC(String strVerfueger) {
        // The process name is passed as null, so the pushed entry reads "processName = null:"
        // followed by the identifier.
        initNDC(null, strVerfueger);
    }
    /**
     * Pushes a process-identifier into the NDC (nested diagnostic context)
     * which will then be printed out in every log-output
     * @param processName
     * @param verfueger The process-identifier to be added to the NDC
     */
    public void initNDC(String processName, int verfueger) {
    	// Example: ("Batch", 42) pushes "processName = Batch:verfueger=42".
    	initNDC(processName,"verfueger=" + verfueger);
    }
    /**
     * Pushes a process-identifier into the NDC (nested diagnostic context)
     * which will then be printed out in every log-output
     * @param processName
     * @param strVerfueger The process-identifier to be added to the NDC
     */
    public void initNDC(String processName, String strVerfueger) {
    	// NDC is held per thread and shared by all loggers. Each push should be popped, or cleared
    	// or removed, on the same thread, or the entry stays on every later message from that
    	// thread.
    	NDC.push("processName = "
				 + processName
				 + ":" + strVerfueger);
    }
    public void clearNDC () {
    	NDC.clear();
    }
    public void removeNDC () {
    	// Drops the whole context of the current thread, not just the top entry. Use this before a
    	// pooled thread is reused.
    	NDC.remove();
    }

    public void pushNDC (String value) {
    	NDC.push(value);
    }

    public String popNDC () {
    	return NDC.pop();
    }
    
    public String peekNDC () {
    	return NDC.peek();
    }

	public final void pushMDC (String key, Object data) {
		// MDC is also held per thread and shared by all loggers. The key stays set until clearMDC
		// is called with the same key on the same thread.
		MDC.put(key, data);
	}

	public final void clearMDC (String key) {
		MDC.remove(key);
	}
	
	/**
	 * Lesbarer Name für diesen logger
	 */
	public String getName(){
		return logger.getName();
	}
	
}
