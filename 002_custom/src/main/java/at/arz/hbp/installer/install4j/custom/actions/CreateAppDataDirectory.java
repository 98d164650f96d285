/*
 * Creates the application data directory and the log directory, and, for an embedded database
 * only, the database directory, each made writable for all users. A path that is already a
 * directory is left alone. A path that exists as a plain file reaches createDir, which throws. The
 * inherited install call resets the list of created directories, so a rollback removes only the
 * directories made in this run.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class CreateAppDataDirectory extends CreateDataDirectory {

	private static final long serialVersionUID = 1L;

	public CreateAppDataDirectory() {
		super();
	}

	@Override
	public boolean install(final InstallerContext context) throws UserCanceledException {
		super.install(context);

		// applData
		final File dataDir;
		boolean allUserDir;

		dataDir = ContextHelper.getHBPDataDir(context);
		allUserDir = true;
		if (!dataDir.isDirectory()) {
			createDir(dataDir, allUserDir);
		}

		// applLog
		final File logDir;

		logDir = ContextHelper.getHBPLogDir(context);
		allUserDir = true;
		if (!logDir.isDirectory()) {
			createDir(logDir, allUserDir);
		}

		// HBPDBDATA
		if (ContextHelper.isHBPEmbeddedDB(context)) {
			final File hbpdbDir;

			hbpdbDir = ContextHelper.getDBDir(context);
			allUserDir = true;
			if (!hbpdbDir.isDirectory()) {
				createDir(hbpdbDir, allUserDir);
			}
		}

		return true;
	}
}
