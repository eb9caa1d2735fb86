package com.parse;

/**
 * Parse keeps static state for the whole process, while Robolectric creates a new application
 * for each test in one JVM: this clears it, as a new process would have it.
 */
public final class ParseReset {

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParsePlugins.reset();
        ParseCorePlugins.getInstance().reset();
    }
}
