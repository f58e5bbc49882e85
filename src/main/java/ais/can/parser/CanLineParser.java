/*
 * Turns comma-separated CAN text lines into FMS and AIS1 events, using only static state. Nothing
 * happens until the first $FMS1 line, which initializes the CanParser. After that, each $FMS1 line
 * closes the packet collected since the previous one: that packet is checked, persisted,
 * dispatched and copied into a shared SatelliteData, and only then are the new line's fields fed
 * to the parser. $AIS1 lines are parsed and dispatched directly only when CanStatus.counter is 3.
 * With a counter of 2 or lower, emitRecord derives AIS1 records from the FMS packets instead. The
 * static state is unsynchronized and shared by every caller.
 */
package ais.can.parser;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.AIS1;
import ais.can.CanStatus2;
import ais.can.CanParser;
import ais.can.events.EventDispatcher;
import ais.log.Logger;
import app.tools.SatelliteData;

public class CanLineParser
{
  protected static final Logger log = ModuleManager.getInstance().createLogger("AMSCAN", "PRSX::");
  /**
   * Set by the first $FMS1 line and never cleared, so CanParser.init runs only once.
   */
  static boolean ready;
  /**
   * Timestamp of the last $FMS1 line, which is the base for the 9-second push on other $ lines.
   */
  static int lastFmsTime;
  /**
   * Per-minute counters for WS1 values 0, 1 and 2. Each rises by 5 per record in emitRecord and is
   * reset when a new minute accumulator starts.
   */
  static byte ws0Count;
  static byte ws2Count;
  static byte ws1Count;
  /**
   * Shared snapshot that fillInfo overwrites in place.
   */
  static final SatelliteData currentInfo = new SatelliteData();
  /**
   * Wall-clock time when identical $AIS1 lines began repeating; 0 means no repeat is being timed.
   */
  static int sameDataSince;
  /**
   * In the counter-3 path this holds the previously parsed record; in emitRecord's counter-1 path
   * it holds the running minute accumulator.
   */
  static AIS1 lastAis = null;
  /**
   * Seconds booked in the current minute accumulator, 5 per record.
   */
  static int driveCount = 0;
  /**
   * Last distinct $AIS1 line; it changes only when a new line differs from it.
   */
  static String lastRaw = "";
  
  public static void parse(String line, int ts)
  {
    String[] parts = line.split(",");
    // Lines without a comma carry no fields and are dropped.
    if (parts.length < 2) {
      return;
    }
    int lts = AppUtils.getInstance().getTimestamp();
    // A non-positive timestamp is replaced by the current time, so callers may pass 0.
    if (ts <= 0) {
      ts = lts;
    }
    if (!ready)
    {
      // Every line before the first $FMS1 is discarded, so parsing starts at a packet boundary.
      if (!parts[0].startsWith("$FMS1")) {
        return;
      }
      CanParser.getInstance().init(ts);
      CanParser.getInstance().setCurrentData(parts);
      lastFmsTime = ts;
      ready = true;
    }
    else if (parts[0].startsWith("$"))
    {
      if (parts[0].startsWith("$AIS1"))
      {
        // $AIS1 lines are used only in counter mode 3. With a counter of 2 or lower, emitRecord
        // builds AIS1 records from FMS packets instead.
        if (ais.can.CanStatus.counter == 3)
        {
          AIS1 ais1 = ais.can.FmsParser.parseAis1(parts, 0);
          // The first parsed record, or one following a null, only becomes the reference and is
          // not dispatched.
          if ((lastAis != null) && (ais1 != null))
          {
            // When lines keep repeating for more than 60 seconds, the record is flagged with
            // StateAisWorkFlow 4, its minute moves 60 ahead and the timer restarts. Example: if
            // repeats begin at 1000, the record seen at 1061 is flagged.
            if (lastRaw.equals(line))
            {
              if (sameDataSince == 0) {
                sameDataSince = AppUtils.getInstance().getTimestamp();
              } else if (AppUtils.getInstance().getTimestamp() - sameDataSince > 60)
              {
                log.logInfo("CAN_SAME_DATA");
                ais1.StateAisWorkFlow = 4;
                ais1.TSMinute += 60;
                sameDataSince = 0;
              }
            }
            else
            {
              sameDataSince = 0;
              lastRaw = line;
            }
            try
            {
              ais1.TSSQ = 0;
              ais1.Id = 0L;
            }
            catch (Exception e)
            {
              log.logDebugException("Ex in Parse $AIS1", e);
            }
            // A later minute than the previous record marks a minute boundary and is dispatched
            // with 2; any other record is dispatched with 1.
            if (ais1.TSMinute > lastAis.TSMinute)
            {
              ais1.NewMinute = true;
              log.logInfo("AIS1 New Minute");
              EventDispatcher.dispatchAis(ais1, 2);
            }
            else
            {
              EventDispatcher.dispatchAis(ais1, 1);
            }
          }
          // Assigned even when parsing returned null, which suppresses dispatch for the next $AIS1
          // line.
          lastAis = ais1;
        }
      }
      else if (parts[0].startsWith("$FMS1"))
      {
        // The packet collected since the previous $FMS1 is evaluated here, before this line's
        // fields reach the parser.
        CanStatus2 msg = CanParser.getInstance().current();
        if (msg.isAllReady())
        {
          log.logInfo("FMSTPPARSER:COMPLETE");
          ais.can.CanState.setState((byte)1);
          // The FMS2 date replaces the offset only when the option is enabled and the date is
          // later than the fixed epoch-second threshold; earlier dates are only logged.
          if ((msg.getFms2().DateTime != null) && (ais.can.CanParameters.isUseFms2Date()))
          {
            int i = (int)(msg.getFms2().DateTime.getTimeInMillis() / 1000L);
            if (i > 1376601597) {
              msg.setOffset(i);
            } else {
              log.logInfo("FMS2DateWrong");
            }
          }
          // If FMS1 reports below 1 while FMS3 reports a positive speed, the FMS3 speed is used
          // for everything that follows.
          if ((msg.getFms3().Speed > 0.0D) && (msg.getFms1().Speed < 1.0F)) {
            msg.getFms1().Speed = msg.getFms3().Speed;
          }
          ais.can.CanPrefs.saveLastMs();
          
          // The odometer is scaled by 1000 and truncated, so 1234.5678 becomes 1234567.
          SettingsStore.getInstance().setKm((int)(msg.getFms1().Odometer * 1000.0D));
          int fuelLevel = (int)msg.getFms1().Fuellevel;
          // A zero or negative fuel level leaves the stored value unchanged.
          if (fuelLevel > 0) {
            SettingsStore.getInstance().setIntValue("fuellevel", fuelLevel);
          }
          // emitRecord runs before dispatchFms, so a packet's AIS1 events come before its FMS
          // event.
          emitRecord(msg);
          
          EventDispatcher.dispatchFms(msg, 1);
          
          fillInfo(msg);
        }
        else
        {
          log.logInfo("FMSTPParser Paket nicht komplett");
        }
        lastFmsTime = ts;
        
        CanParser.getInstance().push(ts);
        CanParser.getInstance().setCurrentData(parts);
      }
      else if (ts - lastFmsTime > 9)
      {
        log.logInfo("FMSTPParser 9Sek");
        CanParser.getInstance().push(ts);
      }
      else
      {
        CanParser.getInstance().setCurrentData(parts);
      }
    }
    else
    {
      // Lines not starting with $ are always fed to the current packet.
      CanParser.getInstance().setCurrentData(parts);
    }
  }
  
  /**
   * Runs only when the counter is 2 or lower, and dispatches each packet with 1. With counter 1,
   * packets are also summed into a minute record. In the other modes, the packet's work times form
   * a record dispatched with 2.
   */
  @Deprecated
  private static void emitRecord(CanStatus2 msg)
  {
    if (ais.can.CanStatus.counter > 2) {
      return;
    }
    AIS1 ais1 = new AIS1();
    ais1.Odometer = msg.getFms1().Odometer;
    ais1.EngineHour = msg.getFms1().EngineHours;
    ais1.Calendar = msg.getFms2().DateTime;
    ais1.TSMsg = msg.getStartTime();
    ais1.TS = msg.getOffset();
    if (ais1.Calendar != null)
    {
      // Calendar field numbers as in java.util.Calendar: 5 day of month, 11 hour of day, 1 year, 2
      // month (zero-based), 12 minute, 13 second.
      ais1.Day = ais1.Calendar.get(5);
      ais1.Hours = ais1.Calendar.get(11);
      ais1.Year = ais1.Calendar.get(1);
      ais1.Month = ais1.Calendar.get(2);
      ais1.Minutes = ais1.Calendar.get(12);
      ais1.Sec = ais1.Calendar.get(13);
    }
    ais1.Driver1 = msg.getFms3().Driver1;
    ais1.Driver2 = msg.getFms3().Driver2;
    ais1.WS1 = msg.getFms3().WS1;
    ais1.WS2 = msg.getFms3().WS2;
    EventDispatcher.dispatchAis(ais1, 1);
    if (ais.can.CanStatus.counter == 1)
    {
      int ts = msg.getOffset();
      byte ws1 = msg.getFms3().WS1;
      // A fresh accumulator starts at this packet's offset, is marked with Id -1, and restarts all
      // counters.
      if (lastAis == null)
      {
        lastAis = new AIS1();
        lastAis.TS = ts;
        lastAis.TSMsg = ts;
        lastAis.Id = -1L;
        
        ws1Count = 0;
        ws2Count = 0;
        ws0Count = 0;
        driveCount = 0;
      }
      // WS1 values outside 0 to 3 only add to driveCount.
      switch (ws1)
      {
      case 0: 
        ws0Count = ((byte)(ws0Count + 5));
        
        break;
      case 1: 
        ws1Count = ((byte)(ws1Count + 5));
        
        break;
      case 2: 
        ws2Count = ((byte)(ws2Count + 5));
        
        break;
      case 3: 
        lastAis.WS1DriveTime = ((byte)(lastAis.WS1DriveTime + 5));
      }
      driveCount += 5;
      // The minute closes after more than 59 seconds of offset or after 12 records, when
      // driveCount reaches 60.
      if ((ts - lastAis.TS > 59) || (driveCount > 59))
      {
        byte wsDriveMinute = lastAis.WS1DriveTime;
        byte[] wsCalc = classifyWs(ws0Count, ws1Count, ws2Count, wsDriveMinute);
        
        lastAis.WS1LastMinute = wsCalc[0];
        lastAis.WS2LastMinute = wsCalc[1];
        lastAis.Driver1 = msg.getFms3().Driver1;
        lastAis.Driver2 = msg.getFms3().Driver2;
        lastAis.Odometer = msg.getFms1().Odometer;
        lastAis.EngineHour = msg.getFms1().EngineHours;
        // The offset is rounded down to the minute, so 3725 becomes 3720.
        lastAis.TSMinute = (ts - ts % 60);
        lastAis.TS = lastAis.TSMinute;
        lastAis.TSMsg = lastAis.TSMinute;
        
        EventDispatcher.dispatchAis(lastAis, 2);
        // Cleared so that the next packet opens a new accumulator.
        lastAis = null;
      }
    }
    else if (msg.getWorkTimes() != null)
    {
      // For counters up to 2 other than 1, the packet's own work times form the minute record.
      ais1.WS1DriveTime = msg.getWorkTimes().driveTime;
      ais1.WS1LastMinute = msg.getWorkTimes().ws1LastMinute;
      ais1.WS2LastMinute = msg.getWorkTimes().ws2LastMinute;
      ais1.TSMinute = msg.getOffset();
      EventDispatcher.dispatchAis(ais1, 2);
    }
  }
  
  /**
   * Picks the minute's WS1 state from seconds per state. The default is 3. Only when drive is at
   * most 19 can another state win: work gives 2 (and wins ties), then available gives 1, then rest
   * gives 0 with accurate 0 if drive is below rest. Example: rest 40, available 0, work 15, drive
   * 5 gives {0, 0}.
   */
  @Deprecated
  private static byte[] classifyWs(byte rest, byte available, byte work, byte drive)
  {
    byte value = 3;
    byte accurate = 1;
    if (drive <= 19)
    {
      if ((work >= rest) && (work >= available) && (work >= drive)) {
        value = 2;
      } else if ((available >= work) && (available >= drive) && (available >= rest)) {
        value = 1;
      } else if (drive < rest) {
        value = 0;
        accurate = 0;
      }
    }
    // The caller stores element 0 as WS1LastMinute and element 1 as WS2LastMinute.
    return new byte[] { value, accurate };
  }
  
  /**
   * Returns the shared instance itself, whose fields change with every complete packet.
   */
  public static SatelliteData getInfo()
  {
    return currentInfo;
  }
  
  private static void fillInfo(CanStatus2 msg)
  {
    String d1 = msg.getFms3().Driver1;
    String d2 = msg.getFms3().Driver2;
    // Names are cleared first so that a driver missing from this packet keeps no old name.
    currentInfo.driver1Name = null;
    currentInfo.driver2Name = null;
    
    String[] dn = null;
    if (d1.length() > 0)
    {
      // Only the first element of the lookup result is used.
      dn = ais.can.CanState.findDriver(d1);
      currentInfo.driver1Name = dn[0];
    }
    if (d2.length() > 0)
    {
      dn = ais.can.CanState.findDriver(d2);
      currentInfo.driver2Name = dn[0];
    }
    currentInfo.driver1 = d1;
    currentInfo.driver2 = d2;
    currentInfo.workState1 = msg.getFms3().WS1;
    currentInfo.workState2 = msg.getFms3().WS2;
    currentInfo.tachoState1 = msg.getFms3().TS1;
    currentInfo.tachoState2 = msg.getFms3().TS2;
    
    currentInfo.odometer = ((int)msg.getFms1().Odometer);
    currentInfo.speed = ((int)msg.getFms1().Speed);
    currentInfo.extra1 = "";
    currentInfo.extra2 = "";
    currentInfo.canTime = msg.getOffset();
    currentInfo.updateTime = AppUtils.getInstance().getTimestamp();
    
    currentInfo.storedFlag = EventDispatcher.isStoredFlag();
    currentInfo.numberPlate = msg.getFms2().VehicleNumPlate;
    currentInfo.pedalPosition = msg.getFms1().PedalPosition;
    currentInfo.cruise = msg.getFms1().Cruise;
    currentInfo.engineTemp = msg.getFms1().EngineTemp;
    currentInfo.turbo = msg.getFms1().Turbo;
    currentInfo.pto = msg.getFms1().PTO;
    currentInfo.torque = msg.getFms1().Torque;
    currentInfo.rpm = ((int)msg.getFms1().RPM);
    // Narrowing to byte makes levels above 127 wrap, so 200 becomes -56.
    currentInfo.fuelLevel = ((byte)(int)msg.getFms1().Fuellevel);
    currentInfo.storedText = EventDispatcher.getStoredText();
    currentInfo.storedKey = EventDispatcher.getStoredKey();
  }
}
