/*
 * Callback that receives a timestamp and an AIS1 record.
 */
package ais.can.listener;

import ais.can.AIS1;

public abstract interface AisRecordListener
{
  public abstract void onRecord(int ts, AIS1 ais);
}
