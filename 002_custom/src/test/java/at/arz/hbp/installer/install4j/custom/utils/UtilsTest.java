/*
 * Tests helpers that the installer screens call. These are CheckForPreviousInstall.checkPath with
 * a HostContext and answers given on stdin, FormHelper.changeVisibillity on a HostForm, and the
 * backup and program launch in HBPFileHelper. Tests replace System.in and System.out, and tearDown
 * restores both.
 */
package at.arz.hbp.installer.install4j.custom.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.runtime.installer.helper.HostContext;
import com.install4j.runtime.installer.helper.HostForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Helpers that the installer screens call, with the stand-in host's context and form.
 */
class UtilsTest {

    @TempDir
    Path tmp;

    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;

    @AfterEach
    void tearDown() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    @Test
    void checkPathOffersTheDataOfAPreviousInstallation() throws Exception {
        final Map<String, Object> variables = new TreeMap<String, Object>();
        final HostContext context = new HostContext(variables, HostContext.load(new File("messages.properties")), null);
        final File installDir = Files.createDirectories(tmp.resolve("hbp")).toFile();
        final File dataDir = Files.createDirectories(tmp.resolve("HBPData")).toFile();
        // An installation directory without hbp.ini asks nothing and returns true.
        assertTrue(CheckForPreviousInstall.checkPath(installDir, context));

        Files.write(new File(installDir, "hbp.ini").toPath(),
                Arrays.asList("-vmargs", "-Dosgi.instance.area=" + dataDir, "-Xmx1024m"));
        // hbp.ini points the instance area at dataDir, and the profile there names an embedded
        // database with its data directory.
        Files.write(new File(dataDir, "hbp.profile").toPath(), Arrays.asList("db.embedded=true", "db.data=/srv/DB"));
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));

        // Answer 1 only prints the notice and sets no tmp variables.
        System.setIn(new ByteArrayInputStream("1\n".getBytes()));
        assertTrue(CheckForPreviousInstall.checkPath(installDir, context));
        assertTrue(printed.toString().contains("An earlier installation with data was found"));
        assertNull(variables.get("tmp.isSet"));

        // Answer 0 takes over the earlier data: the instance area from hbp.ini, db.embedded as
        // Boolean true, and db.data from the profile.
        System.setIn(new ByteArrayInputStream("0\n".getBytes()));
        assertTrue(CheckForPreviousInstall.checkPath(installDir, context));
        assertEquals(true, variables.get("tmp.isSet"));
        assertEquals(dataDir.getPath(), variables.get("tmp.hbp.applDir"));
        assertEquals(true, variables.get("tmp.dbms.isEmbedded"));
        assertEquals("/srv/DB", variables.get("tmp.dbms.applDir"));

        Files.write(new File(installDir, "hbp.ini").toPath(), Arrays.asList("-Xmx1024m"));
        assertTrue(CheckForPreviousInstall.checkPath(installDir, context));
        // An hbp.ini without an instance area still returns true, and no read failure is printed,
        // checked over all three runs' output.
        assertFalse(printed.toString().contains("Reading the earlier installation failed"));
    }

    @Test
    void changeVisibillityOfAFormComponent() {
        final HostForm form = new HostForm();
        form.add("614", new JCheckBox());
        FormHelper.changeVisibillity(form, "614", false);
        assertFalse(form.getFormComponentById("614").isVisible());
        FormHelper.changeVisibillity(form, "614", true);
        assertTrue(form.getFormComponentById("614").isVisible());
        // An id with no registered component fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FormHelper.changeVisibillity(form, "413", true));
    }

    @Test
    void backupWithAppendixCopiesOrRenames() throws Exception {
        final File ini = Files.write(tmp.resolve("hbp.ini"), Arrays.asList("-Xmx1024m")).toFile();
        HBPFileHelper.backupWithAppendix(ini, ".bak", true);
        // Copying keeps the original, and the backup holds the same bytes, including the newline
        // that Files.write added.
        assertEquals("-Xmx1024m\n", new String(Files.readAllBytes(tmp.resolve("hbp.ini.bak"))));
        assertTrue(ini.isFile());

        HBPFileHelper.backupWithAppendix(ini, ".old", false);
        assertFalse(ini.exists());
        assertTrue(new File(ini.getPath() + ".old").isFile());

        // The original is gone now, so a copy fails with IllegalStateException; an empty appendix
        // is rejected with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> HBPFileHelper.backupWithAppendix(ini, ".bak", true));
        assertThrows(IllegalArgumentException.class,
                () -> HBPFileHelper.backupWithAppendix(new File(ini.getPath() + ".old"), "", true));
    }

    @Test
    void launchHfbExePassesTheDestinationAndReportsTheExitCode() throws Exception {
        final File dest = tmp.resolve("dest dir").toFile();
        // The script writes its first argument to args.txt, which shows that /f: and the absolute
        // destination arrive as one argument even though the path has a space.
        final File exe = script("HFBInstaller.exe", "echo \"$1\" > \"" + tmp.resolve("args.txt") + "\"; echo done");
        assertTrue(HBPFileHelper.launchHfbExe(exe, dest));
        assertEquals("/f:" + dest.getAbsolutePath() + "\n", new String(Files.readAllBytes(tmp.resolve("args.txt"))));

        // A nonzero exit code gives false, and a missing program throws IOException.
        assertFalse(HBPFileHelper.launchHfbExe(script("failing.exe", "exit 3"), dest));
        assertThrows(IOException.class, () -> HBPFileHelper.launchHfbExe(tmp.resolve("none.exe").toFile(), dest));
    }

    private File script(String name, String body) throws IOException {
        final File file = Files.write(tmp.resolve(name), Arrays.asList("#!/bin/sh", body)).toFile();
        // The program is started directly, so the script needs its executable bit and its
        // #!/bin/sh line.
        file.setExecutable(true);
        return file;
    }
}
