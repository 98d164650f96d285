package at.arz.hbp.dbms;

import at.arz.hbp.dbms.data.Settings;
import at.arz.hbp.dbms.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.security.Policy;
import java.util.HashMap;
import java.util.Map;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.tools.sysinfo;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *         <u>Controls Derby database</u><br>
 *         <p>
 *         <ul>
 *         <li>start: starts the network server and blocks until it has been shut down
 *         <li>stop: shuts down server
 *         <li>info: get DBMS run-time information
 *         <li>&lt;ctrl-c&gt;: shuts down server (runtime shutdown hook)
 *         </ul>
 */
public final class DatabaseController {
    static final Logger LOGGER = LogManager.getLogger(DatabaseController.class);
    /**
     * Timeout in seconds; start multiplies it by 1000 before use, so the default allows 60000 ms
     * for the first successful ping.
     */
    private static final Long DEFAULT_INIT_TIMEOUT = new Long("60");
    /**
     * Number of consecutive failed pings after which waitUntilShutdown treats the server as gone.
     */
    private static final int DEFAULT_ERROR_THRESHOLD = 3;

    private Settings settings;
    /**
     * Created in initOnce after the system properties are set. start, stop, getRuntimeInfo and the
     * shutdown hook all use it.
     */
    NetworkServerControl control;
    /**
     * Uses the configured port but a fixed loopback address whatever host is configured, so health
     * checks stay local.
     */
    NetworkServerControl loopbackControl;
    // set once initialization has completed
    private volatile boolean init = false;

    /**
     * Inits once with given settings
     */
    private synchronized void initOnce() {
        final String method = "initOnce()";
        try {
            // The flag is checked inside a synchronized method, so concurrent callers run the
            // setup once. If setup throws, init stays false and a later call starts over.
            if (!this.init) {
                this.settings = new Settings();

                final File dataDir = new File(this.settings.getDataDir());

                final Map<String, String> properties = new HashMap<String, String>();

                properties.put("derby.drda.host", this.settings.getHost());
                properties.put("derby.drda.portNumber", this.settings.getPort());
                properties.put("derby.system.home", dataDir.getAbsolutePath());
                // Turns on SQL authorization for the databases under derby.system.home.
                properties.put("derby.database.sqlAuthorization", "true");
                // add encryption properties
                if (this.settings.isEncryption()) {
                    // Resolved against the process working directory. With encryption on, a
                    // missing file aborts init before any property is set.
                    final File ks = new File("HBPDbms.jks");
                    if (!ks.isFile()) {
                        throw new IllegalStateException(String.format("No such key store '%s'", ks.getAbsolutePath()));
                    }
                    properties.put("javax.net.ssl.keyStore", ks.getAbsolutePath());
                    properties.put("javax.net.ssl.keyStorePassword", this.settings.getKeyStorePassword());
                    // Basic SSL mode for the network server, which uses the key store and password
                    // set just above.
                    properties.put("derby.drda.sslMode", "basic");
                }

                // set properties vm wide
                for (Map.Entry<String, String> property : properties.entrySet()) {
                    final String key = property.getKey();
                    final String value = property.getValue();
                    // Values of keys ending in "Password" are masked, so the key store password
                    // never appears in the debug log.
                    LogHelper.debug(LOGGER, method, String.format("Setting %s='%s'", key,
                            key.endsWith("Password") ? "***" : value), null);
                    // Must run before the NetworkServerControl instances are built below, because
                    // the server settings come from these properties.
                    System.setProperty(key, value);
                }
                // Reloads the security policy only after the new properties are in place.
                Policy.getPolicy().refresh();

                if (!dataDir.isDirectory()) {
                    if (!dataDir.mkdirs()) {
                        throw new IllegalStateException(String.format("Cannot create data dir '%s'",
                                dataDir.getAbsolutePath()));
                    }
                }
                FileUtils.assertWriteAccess(dataDir);

                this.control = new NetworkServerControl();
                // connected on loop interface
                this.loopbackControl = new NetworkServerControl("127.0.0.1", this.settings.getPort());

                // rename old derby.log to *.bck
                final File derbyLog = new File(dataDir.getAbsolutePath(), "derby.log");
                // stop and info also call initOnce, so a running server keeps its open log. The
                // previous log is kept as "<millis>-derby.bck".
                if (derbyLog.exists() && !isAlive()) {
                    // The rename happens only when no server answers, so it runs after isAlive can
                    // use loopbackControl.
                    derbyLog.renameTo(new File(dataDir.getAbsolutePath(), String.format("%s-derby.bck",
                            System.currentTimeMillis())));
                }

                // inited all controller settings!
                this.init = true;
                LogHelper.debug(LOGGER, method, "done", null);
            }
        }
        catch (Exception e) {
            // Wraps every setup failure, including the missing key store and data dir cases, so
            // callers get one exception type with the cause attached.
            throw new IllegalStateException("Controller init failed", e);
        }
    }

    /**
     * Pings using loop-back for server health
     */
    private boolean isAlive() {
        return isControlAlive(this.loopbackControl);
    }

    /**
     * Any exception from ping counts as "not alive". The failure is logged only at debug level,
     * because failed pings are normal while the server starts or stops.
     */
    static boolean isControlAlive(NetworkServerControl control) {
        final String method = "isControlAlive()";
        boolean alive = true;
        try {
            control.ping();
        }
        catch (Exception e) {
            // better only problems on debug level
            LogHelper.debug(LOGGER, method, "Ping failure", e);
            alive = false;
        }
        return alive;
    }

    /**
     * Runs console based controller
     *
     * @throws Exception
     */
    public void start() throws Exception {
        final String method = "start()";

        initOnce();

        // Refuses to start when something already answers pings on the loopback address and port.
        assertAliveState(false);

        final PrintWriter writer = LogHelper.getLogWriter(LOGGER, method + ">console");
        // Server console output is routed through a writer that turns each write into a debug log
        // entry.
        this.control.start(writer);

        LogHelper.debug(LOGGER, method, "started", null);

        /*
         * wait until the server answers pings
         */
        Long startTimeOut;
        try {
            // If the setting cannot be read, for example because it is missing or malformed, the
            // 60 second default is used.
            startTimeOut = this.settings.getInitTimeOut();
        }
        catch (Exception e) {
            // default
            LogHelper.info(LOGGER, method, "Using default init timeout threshold: " + DEFAULT_INIT_TIMEOUT, e);
            startTimeOut = DEFAULT_INIT_TIMEOUT;
        }
        startTimeOut *= 1000;
        final long start = System.currentTimeMillis();
        while (!isAlive()) {
            sleep(250);
            // check for TO
            if (System.currentTimeMillis() - startTimeOut > start) {
                throw new IllegalStateException(String.format(
                        "TO/threshold error, controller not started within %s ms", startTimeOut));
            }
        }

        LogHelper.info(LOGGER, method, String.format(
                "Running with data dir '%s' in %s mode. Please use <stop command> for shutdown", this.settings
                        .getDataDir(), this.settings.isEncryption() ? "encryption" : "default"), null);

        // if in console mode: shutdown with ctrl+c
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean alive = false;
                    // The hook pings with the main control, not the loopback one. It shuts down
                    // only a server that still answers, so after a normal stop it does nothing.
                    if (control != null) {
                        alive = isControlAlive(control);
                    }
                    if (alive) {
                        control.shutdown();
                        LogHelper.info(LOGGER, method, "Shutdown from runtime hook!", null);
                    }
                }
                catch (Exception e) {
                    LogHelper.error(LOGGER, method, "Shutdown hook failure", e);
                }
            }
        }, "DatabaseController-shutdown-hook"));

        int errorThreshold;
        // A configured threshold overrides the default of 3 consecutive failed pings.
        if (this.settings.hasErrorThreshold()) {
            errorThreshold = this.settings.getErrorThreshold();
        }
        else {
            errorThreshold = DEFAULT_ERROR_THRESHOLD;
        }

        // Keeps start, and so the calling thread, blocked until the server has stopped answering
        // pings.
        waitUntilShutdown(errorThreshold);
    }

    /**
     * It queries Derby DBMS for version
     *
     * @return DBMS version
     */
    public String getVersionString() {
        // Reads Derby's own product, version and build data and does not need initOnce.
        return String.format("%s: %s (%s)", sysinfo.getProductName(), sysinfo.getVersionString(),
                sysinfo.getBuildNumber());
    }

    /**
     * Starts console based controller shutdown
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        final String method = "stop()";

        initOnce();

        // server must be running
        assertAliveState(true);

        // Returns once the shutdown request is sent, before the server has finished, so the
        // message below points to the log for completion.
        this.control.shutdown();

        final File logFile = new File("dbms.log");
        LogHelper.info(LOGGER, method,
                String.format("Shutdown may take a while, please check log file (%s) for completion...",
                        logFile.getAbsolutePath()), null);
    }

    /**
     * Gets DBMS run-time information
     *
     * @throws Exception
     */
    public void getRuntimeInfo() throws Exception {
        final String method = "getRuntimeInfo()";

        initOnce();

        // server must be running
        assertAliveState(true);

        // The runtime text Derby returns is written to the info log, not to standard output.
        LogHelper.info(LOGGER, method, this.control.getRuntimeInfo(), null);
    }

    private void sleep(long millis) {
        final String method = "wait(long)";
        try {
            // An interrupt is logged and swallowed, so the polling loops simply continue with the
            // next ping.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            LogHelper.error(LOGGER, method, "Sleeping interrupted", e);
        }
    }

    /**
     * Throws when the ping result differs from the expected state. For example,
     * assertAliveState(false) with a live server throws "... running", and assertAliveState(true)
     * with no server throws "... not running".
     */
    private void assertAliveState(boolean alive) {
        final boolean isAlive = isAlive();
        if (!isAlive && alive || isAlive && !alive) {
            throw new IllegalStateException(String.format("Conroller [%s: %s] %s running",
                    this.settings.getHost(), this.settings.getPort(), isAlive ? "" : "not"));
        }
    }

    /**
     * blocks until server has been shutdown
     *
     * @param errorThreshold number of consecutive failed pings that counts as shutdown
     */
    private void waitUntilShutdown(int errorThreshold) {
        final String method = "waitUntilShutdown()";
        // wait until shutdown
        int errors = 0;
        // The body runs at least once, so a threshold of 0 or less returns after a single
        // one-second check.
        do {
            sleep(1000); // do NOT busy wait!
            if (!isAlive()) {
                errors++;
                LogHelper.info(LOGGER, method, String.format(
                        "Ping error#%s/%s; shutdown in progress?", errors, errorThreshold), null);
            }
            else {
                // Any successful ping resets the count, so only consecutive failures matter. With
                // a threshold of 3 the method returns after about three seconds without answers.
                errors = 0;
            }
        }
        // after few error pings assume real shutdown
        while (errors < errorThreshold);

        LogHelper.info(LOGGER, method,
                String.format("Offline threshold reached (%s/%s) - exiting now!", errors, errorThreshold), null);
    }
}
