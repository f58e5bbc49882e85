/*
 * Uploads a firmware image to a device over a Channel on a background thread, reporting status
 * codes and messages through a TextListener. The constructor chooses packet delays and patches
 * mode and speed bytes into the static command arrays. run() then reads the whole image from a
 * Source, resets the device, sends an init command and a series of echo-checked setup commands,
 * and unlocks the device through connectLegacy's seed/key exchange. It then streams the image in
 * 512-byte blocks of 7-byte packets, checks each block's reply with SeedKey, and reads the outcome
 * from a final reset reply. The command arrays are static, so every instance writes into the same
 * arrays.
 */
package ais.can.update;

import ais.can.listener.Channel;
import ais.can.listener.Source;
import ais.can.listener.TextListener;
import ais.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Update thread that uploads a firmware image block by block over a serial channel and resets the device afterwards
 */

@Deprecated
public class FirmwareUpdater extends Thread {

  static byte cmdPrefix = (byte) 0xF0;

  /**
   * Command templates shared by all instances; the constructor and run() overwrite single bytes in
   * them before sending.
   */
  static byte[] resetCmd = { };
  static byte[] speedCmd = { };
  static byte[] initCmd = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, 0x61,
      -1
  };
  static byte[] initReply = {};

  static byte[] idMaskCmd = { };
  static byte[] startCmd = { };
  static byte[] blockStartCmd = { };
  static byte[] blockDataCmd = { };
  static byte[] lastBlockCmd = { };
  static byte[] resetFinishCmd = { };

  static byte[] modeCmd = { };

  public static final byte[] nullBytes = null;
  public static final byte[] speedCodeA = { 0x00, 0x4B };
  public static final byte[] speedCodeB = { 0x00, (byte) 0x96 };
  public static final byte[] speedCodeC = { 0x00, (byte) 0xE1 };
  public static final byte[] idMaskAll = { (byte) 0xFF, (byte) 0xFF };
  /**
   * The constructor compares a two-byte updateBaud against this code to choose the 10/15 ms delay
   * pair when no explicit delays are given.
   */
  public static final byte[] speed230400Code = { (byte) 0xFE, (byte) 0xFF };

  public static final int[] emptyInts = new int[0];
  /**
   * Each pair is {short, long} in milliseconds, the shape the constructor accepts through its
   * delays parameter.
   */
  public static final int[] slowDelays = { 50, 100 };
  public static final int[] mediumDelays = { 40, 80 };
  public static final int[] fastDelays = { 30, 60 };
  public static final int[] quickDelays = { 20, 40 };
  public static final int[] shortDelays = { 10, 15 };

  byte[] firmware;
  /**
   * Set by the constructor and cleared when all data has been sent or in run()'s finally block;
   * the block loop and the packet loop both stop once it is false.
   */
  boolean running = false;

  String deviceName = null;
  byte connType = 0;
  /**
   * Grows by 7 for every packet, padding included, so a full 512-byte block adds 518 (74 packets
   * of 7).
   */
  int bytesSent = 0;

  int shortDelay = 0;
  int longDelay = 0;
  int updateMode = -1;
  boolean speedSet = false;

  Channel port;
  TextListener listener;
  Logger log;
  Source source;

  public FirmwareUpdater(Channel port, TextListener listener, byte connectionType, byte[] updateBaud, int updateMode, Logger log, Source source,
      int[] delays
  ) {
    running = true;
    this.port = port;
    this.listener = listener;
    this.connType = connectionType;
    this.log = log;
    this.source = source;
    log.logDebug("UpdateMode:" + updateMode);
    this.updateMode = updateMode;
    // Explicit delays with at least two entries take precedence, then the 230400 code (10/15 ms),
    // then the default (50/100 ms); run() later replaces both values with 5 and 15.
    if (delays.length > 1) {
      shortDelay = delays[0];
      longDelay = delays[1];

      log.logDebug("Shortspeed:" + delays[0] + " Longspeed:" + delays[1]);
    } else if (updateBaud != null && updateBaud[0] == speed230400Code[0] && updateBaud[1] == speed230400Code[1]) {
      shortDelay = 10;
      longDelay = 15;
      log.logDebug("230400 Speed");
    } else {
      shortDelay = 50;
      longDelay = 100;
      log.logDebug("Standard Speed");
    }
    log.logDebug("D:Mode:" + this.updateMode);
    // Only a two-byte updateBaud is copied into speedCmd, at indices 4 and 5.
    if (updateBaud != null && updateBaud.length == 2) {
      speedCmd[4] = updateBaud[0];
      speedCmd[5] = updateBaud[1];
      speedSet = true;
    }

    // Mode 1 and mode 2 write different values at index 5 of three templates; any other mode
    // leaves those bytes as the last instance set them.
    if (updateMode == 1) {
      blockStartCmd[5] = 0x0E;
      lastBlockCmd[5] = (byte) 0x8E;
      modeCmd[5] = 0x02;

    } else {
      if (updateMode == 2) {
        blockStartCmd[5] = (byte) 0x14;
        lastBlockCmd[5] = (byte) 0x94;
        modeCmd[5] = 0x01;
      }
    }

  }

  @Override
  public void run() {

    // State codes sent by this class: 0 when started, 2 when the port is usable, 3 after the final
    // reset reply, 4 on any failure.
    this.notifyState(0);

    try {
      // These values override whatever the constructor chose, so every packet in this run waits 5
      // ms.
      speedSet = false;
      shortDelay = 5; // Erstmal 5
      longDelay = (int) (3L * 5L);
      InputStream input = source.openStream();
      if (input == null) {

        this.notifyState(4);
        this.notifyError("No InputStream!:" + source.getName());

        return;
      }

      // The buffer is sized from the Source's reported length; a shorter stream raises an
      // IOException that the outer catch turns into state 4.
      firmware = new byte[source.getLength()];
      if (UploadThread.readFully(input, firmware, firmware.length) < firmware.length)
        throw new IOException("Unexpected end of stream");
      input.close();
      source.release();

      try {
        log.logDebug("");

        if (port == null) {
          return;
        }

        // The update goes on only when isClosed() reports true, either at once or after isOpen();
        // otherwise the listener gets state 4 and an error.
        if (port.isClosed()) {

        } else {
          log.logDebug("COM öffnen");
          port.isOpen();

          if (!port.isClosed()) {
            this.notifyState(4);
            this.notifyError("Can not open Port");

            return;
          }
        }
        log.logDebug("Port offen");
        this.notifyState(2);

        port.size();

        if (!port.write(resetCmd)) {
          this.notifyError("Reset Fail");
          return;
        }

        // The device is given 7 seconds to reboot before the init command is sent.
        Thread.sleep(7000); // wait for the reboot

        port.size();

        /** * init ** */

        log.logDebug("Init");
        port.size();

        port.write(initCmd);
        sleep(30);
        byte[] zrbuf = port.readAll();
        log.logDebug("INIT Read:" + this.toHex(zrbuf) + "LEN:" + zrbuf.length);

        if (zrbuf.length > initReply.length) {
          byte[] got = new byte[initReply.length];
          System.arraycopy(zrbuf, (zrbuf.length - initReply.length), got, 0, initReply.length);
          log.logDebug("Got InitRet");
        }

        Thread.sleep(15);

        port.size();

        /** * p ID-Maske ** */

        log.logDebug("");
        {
          byte cmd[] = { };

          // The same array is passed as command and expected reply, so the device must echo the
          // command back for the update to continue.
          if (!writeAndVerify(cmd, cmd)) {
            fail("setIdMask Fail");
            return;
          }
        }

        /** * p ID-Wert ** */
        {
          byte cmd[] = { };

          if (!writeAndVerify(cmd, cmd)) {
            fail("setIdvalue Fail");
            return;
          }
        }

        /** * p START ** */

        port.size();
        log.logDebug("START");

        {
          if (!writeAndVerify(startCmd, startCmd)) {
            fail("START Fail");
            return;
          }
        }

        /** * p EXTENDTIME ** */
        {
          byte cmd[] = { };

          if (!writeAndVerify(cmd, cmd)) {
            fail("EXTENDTIME Fail");
            return;
          }
        }


        // connectLegacy returns true in every case, so this branch never returns.
        if (!connectLegacy()) {
          return;
        }

        Thread.sleep(50);


        /* ************************ */
        /**
         * Do Block Update
         */
        /* ************************ */
        byte[] block = new byte[512];

        log.logDebug("Starte DCF Upload");

        int blockNum = 0;
        // Offset into firmware of the next unsent byte; each round copies from here and advances
        // it.
        int end = 0;

        //Stream update
        mainloop:
        while (running) {
          // Clear Block
          {
             // Zeroing the buffer pads a short final block; with a 1300-byte image the third block
             // holds 276 bytes followed by 236 zeros.
             for (int i = 0; i < 512; i++) {
                          block[i] = 0;
                        }
          }
          // All data sent?
          if (end >= firmware.length) {
            log.logDebug("DCF Update Fertig");
            running = false;
            break mainloop;
          }
          // Copy Block
          if ((end + 512) > firmware.length) {
            log.logDebug("DCF Update letzte Daten");

            System.arraycopy(firmware, end, block, 0, firmware.length - end);

            end = firmware.length;
          } else {
            System.arraycopy(firmware, end, block, 0, 512);
            end += 512;
          }

          // Prepare Block
          log.logDebug("Update Runde:" + blockNum);

          /* * DIS Start der Blocks fertig machen ** */
          {
            // The block's start address is blockNum*512, written low byte first into indices 6–8;
            // block 3 gives 1536 = 0x000600, stored as 0x00, 0x06, 0x00.
            int blockStartLoc = (blockNum * 512);
            blockStartCmd[6] = (byte) blockStartLoc;
            blockStartCmd[7] = (byte) (blockStartLoc >>> 8);
            blockStartCmd[8] = (byte) (blockStartLoc >>> 16);
          }
          log.logInfo("BLOCKSTART");
          // Send Block...
          {
            // Send Blockstart
            port.write(blockStartCmd);

            Thread.sleep(1);
            Thread.sleep(shortDelay);

            // Packets are numbered from 1 and each carries 7 bytes at index 4; a 512-byte block
            // needs 74 packets, and the last one holds byte 511 and six zero bytes.
            int i = 0, packetNum = 1;
            while (running && i < 512) {
              //Packetnummer
              blockDataCmd[3] = (byte) packetNum;
              // The returned offset is ignored; i is advanced by 7 separately below.
              copyBlockChunk(blockDataCmd, 4, block, i);
              //write
              port.write(blockDataCmd);
              Thread.sleep(shortDelay);
              // Increase index...
              i += 7; //bytes per chunk
              packetNum++;
              bytesSent += 7;
            }
            // Reports progress to the listener as the total length and the number of bytes queued
            // so far.
            listener.onRange(firmware.length, end);

            // Request Check
            {
              // After a 250 ms pause, every pending byte is read and compared with the
              // lastBlockCmd template; a mismatch resets the device through fail().
              Thread.sleep(250);
              byte response[] = port.readAll();
              log.logWarning("CHECKCHECK:" + this.toHex(response));

              if (!SeedKey.verifyKey(lastBlockCmd, response, log)) {
                fail("Last Block request FAIL");
                return;
              }
            }
            log.logInfo("Block stimmt");
          }
          blockNum++;
        }

        if (!running) {
          port.size();
          log.logDebug("RESET");
          // Send reset...
          port.write(resetFinishCmd);
          // Verify...
          byte[] responseRaw = port.read(7);
          this.notifyState(3);
          switch (responseRaw[6]) // Check the status...
          {
          // Fail...
          case 0:
            this.notifyError("RESET Fail, Checksum Error");
            return;
          case 1:
            this.notifyError("RESET Fail, Unchanged");
            return;
          case 2:
            this.notifyError("RESET finished, Update finshed");
            break; // OK...
          case 3:
            this.notifyError("RESET Fail, Programming Error");
            return;
          case 4:
            this.notifyError("RESET Fail, File Too Large");
            return;
          case 5:
            this.notifyError("RESET Fail, File incompatible");
            return;
          default:
            break;
          }
        }
        /* ************* */
        /*
         * Normal Update finished!
         */
        /* ************* */
      } catch (Exception ex) {
        this.notifyState(4);
        return;
      }
    } catch (Exception ex) {
      this.notifyState(4);
    } finally {
      // Clearing the listener turns any later notifyState or notifyError call into a no-op.
      try {
        listener = null;
        running = false;
      } catch (Exception ex) {
      }
    }
  }

  // Helper: Copies 7 bytes from the source array starting at the src offset,
  // dumps them over into the target array starting at the target offset,
  // padding with zeros where the source runs out.
  // Returns the next position of the source array.
  int copyBlockChunk(byte[] target, int targetOffset, byte[] source, int sourceOffset) {
    // With a 512-byte source and offset 511, bytesLeft is 1, bytesToGo is -6 and maxIndex is 1, so
    // one byte is copied, six zeros follow, and 512 is returned.
    int start = sourceOffset;
    int bytesLeft = source.length - start;
    int bytesToGo = bytesLeft - 7;
    int chunkSize = 7;
    if (bytesToGo >= 0) {
      // Use chunk without padding...
      for (int i = 0; i < chunkSize; ++i, ++sourceOffset) {
        target[i + targetOffset] = source[sourceOffset];
      }
    } else {
      // Use padding...
      int maxIndex = 7 + bytesToGo;
      for (int i = 0; i < chunkSize; ++i) {
        if (i >= maxIndex) {
          target[i + targetOffset] = 0;
        } else {
          target[i + targetOffset] = source[sourceOffset];
          ++sourceOffset;
        }
      }
    }
    return sourceOffset;
  }

  /**
   * A null or empty expected reply counts as success with nothing read; otherwise, after 100 ms,
   * exactly expect.length bytes are read and SeedKey.verifyKey decides the result, with exceptions
   * logged and treated as failure.
   */
  private boolean writeAndVerify(byte[] value, byte[] expect) {
    port.write(value);

    if (expect != null && expect.length > 0) {
      try {
        Thread.sleep(100);

        byte[] address = port.read(expect.length);

        log.logWarning("READ:" + this.toHex(address));

        if (SeedKey.verifyKey(expect, address, log)) {
          return true;
        }

      } catch (Exception ex) {
        log.logDebugException("writeCom:", ex);
      }
    } else {
      return true;
    }
    return false;
  }


  /**
   * Turns a given byte array into a string to be used in logs
   */
  public static synchronized String toHex(byte[] buffer) {
    // Each byte is written as unpadded lowercase hex followed by a space, so {0x0A, 0xF0} becomes
    // "a f0 ".
    if (buffer == null || !(buffer.length > 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < buffer.length; i++) {
      sb.append(Integer.toHexString(((int) buffer[i]) & 0xff));
      sb.append(" ");
    }

    return sb.toString();
  }

  /**
   * An exception while sending the reset is only logged, so the state and the message are still
   * reported.
   */
  private void fail(String message) {
    // In case of any failure: Send reset command and notify user
    try {
      port.write(resetCmd);
    } catch (Exception rex) {
      log.logInfo("Ex in RESET");
    }
    this.notifyState(4);
    this.notifyError(message);
  }

  /**
   * The null check is needed because run()'s finally block clears the listener.
   */
  private void notifyError(String text) {
    if (listener != null) {
      listener.onText(text);
    }
  }

  private void notifyState(int state) {
    if (listener != null) {
      listener.onCode(state);
    }
  }

  /**
   * Unlocks the device with a seed/key exchange (legacy connection method)
   *
   * @return always true, failures are only logged
   */
  private boolean connectLegacy() {
    // The seed request repeats every 50 ms, with no limit, until bytes 5–8 of the 9-byte reply are
    // all positive as signed bytes (1 to 127). SeedKey.computeKey turns those four bytes into the
    // key sent in a 9-byte message. The replies that follow are only logged, and any exception is
    // caught here.
    try {
      log.logDebug("CONN_LEGACYMETHOD");

      byte[] sendme = {};
      port.write(sendme);
      Thread.sleep(shortDelay);

      byte[] zrbuf = port.readAll();
      log.logDebug("PROTECTION:" + this.toHex(zrbuf));

      byte[] getthis;
      while (true) {
        Thread.sleep(50);

        byte[] sendme1 = {};
        port.write(sendme1);

        getthis = port.read(9); // bytes 5..8 carry the seed

        log.logDebug("GETTHIS: " + SeedKey.toHex(getthis));

        byte b5 = getthis[5];
        byte b6 = getthis[6];
        byte b7 = getthis[7];
        byte b8 = getthis[8];

        // Wait until the seed bytes 5..8 are all positive
        if (getthis[8] > 0 && getthis[7] > 0 && getthis[6] > 0 && getthis[5] > 0) {
          break;
        }
      }

      byte[] keyx = { getthis[5], getthis[6], getthis[7], getthis[8] };
      log.logDebug("CALCULATE:" + SeedKey.toHex(keyx));
      byte[] key = SeedKey.computeKey(keyx);
      log.logDebug("CALCULATEDONE:" + SeedKey.toHex(key));

      byte[] sendnow = { 6, 7, -15, -118, -16, key[0], key[1], key[2], key[3] };
      port.write(sendnow);
      byte[] sendres = port.read(5);

      log.logDebug("SENDRES:" + SeedKey.toHex(sendres));

      byte[] sendme2 = {};
      port.write(sendme2);

      byte[] bootres = port.read(5);

      log.logDebug("BOOTRES:" + SeedKey.toHex(bootres));

      byte[] sendme3 = {};
      port.write(sendme3);

      byte[] MEMORYRES = port.read(5);

      log.logDebug("MEMORYRES:" + SeedKey.toHex(MEMORYRES));
    } catch (Exception ex) {
      log.logDebugException("SquarellStuffEx", ex);
    }
    return true;
  }
}
