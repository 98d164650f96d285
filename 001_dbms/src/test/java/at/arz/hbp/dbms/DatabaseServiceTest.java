/*
 * Launches DatabaseService as a separate JVM on the test's class path, working in a temporary
 * directory, and checks each command by its exit code and captured output. start builds the java
 * command and sends merged stdout and stderr to a numbered file out<N>.txt, so output(runs) reads
 * what the latest command printed. profile writes the hbp-dbms.profile settings into that
 * directory; the boolean variant first picks a free port. startInfoStop keeps one server process
 * alive while further commands run against it, then stops it and checks that it exited cleanly and
 * left its log behind.
 */
package at.arz.hbp.dbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DBMS controller run as users run it: its own java process in a working directory.
 */
class DatabaseServiceTest {

	@TempDir
	Path workDir;

	/**
	 * Counts launched processes. start increments it before naming the output file, so the first
	 * launch writes out1.txt and the Nth writes outN.txt.
	 */
	private int runs;

	private Process start(final String... args) throws IOException {
		final List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DatabaseService.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into the same file lets the tests find error messages such as "Illegal
		// program args length" through output(runs).
		return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(workDir.resolve("out" + ++runs + ".txt").toFile()).start();
	}

	private String output(final int run) throws IOException {
		return new String(Files.readAllBytes(workDir.resolve("out" + run + ".txt")));
	}

	/** Runs a command to its end and returns its exit code; its output is output(runs). */
	private int run(final String... args) throws Exception {
		final Process process = start(args);
		// The 60-second limit keeps a hanging command from blocking the suite. On timeout the
		// assertion fails with the arguments as its message before exitValue, which would throw on
		// a live process, is reached.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), Arrays.toString(args));
		return process.exitValue();
	}

	private void profile(final String... lines) throws IOException {
		Files.write(workDir.resolve("hbp-dbms.profile"), Arrays.asList(lines));
	}

	private void profile(final boolean encryption) throws IOException {
		final int port;
		// Port 0 lets the OS choose a free port. The socket is closed before the server starts, so
		// the port is only likely to be free, not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		profile("hbp.dbms.host = localhost", "hbp.dbms.port = " + port, "hbp.dbms.encryption = " + encryption,
				"hbp.dbms.dataDir = " + workDir.resolve("DB"), "hbp.dbms.timeout.init = 60",
				"hbp.dbms.keyStorePassword = ks-secret");
	}

	@Test
	void versionPrintsMainVersionAndBuildTime() throws Exception {
		assertEquals(0, run("version"));
		// Expects the main version, a slash and a 13-digit millisecond build time, for example
		// 1.0.0/ followed by thirteen digits.
		assertTrue(output(runs).trim().matches("1\\.0\\.0/\\d{13}"), output(runs));
	}

	@Test
	void startInfoStop() throws Exception {
		profile(false);
		startInfoStop("start", "default");
	}

	@Test
	void startInfoStopInEncryptionMode() throws Exception {
		profile(true);
		final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-keystore", "HBPDbms.jks", "-storetype", "JKS", "-storepass", "ks-secret",
				"-keypass", "ks-secret", "-dname", "CN=localhost", "-keyalg", "RSA")
				.directory(workDir.toFile()).redirectErrorStream(true).start();
		// Reading keytool's output to the end before waitFor keeps it from blocking on a full
		// pipe. The store password matches hbp.dbms.keyStorePassword written by profile(true).
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		// The encryption case starts the server with startDeamon rather than start; both must
		// print the same readiness line.
		startInfoStop("startDeamon", "encryption");
	}

	private void startInfoStop(final String startCommand, final String mode) throws Exception {
		final Process server = start(startCommand);
		// Holds this server's output index, because each later run call advances runs.
		final int serverRun = runs;
		try {
			final long deadline = System.currentTimeMillis() + 60000;
			// Polls the server's output every 200 ms until it reports readiness. The loop fails
			// early if the process dies or 60 seconds pass.
			while (!output(serverRun).contains("Running with data dir")) {
				assertTrue(server.isAlive() && System.currentTimeMillis() < deadline, output(serverRun));
				Thread.sleep(200);
			}
			assertTrue(output(serverRun).contains("in " + mode + " mode"));

			// A second start while the server is up must refuse with 255 and say it is running.
			assertEquals(255, run("start"));
			assertTrue(output(runs).contains("running"), output(runs));

			assertEquals(0, run("info"));
			assertTrue(output(runs).contains("Derby Network Server Runtime Information"), output(runs));

			assertEquals(0, run("stop"));
			assertTrue(output(runs).contains("Shutdown may take a while"), output(runs));
			// stop only asks for shutdown; the server process itself must then exit with 0 within
			// 30 seconds.
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			assertTrue(output(serverRun).contains("Offline threshold reached"));
			assertTrue(Files.isRegularFile(workDir.resolve("dbms.log")));
		}
		finally {
			// Kills the server if an assertion failed first; after a normal exit it has no effect.
			server.destroy();
		}
	}

	@Test
	void errorPathsExitWith255() throws Exception {
		// Both no arguments and an unknown command such as restart end with 255.
		assertEquals(255, run());
		assertTrue(output(runs).contains("Illegal program args length"), output(runs));
		assertEquals(255, run("restart"));

		// No profile exists yet, so info fails while reading the settings.
		assertEquals(255, run("info"));
		assertTrue(output(runs).contains("Settings file reading failed"), output(runs));

		profile(false);
		assertEquals(255, run("stop"));
		assertTrue(output(runs).contains("not running"), output(runs));
		assertEquals(255, run("info"));
		assertTrue(output(runs).contains("not running"), output(runs));

		// With encryption on and no keystore in the working directory, start fails before serving.
		profile(true);
		assertEquals(255, run("start"));
		assertTrue(output(runs).contains("No such key store"), output(runs));
	}

	@Test
	void settingsErrorsNameTheKey() throws Exception {
		// dataDir is left out, and the error must name that key.
		profile("hbp.dbms.host = localhost", "hbp.dbms.port = 2771", "hbp.dbms.encryption = false");
		assertEquals(255, run("info"));
		assertTrue(output(runs).contains("Null value for key 'hbp.dbms.dataDir'"), output(runs));

		// A non-numeric port must surface as an IllegalArgumentException that names hbp.dbms.port.
		profile("hbp.dbms.host = localhost", "hbp.dbms.port = x2771", "hbp.dbms.encryption = false",
				"hbp.dbms.dataDir = " + workDir.resolve("DB"));
		assertEquals(255, run("info"));
		assertTrue(output(runs).contains("IllegalArgumentException: hbp.dbms.port"), output(runs));
	}
}
