/*
 * Logging contract with info, debug and warning levels; info and debug have exception variants.
 */
package ais.log;

/**
 * Interface for log.
 */
public interface Logger {
    void logInfo(String message);
    void logInfoException(String message, Exception ex);
    void logDebug(String message);
    void logDebugException(String message, Exception ex);
    void logWarning(String message);
}
