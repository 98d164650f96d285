/*
 * Command-line entry point. main installs an uncaught exception handler that exits the process,
 * checks that the working directory is writable and then starts a separate thread. That thread
 * matches args[0] against the Command names and passes the result to execute, which dispatches to
 * a fresh DatabaseController. Failures in execute are wrapped and left uncaught on that thread, so
 * they reach the handler and fail ends the process with code -1. VERSION is built once during
 * class loading from the manifest section named by DBMS_VERSION_ID.
 */
package at.arz.hbp.dbms;

import at.arz.hbp.dbms.data.Command;
import at.arz.hbp.dbms.util.BuildVersion;
import at.arz.hbp.dbms.util.FileUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <u>Runs DatabaseController inside internal thread</u><br>
 * <p>
 * args[0] is the command name (see {@link Command}).
 */
public class DatabaseService {
	private static final Logger LOGGER = LogManager.getLogger(DatabaseService.class);
	/**
	 * System properties listed in the runtime summary that is logged at start.
	 */
	private static final Collection<String> RUNTIME_PROPERTY_KEYS =
            Collections.unmodifiableCollection(Arrays.asList("derby.language.statementCacheSize",
                    "derby.storage.pageCacheSize", "os.name", "os.version", "os.arch", "java.version"));
	private static final String DBMS_VERSION_ID = "at.arz.hbp.dbms";
	/**
	 * Formatted as "<main version>/<build date in epoch millis>".
	 */
	private static final String VERSION;

	static {
		final ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		final BuildVersion version = new BuildVersion(classLoader, DBMS_VERSION_ID);
		final BuildVersion.VersionAttributes versionAttributes = version.getVersionAttributes(DBMS_VERSION_ID);
		// With no such manifest section, class initialization fails, so no command runs at all.
		if (versionAttributes == null) {
			throw new IllegalStateException(String.format("No such MANIFEST.MF/version section: %s",
					DBMS_VERSION_ID));
		}
		else {
			VERSION = String.format("%s/%s", versionAttributes.getMainVersion(), versionAttributes
					.getBuildDate().getTime());
		}
	}

	final void execute(final Command command) {
		final String method = "execute(Command)";
		LogHelper.debug(LOGGER, method, "command=" + command, null);
		try {
			final DatabaseController controller = new DatabaseController();
			switch (command) {
			case start:
			// startDeamon runs the same code as start; only the logged label changes from CONSOLE
			// to DAEMON.
			case startDeamon:
				final String rtInfo = getRTInfo();
				final String deamonInfo = command == Command.startDeamon ? "DAEMON" : "CONSOLE";
				LogHelper.info(LOGGER, method, String.format("Starting[%s] %s (%s, %s)", deamonInfo,
						VERSION, controller.getVersionString(), rtInfo), null);
				controller.start();
				break;
			case stop:
				LogHelper.info(LOGGER, method, String.format("Stopping %s", VERSION), null);
				controller.stop();
				break;
			case info:
				LogHelper.info(LOGGER, method, String.format("Info %s", VERSION), null);
				controller.getRuntimeInfo();
				break;
			case version:
				System.out.println(VERSION);
				break;
			default:
				// Reached only for enum constants without a case here. A null command instead
				// throws NullPointerException at the switch, which the catch below wraps as well.
				throw new UnsupportedOperationException(String.format("Unsupported command '%s'", command));
			}
		}
		catch (Exception e) {
			throw new IllegalStateException("Executing failed", e);
		}
	}

	private static String getRTInfo() {
		final StringBuilder sb = new StringBuilder("RT info");
		try {
			for (final String key : RUNTIME_PROPERTY_KEYS) {
				final String value = System.getProperty(key);
				// A missing property prints as "null" rather than being skipped.
				sb.append(String.format(" | %s=%s | ", key, value));
			}
		}
		catch (Exception e) {
			LOGGER.error("getRTInfo#properties failure", e);
		}
		try {
			final List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
			for (final String inputArg : inputArgs) {
				// Only heap size, file encoding and java.security JVM arguments are added to the
				// summary.
				if (inputArg.startsWith("-Xmx") || inputArg.startsWith("-Dfile.encoding")
						|| inputArg.startsWith("-Djava.security")) {
					sb.append(String.format(" | %s | ", inputArg));
				}
			}
		}
		catch (Exception e) {
			LOGGER.error("getRTInfo#inputArgs failure", e);
		}
		return sb.toString();
	}

	public static void main(final String[] args) {
		final String method = "main()";
		try {
			// any uncaught exception terminates the process
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable e) {
					fail(String.format("UE[%s]", t.getName()), e);
				}
			});

			final File workDir = new File(System.getProperty("user.dir"));
			FileUtils.assertWriteAccess(workDir);

			LogHelper.debug(LOGGER, method, "args=" + Arrays.toString(args), null);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (args.length < 1) {
						throw new IllegalArgumentException("Illegal program args length");
					}
					// Names must match the enum constants exactly, including case. An unknown or
					// mismatched name leaves command null.
					Command command = null;
					final List<Command> supportedCommands = Arrays.asList(Command.values());
					for (Command supportedCommand : supportedCommands) {
						if (supportedCommand.name().equals(args[0])) {
							command = supportedCommand;
							break;
						}
					}
					new DatabaseService().execute(command);
				}
			}, "DBMSService");
			// main returns at once. The non-daemon worker thread keeps the JVM running, which
			// includes the time start spends blocked.
			thread.start();
		}
		catch (Exception e) {
			fail("main", e);
		}
	}

	/**
	 * Shared by main and the uncaught handler. It logs the failure with its tag and ends the whole
	 * VM with code -1.
	 */
	static void fail(String tag, Throwable e) {
		final String method = "fail()";
		final int code = -1;
		LogHelper.error(LOGGER, method, String.format("DBMS failure (%s). Exiting with code %s", tag, code), e);
		System.exit(code);
	}
}
