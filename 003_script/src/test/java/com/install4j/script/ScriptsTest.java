/*
 * Runs numbered installer scripts through InstallerHost.step, which splits each step string into
 * kind, class and argument and builds the argument array that kind expects. All steps in a test
 * share one variable map and one HostForm, so a value a script sets stays visible to later steps
 * and assertions. Dialog answers are fed through System.in, and printed messages are captured from
 * System.out. os.name is overridden to drive the platform checks, and tearDown restores it along
 * with both streams.
 */
package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.runtime.installer.helper.HostContext;
import com.install4j.runtime.installer.helper.HostForm;
import com.install4j.runtime.installer.helper.InstallerHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer scripts, called through the stand-in host with the argument list of their kind.
 */
class ScriptsTest {

    /**
     * Step strings append a number to this prefix, and InstallerHost loads the resulting class by
     * name, so "condition:" + P + "1" runs class I4jScript_Internal_1.
     */
    private static final String P = "com.install4j.script.I4jScript_Internal_";

    /**
     * Every HostContext built by run wraps this same map, so changes a script makes through
     * setVariable persist across steps. JUnit creates a fresh test instance per test method by
     * default, so the map starts empty in each test.
     */
    private final Map<String, Object> variables = new TreeMap<String, Object>();
    private final HostForm form = new HostForm();
    private final JCheckBox startService = new JCheckBox();
    private final JCheckBox installAsService = new JCheckBox();
    /**
     * The original streams and os.name are saved at construction so tearDown can put them back
     * after a test replaces them.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final String osName = System.getProperty("os.name");
    private ByteArrayOutputStream printed;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() {
        // The init steps below look up components by these ids, and the listener test reads the
        // two checkboxes directly to see what script 10 changed.
        form.add("614", startService);
        form.add("413", installAsService);
        form.add("label", new JLabel());
        printed = new ByteArrayOutputStream();
        // Output accumulates for the whole test and is never cleared, so a contains check also
        // matches text printed by earlier steps.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void tearDown() {
        System.setIn(stdin);
        System.setOut(stdout);
        // System properties are global to the JVM, and Util reads os.name on every call, so an
        // override left in place would leak into other tests.
        System.setProperty("os.name", osName);
    }

    private Object run(String step) throws Exception {
        // The messages file path is relative to the working directory. A key missing from it is
        // returned as-is by getMessage, so the exact-text assertions depend on that file.
        final HostContext context = new HostContext(variables,
                HostContext.load(new File("../002_custom/messages.properties")), null);
        // No payload folder is given, so only action and script steps can be run here.
        return new InstallerHost(context, form, null).step(step);
    }

    /** Runs a step whose dialog gets the given answer. */
    private Object answer(String answer, String step) throws Exception {
        // Util.showOptionDialog parses the line as the chosen option index, so "0" picks the first
        // button and "1" the second.
        System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
        return run(step);
    }

    @Test
    void script1BuildsTheDbDirInTheInstallationDir() throws Exception {
        variables.put("sys.installationDir", "/opt/hbp");
        variables.put("sys.fileSeparator", "/");
        variables.put("dbms.applDirAppendix", "DB");
        // With these values the result is "/opt/hbp" + "/" + "DB", which gives "/opt/hbp/DB".
        assertEquals("/opt/hbp/DB", run("condition:" + P + "1"));
    }

    @Test
    void conditionsFollowTheirVariablesAndPlatform() throws Exception {
        // Scripts 2, 15 and 20 return the negation of this flag, and script 4 returns the flag
        // itself.
        variables.put("sys.confirmedUpdateInstallation", false);
        for (String script : new String[] { "2", "15", "20" }) {
            assertEquals(true, run("condition:" + P + script), script);
        }
        assertEquals(false, run("condition:" + P + "4"));
        variables.put("sys.confirmedUpdateInstallation", true);
        for (String script : new String[] { "2", "15", "20" }) {
            assertEquals(false, run("condition:" + P + script), script);
        }
        assertEquals(true, run("condition:" + P + "4"));

        assertEquals(false, run("condition:" + P + "3"));
        // Condition 3 turns from false to true once a response file is named.
        variables.put("sys.responseFile", "/tmp/hbp.varfile");
        assertEquals(true, run("condition:" + P + "3"));

        variables.put("dbms.installAsService", true);
        variables.put("dbms.startService", false);
        // The "script" kind passes only the context.
        assertEquals(true, run("script:" + P + "16"));
        assertEquals(false, run("condition:" + P + "21"));
        variables.put("dbms.startService", true);
        assertEquals(true, run("condition:" + P + "21"));

        System.setProperty("os.name", "Linux");
        assertEquals(false, run("screen-condition:" + P + "14"));
        assertEquals(false, run("condition:" + P + "19"));
        // The expected value is read from the machine running the test, so the assertion holds
        // whether or not these directories exist.
        assertEquals(new File("/etc/rc2.d").isDirectory(), run("condition:" + P + "17"));
        assertEquals(new File("/etc/init.d/rc2.d").isDirectory(), run("condition:" + P + "18"));
        System.setProperty("os.name", "Windows 10");
        variables.put("sys.confirmedUpdateInstallation", false);
        assertEquals(true, run("screen-condition:" + P + "14"));
        assertEquals(true, run("condition:" + P + "19"));
        // On Windows, condition 19 holds only while sys.programGroupDisabled is not true.
        variables.put("sys.programGroupDisabled", true);
        assertEquals(false, run("condition:" + P + "19"));
        System.setProperty("os.name", "Mac OS X");
        assertEquals(false, run("condition:" + P + "17"));
        assertEquals(false, run("condition:" + P + "18"));
    }

    @Test
    void script6RefusesRootDirsAndAsksForANonEmptyDataDir() throws Exception {
        final Path data = Files.createDirectories(tmp.resolve("DB"));
        variables.put("sys.installationDir", "/");
        variables.put("dbms.data", data.toString());
        // An installation directory of "/" is refused even though the data directory is valid.
        assertEquals(false, run("screen-validation:" + P + "6"));
        assertTrue(printed.toString().contains("The directory / is not allowed as installation directory."));

        variables.put("sys.installationDir", tmp.toString());
        variables.put("dbms.data", "/");
        assertEquals(false, run("screen-validation:" + P + "6"));
        assertTrue(printed.toString().contains("The directory / is not allowed as database directory."));

        variables.put("dbms.data", data.toString());
        assertEquals(true, run("screen-validation:" + P + "6"));
        // The empty DB directory passes without the not-empty message; this check runs before seg0
        // exists.
        assertFalse(printed.toString().contains("not empty"));

        Files.createFile(data.resolve("seg0"));
        // Once seg0 exists, the directory counts as non-empty and a dialog asks. Answer 1 rejects
        // the screen and answer 0 accepts it.
        assertEquals(false, answer("1", "screen-validation:" + P + "6"));
        assertTrue(printed.toString().contains("The database directory is not empty."));
        assertEquals(true, answer("0", "screen-validation:" + P + "6"));
    }

    @Test
    void scripts8And9RefuseARootDirectory() throws Exception {
        // The step string is split on ":" into at most three parts, so "/" becomes the File
        // argument.
        assertEquals(false, run("validation:" + P + "8:/"));
        assertTrue(printed.toString().contains("The directory / is not allowed as installation directory."));
        assertEquals(false, run("validation:" + P + "9:/"));
        assertTrue(printed.toString().contains("The directory / is not allowed as database directory."));
        assertEquals(true, run("validation:" + P + "8:/tmp/x"));
        assertEquals(true, run("validation:" + P + "9:/tmp/x"));
    }

    @Test
    void script10ConfirmsStartingTheService() throws Exception {
        installAsService.setSelected(true);
        variables.put("dbms.installAsService", true);
        // Answer 1 sets dbms.installAsService to false and leaves both checkboxes unselected.
        answer("1", "listener:" + P + "10:true");
        assertEquals(false, variables.get("dbms.installAsService"));
        assertFalse(installAsService.isSelected());
        assertFalse(startService.isSelected());

        answer("0", "listener:" + P + "10:true");
        assertEquals(true, variables.get("dbms.startService"));
        assertTrue(startService.isSelected());

        // With the argument false, startService is cleared both in the variables and on its
        // checkbox.
        run("listener:" + P + "10:false");
        assertEquals(false, variables.get("dbms.startService"));
        assertFalse(startService.isSelected());
    }

    @Test
    void scripts11To13FollowTheServiceFlags() throws Exception {
        variables.put("dbms.installAsService", true);
        variables.put("dbms.startService", false);
        // Script 11 copies dbms.installAsService into the checkbox with id 413. Scripts 12 and 13
        // return booleans computed from the two service flags.
        run("init:" + P + "11:413");
        assertTrue(installAsService.isSelected());
        assertEquals(true, run("init:" + P + "12:label"));
        assertEquals(false, run("init:" + P + "13:label"));

        variables.put("dbms.startService", true);
        assertEquals(true, run("init:" + P + "13:label"));
        variables.put("dbms.installAsService", false);
        run("init:" + P + "11:413");
        assertFalse(installAsService.isSelected());
        assertEquals(false, run("init:" + P + "12:label"));
        assertEquals(false, run("init:" + P + "13:label"));
    }
}
