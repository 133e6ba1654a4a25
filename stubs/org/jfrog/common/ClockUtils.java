// Stand-in for the storage library's clock helper, written from its callers in this module.
package org.jfrog.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
