package ais.can.listener;

/**
 * Marker interface with no members.
 */
public abstract interface Tag2 {}
