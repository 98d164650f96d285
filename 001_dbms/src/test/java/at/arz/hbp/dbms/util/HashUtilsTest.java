/*
 * Runs HashUtils.main on a three-byte file and checks the .hash properties file written beside it,
 * which holds the algorithm name, the hex MD5 checksum and the file length. It also checks that a
 * missing file is rejected with IllegalArgumentException and that getChecksum refuses SHA-1 with
 * UnsupportedOperationException.
 */
package at.arz.hbp.dbms.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashUtilsTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesTheMd5HashFile() throws Exception {
		final Path file = Files.write(dir.resolve("setup.sh"), "abc".getBytes("UTF-8"));
		HashUtils.main(new String[] { file.toString() });
		final List<String> hash = Files.readAllLines(dir.resolve("setup.sh.hash"));
		assertTrue(hash.contains("algorithm=MD5"), hash.toString());
		// This is the well-known MD5 hex digest of the bytes abc, in lowercase without separators.
		assertTrue(hash.contains("chksum=900150983cd24fb0d6963f7d28e17f72"), hash.toString());
		assertTrue(hash.contains("file.length=3"), hash.toString());

		assertThrows(IllegalArgumentException.class, () -> HashUtils.main(new String[] { dir.resolve("none").toString() }));
		assertThrows(UnsupportedOperationException.class, () -> HashUtils.getChecksum(file.toFile(), "SHA-1"));
	}
}
