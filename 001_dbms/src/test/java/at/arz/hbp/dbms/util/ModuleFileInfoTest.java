/*
 * Tests ModuleFileInfo.save, which writes an .nfo file named after the update file, and
 * ModuleFileInfo.load, which reads the module, version, checksum and the value behind getAblaufZP
 * back from it. The IOException cases are loading for a directory, loading for a file that has no
 * .nfo, and saving beside an update file that does not exist.
 */
package at.arz.hbp.dbms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleFileInfoTest {

	@TempDir
	File dir;

	@Test
	void saveAndLoadBesideTheUpdateFile() throws Exception {
		final File update = Files.write(new File(dir, "module.zip").toPath(), "zip".getBytes()).toFile();
		ModuleFileInfo.save(update, new ModuleFileInfo("hbp", "3.1", "abc123", "20301231"));
		// The info file is the update file's full name plus .nfo, here module.zip.nfo.
		assertTrue(new File(dir, "module.zip.nfo").isFile());

		final ModuleFileInfo info = ModuleFileInfo.load(update);
		assertEquals("hbp", info.getModule());
		assertEquals("3.1", info.getVersion());
		assertEquals("abc123", info.getChecksum());
		assertEquals("20301231", info.getAblaufZP());

		// Loading for a directory fails, and so does loading for a file that has no .nfo file.
		assertThrows(IOException.class, () -> ModuleFileInfo.load(dir));
		final File other = Files.write(new File(dir, "other.zip").toPath(), "zip".getBytes()).toFile();
		assertThrows(IOException.class, () -> ModuleFileInfo.load(other));
		assertThrows(IOException.class, () -> ModuleFileInfo.save(new File(dir, "none.zip"), info));
	}
}
