package at.arz.hbp.dbms.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.Adler32;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Utilities for consistency-secured file access.
 */
public class FileConsistencyUtils {

	private static final char DELIMITER_QUALIFIER = '.';
	private static final char DELIMITER_CHECKSUMS = '\'';

	public static class ProgressMonitorAdapter {
		public void fileTick(String fileName) {
			// do nothing
		}
	}

	/**
	 * A duplicate free list of secure options is assumed. Otherwise an illegalArgumentException is thrown.
	 */
	private static final Comparator<SecureOption> UNIQUE_SECUREOPTIONS_COMPARATOR = new Comparator<SecureOption>() {
		@Override
		public int compare(SecureOption so1, SecureOption so2) throws IllegalArgumentException {
			if (so1 == null || so2 == null) {
				throw new IllegalArgumentException("null is not comparable " + so1 + " / " + so2);
			}
			final int c = so1.name().compareTo(so2.name());
			if (c == 0) {
				throw new IllegalArgumentException("found duplicate enum in list: " + so1.name());
			}
			return c;
		}
	};

	private static final String CHECKSUM_FILEENCODING = "UTF-8";

	private static final String FILEEXT_CHECKSUM = ".chksum";
	private static final String FILENAME_DIRINFO = "dirchk.info";

	/**
	 * qualifierForm: XYZ - CANONICAL_PATH_CASE_INSENSITIVE(CPI) - ABSOLUTE_PATH_CASE_INSENSITIVE(API)
	 * - CANONICAL_PATH(CP) - ABSOLUTE_PATH(AP) - LAST_MODIFIED(LM)
	 * - CONTENT(C) - INCONSISTENT(IC)
	 */
	public static enum SecureOption {
		CONTENT("C"),
		LAST_MODIFIED("LM"),
		ABSOLUTE_PATH_CASE_INSENSITIVE("API"),
		ABSOLUTE_PATH("AP"),
		CANONICAL_PATH_CASE_INSENSITIVE("CPI"),
		CANONICAL_PATH("CP"),
		INCONSISTENT("IC");

		private String qualifier;

		SecureOption(String qualifier) {
			this.qualifier = qualifier;
		}

		public String getQualifier() {
			return qualifier;
		}

		static {
			final SecureOption[] options = values();
			final List<String> checkList = new ArrayList<>();
			for (SecureOption option : options) {
				final String qualifier = option.getQualifier();
				if (checkList.contains(qualifier)) {
					throw new IllegalArgumentException("duplicate qualifier '" + qualifier + "' in " + SecureOption.class.getName());
				}
				if (qualifier.indexOf(DELIMITER_QUALIFIER) + qualifier.indexOf(DELIMITER_CHECKSUMS) > -2) {
					// at least one of the delimiters is contained
					throw new IllegalArgumentException("illegal qualifier '" + qualifier + "' in " + SecureOption.class.getName());
				}
				checkList.add(qualifier);
			}
		}

		public static SecureOption getSecureOption(String qualifier) {
			final SecureOption[] options = values();
			for (SecureOption option : options) {
				if (option.getQualifier().equals(qualifier)) {
					return option;
				}
			}
			return null;
		}
	}

	private static class FileInputStream extends java.io.FileInputStream {

		private ContentChecksumDigest digest;
		private String checksumFromFile;
		private File file;

		public FileInputStream(File file) throws IOException {
			super(file);
			synchronized (FileConsistencyUtils.class) {
				this.file = file;
				this.digest = new ContentChecksumDigest();
				try {
					checksumFromFile = getChecksumFromFile(file);
				} catch (IOException e) {
					super.close();
					throw e;
				}
			}
		}

		@Override
		public int read() throws IOException, InconsistencyException {
			byte[] data = new byte[1];
			int read = read(data);
			if (read < 0) {
				return read;
			}
			return data[0] & 0xFF;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException, InconsistencyException {
			int read = super.read(buffer, offset, length);
			if (read > 0) {
				digest.update(buffer, offset, read);
			} else {
				if (checksumFromFile == null) {
					throw new InconsistencyException(file, "checksum from file is null");
				}
				if (file != null) {
					try {
						final SecureOption[] options = getSecureOptionsFromChecksumString(file, checksumFromFile);
						String checksumComp = null;
						if ( options == null ) {
							// plain checksum without options: use just the adler of the content here
							checksumComp = StringUtils.leftPad(Long.toHexString(digest.getValue()), 8, '0');
							if ( !checksumComp.equalsIgnoreCase(checksumFromFile) ) {
								// Still not consistent -> create 2nd adler using the last modified time
								digest.update(String.valueOf(file.lastModified()));
								checksumComp = StringUtils.leftPad(Long.toHexString(digest.getValue()), 8, '0');
							}
						} else {
							checksumComp = getChecksumString(digest.getValue(), file, options);
						}
						if ( !checksumComp.equalsIgnoreCase(checksumFromFile) ) {
							// report all differences
							final String[] comp = StringUtils.split(checksumComp, DELIMITER_CHECKSUMS);
							final String[] fromFile = StringUtils.split(checksumFromFile, DELIMITER_CHECKSUMS);
							for ( int i = 0; (i < comp.length && i < fromFile.length); i ++ ) {
								if ( !comp[i].equals(fromFile[i]) ) {
									// replace content by X's - assuming all is in hex
									comp[i] = StringUtils.repeat("X", comp[i].length());
								}
							}
							checksumComp = StringUtils.join(comp, DELIMITER_CHECKSUMS);
							throw new InconsistencyException(file, "Expected checksum " + checksumComp + " does not match checksum from file " +
									"(" + checksumFromFile + ")");
						}
						//// consistent
					} finally {
						file = null; // do check only once
					}
				}
			}
			return read;
		}

		@Override
		public int read(byte[] buffer) throws IOException, InconsistencyException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public long skip(long n) throws IOException, InconsistencyException {
			long todo = n;
			final int bufSize = 512;
			final byte[] buffer = new byte[bufSize];
			int read = read(buffer, 0, (int) Math.min(bufSize, todo));
			todo -= Math.max(read, 0);
			while (read > 0 && todo > 0) {
				read = read(buffer, 0, (int) Math.min(bufSize, todo));
				todo -= Math.max(read, 0);
			}
			return n - todo;
		}

		@Override
		public void close() throws IOException, InconsistencyException {
			try {
				if ( file != null ) {
					// check file consistency, if not already done
					final long skip = 512;
					long skipped = skip(skip);
					while ( skipped > 0 ) { // skip until complete file was read
						skipped = skip(skip);
					}
				}
			} finally {
				super.close();
			}
		}
	}

	private static class FileOutputStream extends java.io.FileOutputStream {

		private static final SecureOption[] SECURE_OPTIONS_DEFAULT = new SecureOption[] { SecureOption.CONTENT, SecureOption.LAST_MODIFIED };

		private ContentChecksumDigest digest;
		private File file;
		private SecureOption[] secureOptions = null;

		FileOutputStream(File file, SecureOption... secureOptions) throws IOException {
			super(file);
			this.secureOptions = getUniqueAdditionalOptions(secureOptions);
			if (this.secureOptions == null) {
				this.secureOptions = SECURE_OPTIONS_DEFAULT;
			}
			try {
				this.file = file;
				this.digest = new ContentChecksumDigest();
			} catch (Throwable t) {
				// clean partial open
				try {
					super.close();
				} catch (Throwable e) {
					// ignore exception after ..
				}
				if (t instanceof IOException) {
					throw (IOException) t;
				}
				final IOException ioe = new IOException("nested Exc: " + t.toString() );
				ioe.setStackTrace(t.getStackTrace());
				throw ioe;
			}
		}

		@Override
		public void close() throws IOException {
			synchronized (FileConsistencyUtils.class) {
				super.close();
				// write the checksum file only once
				if (file == null) {
					return;
				}
				java.io.FileOutputStream checksumStream = null;
				try {
					File checksumFile = getChecksumFile(new File(file.toURI()));
					checksumStream = new java.io.FileOutputStream(checksumFile);
					checksumStream.write(getChecksumString(digest.getValue(), file, secureOptions).getBytes(CHECKSUM_FILEENCODING));
				} catch (Throwable t) {
					throw new InconsistencyException(file, "unable to write checksum for file '" + file + "': " + t.getMessage());
				} finally {
					file = null; // make close idempotent
					if (checksumStream != null) {
						checksumStream.close();
					}
				}
			}
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			super.write(bytes, offset, length);
			digest.update(bytes, offset, length);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			write(bytes, 0, bytes.length);
		}

		@Override
		public void write(int byteInt) throws IOException {
			super.write(byteInt);
			digest.update(byteInt & 0xFF);
		}

		private SecureOption[] getUniqueAdditionalOptions(SecureOption... options) {
			if (options == null) {
				return null;
			}
			final List<SecureOption> checkList = new ArrayList<>();
			for (SecureOption option : options) {
				if (!checkList.contains(option)) {
					checkList.add(option);
				}
			}
			if (checkList.size() < 1) {
				return null;
			}
			return checkList.toArray(new SecureOption[checkList.size()]);
		}
	}

	/**
	 * Variant of ADLER32 for content security.
	 * The variation should make the generic access useless.
	 */
	private static class ContentChecksumDigest extends Adler32 {

		private static final String CHECKSUM_DATAENCODING = "UTF-8";

		private static final byte[] CHECKSUM_CONTENTPREFIX = { 0x00, 0x00, 0x00, 0x00, 0x00 };

		protected ContentChecksumDigest() {
			super();
			// add variation into digest computation
			super.update(CHECKSUM_CONTENTPREFIX);
		}

		/**
		 * Convenience method for string based content of byte sequences.
		 *
		 * @param text
		 *
		 * @throws UnsupportedEncodingException
		 */
		public void update(String text) throws UnsupportedEncodingException {
			update(text.getBytes(CHECKSUM_DATAENCODING));
		}
	}

	/**
	 * Is thrown, when the content does not match the checksum file or the checksum file cannot be written.
	 */
	public static class InconsistencyException extends IOException {

		private static final long serialVersionUID = -3579201250387626966L;

		public InconsistencyException(File file, String info) {
			super("File " + file + " inconsistent with checksum file, " + StringUtils.defaultString(info));
		}
	}

	/**
	 * check consistency against the checksum file
	 *
	 * Directories: the dirchk.info file is checked; if it does not exist, all files are checked and it is re-created
	 *
	 * @param file
	 *
	 * @return true, if checksum file exists AND is consistent
	 *         false, if inconsistent or checksum file does not exist
	 *
	 * @throws IOException
	 */
	public static boolean isConsistent(File file) throws IOException {
		File workingFile = file;
		if ( file.isDirectory() ) {
			workingFile = new File(file, FileConsistencyUtils.FILENAME_DIRINFO);
			if ( !workingFile.exists() ) {
				// do consistency check for all files: re-creates dirinfo !!!
				return updateDirectoryConsistency(file, new ProgressMonitorAdapter());
			}
		}
		FileInputStream is = null;
		try {
			is = new FileInputStream(workingFile);
			final byte[] buffer = new byte[1024];
			int read = is.read(buffer);
			while (read > 0) {
				read = is.read(buffer);
			}
		} catch (InconsistencyException ie) { // note: InconsistencyException extends IOException !!
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore if cleanup not possible
				}
			}
		}
		return true;
	}

	public static int countDirectoryFiles(File file) throws IOException {
		if ( !file.exists() ) {
			throw new IOException("directory does not exist: " + file.toString() );
		}
		if ( !file.isDirectory() ) {
			throw new IOException("file is no directory: " + file.toString() );
		}
		boolean consistent = true;
		int numFiles = 0;
		final File[] files = file.listFiles();
		if ( files != null ) {
			for (int i = 0; i < files.length; i ++ ) {
				final File f = files[i];
				if ( f.isDirectory() ) {
					numFiles += countDirectoryFiles(f);
				}
				if ( consistent && f.isFile() ) {
					// ignore all kinds of (.chksum) metadata files
					final String fileName = f.getName();
					if ( ( !FILENAME_DIRINFO.equalsIgnoreCase(fileName) && !StringUtils.endsWithIgnoreCase(fileName, FILEEXT_CHECKSUM) ) ) {
						numFiles ++;
					}
				}
			}
		}
		return numFiles;
	}

	/**
	 * runs through all files and updates or writes the directory information.
	 *
	 * @param file
	 * @param monitorImpl
	 *
	 * @return true if directory is completely correct
	 *
	 * @throws IOException
	 */
	public static boolean updateDirectoryConsistency(File file, ProgressMonitorAdapter monitorImpl) throws IOException {
		if ( !file.exists() ) {
			throw new IOException("directory does not exist: " + file.toString() );
		}
		if ( !file.isDirectory() ) {
			throw new IOException("file is no directory: " + file.toString() );
		}
		final ProgressMonitorAdapter monitor = (monitorImpl == null ? new ProgressMonitorAdapter() : monitorImpl);
		boolean consistent = true;
		int numFiles = 0;
		int numDirs = 0;
		final File[] files = file.listFiles();
		if ( files != null ) {
			for ( int i = 0; (i < files.length); i ++ ) {
				final File f = files[i];
				if ( f.isDirectory() ) {
					numDirs ++;
					if ( !updateDirectoryConsistency(f, monitor) ) {
						consistent = false;
					}
				}
				if ( consistent && f.isFile() ) {
					// ignore all kinds of (.chksum) metadata files
					final String fileName = f.getName();
					if ( ( !FILENAME_DIRINFO.equalsIgnoreCase(fileName) && !StringUtils.endsWithIgnoreCase(fileName, FILEEXT_CHECKSUM) ) ) {
						numFiles ++;
						monitor.fileTick(fileName);
						if ( !isConsistent(f) ) {
							consistent = false;
						}
					}
				}
			}
		}
		// write consistency status
		final File dirInfo = new File(file, FILENAME_DIRINFO);
		final FileOutputStream os = ( consistent ?
				new FileOutputStream(dirInfo, SecureOption.CONTENT, SecureOption.LAST_MODIFIED)
				:
				new FileOutputStream(dirInfo, SecureOption.CONTENT, SecureOption.LAST_MODIFIED, SecureOption.INCONSISTENT)
		);
		try {
			os.write((
					"time=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + SystemUtils.LINE_SEPARATOR +
					"files=" + numFiles + " / dirs= " + numDirs + SystemUtils.LINE_SEPARATOR +
					"consistent=" + consistent + SystemUtils.LINE_SEPARATOR
					).getBytes(CHECKSUM_FILEENCODING));
		} finally {
			os.close();
		}
		return consistent;
	}

	static File getChecksumFile(File file) throws IOException {
		if ( StringUtils.lowerCase(file.getName()).endsWith(FILEEXT_CHECKSUM) ) {
			throw new IOException("illegal file extension " + FILEEXT_CHECKSUM + ": " + file.toString());
		}
		File checksumFile = new File(file.getParentFile(), file.getName() + FILEEXT_CHECKSUM);
		return checksumFile;
	}

	/**
	 * if a file accompanied by a checksum file is deleted, the checksum is deleted, too.
	 *
	 * @param file2Delete
	 *
	 * @return boolean for (near) success. If it fails, it is still possible that the checksum file was deleted.
	 */
	public static boolean delete(File file2Delete) {
		boolean isDir = false;
		File file = file2Delete;
		if ( file2Delete.isDirectory() ) {
			file = new File(file2Delete, FILENAME_DIRINFO);
			isDir = true;
		}
		File chksumFile = null;
		try {
			chksumFile = getChecksumFile(file);
		} catch (IOException e) {
			// ignore, accessibility
		}
		if ( ( chksumFile != null ) && chksumFile.exists() ) {
			chksumFile.delete();
		}
		final boolean deleteOk = file.delete();
		if ( !isDir ) {
			// from file: simply return step 1 state
			return deleteOk;
		} else {
			final File dirFile = file.getParentFile();
			if ( !deleteOk ) {
				// trigger update of remaining directory
				try {
					updateDirectoryConsistency(dirFile, new ProgressMonitorAdapter());
				} catch (IOException e) {
					// ignore possible exception on access error
				}
				return false;
			} else {
				return dirFile.delete();
			}
		}
	}

	/**
	 * Create entire checksum string for ending up in text files and easy handling,
	 * which may cover specific credentials depending on security options.
	 *
	 * @param contentChecksum
	 * @param file
	 * @param secureOptions
	 *
	 * @return
	 */
	static String getChecksumString(long contentChecksum, File file, SecureOption... secureOptions) {
		String checksumString = "";
		if (secureOptions != null) {
			final List<SecureOption> options = Arrays.asList(secureOptions);
			Collections.sort(options, UNIQUE_SECUREOPTIONS_COMPARATOR);
			for (SecureOption option : options) {
				checksumString += DELIMITER_CHECKSUMS + option.getQualifier() + DELIMITER_QUALIFIER;
				switch (option) {
				case LAST_MODIFIED:
					checksumString += formatChecksum(file.lastModified());
					break;
				case ABSOLUTE_PATH:
					checksumString += formatChecksum(file.getAbsolutePath().hashCode());
					break;
				case ABSOLUTE_PATH_CASE_INSENSITIVE:
					checksumString += formatChecksum(getCaseInsensitiveStr(file.getAbsolutePath()).hashCode());
					break;
				case CANONICAL_PATH:
					checksumString += formatChecksum(getCanonicalFilePath(file).hashCode());
					break;
				case CANONICAL_PATH_CASE_INSENSITIVE:
					checksumString += formatChecksum(getCaseInsensitiveStr(getCanonicalFilePath(file)).hashCode());
					break;
				case CONTENT:
					checksumString += formatChecksum(contentChecksum);
					break;
				case INCONSISTENT:
					checksumString += formatChecksum(UUID.randomUUID().hashCode());
					break;
				default:
					throw new IllegalArgumentException("unhandled secure option" + option);
				}
			}
		}
		checksumString = "0" + formatChecksum(checksumString.hashCode()) + checksumString;
		return checksumString;
	}

	private static final String getCanonicalFilePath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalStateException("Canonical path failure", e);
		}
	}

	/**
	 * for case insensitive path based checksums
	 */
	private static final String getCaseInsensitiveStr(String text) {
		// set locale to avoid using system locale !!
		return text.toLowerCase(Locale.ENGLISH);
	}

	static String formatChecksum(long contentChecksum) {
		// hex of the absolute value
		if (contentChecksum < 0) {
			return Long.toHexString(-contentChecksum);
		}
		return Long.toHexString(contentChecksum);
	}

	static SecureOption[] getSecureOptionsFromChecksumString(File file, String checksumString) throws InconsistencyException {
		if (checksumString == null) {
			return null;
		}
		final List<SecureOption> options = new ArrayList<>();
		final int pos = checksumString.indexOf(DELIMITER_CHECKSUMS);
		if (pos < 0) {
			return null;
		}
		final String comp = checksumString.substring(1, pos);
		final String checksumData = checksumString.substring(pos);
		if ( !comp.equals(formatChecksum(checksumData.hashCode()))) {
			throw new InconsistencyException(file, "checksumString checksum broken: " + checksumString);
		}
		final String[] checksumParts = StringUtils.split(checksumData, DELIMITER_CHECKSUMS);
		for (String checksumPart : checksumParts) {
			options.add(SecureOption.getSecureOption(checksumPart.substring(0, checksumPart.indexOf(DELIMITER_QUALIFIER))));
		}
		if (options.size() < 1) {
			return null;
		}
		return options.toArray(new SecureOption[options.size()]);
	}

	static String getChecksumFromFile(File file) throws IOException {
		File checksumFile = getChecksumFile(file);
		if (!checksumFile.exists()) {
			return null;
		}
		final InputStream fis = new java.io.FileInputStream(checksumFile);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[64];
		try {
			int read = fis.read(buffer);
			while (read > 0) {
				bos.write(buffer, 0, read);
				read = fis.read(buffer);
			}
		} finally {
			try {
				fis.close();
			} catch (Throwable e) {
				// ignore exception after ..
			}
		}
		return new String(bos.toByteArray(), CHECKSUM_FILEENCODING);
	}

	/**
	 * Factory for InconsistencyChecking enabled streams.
	 *
	 * @param file
	 * @param secureOptions if the list is null or empty, CONTENT and LAST_MODIFIED are used
	 *
	 * @return the inconsistency checking stream
	 *
	 * @throws IOException
	 */
	public static OutputStream createFileOutputStream(File file, SecureOption... secureOptions) throws IOException {
		return new FileOutputStream(file, secureOptions);
	}

	/**
	 * Factory for InconsistencyChecking enabled streams.
	 * The stream reads until the end, before an exception is thrown.
	 *
	 * @param file the file to read
	 *
	 * @return the inconsistency checking stream
	 *
	 * @throws IOException
	 * @throws InconsistencyException if the content does not match the checksum file
	 */
	public static InputStream createFileInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}
}
