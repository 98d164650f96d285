/*
 * Creates the database directory when it is not already a directory and keeps it private to the
 * installing user; the base class tracks the new directory for rollback.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class CreateDbmsDataDirectory extends CreateDataDirectory {

  private static final long serialVersionUID = 1L;

  public CreateDbmsDataDirectory() {
    super();
  }

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    super.install(context);
    final File hbpdbDir = ContextHelper.getDBDir(context);
    if (!hbpdbDir.isDirectory()) {
      // false skips the chmod step in createDir.
      final boolean allUserDir = false; // Do NOT allow other users
      createDir(hbpdbDir, allUserDir);
    }

    return true;
  }
}
