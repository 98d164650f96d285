/*
 * On a first-time installation, seeds the context with default locations: the installation
 * directory, the application data directory, and a "DB" folder inside that data directory. It also
 * logs the sys.platform compiler variable, and it always returns true.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.installer.install4j.custom.utils.ContextHelper;
import at.arz.hbp.installer.install4j.custom.utils.HBPHelper;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Custom action - Setup Application Location 
 * <ul>
 *   <li>Default dir variables</li>
 * </ul>
 */
public class SetupAppDirVariables extends AbstractInstallAction {
    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean install(final InstallerContext context) throws UserCanceledException {
        String osName = context.getCompilerVariable("sys.platform");
        Util.logInfo(null, String.format("osName => '%s'", osName));

        // This counts as a first install when sys.confirmedUpdateInstallation is unset or false.
        // Otherwise the values already in the context are left untouched.
        if (ContextHelper.isInitalInstallation(context)) {
            ContextHelper.setValue(context, ContextHelper.ContextKey.APP_DIR, context.getDefaultInstallationDirectory().getAbsolutePath());
            ContextHelper.setValue(context, ContextHelper.ContextKey.APP_DATA_DIR, HBPHelper.defaultApplDataDir());
            // The DB directory is derived from the same default data directory. If that is
            // /home/u/hbpdata, the value stored is /home/u/hbpdata/DB.
            ContextHelper.setValue(context, ContextHelper.ContextKey.DB_DATA_DIR, new File(HBPHelper.defaultApplDataDir(), "DB").getAbsolutePath());
        }
        return true;
    }
}
