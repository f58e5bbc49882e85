/*
 * Accumulates driving-behaviour statistics from CAN frames into SensorFrame windows and hands each
 * finished window to CanPrefs.addCanInfo. Frames pass through three phases. First, a frame with a
 * running engine takes a baseline snapshot of the FMS4 duration counters, fuel, odometer and time.
 * Next, frames only feed the speed-band sampler until its first five-sample window completes; this
 * warm-up happens once per instance. After that, each frame with RPM above 100 adds 5 to the
 * matching time counters and updates braking, gear, idle and kickdown tracking. A window closes
 * after more than getMaxCanInfoMerge running samples, or on a collecting request, and the next
 * frame then re-initializes. State is per instance and unsynchronized.
 */
package ais.can.parser;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.can.CanStatus2;
import ais.can.FMS1;
import ais.can.FMS4;
import ais.can.SensorFrame;
import ais.can.listener.FrameListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import ais.log.Logger;

public class FmsTripTracker
  implements FrameListener
{
  protected static final Logger log = ModuleManager.getInstance().createLogger("AMSCAN", "FMSTI::");
  /**
   * Statistics of the current window; a new object is created at each initialization.
   */
  SensorFrame fmsStats = null;
  /**
   * Old brake method: a braking episode is in progress and will be counted when it ends.
   */
  boolean brakeActive;
  /**
   * Wall-clock start of standing with WS1 2; 0 means idle is not being timed.
   */
  int idleStart;
  boolean initialized;
  /**
   * sampleCount and speedSum hold sampleIdle's current five-call window.
   */
  byte sampleCount;
  int speedSum;
  /**
   * Speed-to-RPM ratio of the current gear; a value below 1 means no baseline yet.
   */
  short gearPrev;
  /**
   * The current braking episode had a harsh sample and will count as harsh when it ends.
   */
  boolean brakeCounted;
  /**
   * Speed band from sampleIdle: 1 idle, 2 slow, 3 medium, 4 fast, 0 stopped with RPM of 100 or
   * less. prevState holds the band before the last evaluation.
   */
  byte stateMode = 0;
  byte prevState = 0;
  
  /**
   * Running samples in the window, which also serve as the rpmSamples write index. The index stays
   * between 0 and the merge maximum because the window closes as soon as it passes that maximum.
   */
  short sampleIndex = 0;
  /**
   * True when the engine ran on the last frame; a drop to RPM of 100 or less calls beginCollecting
   * once.
   */
  boolean engineRunning;
  /**
   * Idle time over 119 seconds has already been booked, so later frames add 5 each.
   */
  boolean idleLong;
  short[] rpmSamples = null;
  /**
   * Previous frame captured for the new brake method's deceleration estimate.
   */
  BrakeSnapshot tracker;
  /**
   * Baseline values from initialization. prevSpeed and retarderStart are the exception and are
   * refreshed every frame.
   */
  TripSnapshot brakeRef;
  /**
   * Old method: marks that the first engine-brake sample has been seen.
   */
  boolean retarderSeen;
  boolean kickdownSeen;
  /**
   * Set once the first sampleIdle window completes and never cleared.
   */
  boolean started;
  /**
   * Set when the vehicle id starts with a listed prefix; gear tracking then also requires RPM
   * above getFixedLength.
   */
  boolean idleSwitchIgnored = false;
  /**
   * New-method brake state: 0 none, 1 service brake, 2 engine brake, 4 retarder.
   */
  short brakeState = 0;
  
  @Override
  public void onFrame(int ts, CanStatus2 msg)
  {
    process(msg);
  }
  
  /**
   * An exception is logged and resets the sample count, but the window's statistics are kept.
   */
  public void process(CanStatus2 msg)
  {
    try
    {
      // Frames with an odometer of 50 or less, or NaN, are ignored entirely.
      if (!(msg.getFms1().Odometer > 50.0D)) {
        return;
      }
      // The initialization frame is taken only while the engine runs, and it books no statistics.
      if (!this.initialized)
      {
        if (msg.getFms1().RPM > 100.0F)
        {
          log.logInfo("INIT");
          this.engineRunning = true;
          // Sized one above the merge maximum because indices run from 0 up to that maximum.
          this.rpmSamples = new short[ais.can.CanParameters.getMaxCanInfoMerge() + 1];
          
          FMS4 f4 = msg.getFms4();
          this.brakeRef = new TripSnapshot();
          // These FMS4 counters are cumulative; at merge time the window's values are their
          // differences from this baseline.
          this.brakeRef.durTorque90Start = f4.DurTorque90;
          this.brakeRef.durCruiseStart = f4.DurationCruise;
          this.brakeRef.durPtoStart = f4.DurationPTO;
          this.brakeRef.idlingStart = f4.Idling;
          this.brakeRef.fuelIdleStart = f4.FuelIdle;
          this.brakeRef.timeStart = msg.getOffset();
          this.brakeRef.fuelStart = msg.getFms1().TotalFuel;
          this.brakeRef.odometerStart = msg.getFms1().Odometer;
          this.brakeRef.prevSpeed = msg.getFms1().Speed;
          this.brakeRef.retarderStart = f4.DurRetarder;
          
          this.fmsStats = new SensorFrame();
          this.gearPrev = 0;
          log.logDebug("FMSTPInfo Init Ok");
          
          this.initialized = true;
          // Starts invalid, so the new brake method skips braking on the first moving frame.
          this.tracker = new BrakeSnapshot();
          
          String vid = ais.can.CanPrefs.getVid();
          String[] noIdleSwitchTruck = ais.can.CanParameters.getVidIgnore();
          if ((vid.length() > 0) && (noIdleSwitchTruck.length > 0)) {
            for (int i = 0; i < noIdleSwitchTruck.length; i++)
            {
              // Empty entries in the prefix list never match.
              if ((noIdleSwitchTruck[i].length() > 0) && (vid.startsWith(noIdleSwitchTruck[i])))
              {
                log.logDebug("Ignore Idle Switch!:" + vid);
                this.idleSwitchIgnored = true;
                break;
              }
            }
          }
        }
        return;
      }
      // Warm-up: frames only feed sampleIdle until its first five-call window sets a speed band.
      if (!this.started)
      {
        if (sampleIdle((int)msg.getFms1().Speed, (int)msg.getFms1().RPM))
        {
          log.logInfo("SSTA:" + this.stateMode);
          this.started = true;
        }
        return;
      }
      // RPM of 100 or less books no time; the running-to-stopped transition starts collecting
      // once.
      if (!(msg.getFms1().RPM > 100.0F))
      {
        if (this.engineRunning)
        {
          ais.can.CanPrefs.beginCollecting(ais.can.CanBusThread.lastInfo);
          this.engineRunning = false;
        }
      }
      else
      {
        this.engineRunning = true;
        // The first running sample of a window sets its start values.
        if (this.sampleIndex == 0)
        {
          this.fmsStats.startFuel = msg.getFms1().TotalFuel;
          this.fmsStats.startOdometer = msg.getFms1().Odometer;
          this.fmsStats.startTime = msg.getOffset();
          this.fmsStats.driver = msg.getFms3().Driver1;
        }
        short rpm = (short)(int)msg.getFms1().RPM;
        if (rpm > this.fmsStats.rpmMax) {
          this.fmsStats.rpmMax = rpm;
        }
        // An rpmMin of 0 counts as unset, so the first sample always sets it.
        if ((rpm < this.fmsStats.rpmMin) || (this.fmsStats.rpmMin == 0)) {
          this.fmsStats.rpmMin = rpm;
        }
        this.rpmSamples[this.sampleIndex] = rpm;
        // Brake, cruise, overspeed, throttle, kickdown and gear tracking apply only above speed 2.
        if (msg.getFms1().Speed > 2.0D)
        {
          if (ais.can.CanParameters.isUseOldBrakeMethod())
          {
            double lastSpeed;
            double curSpeed;
            // Old method while coasting (pedal and torque both below 2): brake, retarder and
            // engine-brake time are booked, but the episode ends only on a later non-coasting
            // frame.
            if ((msg.getFms1().PedalPosition < 2.0F) && (msg.getFms1().Torque < 2)) {
              this.brakeActive = true;
              lastSpeed = this.brakeRef.prevSpeed;
              curSpeed = msg.getFms1().Speed;
              // The drop since the previous frame, because prevSpeed is refreshed every frame.
              double speedDrop = lastSpeed - curSpeed;
              
              if (msg.getFms1().Brake)
              {
                this.fmsStats.brakeTime += 5;
                if (speedDrop > ais.can.CanParameters.getHarshBrake())
                {
                  this.fmsStats.harshBrakeTime += 5;
                  this.brakeCounted = true;
                }
              }
              else if (msg.getFms4().DurRetarder - this.brakeRef.retarderStart > 0.1D)
              {
                // The retarder counter grew by more than 0.1 since the previous frame.
                this.fmsStats.retarderTime += 5;
              }
              else if (rpm > ais.can.CanParameters.getEngineBrakeThres())
              {
                // the engine brake is counted from its second sample on
                if (this.retarderSeen) {
                  this.fmsStats.engineBrakeTime += 5;
                } else {
                  this.retarderSeen = true;
                }
              }
            }
            else if (msg.getFms1().Brake)
            {
              this.brakeActive = true;
              lastSpeed = this.brakeRef.prevSpeed;
              curSpeed = msg.getFms1().Speed;
              double speedDrop = lastSpeed - curSpeed;
              
              this.fmsStats.brakeTime += 5;
              if (speedDrop > ais.can.CanParameters.getHarshBrake())
              {
                this.fmsStats.harshBrakeTime += 5;
                this.brakeCounted = true;
              }
            }
            else if (msg.getFms4().DurRetarder - this.brakeRef.retarderStart > 0.1D)
            {
              this.brakeActive = true;
              this.fmsStats.retarderTime += 5;
            }
            else if (this.brakeActive)
            {
              if (this.brakeCounted)
              {
                this.fmsStats.harshBrakeCount++;
                this.brakeCounted = false;
              }
              this.fmsStats.brakeCount++;
              this.brakeActive = false;
              this.retarderSeen = false;
            }
          }
          else
          {
            // handleBrake must see the tracker from the previous frame, so the capture comes after
            // it.
            handleBrake(msg);
            this.tracker.capture(msg);
          }
          // With isUseAcc, this count replaces the cruise duration at merge time.
          if ((msg.isReadyA()) && 
            (msg.getInfo().value5)) {
            this.brakeRef.clutchCount += 5;
          }
          if ((msg.getFms1().Speed > ais.can.CanParameters.getMaxSpeed()) && (msg.getFms1().Torque > ais.can.CanParameters.getVMaxTorque())) {
            this.fmsStats.overspeedTime += 5;
          }
          if (msg.getFms1().PedalPosition > ais.can.CanParameters.getFullThrottle()) {
            this.fmsStats.fullThrottleTime += 5;
          }
          if (msg.getFms1().Kickdown)
          {
            this.fmsStats.kickdownTime += 5;
            this.kickdownSeen = true;
          }
          if ((msg.getFms1().Speed > 10.0F) && ((!this.idleSwitchIgnored) || (msg.getFms1().RPM > ais.can.CanParameters.getFixedLength())))
          {
            // Speed-to-RPM ratio as a gear proxy; speed 60 at 1200 RPM gives 50.
            short gear = (short)(int)(1000.0F * msg.getFms1().Speed / msg.getFms1().RPM);
            if (this.gearPrev < 1)
            {
              this.gearPrev = gear;
            }
            else
            {
              int delta = gear - this.gearPrev;
              // A jump beyond 6 (above speed 50) or beyond 3 counts as a gear change, so 50 to 58
              // at speed 60 counts. Smaller rises above 1 only move the baseline, and small drops
              // leave it unchanged.
              int thres = msg.getFms1().Speed > 50.0F ? 6 : 3;
              if (Math.abs(delta) > thres)
              {
                this.fmsStats.gearChangeCount++;
                this.gearPrev = gear;
              }
              else if (delta > 1)
              {
                this.gearPrev = gear;
              }
            }
          }
        }
        // When standing without PTO, WS1 2 is timed as idle work and WS1 0 as rest.
        if (msg.getFms1().Speed < 0.1D) {
          if (!msg.getFms1().PTO) {
            if (msg.getFms3().WS1 == 2)
            {
              if (this.idleStart == 0) {
                this.idleStart = AppUtils.getInstance().getTimestamp();
              } else if (this.idleLong) {
                this.fmsStats.idleWorkTime += 5;
              } else {
                // Once 120 or more seconds have passed, the whole span is booked at once (start
                // 1000, now 1125, books 125), then 5 per frame.
                int drvTime = AppUtils.getInstance().getTimestamp() - this.idleStart;
                if (drvTime > 119)
                {
                  this.fmsStats.idleWorkTime += drvTime;
                  this.idleLong = true;
                }
              }
            }
            else if (msg.getFms3().WS1 == 0) {
              this.fmsStats.restStandTime += 5;
            }
          }
        }
        else if (this.idleStart > 0)
        {
          // Moving resets the idle timer.
          this.idleStart = 0;
          this.idleLong = false;
        }
        
        // Time in the band set by the latest sampleIdle window; band 0 adds nothing.
        switch (this.stateMode)
        {
        case 1: 
          this.fmsStats.stateIdleTime += 5;
          break;
        case 2: 
          this.fmsStats.stateSlowTime += 5;
          break;
        case 3: 
          this.fmsStats.stateMediumTime += 5;
          break;
        case 4: 
          this.fmsStats.stateFastTime += 5;
          break;
        }
        this.sampleIndex = ((short)(this.sampleIndex + 1));
      }
      // A kickdown is counted on release, on any frame including those with a stopped engine.
      if ((this.kickdownSeen) && (!msg.getFms1().Kickdown))
      {
        this.fmsStats.kickdownCount++;
        this.kickdownSeen = false;
      }
      // Refreshed every frame, so speed drop and retarder growth are always per-frame deltas.
      this.brakeRef.prevSpeed = msg.getFms1().Speed;
      this.brakeRef.retarderStart = msg.getFms4().DurRetarder;
      
      boolean merged = false;
      // A collecting request closes a window with more than 9 samples immediately and discards a
      // shorter one, which re-initializes from the next frame.
      if (ais.can.CanPrefs.isCollecting()) {
        if (this.sampleIndex > 9)
        {
          log.logDebug("Trigger CANInfo");
          merged = true;
        }
        else
        {
          this.initialized = false;
          this.sampleIndex = 0;
          ais.can.CanPrefs.resetCollecting();
        }
      }
      log.logInfo("SHMSG:" + Integer.toString(this.sampleIndex));
      if ((this.sampleIndex > ais.can.CanParameters.getMaxCanInfoMerge()) || (merged))
      {
        log.logInfo("FMSTPInfo Data");
        FMS4 f4 = msg.getFms4();
        
        this.idleStart = 0;
        // Idle work is capped at the time spent in the idle band.
        if (this.fmsStats.idleWorkTime > this.fmsStats.stateIdleTime) {
          this.fmsStats.idleWorkTime = this.fmsStats.stateIdleTime;
        }
        // Each cumulative counter minus its init baseline, narrowed to short.
        this.fmsStats.torque90Time = ((short)(f4.DurTorque90 - this.brakeRef.durTorque90Start));
        if (ais.can.CanParameters.isUseAcc()) {
          this.fmsStats.cruiseTime = ((short)this.brakeRef.clutchCount);
        } else {
          this.fmsStats.cruiseTime = ((short)(f4.DurationCruise - this.brakeRef.durCruiseStart));
        }
        this.fmsStats.ptoTime = ((short)(f4.DurationPTO - this.brakeRef.durPtoStart));
        this.fmsStats.idlingTime = ((short)(f4.Idling - this.brakeRef.idlingStart));
        this.fmsStats.idleFuel = ((short)(f4.FuelIdle - this.brakeRef.fuelIdleStart));
        this.fmsStats.duration = ((short)(msg.getOffset() - this.brakeRef.timeStart));
        // Windows with a duration of 10000 or more get no fuel or distance and are not stored.
        if (this.fmsStats.duration < 10000)
        {
          this.fmsStats.fuelUsed = ((short)(int)(msg.getFms1().TotalFuel - this.brakeRef.fuelStart));
          this.fmsStats.distance = ((short)(int)(msg.getFms1().Odometer - this.brakeRef.odometerStart));
          
          log.logInfo("MERG");
          ais.can.CanPrefs.addCanInfo(this.fmsStats);
        }
        // Forces a new baseline on the next frame; started stays set, so the warm-up is not
        // repeated.
        this.sampleIndex = 0;
        this.initialized = false;
      }
      // The speed band keeps updating on every running-phase frame.
      if (sampleIdle((int)msg.getFms1().Speed, (int)msg.getFms1().RPM)) {
        log.logInfo("SSTA:" + this.stateMode);
      }
    }
    catch (Exception ex)
    {
      log.logDebugException("FMSTPInfo Ex", ex);
      this.sampleIndex = 0;
    }
  }
  
  /**
   * New brake method: brake pedal, retarder growth and engine brake are checked in that order, and
   * the first match sets brakeState. A frame matching none ends an active episode and counts it.
   */
  private void handleBrake(CanStatus2 msg)
  {
    if (!this.tracker.valid) {
      return;
    }
    FMS1 fms1 = msg.getFms1();
    if (fms1.Brake)
    {
      this.brakeState = 1;
      this.fmsStats.brakeTime += 5;
      // Counts as harsh only above a deceleration of 1.5 and above getHarshBrakeSpeed.
      if ((brakeDecel(msg) > 1.5D) && (msg.getFms1().Speed > ais.can.CanParameters.getHarshBrakeSpeed()))
      {
        this.brakeCounted = true;
        this.fmsStats.harshBrakeTime += 5;
      }
    }
    else if (msg.getFms4().DurRetarder - this.brakeRef.retarderStart > 0.1D)
    {
      this.brakeState = 4;
      // Unlike the other states, the retarder adds its actual counter growth instead of 5.
      this.fmsStats.retarderTime += msg.getFms4().DurRetarder - this.brakeRef.retarderStart;
    }
    else if ((fms1.Torque < 5) && (fms1.RPM > ais.can.CanParameters.getEngineBrakeThres()))
    {
      this.brakeState = 2;
      this.fmsStats.engineBrakeTime += 5;
    }
    else if (this.brakeState != 0)
    {
      log.logInfo("Bremsung beendet:" + this.brakeState);
      if (this.brakeCounted)
      {
        this.fmsStats.harshBrakeCount++;
        this.brakeCounted = false;
      }
      this.fmsStats.brakeCount++;
      this.brakeState = 0;
    }
  }
  
  /**
   * Uses v1² − v2² = 2·a·s with the previous capture, dividing speeds by 3.6 and multiplying
   * distance by 1000. That yields m/s² for km/h and km. Example: 72 to 54 over 0.05 gives (400 −
   * 225) / 100 = 1.75.
   */
  private double brakeDecel(CanStatus2 msg)
  {
    double v1 = this.tracker.speed / 3.6D;
    double v2 = msg.getFms1().Speed / 3.6D;
    double ds = (msg.getFms1().Odometer - this.tracker.odometer) * 1000.0D;
    // A scaled distance of 0.05 or less, including a backwards odometer, returns 0.
    if (ds > 0.05D) {
      return (Math.pow(v1, 2.0D) - Math.pow(v2, 2.0D)) / (2.0D * ds);
    }
    return 0.0D;
  }
  
  /**
   * Averages speed over five calls and sets the band, using only the rpm of the completing call.
   * Returns true only on that call. Example: speeds 60, 62, 58, 61, 59 average 60, giving band 3.
   */
  private boolean sampleIdle(int speed, int rpm)
  {
    this.speedSum += speed;
    this.sampleCount = ((byte)(this.sampleCount + 1));
    if (this.sampleCount > 4)
    {
      this.prevState = this.stateMode;
      this.speedSum /= this.sampleCount;
      this.sampleCount = 0;
      if (this.speedSum > 75) {
        this.stateMode = 4;
      } else if (this.speedSum > 55) {
        this.stateMode = 3;
      } else if (this.speedSum > 0) {
        this.stateMode = 2;
      } else if (rpm > 100) {
        this.stateMode = 1;
      } else {
        this.stateMode = 0;
      }
      this.speedSum = 0;
      // A band change is logged and, if enabled, queued as $CAN#STREET#old|new, for example
      // $CAN#STREET#2|3.
      if (this.prevState != this.stateMode)
      {
        log.logDebug("STST:" + Integer.toString(this.prevState) + Integer.toString(this.stateMode));
        if (AppSettings.getInstance().isSendStreetState())
        {
          Message2 msg = MessageFactory.getInstance().buildMessage("$CAN#STREET#" + Integer.toString(this.prevState) + "|" + Integer.toString(this.stateMode));
          
          MessageQueue.getInstance().enqueue(msg);
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Last frame captured by the new brake method; valid stays false until the first capture.
   */
  class BrakeSnapshot
  {
    public double odometer;
    public float speed;
    public int time;
    public boolean valid;
    
    BrakeSnapshot()
    {
      this.valid = false;
    }
    
    public void capture(CanStatus2 msg)
    {
      this.odometer = msg.getFms1().Odometer;
      this.speed = msg.getFms1().Speed;
      this.time = msg.getOffset();
      this.valid = true;
    }
  }
  
  /**
   * Baseline values for one window, taken at initialization.
   */
  class TripSnapshot
  {
    public int durTorque90Start;
    public int durCruiseStart;
    public int durPtoStart;
    public int clutchCount;
    public int fuelIdleStart;
    public int idlingStart;
    public int timeStart;
    public double fuelStart;
    public double odometerStart;
    public double prevSpeed;
    public int retarderStart;
    
    TripSnapshot() {}
  }
}
