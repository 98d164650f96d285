/*
 * Computes a lowercase hex digest of a file's bytes. When run as a program, it writes that digest
 * and some file details into a sibling .hash file and echoes each line to standard output.
 * getChecksum streams the file through a MessageDigest from getDigestInstance, which checks the
 * name against the supported list before asking the platform, and toHexString renders the result.
 */
package at.arz.hbp.dbms.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class HashUtils {

	public static final String ALGORITHM_MD5 = "MD5";

	/**
	 * Only MD5 is listed, so any other name raises UnsupportedOperationException, even one the
	 * platform's MessageDigest would accept.
	 */
	private static final String[] SUPPORTED = { ALGORITHM_MD5 };

	public static final String getChecksum(File file, String alorithm) throws IOException, NoSuchAlgorithmException {
		if (!file.isFile()) {
			throw new IOException("No such file");
		}
		final MessageDigest digest = getDigestInstance(alorithm);
		final byte[] buffer = new byte[1024];
		final FileInputStream fis = new FileInputStream(file);
		try {
			do {
				int numRead = fis.read(buffer);
				if (numRead > 0) {
					digest.update(buffer, 0, numRead);
				}
				// The loop ends only at end of stream; a read that returns 0 bytes just repeats.
				if (numRead == -1) {
					break;
				}
			} while (true);
		} finally {
			fis.close();
		}
		return toHexString(digest.digest());
	}

	/**
	 * Writes the MD5 checksum of the file given as first argument into a .hash file.
	 *
	 * @param args
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, IOException {
		if (args.length >= 1 && new File(args[0]).isFile()) {
			final String algorithm = ALGORITHM_MD5;
			final String fileName = args[0];
			final File file = new File(fileName);
			final String chksum = getChecksum(file,algorithm);
			// For data.bin the output is data.bin.hash in the same directory, replaced if it
			// already exists.
			final File hashFile = new File(fileName + ".hash");
			FileWriter writer = null;
			try {
				final String[] data =
					new String[] {
						"algorithm=" + algorithm,
						"file=" + file,
						"date=" + new Date(file.lastModified()),
						"chksum=" + chksum,
						"chksum.length=" + chksum.length(),
						"file.length=" + file.length()
					};
				writer = new FileWriter(hashFile);
				BufferedWriter bWriter = new BufferedWriter(writer);
				for (int i = 0; i < data.length; i++) {
					bWriter.write(data[i]);
					bWriter.newLine();
					// Each line is flushed as it is written, so it reaches the underlying
					// FileWriter before that writer is closed in the finally block.
					bWriter.flush();
					System.out.println(data[i]);
				}
				System.out.println("=> success (" + hashFile + ")!");
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		} else {
			throw new IllegalArgumentException("Illegal/no such file argument: args[0]");
		}
	}

	private static void assertSupported(String algorithm) {
		boolean supported = false;
		for (int i = 0; i < SUPPORTED.length; i++) {
			if (SUPPORTED[i].equals(algorithm)) {
				supported = true;
				break;
			}
		}
		if (!supported) {
			throw new UnsupportedOperationException("Algorithm not supported");
		}
	}

	private static MessageDigest getDigestInstance(String algorithm) throws NoSuchAlgorithmException {
		assertSupported(algorithm);
		return MessageDigest.getInstance(algorithm);
	}

	private static String toHexString(byte[] bytes) {
		final StringBuilder sb = new StringBuilder(32); //32 <=128bit
		for (int i = 0; i < bytes.length; i++) {
			// avoid sign (-): add 256
			sb.append(Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

}
