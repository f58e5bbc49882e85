package ais.tools.cantest;

import ais.can.CanStatus2;
import ais.can.FMS1;
import ais.can.FMS2;
import ais.can.FMS3;
import ais.can.FMS4;

import java.util.Hashtable;

/**
 * CAN test: checks over the incoming frames that the box delivers each tacho and vehicle value.
 * A value counts as ok once a valid one came; the report lists each key with 1 (ok) or 0.
 */
public class CanTestResult {
	static final String[][] TACHO = { { "DRV1", "Fahrer 1" }, { "CARD1", "Karte 1" }, { "WS1", "Status Fahrer 1" },
			{ "TIME", "Tacho-Zeit" }, { "TSPEED", "Tacho-Geschw." } };
	static final String[][] VEHICLE = { { "VIN", "FIN" }, { "PLATE", "Kennzeichen" }, { "ODO", "Kilometerstand" },
			{ "FUEL", "Gesamtverbrauch" }, { "EH", "Motorstunden" }, { "RPM", "Drehzahl" }, { "SPEED", "Geschwindigkeit" },
			{ "LEVEL", "Tankf\u00fcllstand" }, { "TEMP", "Motortemperatur" }, { "PEDAL", "Gaspedal" }, { "BRAKE", "Bremse" },
			{ "AXLE", "Achslast" }, { "SERVICE", "Service" }, { "CRUISE", "Tempomat" }, { "PTO", "Nebenabtrieb" },
			{ "RETARDER", "Retarder" }, { "VERSION", "FMS-Version" } };

	final Hashtable<String, CanTestValue> tachoValues = new Hashtable<String, CanTestValue>();
	final Hashtable<String, CanTestValue> vehicleValues = new Hashtable<String, CanTestValue>();

	public CanTestResult() {
		for (String[] t : TACHO) tachoValues.put(t[0], new CanTestValue(t[1]));
		for (String[] v : VEHICLE) vehicleValues.put(v[0], new CanTestValue(v[1]));
	}

	public void update(CanStatus2 status) {
		FMS1 f1 = status.getFms1();
		FMS2 f2 = status.getFms2();
		FMS3 f3 = status.getFms3();
		FMS4 f4 = status.getFms4();
		set(tachoValues, "DRV1", f3.Driver1, f3.Driver1 != null && f3.Driver1.length() > 0);
		set(tachoValues, "CARD1", String.valueOf(f3.Card1), f3.Card1);
		set(tachoValues, "WS1", String.valueOf(f3.WS1), status.isReady3());
		set(tachoValues, "TIME", f2.DateTime == null ? "" : f2.DateTime.getTime().toString(), f2.DateTime != null);
		set(tachoValues, "TSPEED", String.valueOf(f3.Speed), f3.Speed > 0);
		set(vehicleValues, "VIN", f2.VehicleId, f2.VehicleId != null && f2.VehicleId.trim().length() > 0);
		set(vehicleValues, "PLATE", f2.VehicleNumPlate, f2.VehicleNumPlate != null && f2.VehicleNumPlate.trim().length() > 0);
		set(vehicleValues, "ODO", String.valueOf(f1.Odometer), f1.Odometer > 0);
		set(vehicleValues, "FUEL", String.valueOf(f1.TotalFuel), f1.TotalFuel > 0);
		set(vehicleValues, "EH", String.valueOf(f1.EngineHours), f1.EngineHours > 0);
		set(vehicleValues, "RPM", String.valueOf(f1.RPM), f1.RPM > 0);
		set(vehicleValues, "SPEED", String.valueOf(f1.Speed), f1.Speed > 0);
		set(vehicleValues, "LEVEL", String.valueOf(f1.Fuellevel), f1.Fuellevel > 0);
		set(vehicleValues, "TEMP", String.valueOf(f1.EngineTemp), f1.EngineTemp != 0);
		set(vehicleValues, "PEDAL", String.valueOf(f1.PedalPosition), f1.PedalPosition > 0);
		set(vehicleValues, "BRAKE", String.valueOf(f1.Brake), f1.Brake);
		set(vehicleValues, "AXLE", String.valueOf(f1.TotalWeight()), f1.TotalWeight() > 0);
		set(vehicleValues, "SERVICE", String.valueOf(f1.Service), f1.Service != 0);
		set(vehicleValues, "CRUISE", String.valueOf(f4.DurationCruise), f4.DurationCruise > 0);
		set(vehicleValues, "PTO", String.valueOf(f4.DurationPTO), f4.DurationPTO > 0);
		set(vehicleValues, "RETARDER", String.valueOf(f4.DurRetarder), f4.DurRetarder > 0);
		String version = status.getFmsA().Version;
		set(vehicleValues, "VERSION", version, version != null && version.length() > 0);
	}

	private static void set(Hashtable<String, CanTestValue> table, String key, String value, boolean valid) {
		CanTestValue v = table.get(key);
		v.value = value == null ? "" : value;
		v.ok |= valid;
	}

	public Hashtable<String, CanTestValue> getTachoValues() {
		return tachoValues;
	}

	public Hashtable<String, CanTestValue> getVehicleValues() {
		return vehicleValues;
	}

	/**
	 * "KEY=1;KEY=0;..." over the tacho, then the vehicle values, in a fixed order.
	 */
	public String getReport() {
		StringBuilder sb = new StringBuilder();
		for (String[] t : TACHO) sb.append(t[0]).append('=').append(tachoValues.get(t[0]).ok ? 1 : 0).append(';');
		for (String[] v : VEHICLE) sb.append(v[0]).append('=').append(vehicleValues.get(v[0]).ok ? 1 : 0).append(';');
		return sb.toString();
	}
}
