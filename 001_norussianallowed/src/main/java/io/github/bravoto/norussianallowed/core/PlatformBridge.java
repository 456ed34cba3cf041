/*
 * Gives core code the host platform's name and version and a way to log information and warnings,
 * optionally with a cause.
 */
package io.github.bravoto.norussianallowed.core;

/**
 * Narrow platform interface.
 */
public interface PlatformBridge {
	String platformName();

	String platformVersion();

	void logInfo(String message);

	void logWarning(String message);

	void logWarning(String message, Throwable throwable);
}
