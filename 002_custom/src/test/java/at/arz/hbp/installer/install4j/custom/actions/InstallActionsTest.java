/*
 * Runs the installer's custom actions through InstallerHost, which gets the shared variables map,
 * messages loaded from messages.properties, an optional installer file and the ../dist directory.
 * setUp points the variables at temporary installation and data directories. Each test then runs a
 * list of steps, where a plain class name installs, an "uninstall:" prefix uninstalls and "files"
 * comes before actions that need files in the installation directory. The tests check variables,
 * files and captured console output. A result of 1 means a step failed and earlier actions rolled
 * back, and SettingUpDBMSConfigFile without files serves as that failing step in the rollback
 * tests.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.arz.hbp.dbms.util.FileConsistencyUtils;
import at.arz.hbp.dbms.util.ModuleFileInfo;

import com.install4j.runtime.installer.helper.HostContext;
import com.install4j.runtime.installer.helper.HostForm;
import com.install4j.runtime.installer.helper.InstallerHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The custom actions, run by the stand-in host as the installer runs them.
 */
class InstallActionsTest {

    /**
     * Package prefix of the action classes, joined to a simple class name to form a step.
     */
    private static final String A = "at.arz.hbp.installer.install4j.custom.actions.";

    @TempDir
    Path tmp;

    /**
     * The installer variables. The host shares this instance, so the tests see what the actions
     * write into it.
     */
    private final Map<String, Object> variables = new TreeMap<String, Object>();
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final String osName = System.getProperty("os.name");
    private ByteArrayOutputStream printed;
    private File installDir;
    private File dataDir;
    private File installerFile;

    @BeforeEach
    void setUp() {
        installDir = tmp.resolve("hbp").toFile();
        dataDir = tmp.resolve("HBPData").toFile();
        variables.put("sys.installationDir", installDir.getPath());
        variables.put("hbp.applDir", dataDir.getPath());
        variables.put("dbms.data", new File(dataDir, "DB").getPath());
        variables.put("dbms.isEmbedded", "true");
        variables.put("hbp.isUpdate", false);
        variables.put("hbp.useRegData", false);
        variables.put("sys.confirmedUpdateInstallation", false);
        printed = new ByteArrayOutputStream();
        // Sends all console output, including stderr, into printed so tests can search the
        // actions' log lines; autoflush makes it visible at once.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
        // Restores os.name, which some tests set to fake another platform.
        System.setProperty("os.name", osName);
    }

    private InstallerHost host() throws Exception {
        // installerFile stays null unless a test sets it. messages.properties and ../dist are
        // resolved against the test's working directory.
        return new InstallerHost(new HostContext(variables, HostContext.load(new File("messages.properties")), installerFile),
                new HostForm(), new File("../dist"));
    }

    /** Runs the steps as the installer does; 1 means it rolled back. */
    private int run(String... steps) throws Exception {
        return host().run(Arrays.asList(steps));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Properties properties(File file) throws Exception {
        return HostContext.load(file);
    }

    private static String permissions(File file) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    void setupAppDirVariablesSetsDefaultsOnInitialInstallation() throws Exception {
        // On Linux a first installation defaults hbp.applDir to /var/HBPData and dbms.data to its
        // DB subdirectory, and the installation directory becomes absolute.
        System.setProperty("os.name", "Linux");
        variables.remove("hbp.applDir");
        assertEquals(0, run(A + "SetupAppDirVariables"));
        assertEquals(installDir.getAbsolutePath(), variables.get("sys.installationDir"));
        assertEquals("/var/HBPData", variables.get("hbp.applDir"));
        assertEquals("/var/HBPData/DB", variables.get("dbms.data"));

        // On Mac OS X the default depends on whether /Users/Shared exists on the machine running
        // the test.
        System.setProperty("os.name", "Mac OS X");
        assertEquals(0, run(A + "SetupAppDirVariables"));
        assertEquals(new File("/Users/Shared").isDirectory() ? "/Users/Shared/HBPData" : "/HBPData",
                variables.get("hbp.applDir"));

        // On a confirmed update an already set hbp.applDir is kept as it is.
        variables.put("sys.confirmedUpdateInstallation", true);
        variables.put("hbp.applDir", "/opt/data");
        assertEquals(0, run(A + "SetupAppDirVariables"));
        assertEquals("/opt/data", variables.get("hbp.applDir"));
    }

    @Test
    void hbpInitActionLogsEveryVariable() throws Exception {
        // A system property named like the variable is logged as cVar next to the variable's own
        // Var line. It is cleared in finally so later tests do not see it.
        System.setProperty("hbp.applDir", "compiled");
        try {
            assertEquals(0, run(A + "HBPInitAction"));
        } finally {
            System.clearProperty("hbp.applDir");
        }
        assertTrue(printed.toString().contains("cVar[hbp.applDir] => 'compiled'"));
        assertTrue(printed.toString().contains(" Var[hbp.applDir] => '" + dataDir + "'"));
        assertTrue(printed.toString().contains(" Var[hbp.useRegData] => 'false'"));
    }

    @Test
    void preHbpInstallKeepsRegKeyAndOldIniSettings() throws Exception {
        dataDir.mkdirs();
        installDir.mkdirs();
        // The registration key comes from hbp.profile in the data directory, and the old hbp.ini
        // values are parsed even with leading spaces, so "  -Xms512m" gives 512m.
        Files.write(new File(dataDir, "hbp.profile").toPath(), Arrays.asList("appl.regkey=K-42"));
        Files.write(new File(installDir, "hbp.ini").toPath(),
                Arrays.asList("-vmargs", "-Dhbp.db.encryption=false", "  -Xms512m", "-Xmx2048m"));
        assertEquals(0, run(A + "PreHBPInstall"));
        assertEquals("K-42", variables.get("hbp.applKey"));
        assertEquals(false, PreHBPInstall.getOldArgs().getHbpIniValue_hbpdbencryption());
        assertEquals("512m", PreHBPInstall.getOldArgs().getHbpIniValue_Xms());
        assertEquals("2048m", PreHBPInstall.getOldArgs().getHbpIniValue_Xmx());

        variables.remove("hbp.applKey");
        // On an update the key is not read into hbp.applKey.
        variables.put("hbp.isUpdate", true);
        assertEquals(0, run(A + "PreHBPInstall"));
        assertNull(variables.get("hbp.applKey"));
    }

    @Test
    void checkForLocksOnInstallAndUninstall() throws Exception {
        final File locks = new File(dataDir, "applLock");
        // busy.lck is a non-empty directory that cannot be deleted, old.LCK a file with an
        // uppercase suffix that is removed, and keep.nfo is left alone. One lock remains, so the
        // count is 1 and the install check fails.
        Files.createDirectories(locks.toPath().resolve("busy.lck/open"));
        Files.createFile(locks.toPath().resolve("old.LCK"));
        Files.createFile(locks.toPath().resolve("keep.nfo"));
        assertEquals(1, run(A + "CheckForLocks"));
        assertEquals("1", variables.get("hbp.instanceCounter"));
        assertFalse(new File(locks, "old.LCK").exists());
        assertTrue(new File(locks, "keep.nfo").exists());

        // With busy.lck emptied, the uninstall check removes it, counts 0 and passes.
        new File(locks, "busy.lck/open").delete();
        assertEquals(0, run("uninstall:" + A + "CheckForLocks"));
        assertEquals("0", variables.get("hbp.instanceCounter"));
        assertFalse(new File(locks, "busy.lck").exists());

        new File(locks, "keep.nfo").delete();
        locks.delete();
        // Without the lock directory at all, the uninstall check fails.
        assertEquals(1, run("uninstall:" + A + "CheckForLocks"));
    }

    @Test
    void createAppDataDirectoryAndItsRollback() throws Exception {
        assertEquals(0, run(A + "CreateAppDataDirectory"));
        // The data directory and its logs and DB subdirectories are opened to everyone, rwxrwxrwx.
        assertEquals("rwxrwxrwx", permissions(dataDir));
        assertEquals("rwxrwxrwx", permissions(new File(dataDir, "logs")));
        assertEquals("rwxrwxrwx", permissions(new File(dataDir, "DB")));

        final File other = tmp.resolve("other").toFile();
        variables.put("hbp.applDir", other.getPath());
        variables.put("dbms.isEmbedded", "false");
        // The run fails at the config step, so rollback removes the newly created other directory,
        // while the earlier data directory stays.
        assertEquals(1, run(A + "CreateAppDataDirectory", A + "SettingUpDBMSConfigFile"));
        assertFalse(other.exists());
        assertTrue(dataDir.isDirectory());
    }

    @Test
    void createDbmsDataDirectoryAndItsRollback() throws Exception {
        final File db = new File(dataDir, "DB");
        assertEquals(0, run(A + "CreateDbmsDataDirectory"));
        assertTrue(db.isDirectory());
        // The DB directory keeps default permissions, the same as a freshly created plain
        // directory.
        assertEquals(permissions(Files.createDirectory(tmp.resolve("plain")).toFile()), permissions(db));

        // A directory that existed before the run survives the rollback; one created by the run is
        // removed by it.
        assertEquals(1, run(A + "CreateDbmsDataDirectory", A + "SettingUpDBMSConfigFile"));
        assertTrue(db.isDirectory());
        db.delete();
        assertEquals(1, run(A + "CreateDbmsDataDirectory", A + "SettingUpDBMSConfigFile"));
        assertFalse(db.exists());
    }

    @Test
    void settingUpDbmsConfigAndPolicyFiles() throws Exception {
        // Without the files step, the policy file setup finds nothing to read and fails with "No
        // such file".
        assertEquals(1, run(A + "SettingUpDBMSSecurityPolicyFile"));
        assertTrue(printed.toString().contains("No such file"));

        assertEquals(0, run("files", A + "SettingUpDBMSConfigFile", A + "SettingUpDBMSSecurityPolicyFile"));
        final Properties profile = properties(new File(installDir, "hbp-dbms.profile"));
        assertEquals(new File(dataDir, "DB").getAbsolutePath(), profile.getProperty("hbp.dbms.dataDir"));
        assertEquals("2771", profile.getProperty("hbp.dbms.port"));
        final String policy = read(new File(installDir, "derbyServer.policy"));
        // The policy grants the installation directory as a codeBase URL and also as a path
        // written with ${/} separators. No ${DBMS_INSTALL placeholder may remain.
        assertTrue(policy.contains("grant codeBase \"file:" + installDir.getAbsolutePath() + "/-\""), policy);
        assertTrue(policy.contains('"' + installDir.getAbsolutePath().replace("/", "${/}") + "${/}-\""), policy);
        assertFalse(policy.contains("${DBMS_INSTALL"));

        // Run again without the files step, the config file setup fails.
        assertEquals(1, run(A + "SettingUpDBMSConfigFile"));
    }

    @Test
    void postHbpInstallWritesProfileTokenAndIni() throws Exception {
        installDir.mkdirs();
        Files.write(new File(installDir, "hbp.ini").toPath(), Arrays.asList("-Xmx2048m"));
        variables.put("sys.responseFile", "/tmp/hbp.varfile");
        // The extra host value is trimmed, and the blank port value adds no line.
        variables.put("hbp.extra.db.defaulthost", " db.example ");
        variables.put("hbp.extra.db.defaultport", " ");
        assertEquals(0, run(A + "PreHBPInstall", "files", A + "CreateAppDataDirectory", A + "PostHBPInstall"));

        final File profile = new File(dataDir, "hbp.profile");
        assertTrue(FileConsistencyUtils.isConsistent(profile));
        assertEquals("true", properties(profile).getProperty("db.embedded"));
        assertEquals(new File(dataDir, "DB").getAbsolutePath(), properties(profile).getProperty("db.data"));
        final String uiid = read(new File(installDir, "hbp.uiid")).trim();
        // hbp.uiid holds a 36-character UUID, a hyphen and at least 15 digits, and the same value
        // is stored as appl.uiid in the profile.
        assertTrue(uiid.matches("[0-9a-f-]{36}-\\d{15,}"), uiid);
        assertEquals(uiid, properties(profile).getProperty("appl.uiid"));
        // The profile template is removed from the installation directory once the profile is
        // written.
        assertFalse(new File(installDir, "hbp.profile.tmpl").exists());
        assertEquals("rwxrwxrwx", permissions(profile));

        final List<String> ini = Files.readAllLines(new File(installDir, "hbp.ini").toPath());
        assertTrue(ini.contains("-Dosgi.instance.area=" + dataDir.getAbsolutePath()), ini.toString());
        assertTrue(ini.contains("-Dosgi.configuration.area=" + dataDir.getAbsolutePath() + "/applConf"), ini.toString());
        assertTrue(ini.contains("-XX:ErrorFile=" + dataDir.getAbsolutePath() + "/logs/hs_err_pid%p.log"), ini.toString());
        assertTrue(ini.contains("-Xmx2048m"), ini.toString());
        // The existing -Xmx2048m is kept, -Xms256m is added because the ini lacked -Xms, and the
        // extra default host comes last.
        assertTrue(ini.contains("-Xms256m"), ini.toString());
        assertEquals("-Dhbp.defaultvalue.db.host=db.example", ini.get(ini.size() - 1));

        // A second PostHBPInstall fails because the profile already exists.
        assertEquals(1, run("files", A + "PostHBPInstall"));
        assertTrue(printed.toString().contains("(Pro-)file exists"));

        profile.delete();
        // The doubled config step makes this run fail. Rollback then deletes hbp.uiid, while the
        // profile written in this run stays in place.
        assertEquals(1, run(A + "PostHBPInstall", A + "SettingUpDBMSConfigFile", A + "SettingUpDBMSConfigFile"));
        assertFalse(new File(installDir, "hbp.uiid").exists());
        assertTrue(profile.isFile());
    }

    @Test
    void createInstallStatusFlagOnUpdatesWithRollback() throws Exception {
        final File status = new File(dataDir, "applStatus");
        assertEquals(0, run(A + "CreateInstallStatusFlag"));
        // When the installation is not a confirmed update, no status directory is created.
        assertFalse(status.exists());

        variables.put("sys.confirmedUpdateInstallation", true);
        assertEquals(0, run(A + "CreateInstallStatusFlag"));
        assertTrue(new File(status, "updateInstOk2.flg").isFile());

        variables.put("hbp.useRegData", true);
        // With hbp.useRegData set and a failing later step, no updateInstOk.flg remains, and
        // updateInstOk2.flg from the earlier run is still there.
        assertEquals(1, run(A + "CreateInstallStatusFlag", A + "SettingUpDBMSConfigFile"));
        assertFalse(new File(status, "updateInstOk.flg").exists());
        assertEquals(1, run(A + "CreateInstallStatusFlag", A + "SettingUpDBMSConfigFile"));
        assertTrue(new File(status, "updateInstOk2.flg").isFile());
    }

    @Test
    void testChecksumComparesTheInstallerWithItsModuleInfo() throws Exception {
        installerFile = Files.write(tmp.resolve("hbp_setup.sh"), "installer".getBytes()).toFile();
        // Without an .nfo file beside the installer, the check fails with the unknown-error
        // message.
        assertEquals(1, run(A + "TestChecksum"));
        assertTrue(printed.toString().contains("An unknown error occurred: Illegal info file; no such file"));

        ModuleFileInfo.save(installerFile, new ModuleFileInfo("hbp", "1.0", "00000000000000000000000000000000", "-"));
        // A recorded checksum that differs from the file's MD5 fails with the mismatch message.
        assertEquals(1, run(A + "TestChecksum"));
        assertTrue(printed.toString().contains("The installer file does not match its checksum."));

        // MD5 of "installer"
        ModuleFileInfo.save(installerFile, new ModuleFileInfo("hbp", "1.0", "97384261b8bbf966df16e5ad509922db", "-"));
        assertEquals(0, run(A + "TestChecksum"));
    }
}
