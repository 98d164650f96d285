/*
 * Runs before the file copy when the update-mode flag is FALSE; a null flag counts as update,
 * because Boolean.FALSE.equals(null) is false. If the data directory has a profile, its
 * appl.regkey value is copied into the REG_KEY context value. If the installation directory
 * already has an hbp.ini, its encryption, -Xms and -Xmx settings are captured in a static field.
 * PostHBPInstall reads that field after the new .ini is installed. This order lets the old
 * settings survive the file replacement.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPFileHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPTransferArgs;
import at.arz.hbp.installer.install4j.custom.utils.LineEventReader;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;

public class PreHBPInstall extends AbstractInstallAction {

  private static final long serialVersionUID = 1L;

  /**
   * Static, so that PostHBPInstall, a separate action instance, can read it. It is only ever
   * assigned, so a value from an earlier run in the same JVM persists.
   */
  private static HBPTransferArgs oldArgs = null;

  @Override
  public boolean install(final InstallerContext context) throws UserCanceledException {
    // Check regkey in non-update mode...

    if (Boolean.FALSE.equals(
        ContextHelper.getBoolean(context, ContextHelper.ContextKey.INSTALLER_MODE_UPDATE))) {
      final File applDataDir;

      applDataDir = ContextHelper.getHBPDataDir(context);
      // With no data directory or no profile, REG_KEY is left as it was.
      if (applDataDir.isDirectory()) {
        final File profile;

        // None is ok
        profile = HBPFileHelper.getHBPProfile(applDataDir);
        if (profile.isFile()) {
          // Retrieve old regkey

          String formerKey;

          try {
            // A read failure is only logged, so the install continues without the old key.
            formerKey = HBPFileHelper.getHBPProfileValue(profile, "appl.regkey");

            ContextHelper.setValue(context, ContextHelper.ContextKey.REG_KEY, formerKey);
          } catch (IOException e) {
            Util.logError(this, e.getMessage());
            Util.log(e);
          }
        }
      }

      // Remember hbp.ini settings from the previous version

      final File ini;

      // The null check covers a helper that returns no file.
      ini = HBPFileHelper.getHBPIni(context.getInstallationDirectory());
      if (ini != null && ini.isFile()) {
        try {
          oldArgs = createHBPtransferArgs(ini);
        } catch (IOException e) {
          // Unlike the regkey lookup, a failure to parse the .ini aborts this action.
          throw new IllegalStateException(e);
        }
      }
    }

    return true;
  }

  public static HBPTransferArgs getOldArgs() {
    return oldArgs;
  }

  /**
   * Reads the settings to take over from an existing <code>hbp.ini</code>.
   *
   * @param hbpIni The existing <code>hbp.ini</code>.
   * @return Settings found in <code>hbpIni</code>.
   * @throws IOException IO failure parsing <code>hbp.ini</code>.
   */
  private HBPTransferArgs createHBPtransferArgs(File hbpIni) throws IOException {
    // Each line is checked for all three keys. A later match overwrites an earlier one, so the
    // last occurrence in the file wins. Boolean.parseBoolean gives true only for "true" in any
    // letter case, so "-Dhbp.db.encryption=yes" carries over as false.
    final HBPTransferArgs args;
    final LineEventReader reader;

    args = new HBPTransferArgs();
    reader = HBPFileHelper.getLineEventReader(hbpIni);

    try {
      reader.read(
          new LineEventReader.LineEventHandler() {

            @Override
            public void onNewLine(String line) {
              String dbEncValue;

              dbEncValue = HBPFileHelper.findHBPIniValue(line, "-Dhbp.db.encryption=");
              if (dbEncValue != null) {
                args.setHbpIniValue_hbpdbencryption(Boolean.parseBoolean(dbEncValue));
              }

              String xmsValue = HBPFileHelper.findHBPIniValue(line, "-Xms");

              if (xmsValue != null) {
                args.setHbpIniValue_Xms(xmsValue);
              }

              String xmxValue = HBPFileHelper.findHBPIniValue(line, "-Xmx");

              if (xmxValue != null) {
                args.setHbpIniValue_Xmx(xmxValue);
              }
            }

            @Override
            public boolean abort() {
              return false;
            }
          });
    } finally {
      // Closed even when a handler call throws.
      reader.close();
    }

    return args;
  }
}
