package ais.can.listener;

import ais.can.CanMessage;

/**
 * Receives each CAN message together with its integer timestamp.
 */
public abstract interface FrameListener
{
  public abstract void onFrame(int ts, CanMessage can);
}
