// Stand-in for the install4j runtime: the context that the stand-in host hands to actions and scripts.
package com.install4j.runtime.installer.helper;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Map-backed installer and uninstaller context. Compiler variables are Java system properties.
 */
public class HostContext implements InstallerContext, UninstallerContext {

    private static final String BOOLEAN_SUFFIX = "$Boolean";

    private final Map<String, Object> variables;
    private final Properties messages;
    private final File installerFile;
    private final File defaultInstallationDirectory;

    /**
     * @param variables installer variables; the default installation directory is their sys.installationDir
     * @param messages message texts by key
     * @param installerFile the installer's own file, may be null
     */
    public HostContext(Map<String, Object> variables, Properties messages, File installerFile) {
        this.variables = variables;
        this.messages = messages;
        this.installerFile = installerFile;
        final Object dir = variables.get("sys.installationDir");
        this.defaultInstallationDirectory = dir == null ? null : new File(dir.toString());
    }

    /**
     * Reads a response file: {@code name=value} lines, {@code name$Boolean=true} for a Boolean.
     *
     * @param file response file
     * @return the variables it sets
     * @throws IOException reading failure
     */
    public static Map<String, Object> readResponseFile(File file) throws IOException {
        final Properties lines = load(file);
        final Map<String, Object> variables = new TreeMap<String, Object>();
        for (String name : lines.stringPropertyNames()) {
            final String value = lines.getProperty(name);
            if (name.endsWith(BOOLEAN_SUFFIX)) {
                variables.put(name.substring(0, name.length() - BOOLEAN_SUFFIX.length()), Boolean.valueOf(value));
            } else {
                variables.put(name, value);
            }
        }
        return variables;
    }

    /**
     * @param file properties file in UTF-8
     * @return its entries
     * @throws IOException reading failure
     */
    public static Properties load(File file) throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public boolean getBooleanVariable(String name) {
        return Boolean.parseBoolean(String.valueOf(variables.get(name)));
    }

    @Override
    public Set<String> getVariableNames() {
        return new TreeSet<String>(variables.keySet());
    }

    @Override
    public String getCompilerVariable(String name) {
        return System.getProperty(name);
    }

    @Override
    public String getMessage(String key) {
        return messages.getProperty(key, key);
    }

    @Override
    public String getMessage(String key, Object[] args) {
        return MessageFormat.format(getMessage(key), args);
    }

    @Override
    public File getInstallationDirectory() {
        return new File(String.valueOf(variables.get("sys.installationDir")));
    }

    @Override
    public File getDefaultInstallationDirectory() {
        return defaultInstallationDirectory;
    }

    @Override
    public File getInstallerFile() {
        return installerFile;
    }
}
