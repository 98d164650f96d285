// Stand-in for the install4j runtime: base class of installer actions.
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;

/**
 * Installer action whose rollback does nothing.
 */
public abstract class AbstractInstallAction implements InstallAction {

    private static final long serialVersionUID = 1L;

    @Override
    public void rollback(InstallerContext context) {
        // nothing to undo
    }
}
