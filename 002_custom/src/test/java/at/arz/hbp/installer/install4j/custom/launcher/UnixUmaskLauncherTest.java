/*
 * Starts UnixUmaskLauncher as its own JVM in a temporary installation directory that holds
 * launcher/hbp_umaskLauncher.sh copied from ../dist. With no hbp program beside it, the launch
 * returns nonzero. With a shell script named hbp that records its umask, the launch returns 0 and
 * the recorded umask must be 0077. The script writes to a .tmp file and then renames it, so the
 * polling loop never reads a half-written file.
 */
package at.arz.hbp.installer.install4j.custom.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher run as its own process in an installation directory.
 */
class UnixUmaskLauncherTest {

    @TempDir
    Path installDir;

    private int launch() throws Exception {
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), UnixUmaskLauncher.class.getName())
                .directory(installDir.toFile()).inheritIO().start();
        // The 30-second limit keeps a hanging launcher from blocking the suite; inheritIO shows
        // its output in the test log.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue();
    }

    @Test
    void startsHbpThroughTheUmaskScript() throws Exception {
        Files.createDirectories(installDir.resolve("launcher"));
        // COPY_ATTRIBUTES keeps the copied script's file attributes, including its executable bit.
        Files.copy(new File("../dist/launcher/hbp_umaskLauncher.sh").toPath(),
                installDir.resolve("launcher/hbp_umaskLauncher.sh"), StandardCopyOption.COPY_ATTRIBUTES);
        assertNotEquals(0, launch());

        final Path started = installDir.resolve("started.txt");
        Files.write(installDir.resolve("hbp"), Arrays.asList("#!/bin/sh", "umask > \"" + started + ".tmp\"",
                "mv \"" + started + ".tmp\" \"" + started + "\"")).toFile().setExecutable(true);
        assertEquals(0, launch());
        // The launcher can return before hbp has written its file, so this waits up to 100 times
        // 100 ms.
        for (int i = 0; i < 100 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        assertEquals("0077", new String(Files.readAllBytes(started)).trim());
    }
}
