package ais.can;

/**
 * What CanState keeps as its listener (CanState.setListener).
 */
public interface CanStateListener {
}
