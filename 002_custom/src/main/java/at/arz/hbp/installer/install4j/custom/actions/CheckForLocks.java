/*
 * Clears leftover lock files before an install or uninstall continues, and reports through the
 * INSTANCE_COUNTER context value how many of them could not be removed. Both entry points share
 * one routine: it resets the counter, waits, finds the data directory from the context and scans
 * its applLock subdirectory for lock files. Each lock file is deleted if possible. A lock file
 * that cannot be deleted makes the action return false, which is taken as a sign that another
 * instance still holds it.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class CheckForLocks extends AbstractInstallAction implements UninstallAction {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    return checkLocks(context);
  }

  @Override
  public boolean uninstall(final UninstallerContext context) throws UserCanceledException {
    return checkLocks(context);
  }

  private boolean checkLocks(final Context context) {
    // Reset first, so that every early return leaves the counter at "0"; only the path with
    // undeletable locks overwrites it.
    ContextHelper.setValue(context, ContextHelper.ContextKey.INSTANCE_COUNTER, "0");

    try {
      // The pause runs before the directory scan. An interrupt is only logged, and the check goes
      // on.
      Thread.sleep(2500);
    } catch (InterruptedException e) {
      Util.logError(this, e.getMessage());
      Util.log(e);
    }

    final File applDir = new File((String) ContextHelper.getValue(context, ContextHelper.ContextKey.APP_DATA_DIR));

    // A missing data directory or lock directory makes the action fail, with the counter still at
    // "0".
    if (!applDir.isDirectory()) {
      Util.logError(this, String.format("No such data directory"));
      return false;
    }

    final File applLocks = new File(applDir, "applLock");
    if (!applLocks.isDirectory()) {
      Util.logError(this, String.format("Lock dir '%s' reading failed", applLocks));
      return false;
    }

    // The suffix is compared in lower case, so "A.LCK" and "a.lck" both match; other files in the
    // directory are ignored.
    final File[] lockFiles = applLocks.listFiles(new FileFilter() {

      @Override
      public boolean accept(File pathname) {
        boolean lckFile;

        if (pathname.getName().toLowerCase().endsWith(".lck".toLowerCase())) {
          lckFile = true;
        } else {
          lckFile = false;
        }

        return lckFile;
      }
    });

    // An empty directory skips the loop and falls through to true.
    if (lockFiles.length > 0) {
      final List<File> undeleteableLocks = new ArrayList<File>();

      for (File lockFile : lockFiles) {
        // A successful delete means no process held the file, so it is logged as a legacy
        // leftover.
        if (!lockFile.delete()) {
          undeleteableLocks.add(lockFile);
        } else {
          Util.logInfo(this, String.format("Legacy lock file '%s' deleted", lockFile));
        }
      }

      if (!undeleteableLocks.isEmpty()) {
        Util.logError(this, "Lock files: " + undeleteableLocks);
        // Example: three lock files, two deleted and one refused; the counter becomes "1" and the
        // action fails.
        ContextHelper.setValue(context, ContextHelper.ContextKey.INSTANCE_COUNTER, String.valueOf(undeleteableLocks.size()));
        return false;
      }
    }

    return true;
  }

}
