// Stand-in for the install4j runtime: an action run by the uninstaller.
package com.install4j.api.actions;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.Serializable;

/**
 * An uninstaller action.
 */
public interface UninstallAction extends Serializable {

    /**
     * @param context uninstaller context
     * @return false if the action failed
     * @throws UserCanceledException when the user cancels
     */
    boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
