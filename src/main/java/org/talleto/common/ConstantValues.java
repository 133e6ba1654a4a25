/*
 * Named settings with text defaults, read from system properties on every getter call, so a
 * property set at runtime takes effect at the next read.
 */
package org.talleto.common;

/**
 * Settings of the module. Each reads the system property of its own name, else its default.
 */
public enum ConstantValues {
    gcEventsCleanupEnabled("true"),
    gcEventsMaxReties("3"),
    gcEventsCleanupEventsDedupOptimizationEnabled("true"),
    gcEventsCleanupDelayMillis("60000"),
    gcTrashBinariesCleanupMaxQueueLength("10"),
    gcEventsCleanupContinuesTriggerEnabled("true"),
    gcSkipFullGcBetweenMinorIterations("20"),
    gcCheckBalanceAfterFullGc("false"),
    gcFailCountThreshold("10"),
    gcBinariesToDeleteIterationAmount("100"),
    gcMaxRunTimeMinutes("60"),
    gcSleepBetweenIterationsSeconds("0"),
    gcNumberOfWorkersThreads("3"),
    dbUrl("jdbc:h2:./data/gc"),
    filestoreDir("./data/filestore"),
    trashcanEnabled("true"),
    gcBatchSize("1000");

    private final String defaultValue;

    ConstantValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getString() {
        // name() is the constant's own spelling, so -DgcBatchSize=500 overrides gcBatchSize.
        return System.getProperty(name(), defaultValue);
    }

    public boolean getBoolean() {
        // parseBoolean yields true only for "true" in any letter case; any other text, such as
        // "yes", reads as false.
        return Boolean.parseBoolean(getString());
    }

    public int getInt() {
        // A non-numeric property makes parseInt throw NumberFormatException in the caller.
        return Integer.parseInt(getString());
    }

    public long getLong() {
        return Long.parseLong(getString());
    }
}
