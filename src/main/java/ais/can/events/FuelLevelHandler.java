/*
 * Detects tank filling and fuel loss from FMS frames. Fuel readings pass through a five-slot
 * averaging buffer, and nothing is evaluated until the buffer has filled once. A state machine
 * driven by RPM and speed then takes a baseline (odometer, level, timestamp) through saveFuelState
 * and persists it with the state in CanPrefs, so it can be restored after a restart. In state 6
 * the averaged level is compared once against the baseline after five frames, and a TNK or FUK
 * event is sent when the change passes the configured thresholds within the configured distance.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanStatus2;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.FMS1;
import ais.can.listener.FrameListener;

public class FuelLevelHandler extends CanHandlerBase implements FrameListener {
	public FuelLevelHandler() {
		// The buffer holds five samples, and the average is always taken over all five slots.
		this.levelSamples = new float[5]; // Fuellevel: 5 Proben holen und
											// mitteln
		this.sampleIndex = 0;
		this.samplesFull = false;

	}

	@Override
	public void onFrame(int event, CanStatus2 msg) {
		try {

			updateFuelState(msg);

		} catch (Exception e) {
			logger.logDebugException("Fuel Ex", e);
		}

	}

	private void updateFuelState(CanStatus2 msg) {
		// Readings below 1 are ignored and never enter the buffer.
		if (msg.getFms1().Fuellevel < 1) {
			return;
		}

		// The index wraps before the write, so it is 1 to 5 after the increment. After the fifth
		// sample it is 5, which marks the buffer full, and the next sample wraps back to slot 0.
		this.sampleIndex %= this.levelSamples.length;
		this.levelSamples[this.sampleIndex] = msg.getFms1().Fuellevel;
		this.sampleIndex++;

		if (!samplesFull) {
			if (this.sampleIndex < this.levelSamples.length) {
				return;
			} else {
				samplesFull = true;
			}
		}

		float fuel = averageFuelLevel();

		boolean engineRunning = (msg.getFms1().RPM > 300);
		boolean driving = (msg.getFms1().Speed > 2);

		int stateDriving = 1;
		int stateStopped = 2;
		int stateWorking = 5;
		int stateFueling = 6;

		// Saved values are restored once, on the first frame with a full buffer. The start values
		// are only reloaded when the saved state is above -1 and a non-empty engine-hours string
		// exists.
		if (!initialized) {
			this.state = CanPrefs.getIntPref(keyState);
			if (this.state > -1) {
				String savedValue=CanPrefs.getStringPref(keyEngineHours);
				if(savedValue!=null&&savedValue.length()>0) {
					try {
						engineHours=Double.parseDouble(savedValue); 
					}catch(Exception e) {
						engineHours=0;
					}
					this.fuelOdometer = CanPrefs.getIntPref(keyOdometer);
					fuelHeader = CanPrefs.getStringPref(keyHeader);
					this.fuelTimestamp = CanPrefs.getIntPref(keyTimestamp);
					this.tankFlowStart = CanPrefs.getIntPref(keyTankFlow);
					this.fuelLevelStart = CanPrefs.getIntPref(keyFuelLevel);
				}
			}
			initialized = true;
			logger.logInfo("Init");
		}

		switch (this.state) {
		// With the engine off the state becomes 2, and with the engine running while not moving it
		// becomes 1; both cases take a new baseline. With the engine running and moving, the state
		// stays -1.
		case -1: // None
			if (!engineRunning) {
				state = stateStopped;
				saveFuelState(msg, fuel);
				break;
			}
			if (!driving) {
				state = stateDriving;
				saveFuelState(msg, fuel);

			}
			break;

		// States 1 and 2 behave the same way: a running engine leads to 5, otherwise movement
		// leads to 6.
		case 1: // Driving
			if (engineRunning) {
				state = stateWorking;
			} else if (driving)
				state = stateFueling;
			break;
		case 2: // Stopped
			if (engineRunning) {
				state = stateWorking;
			} else if (driving)
				state = stateFueling;
			break;
		// Both checks run in order, so a stopped engine while moving ends in state 6, with a
		// baseline already saved under state 2.
		case 5: // Working
			if (!engineRunning) {
				state = stateStopped;
				saveFuelState(msg, fuel);

			}
			if (driving) {
				state = stateFueling;
			}
			break;
		case 6: // Fueling
			// Waits five frames in state 6 before comparing; the counter is reset only when the
			// state changes to something other than 6.
			if (this.stableCount < 5) {
				this.stableCount++;
				return;
			}
			// cycleDone limits the comparison to once per entry into state 6. It is cleared on
			// every state change, even when no event was sent.
			if (this.cycleDone) { // Bereits nach verbrauch gesucht

				// Stays in state 6 while the engine runs and the vehicle moves. Otherwise it
				// returns to 1 or 2 and takes a fresh baseline.
				if (engineRunning && driving) {
					// Zustand bleibt
				} else {
					int nx = 1; // Fahrend
					if (!engineRunning) {
						nx = 2; // Motor Stoppen
					}
					state = nx;
					saveFuelState(msg, fuel);
				}
				break;
			} else {
				// Example: baseline 40% and current level 75% give del 35, which sends TNK if 35
				// exceeds the fuel threshold and the odometer advanced less than the configured
				// distance.
				int fuelLevel = (int) fuel; // Aktuelles Fuellevel
				int del = fuelLevel - this.fuelLevelStart; // Differenz zum Fuellevel beim Start
				int odo = (int) msg.getFms1().Odometer - this.fuelOdometer;
				if (del > CanParameters.getFuelThres()) {
					logger.logInfo("DELFUEL:" + del + " ODO:" + odo);
				}
				if (odo < CanParameters.getFuelOdoDistance()) {
					if (del > CanParameters.getFuelThres()) {

						// TotalFuel is kept doubled as an int and halved again for display. For
						// example, a start of 20000 and a current value of 20160 give "Verbrauch:
						// 80.0 Liter".
						int totalFuel = (int) (msg.getFms1().TotalFuel * 2);

						String ver = "";
						if (this.tankFlowStart > 0) {
							int totalDiff = totalFuel - this.tankFlowStart;
							if (totalDiff > 1) {
								ver = ". Verbrauch: " + Double.toString(totalDiff / 2.0) + " Liter";
							}
						}
						String text = AppUtils.getInstance().join("von ", Integer.toString(this.fuelLevelStart), "% auf ",
								Integer.toString(fuelLevel), "%", ver);
						// The event is stamped with the baseline timestamp and prefix, not with
						// the current frame's values.
						CanState.sendEventWithExtra(65040, 65040, this.fuelTimestamp,
								"TNK", text, false, fuelHeader, null);
						CanPrefs.setInt(keyTankFlow, totalFuel);
						this.tankFlowStart = totalFuel;
					} else if (del < CanParameters.getFuelTheftThres()) {
						String text = AppUtils.getInstance().join("von ",Integer.toString(this.fuelLevelStart), "% auf ",
								Integer.toString(fuelLevel), "% (TK)");
						CanState.sendEventWithExtra(65041, 65041, this.fuelTimestamp,
								"FUK", text, false, fuelHeader, null);
						// Tke ddetektiert
						this.tankFlowStart = (int) (msg.getFms1().TotalFuel * 2);
						CanPrefs.setInt(keyTankFlow, this.tankFlowStart);
					}

				}
				this.cycleDone = true;
			}
			break;
		}
		// On every state change except one into state 6, the stable counter is cleared; on all
		// changes the comparison is re-armed.
		if (this.state != this.previousState) {
			logger.logDebug("STATE CHANGE: von " + this.previousState + " auf " + this.state);
			if (this.state != stateFueling) {
				this.stableCount = 0;
			}
			this.previousState = this.state;
			this.cycleDone = false;
		}

	}

	int fuelOdometer;
	String fuelHeader;
	int fuelTimestamp;
	int tankFlowStart;
	int fuelLevelStart;
	double engineHours;
	/**
	 * These values match the local state numbers and the case labels used in updateFuelState.
	 */
	private final int STATE_NONE = -1;
	private final int STATE_DRIVING = 1;
	private final int STATE_STOPPED = 2;
	private final int STATE_WORKING = 5;
	private final int STATE_FUELING = 6;

	private final String keyState = "fuel_state";
	private final String keyOdometer = "fuel_odometer";
	private final String keyHeader = "fuel_header";
	private final String keyTimestamp = "fuel_ts";
	private final String keyTankFlow = "fuel_tf";
	private final String keyFuelLevel = "fuel_fl";
	private final String keyEngineHours = "fuel_eh";

	int state = STATE_NONE;
	int previousState = STATE_NONE;
	boolean cycleDone = false;

	float[] levelSamples;
	int sampleIndex;
	boolean samplesFull;
	boolean initialized = false;
	short stableCount = 0;

	private float averageFuelLevel() {
		float sum = 0;
		for (int i = 0; i < this.levelSamples.length; i++) {
			sum += this.levelSamples[i];
		}

		// An average above 105 or below 0 is treated as 0.
		float avg = sum / this.levelSamples.length;
		if (avg > 105 || avg < 0) {
			avg = 0;
		}

		return avg;
	}

	/**
	 * Takes a new baseline from the frame and writes it, together with the current state, to
	 * CanPrefs. The caller must therefore set the state before calling this.
	 */
	private void saveFuelState(CanStatus2 msg, float fuel) {
		FMS1 fms = msg.getFms1();
		this.fuelOdometer = (int) fms.Odometer;
		this.engineHours = fms.EngineHours;
		this.fuelHeader = AppUtils.getInstance().getMessagePrefix();
		this.fuelTimestamp = (int) msg.getOffset();
		this.fuelLevelStart = (int) fuel;
		CanPrefs.setInt(keyState, this.state);
		CanPrefs.setString(keyEngineHours,  Double.toString(this.engineHours));
		CanPrefs.setInt(keyOdometer, this.fuelOdometer);
		CanPrefs.setString(keyHeader, this.fuelHeader);
		CanPrefs.setInt(keyTimestamp, this.fuelTimestamp);
		// The clamp runs after the baseline is assigned, so both the field and the stored pref get
		// the corrected value.
		if(this.fuelLevelStart>105||this.fuelLevelStart<0) {
			this.fuelLevelStart=0;
		}
		CanPrefs.setInt(keyFuelLevel, this.fuelLevelStart);
	}

}
