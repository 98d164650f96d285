/*
 * Checks that a directory exists and can take new files by creating and deleting a temporary file
 * in it.
 */
package at.arz.hbp.dbms.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	public static void assertWriteAccess(File dir) {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("No such dir");
		}
		try {
			final File f = File.createTempFile("rwchk", ".tmp", dir);
			f.delete();
		} catch (IOException e) {
			throw new IllegalStateException(String.format("RW checking failed '%s'", dir), e);
		}
	}

}
