/*
 * Callback that receives one raw message string.
 */
package ais.can.listener;

public abstract interface MessageListener
{
  public abstract void onMessage(String raw);
}
