// Stand-in for the install4j runtime: the context of an uninstallation.
package com.install4j.api.context;

/**
 * Context during uninstallation.
 */
public interface UninstallerContext extends Context {
}
