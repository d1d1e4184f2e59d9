package org.jalrenor.common;

import org.slf4j.Logger;

/**
 * Stand-in for the common library's log helpers: the stack trace at debug, else only the message.
 */
public class ExceptionLogUtils {

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
