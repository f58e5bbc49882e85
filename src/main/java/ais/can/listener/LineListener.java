/*
 * Callback that receives a single text line.
 */
package ais.can.listener;

public abstract interface LineListener
{
  public abstract void onLine(String line);
}
