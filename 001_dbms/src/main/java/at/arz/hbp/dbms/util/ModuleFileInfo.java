/*
 * Holds four string values for an update module and stores them as a properties file named after
 * the update file plus .nfo. Both directions go through FileConsistencyUtils streams, so save also
 * writes a checksum file and load checks the data against it. save needs the update file to exist,
 * and load fails unless both the update file and its .nfo file exist, so a save must come first.
 */
package at.arz.hbp.dbms.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Data container for the builds and their validation data.
 */
public class ModuleFileInfo {

	/**
	 * The constant names are used directly as property keys, so renaming one changes the stored
	 * file format.
	 */
	private enum KEY {
		chksum, module, version, ablaufZP
	}

	private final String checksum;
	private final String module;
	private final String version;
	private final String ablaufZP;

	public ModuleFileInfo(String module, String version, String checksum, String ablaufZP) {
		this.module = module;
		this.version = version;
		this.checksum = checksum;
		this.ablaufZP = ablaufZP;
	}

	/**
	 * Info file located next to the update file
	 */
	public static final File getModuleInfoFile(File updateFile) {
		// The absolute path is used, so a relative input such as a.zip becomes an absolute path
		// ending in a.zip.nfo.
		return new File(updateFile.getAbsolutePath() + ".nfo");
	}

	/**
	 * Load persistent data container
	 *
	 * @param updateFile
	 *
	 * @return the loaded data container
	 *
	 * @throws IOException
	 */
	public static final ModuleFileInfo load(File updateFile) throws IOException {
		if (!updateFile.isFile()) {
			throw new IOException("Illegal update file input; no such file");
		}
		final File moduleInfoFile = getModuleInfoFile(updateFile);
		if (!moduleInfoFile.isFile()) {
			throw new IOException("Illegal info file; no such file");
		}
		// Properties.load reads to end of data, which makes the stream compare the content with
		// its checksum file and throw InconsistencyException on a mismatch. Keys missing from the
		// file come back as null.
		final InputStream is = FileConsistencyUtils.createFileInputStream(moduleInfoFile);
		final Properties datas = new Properties();
		try {
			datas.load(is);
		} finally {
			is.close();
		}
		return new ModuleFileInfo(
				datas.getProperty(KEY.module.name()),
				datas.getProperty(KEY.version.name()),
				datas.getProperty(KEY.chksum.name()),
				datas.getProperty(KEY.ablaufZP.name())
		);
	}

	/**
	 * Save persistent data container
	 *
	 * @param updateFile
	 *
	 * @throws IOException
	 */
	public static final void save(File updateFile, ModuleFileInfo data, FileConsistencyUtils.SecureOption... options) throws IOException {
		if (!updateFile.isFile()) {
			throw new IOException("Update file does not exists");
		}
		final Properties datas = new Properties();
		// String.valueOf turns a null field into the text "null", so load returns that text
		// instead of null.
		datas.put(KEY.module.name(), String.valueOf(data.getModule()));
		datas.put(KEY.version.name(), String.valueOf(data.getVersion()));
		datas.put(KEY.chksum.name(), String.valueOf(data.getChecksum()));
		datas.put(KEY.ablaufZP.name(), String.valueOf(data.getAblaufZP()));
		// A null or empty options list falls back to CONTENT and LAST_MODIFIED. The checksum file
		// is written only on close, which is why close sits in the finally block.
		final OutputStream os = FileConsistencyUtils.createFileOutputStream(getModuleInfoFile(updateFile), options);
		try {
			datas.store(os, String.format("HBP update module info file for file '%s'", updateFile.getAbsoluteFile()));
		} finally {
			os.close();
		}
	}

	public String getChecksum() {
		return checksum;
	}

	public String getModule() {
		return module;
	}

	public String getVersion() {
		return version;
	}

	public String getAblaufZP() {
		return ablaufZP;
	}

}
