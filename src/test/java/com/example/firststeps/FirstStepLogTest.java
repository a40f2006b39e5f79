/*
 * Swaps System.err for a UTF-8 byte buffer while FirstStepLog logs one info, one warn and one
 * error with an exception. It then checks that the debug switch reads off, that neither quiet
 * message was written, and that both the error text and the exception message were.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** L1: info and warn are silent without -Dfirststeps.debugLogs=true; errors always reach the log. */
class FirstStepLogTest {
    @Test
    void onlyErrorsAreWrittenWithoutTheDebugProperty() {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            FirstStepLog.info("quiet info {}", 1);
            FirstStepLog.warn("quiet warn {}", 2);
            FirstStepLog.error("loud error", new IllegalStateException("boom"));
        } finally {
            // Restored in finally so that a throwing log call cannot leave later tests writing
            // into the buffer.
            System.setErr(original);
        }
        String log = captured.toString(StandardCharsets.UTF_8);
        assertFalse(FirstStepLog.isDebugEnabled());
        assertFalse(log.contains("quiet"), log);
        assertTrue(log.contains("loud error") && log.contains("boom"), log);
    }
}
