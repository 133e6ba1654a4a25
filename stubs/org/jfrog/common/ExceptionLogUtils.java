// Stand-in for the storage library's logging helper, written from its callers in this module.
package org.jfrog.common;

import org.slf4j.Logger;

public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    /**
     * With debug on, logs the message and the stack trace at debug; else the message and the
     * exception's message at error.
     */
    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{} {}", message, e.getMessage());
        }
    }

    /**
     * As debugOrError, at warn.
     */
    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{} {}", message, e.getMessage());
        }
    }
}
