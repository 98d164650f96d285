// Stand-in for the install4j runtime: thrown when the user cancels.
package com.install4j.api.context;

/**
 * The user has canceled the installer.
 */
public class UserCanceledException extends Exception {

    private static final long serialVersionUID = 1L;
}
