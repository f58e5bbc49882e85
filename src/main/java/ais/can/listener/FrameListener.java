/*
 * Callback that receives a timestamp and a CanStatus2 frame.
 */
package ais.can.listener;

import ais.can.CanStatus2;

public abstract interface FrameListener
{
  public abstract void onFrame(int ts, CanStatus2 can);
}
