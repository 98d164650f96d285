/*
 * On an update installation, drops an empty marker file into the applStatus subdirectory of the
 * data directory. The file is "updateInstOk.flg" when the existing registration is reused and
 * "updateInstOk2.flg" when it is not. An initial installation writes nothing. Rollback deletes the
 * marker only if this run created it.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CreateInstallStatusFlag extends AbstractInstallAction {

  private static final long serialVersionUID = 1L;

  /**
   * True only after this run created the flag file, so a flag that was already there survives a
   * rollback.
   */
  private boolean deleteFile = false;
  /** Needed for possible rollback */
  private File flag = null;

  public CreateInstallStatusFlag() {
    super();
  }

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    try {
      final String statusSubDir = "applStatus";

      // Reset on every run, so that a later run that finds the file already present does not
      // inherit a delete from an earlier run.
      deleteFile = false;

      String fileName = null;
      if (!ContextHelper.isInitalInstallation(context)) {
        // Basic installing...
        fileName = "updateInstOk.flg";

        if (!ContextHelper.reuseExistingRegistration(context)) {
          // ... plus new registration
          fileName = "updateInstOk2.flg";
        }

        final File statusDir = new File(ContextHelper.getHBPDataDir(context), statusSubDir);

        if (!statusDir.exists()) {
          if (!statusDir.mkdirs()) {
            throw new IOException("Status dir creating failed: " + statusDir.getAbsolutePath());
          }
        }

        flag = new File(statusDir, fileName);

        // An existing flag is kept unchanged, and deleteFile stays false for it.
        if (!flag.exists()) {
          if (!flag.createNewFile()) {
            throw new IllegalStateException("Update flagging failure: " + flag.getAbsolutePath());
          }

          // Set before the chmod, so that a permission failure still lets rollback remove the new
          // file.
          deleteFile = true;

          final List<File> failures;

          failures = HBPFileHelper.chmodWriteableForAll(flag);
          if (!failures.isEmpty()) {
            throw new IllegalStateException(
                "Update flagging permission failure: " + flag.getAbsolutePath());
          }
        }
      }

      return true;
    } catch (IOException exc) {
      // Wrapped as unchecked, because install may declare only UserCanceledException.
      throw new IllegalStateException(exc);
    }
  }

  @Override
  public void rollback(final InstallerContext context) {
    // deleteFile being true implies that flag was assigned. A file that cannot be deleted now is
    // queued for deletion at JVM exit.
    if (deleteFile && !flag.delete()) {
      flag.deleteOnExit();
    }
  }
}
