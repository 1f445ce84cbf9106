package com.renlavel.mcgl.logging;

public final class Logger {

    // Log output is disabled; only the tag is checked.
    public static void logInfo(final String className, final String message) {
        // Throws NullPointerException on a null className; otherwise has no effect.
        if (className.length() == 0) {
            return;
        }
    }

    public static void logError(final String className, final String message) {
        if (className.length() == 0) {
            return;
        }
    }

    public static void trace(final String message) {
    }
}
