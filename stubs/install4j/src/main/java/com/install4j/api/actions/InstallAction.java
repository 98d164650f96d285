// Stand-in for the install4j runtime: an action run by the installer.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.Serializable;

/**
 * An installer action.
 */
public interface InstallAction extends Serializable {

    /**
     * @param context installer context
     * @return false if the action failed
     * @throws UserCanceledException when the user cancels
     */
    boolean install(InstallerContext context) throws UserCanceledException;

    /**
     * Undoes the action after a failure.
     *
     * @param context installer context
     */
    void rollback(InstallerContext context);
}
