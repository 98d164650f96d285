/*
 * Fills the DBDATA_LOC placeholder in the DBMS profile under the installation directory with the
 * absolute database directory path. The result of the substitution becomes the action's result. A
 * missing profile file throws instead of returning false.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;
import at.arz.hbp.installer.install4j.custom.utils.VarSubstitution;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Prepares the DBMS profile file.
 *
 */
public class SettingUpDBMSConfigFile extends AbstractInstallAction {

  private static final long serialVersionUID = 1L;

  public SettingUpDBMSConfigFile() {
    super();
  }

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    final File installDir = ContextHelper.getInstallationDir(context);

    final File profile = HBPFileHelper.getDBMSProfile(installDir);
    if (!profile.isFile()) {
      throw new IllegalStateException(String.format("No such file '%s'", profile.getAbsolutePath()));
    }

    // Only the path is used here; this action neither creates nor checks the directory.
    final File dataDir = ContextHelper.getDBDir(context);

    final VarSubstitution.Substitution substitution = new VarSubstitution.Substitution("DBDATA_LOC", dataDir.getAbsolutePath());

    // Only the single DBDATA_LOC placeholder is replaced, with the file read as properties.
    return new VarSubstitution(VarSubstitution.Source.PROPERTIES, profile).replace(substitution);
  }
}
