/*
 * Maps the public fields of a vehicle's FMS status parts onto two fixed tables of labelled values,
 * and renders those tables as one delimited string. The constructor fills both tables, keyed by
 * field name. readFms then reads each present part by reflection and hands every matching non-null
 * field, as text, to its MappedValue, which tracks whether the value changed. The getters expose
 * the live tables, so callers see the same objects that readFms updates and serialize writes out.
 */
package ais.tools.fms;

import app2.AppUtils;
import ais.can.CanStatus2;
import ais.can.FMS1;
import ais.can.FMS2;
import ais.can.FMS3;
import ais.can.FMS4;
import ais.can.FMSA;
import ais.can.FMSB;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class FmsMapper {

	/**
	 * Looked up before secondaryEntries, so a field name found here is never applied to the
	 * secondary table. Keys must match field names of the FMS classes exactly, or the entry is
	 * never filled.
	 */
	Hashtable<String, MappedValue> primaryEntries = new Hashtable<String, MappedValue>();
	Hashtable<String, MappedValue> secondaryEntries = new Hashtable<String, MappedValue>();

	public FmsMapper() {
		primaryEntries.put("VehicleNumPlate", new MappedValue("Kennzeichen",
				MappedValue.STRING));
		primaryEntries.put("VehicleId", new MappedValue("VehicleId",
				MappedValue.STRING));
		primaryEntries.put("Driver1", new MappedValue("Driver1",
				MappedValue.STRING));
		primaryEntries.put("WS1", new MappedValue("Fahrerstatus",
				MappedValue.STRING));
		primaryEntries.put("DateTime", new MappedValue("Datum",
				MappedValue.VOLATILE));
		primaryEntries.put("Card1", new MappedValue("Fahrerkarte",
				MappedValue.STRING));
		primaryEntries.put("Version", new MappedValue("DCF",
				MappedValue.STRING));

		secondaryEntries.put("Odometer", new MappedValue("KM",
				MappedValue.STRING));
		secondaryEntries.put("EngineHours", new MappedValue("Maschinenstunden",
				MappedValue.STRING));
		secondaryEntries.put("TotalFuel", new MappedValue("Verbrauch in l",
				MappedValue.STRING));
		secondaryEntries.put("PedalPosition", new MappedValue("Gas Pedal",
				MappedValue.VOLATILE));
		secondaryEntries.put("Brake", new MappedValue("Bremse",
				MappedValue.VOLATILE));

		secondaryEntries.put("RPM", new MappedValue("Drehzahl",
				MappedValue.VOLATILE));
		secondaryEntries.put("Axle0", new MappedValue("Achse 1",
				MappedValue.STRING));
		secondaryEntries.put("DurRetarder", new MappedValue("Retarderzeit",
				MappedValue.STRING));
		secondaryEntries.put("Fuellevel", new MappedValue("Tank in %",
				MappedValue.STRING));
		secondaryEntries.put("DurationPTO", new MappedValue("PTO Zeit",
				MappedValue.STRING));

		secondaryEntries.put("DurationCruise", new MappedValue("Tempomatzeit",
				MappedValue.STRING));
		secondaryEntries.put("Service", new MappedValue("Service in KM",
				MappedValue.STRING));
	}

	/**
	 * Parts are read in the order FMS1, FMS2, FMS3, FMS4, FMSA, FMSB, and null parts are skipped.
	 * If two parts have a field of the same name, both values reach the same entry and the later
	 * one is stored last. An IllegalArgumentException from any part ends the whole read, so the
	 * parts after it are not copied.
	 */
	public void readFms(CanStatus2 status) {
		try {
			FMS1 fms1 = status.getFms1();
			if (fms1 != null) {
				this.copyFields(FMS1.class.getFields(), fms1);
			}

			FMS2 fms2 = status.getFms2();
			if (fms2 != null) {
				this.copyFields(FMS2.class.getFields(), fms2);
			}

			FMS3 fms3 = status.getFms3();
			if (fms3 != null) {
				this.copyFields(FMS3.class.getFields(), fms3);
			}

			FMS4 fms4 = status.getFms4();
			if (fms4 != null) {
				this.copyFields(FMS4.class.getFields(), fms4);
			}

			FMSA fmsA = status.getFmsA();
			if (fmsA != null) {
				this.copyFields(FMSA.class.getFields(), fmsA);
			}

			FMSB fmsB = status.getFmsB();
			if (fmsB != null) {
				this.copyFields(FMSB.class.getFields(), fmsB);
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats calendar values with AppUtils.TimeFormatter and all other values with toString.
	 * Fields that are null or match no key are skipped, and an IllegalAccessException skips only
	 * that one field.
	 */
	private void copyFields(Field[] fields, Object clazz) {
		for (Field field : fields) {
			String fieldName = field.getName();
			try {
				Object v = field.get(clazz);
				if (v != null) {

					String stringValue;

					if (v instanceof GregorianCalendar) {
						GregorianCalendar cal = (GregorianCalendar) v;
						stringValue = AppUtils.TimeFormatter.format(cal.getTime());
					} else {
						stringValue = v.toString();
					}

					MappedValue mv = this.primaryEntries.get(fieldName);
					if (mv != null) {
						mv.setValue(stringValue);
					} else {
						mv = this.secondaryEntries.get(fieldName);
						if (mv != null) {
							mv.setValue(stringValue);
						}
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public Hashtable<String, MappedValue> getPrimaryEntries() {
		return primaryEntries;
	}

	public Hashtable<String, MappedValue> getSecondaryEntries() {
		return secondaryEntries;
	}

	/**
	 * Writes key;displayName;value;type;changed| for each entry, primary table first. For example,
	 * Odometer with value 12345 after a change gives Odometer;KM;12345;1;true|. Order within a
	 * table follows Hashtable enumeration, not insertion order.
	 */
	public String serialize() {

		StringBuilder builder = new StringBuilder();

		Enumeration<String> keys = primaryEntries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			MappedValue mv = primaryEntries.get(key);
			if (mv != null) {
				builder.append(key);
				builder.append(";");
				builder.append(mv.toString());
				builder.append("|");
			}
		}

		keys = secondaryEntries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			MappedValue mv;
			mv = secondaryEntries.get(key);
			if (mv != null) {
				builder.append(key);
				builder.append(";");
				builder.append(mv.toString());
				builder.append("|");
			}
		}
		return builder.toString();
	}
}
