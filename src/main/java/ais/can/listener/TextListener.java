/*
 * Callbacks that deliver text, integer codes and start-end ranges separately.
 */
package ais.can.listener;

public abstract interface TextListener
{
  public abstract void onCode(int code);
  
  public abstract void onRange(int start, int end);
  
  public abstract void onText(String text);
}
