package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for actions that create directories and, on rollback, remove only the ones they created
 * themselves.
 */
public abstract class CreateDataDirectory extends AbstractInstallAction {

	private final static long serialVersionUID = 1L;

	/** Newly created dirs, for roll back, also see {@link #createDir(File, boolean)} */
	private final List<File> createdDirs = new ArrayList<File>();

	public CreateDataDirectory() {
		super();
	}

	@Override
	public boolean install(final InstallerContext context) throws UserCanceledException {
		// Clears the record of an earlier run, so rollback never touches directories that run
		// created.
		createdDirs.clear();

		return true;
	}

	/**
	 * Creates a new dir; fails if it already exists.
	 * 
	 * @param dir Directory to create (must not exist).
	 * @param allUserDir Flag, if the dir should be available for all users.
	 */
	protected void createDir(final File dir, final boolean allUserDir) {
		// Fails for any existing path, including a plain file, so callers check isDirectory first.
		if (dir.exists()) {
			throw new IllegalStateException("DEX::" + dir.getAbsolutePath());
		}

		// The directory is recorded before the checks below, so a later failure still leaves it
		// for rollback. Parents created by mkdirs are not recorded.
		if (dir.mkdirs()) {
			// Needed for possible roll back
			createdDirs.add(dir);

			if (!dir.isDirectory()) {
				throw new IllegalStateException("NDIR::" + dir.getAbsolutePath());
			}

			if (allUserDir) {
				final List<File> failures;

				failures = HBPFileHelper.chmodWriteableForAll(dir);
				if (!failures.isEmpty()) {
					throw new IllegalStateException("CHMOD::" + dir.getAbsolutePath());
				}
			}
		} else {
			throw new IllegalStateException("DIO::" + dir.getAbsolutePath());
		}
	}

	@Override
	public void rollback(final InstallerContext context) {
		if (createdDirs != null) {
			// Newest first, so a directory created inside another one goes before its parent.
			// File.delete only removes empty directories, so a directory that has gained content
			// stays.
			for (int i = createdDirs.size() - 1; i >= 0; i--) {
				createdDirs.get(i).delete();
			}
		}

		super.rollback(context);
	}
}
