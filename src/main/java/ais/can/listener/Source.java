/*
 * Declares a named, sized input that opens an InputStream and offers release.
 */
package ais.can.listener;

import java.io.InputStream;

public abstract interface Source
{
  public abstract int getLength();
  
  public abstract String getName();
  
  public abstract InputStream openStream();
  
  public abstract void release();
}
