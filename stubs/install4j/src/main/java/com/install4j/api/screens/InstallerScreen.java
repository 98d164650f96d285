// Stand-in for the install4j runtime: a screen of the installer.
package com.install4j.api.screens;

/**
 * An installer screen.
 */
public interface InstallerScreen {
}
