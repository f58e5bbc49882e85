/*
 * Declares a byte channel with open and closed state, reads of a given count or of everything,
 * writes and acknowledgements that report success, plus reset and size.
 */
package ais.can.listener;

public abstract interface Channel
{
  public abstract void close();
  
  public abstract String describe();
  
  public abstract boolean isClosed();
  
  public abstract boolean isOpen();
  
  public abstract byte[] read(int count);
  
  public abstract byte[] readAll();
  
  public abstract void reset();
  
  public abstract boolean sendAck(byte[] data);
  
  public abstract int size();
  
  public abstract boolean write(byte[] data);
}
