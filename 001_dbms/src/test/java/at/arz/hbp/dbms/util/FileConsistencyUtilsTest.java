/*
 * Exercises FileConsistencyUtils, which writes a .chksum file beside each file written through its
 * output stream and a dirchk.info file into checked directories, and verifies both later. write
 * creates every test file through createFileOutputStream, so each one has its checksum. tamper
 * changes content but keeps the length and modification time, so a detection must compare content,
 * not metadata alone. The tests cover reading back, detecting tampered or unchecksummed files,
 * recursive counting, and deletion that removes checksums and refuses non-empty directories.
 */
package at.arz.hbp.dbms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConsistencyUtilsTest {

	@TempDir
	Path dir;

	private static File write(final File file, final String content) throws IOException {
		// Creates missing parent directories for nested paths such as sub/c.txt.
		file.getParentFile().mkdirs();
		try (OutputStream os = FileConsistencyUtils.createFileOutputStream(file)) {
			os.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** Same length and last-modified time, other content. */
	private static void tamper(final File file) throws IOException {
		final long lastModified = file.lastModified();
		final byte[] content = Files.readAllBytes(file.toPath());
		// Incrementing the first byte changes the content while keeping the length.
		content[0]++;
		Files.write(file.toPath(), content);
		// Restores the old time stamp, so only a content check can notice the change.
		file.setLastModified(lastModified);
	}

	@Test
	void writtenFileReadsBackConsistent() throws Exception {
		final File file = write(dir.resolve("data.txt").toFile(), "hello");
		assertTrue(new File(file.getPath() + ".chksum").isFile());
		try (InputStream is = FileConsistencyUtils.createFileInputStream(file)) {
			assertEquals("hello", new String(is.readAllBytes(), "UTF-8"));
		}
		assertTrue(FileConsistencyUtils.isConsistent(file));
	}

	@Test
	void tamperedOrUnsecuredFileIsInconsistent() throws Exception {
		final File file = write(dir.resolve("data.txt").toFile(), "hello");
		tamper(file);
		assertFalse(FileConsistencyUtils.isConsistent(file));
		// For a tampered file the mismatch surfaces as InconsistencyException while the stream is
		// read or closed.
		assertThrows(FileConsistencyUtils.InconsistencyException.class, () -> {
			try (InputStream is = FileConsistencyUtils.createFileInputStream(file)) {
				is.readAllBytes();
			}
		});

		final File plain = Files.write(dir.resolve("plain.txt"), "hello".getBytes()).toFile();
		assertFalse(FileConsistencyUtils.isConsistent(plain));
		// A file without a checksum still opens; the failure comes at close, and the test then
		// checks that the underlying channel was closed anyway.
		final InputStream unsecured = FileConsistencyUtils.createFileInputStream(plain);
		assertThrows(FileConsistencyUtils.InconsistencyException.class, unsecured::close);
		assertFalse(((FileInputStream) unsecured).getChannel().isOpen());
	}

	@Test
	void directoryConsistency() throws Exception {
		final File root = dir.resolve("root").toFile();
		write(new File(root, "a.txt"), "a");
		final File b = write(new File(root, "b.txt"), "b");
		write(new File(root, "sub/c.txt"), "c");

		// The count is 3: a.txt, b.txt and sub/c.txt. Files in subdirectories count, but the
		// .chksum files do not.
		assertEquals(3, FileConsistencyUtils.countDirectoryFiles(root));
		assertTrue(FileConsistencyUtils.isConsistent(root));
		// Checking a directory leaves a dirchk.info file in it.
		assertTrue(new File(root, "dirchk.info").isFile());
		assertTrue(FileConsistencyUtils.updateDirectoryConsistency(root, null));

		tamper(b);
		// After b is tampered with, the update returns false and the directory reads as
		// inconsistent, while the file count stays at 3.
		assertFalse(FileConsistencyUtils.updateDirectoryConsistency(root, null));
		assertFalse(FileConsistencyUtils.isConsistent(root));
		assertEquals(3, FileConsistencyUtils.countDirectoryFiles(root));
		// Counting a plain file instead of a directory throws IOException.
		assertThrows(IOException.class, () -> FileConsistencyUtils.countDirectoryFiles(b));

		assertTrue(FileConsistencyUtils.delete(b));
		assertFalse(new File(b.getPath() + ".chksum").exists());
		final File sub = new File(root, "sub");
		assertTrue(FileConsistencyUtils.delete(new File(sub, "c.txt")));
		// Once sub is empty, its update succeeds and deleting it removes the directory.
		assertTrue(FileConsistencyUtils.updateDirectoryConsistency(sub, null));
		assertTrue(FileConsistencyUtils.delete(sub));
		assertFalse(sub.exists());
		// root still holds a.txt, so delete returns false and leaves the directory in place.
		assertFalse(FileConsistencyUtils.delete(root));
		assertTrue(root.isDirectory());
	}
}
