/*
 * Test PlatformBridge that keeps every info and warning line in a list for assertions; the
 * two-argument warning appends the throwable's toString after a colon.
 */
package io.github.bravoto.norussianallowed.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A platform bridge for tests that keeps what it is told to log.
 */
public final class RecordingBridge implements PlatformBridge {
    /**
     * CopyOnWriteArrayList because the reporter thread adds lines while the test thread reads
     * them.
     */
    public final List<String> infos = new CopyOnWriteArrayList<>();
    public final List<String> warnings = new CopyOnWriteArrayList<>();

    @Override
    public String platformName() {
        return "Test";
    }

    @Override
    public String platformVersion() {
        return "1";
    }

    @Override
    public void logInfo(String message) {
        infos.add(message);
    }

    @Override
    public void logWarning(String message) {
        warnings.add(message);
    }

    @Override
    public void logWarning(String message, Throwable throwable) {
        warnings.add(message + ": " + throwable);
    }
}
