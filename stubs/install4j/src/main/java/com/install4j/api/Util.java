// Stand-in for the install4j runtime: the helper calls that the custom actions and scripts make.
package com.install4j.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * Logging, dialogs and platform checks. The log goes to standard error; dialogs are asked on the
 * console.
 */
public class Util {

    /**
     * Logs a throwable with its stack trace.
     *
     * @param throwable the failure
     */
    public static void log(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * Logs an info message.
     *
     * @param source the logging object, may be null
     * @param message the message
     */
    public static void logInfo(Object source, String message) {
        write("INFO", source, message);
    }

    /**
     * Logs an error message.
     *
     * @param source the logging object, may be null
     * @param message the message
     */
    public static void logError(Object source, String message) {
        write("ERROR", source, message);
    }

    /**
     * Logs a throwable with its stack trace.
     *
     * @param throwable the failure
     */
    public static void printAnnotatedStackTrace(Throwable throwable) {
        log(throwable);
    }

    /**
     * Shows an error message to the user.
     *
     * @param message the message
     */
    public static void showErrorMessage(String message) {
        System.out.println("[error dialog] " + message);
    }

    /**
     * Prints the message and the numbered options, then reads the chosen number from standard input.
     *
     * @param message the question
     * @param options the button labels
     * @param messageType the dialog type
     * @return the index of the chosen option, -1 when the input has ended
     */
    public static int showOptionDialog(String message, String[] options, int messageType) {
        System.out.println("[dialog] " + message);
        for (int i = 0; i < options.length; i++) {
            System.out.println("  " + i + ": " + options[i]);
        }
        final String answer = readLine(System.in);
        return answer == null ? -1 : Integer.parseInt(answer.trim());
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * @return true on Windows Vista (version 6.0) or later
     */
    public static boolean isAtLeastWindowsVista() {
        return isWindows() && Double.parseDouble(System.getProperty("os.version").replaceAll("^(\\d+(\\.\\d+)?).*", "$1")) >= 6;
    }

    /**
     * @return true on macOS
     */
    public static boolean isMacOS() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    /**
     * @return true on Linux
     */
    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().startsWith("linux");
    }

    private static void write(String level, Object source, String message) {
        final String name = source == null ? "" : source.getClass().getSimpleName() + ": ";
        System.err.println("[" + level + "] " + name + message);
    }

    /** Reads byte by byte, so no answer meant for a later dialog is buffered away. */
    private static String readLine(InputStream in) {
        final StringBuilder line = new StringBuilder();
        try {
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    return line.length() == 0 ? null : line.toString();
                }
                line.append((char) c);
            }
        } catch (IOException e) {
            return null;
        }
        return line.toString();
    }
}
