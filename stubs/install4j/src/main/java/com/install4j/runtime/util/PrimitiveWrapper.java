// Stand-in for the install4j runtime: boxes script results.
package com.install4j.runtime.util;

/**
 * Wraps script results as objects.
 */
public class PrimitiveWrapper {

    /**
     * @param value result
     * @return the boxed result
     */
    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }

    /**
     * @param value result
     * @return the result itself
     */
    public static Object wrap(Object value) {
        return value;
    }
}
