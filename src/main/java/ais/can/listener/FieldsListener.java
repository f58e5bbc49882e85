/*
 * Callback that receives one line's fields as a string array.
 */
package ais.can.listener;

public abstract interface FieldsListener
{
  public abstract void onFields(String[] data);
}
