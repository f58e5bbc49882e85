/*
 * Holds one shared static int counter with no logic of its own.
 */
package ais.can;

public class CanStatus {
    public static int counter;
}
