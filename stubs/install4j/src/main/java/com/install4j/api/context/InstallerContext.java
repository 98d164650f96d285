// Stand-in for the install4j runtime: the context of an installation.
package com.install4j.api.context;

import java.io.File;

/**
 * Context during installation.
 */
public interface InstallerContext extends Context {

    /**
     * @return the installation directory the installer proposes
     */
    File getDefaultInstallationDirectory();

    /**
     * @return the installer's own file
     */
    File getInstallerFile();
}
