// Stand-in for the install4j runtime: the context that installer and uninstaller code receives.
package com.install4j.api.context;

import java.io.File;
import java.util.Set;

/**
 * Installer variables, compiler variables and messages.
 */
public interface Context {

    /**
     * @param name variable name
     * @return the installer variable, null if unset
     */
    Object getVariable(String name);

    /**
     * @param name variable name
     * @param value new value
     */
    void setVariable(String name, Object value);

    /**
     * @param name variable name
     * @return true if the variable holds true
     */
    boolean getBooleanVariable(String name);

    /**
     * @return the names of all installer variables
     */
    Set<String> getVariableNames();

    /**
     * @param name compiler variable name
     * @return its value, null if undefined
     */
    String getCompilerVariable(String name);

    /**
     * @param key message key
     * @return the message
     */
    String getMessage(String key);

    /**
     * @param key message key
     * @param args values for the placeholders {0}, {1}, ...
     * @return the formatted message
     */
    String getMessage(String key, Object[] args);

    /**
     * @return the installation directory
     */
    File getInstallationDirectory();
}
