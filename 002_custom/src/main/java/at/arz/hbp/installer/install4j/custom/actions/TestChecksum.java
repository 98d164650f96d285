/*
 * Compares the installer file's MD5 checksum with the checksum recorded in its module info, and
 * lets installation continue only when they match. A mismatch shows the hbp.checksumMismatch
 * message. An I/O or algorithm failure shows misc.unknownError with the exception text and prints
 * the stack trace. Every failure returns false.
 */
package at.arz.hbp.installer.install4j.custom.actions;

import at.arz.hbp.dbms.util.HashUtils;
import at.arz.hbp.dbms.util.ModuleFileInfo;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Checks installation data MD5 checksum
 *
 */
public class TestChecksum extends AbstractInstallAction {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean install(final InstallerContext context) throws UserCanceledException {
        try {
            if (!context.getInstallerFile().isFile()) {
                // Only IOException and NoSuchAlgorithmException are caught below, so this
                // exception propagates out of install.
                throw new IllegalStateException("no such installer file");
            }

            // The expected checksum is loaded from the module info file beside the installer
            // (<installer file>.nfo), so both must sit side by side.
            final ModuleFileInfo fileInfo = ModuleFileInfo.load(context.getInstallerFile());
            final String localChecksum = HashUtils.getChecksum(context.getInstallerFile(), "MD5");
            final String remoteChecksum = fileInfo.getChecksum();
            
            // If the module info has no checksum, remoteChecksum is null and equals returns false,
            // so this is treated as a mismatch.
            if (localChecksum.equals(remoteChecksum)) {
                return true;
            } else {
                Util.showErrorMessage(context.getMessage("hbp.checksumMismatch"));
                return false;
            }
        } catch (IOException e) {
            Util.showErrorMessage(context.getMessage("misc.unknownError", new String[] { e.getMessage() }));
            Util.printAnnotatedStackTrace(e);
        } catch (NoSuchAlgorithmException e) {
            Util.showErrorMessage(context.getMessage("misc.unknownError", new String[] { e.getMessage() }));
            Util.printAnnotatedStackTrace(e);
        }
        
        // Reached only after one of the caught exceptions has been reported.
        return false;
    }
}
