package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight logging helper that suppresses info and warn output unless explicitly enabled via
 * the {@code firststeps.debugLogs} system property. Errors are always logged.
 */
public final class FirstStepLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");
    /**
     * Read once at class load, so setting the property later in the run has no effect; absent or
     * any value other than "true" leaves info and warn silent.
     */
    private static final boolean DEBUG_LOGGING_ENABLED = Boolean.getBoolean("firststeps.debugLogs");

    private FirstStepLog() {
    }

    public static boolean isDebugEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }

    public static void info(String message, Object... args) {
        if (DEBUG_LOGGING_ENABLED) {
            LOGGER.info(message, args);
        }
    }

    public static void warn(String message, Object... args) {
        if (DEBUG_LOGGING_ENABLED) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * Not gated by the debug flag, so failures reach the log even in normal runs.
     */
    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
