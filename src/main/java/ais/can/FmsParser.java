/*
 * Turns comma-separated records from the vehicle bus into typed objects, picking a parser from the
 * tag in the first field. With a status object, parsers fill the instances that status holds and
 * mark them ready; with null status they build fresh objects. Static state links calls. A
 * "$TACHO-STATE" line is only stored until flushPendingTacho parses it against a status, and an
 * "$FMS1" line discards it. The tacho timestamp rounding also compares against values kept from
 * the previous record. Some parsers also write driver ids and a status code into CanBusThread's
 * static fields.
 */
package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import ais.can.events.EventDispatcher;
import ais.can.listener.Tag2;
import ais.log.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FmsParser {



	private static final Logger logger = ModuleManager.getInstance().createLogger("ParserEx::");
	/**
	 * Set after the first DAYERR warning and never reset here, so only one mismatch is reported
	 * per process.
	 */
	private static boolean dayErrorReported = false;
	/**
	 * This and the next two fields keep the previous tacho record's flags and rounded timestamp
	 * for parseTachoSecond.
	 */
	private static byte lastSecondFlag = 0;
	private static byte lastTsFlag = 0;
	private static int lastTimestamp = 0;
	private static String[] pendingTachoState = null;
	
	/**
	 * Read once when the class loads; later parameter changes do not affect parseAis1.
	 */
	private static final boolean utcMode = CanParameters.isUseFms2DayNoFloat();
	
	/**
	 * Lines with three or fewer fields return null and are not dispatched. A "$TACHO-STATE" line
	 * also returns null, because it is only stored.
	 */
	public synchronized static Tag2 parse(String[] values, CanStatus2 status) {

		Tag2 lastRecord = null;
		if (values.length > 3) {
			if ("$FMS1".equals(values[0])) {
				lastRecord = parseFms1(values, status);
			} else if ("$FMS2".equals(values[0])) {
				lastRecord = parseFms2(values, status);
			} else if ("$FMS3".equals(values[0])) {
				lastRecord = parseFms3(values, status);
			} else if ("$FMS4".equals(values[0])) {
				lastRecord = parseFms4(values, status);
			} else if ("$FMSA".equals(values[0])) {

				lastRecord = parseFmsA(values, status);
			} else if ("$FMSB".equals(values[0])) {

				lastRecord = parseFmsB(values, status);
			} else if ("$FMS6".equals(values[0])) {
				 lastRecord = parseFms6(values, status);
			} else if ("TachoTimes".equals(values[0])) {
				// TachoTimes always gets a new object; the status is not used for it.
				lastRecord = parseTachoTimes(values, null);

			} else if ("$TACHO-STATE".equals(values[0])) {

				pendingTachoState = values;
			} else if ("$TACHO-PREV".equals(values[0])) {
				lastRecord = parseTachoPrev(values);
			} else {
				EventDispatcher.dispatchStrings(values);
			}

		}
		return lastRecord;
	}

	public synchronized static Tag2 parseLine(String line, CanStatus2 status) {
		// String.split drops trailing empty fields, so a line ending in commas has fewer entries.
		// Fields are not trimmed before parsing.
		return parse(line.split(","), status);
	}

	public synchronized static Tag2 parseLineNoListener(String line)
	{
		return parseLine(line,null);
	}
	/***
	 * $FMS1, 002101713,00159708,24118, 09.2, +00.0, +01476,1, +00.0,0,1,0,0,
	 * +00.0, +042, +00.0, +00001, +00001, 00003, 00029, 00000
	 ***/

	private static FMS1 parseFms1(String[] values, CanStatus2 status) {

		// Any FMS1 line, even a short one, discards a pending tacho state.
		pendingTachoState = null;
		FMS1 current = null;
		// Needs at least 21 fields, indices 0 to 20. Flags are true only for an exact "1".
		if (values.length > 20) {

			if (status == null) {
				current = new FMS1();
			} else {
				current = status.getFms1();
			}

			current.Odometer = AppUtils.getInstance().parseNumber(
					values[1]);
			current.TotalFuel = AppUtils.getInstance().parseNumber(values[2]);
			current.EngineHours = AppUtils.getInstance().parseNumber(
					values[3]);

			current.Speed = AppUtils.getInstance().parseFloat(values[4]);
			current.RPM = AppUtils.getInstance().parseFloat(values[5]);
			current.Torque = AppUtils.getInstance().parseInt(values[6]);
			current.Kickdown = "1".equals(values[7]);
			current.PedalPosition = AppUtils.getInstance()
					.parseFloat(values[8]);
			current.Brake = "1".equals(values[9]);

			current.Clutch = "1".equals(values[10]);
			current.Cruise = "1".equals(values[11]);
			// PTO counts as on for any parsed value above zero.
			current.PTO = AppUtils.getInstance().parseInt(values[12]) > 0;

			current.Fuellevel = AppUtils.getInstance().parseFloat(values[13]);
			current.EngineTemp = AppUtils.getInstance().parseInt(values[14]);
			current.Turbo = AppUtils.getInstance().parseFloat(values[15]);
			current.Axle0 = AppUtils.getInstance().parseInt(values[16]);
			current.Axle1 = AppUtils.getInstance().parseInt(values[17]);
			current.Axle2 = AppUtils.getInstance().parseInt(values[18]);
			current.Axle3 = AppUtils.getInstance().parseInt(values[19]);
			current.Service = AppUtils.getInstance().parseInt(values[20]);
			if (status != null)
				status.setReady1();
		}

		return current;
	}

	private static FMS3 parseFms3(String[] values, CanStatus2 status) {
		FMS3 current = null;
		if (values.length > 13) {

			if (status == null) {
				current = new FMS3();
			} else {
				current = status.getFms3();
			}

			current.Driving = "1".equals(values[1]);

			current.WS1 = AppUtils.parseByte(values[2]);
			current.WS2 = AppUtils.parseByte(values[3]);

			current.Overspeed = "1".equals(values[4]);
			current.Card1 = "1".equals(values[5]);
			current.Card2 = "1".equals(values[6]);

			current.TS1 = AppUtils.parseByte(values[7]);
			current.TS2 = AppUtils.parseByte(values[8]);

			current.Speed = AppUtils.getInstance().parseFloat(values[13]);
			// The 15th and 16th fields are optional; fields 9 to 12 are skipped.
			if (values.length > 14)
				current.Driver1 = CanState.normalizeVehicleId(values[14]
					.trim());
			if (values.length > 15)
				current.Driver2 = CanState.normalizeVehicleId(values[15]
					.trim());

			if (status != null)
				status.setReady3();
			CanBusThread.lastInfo = current.Driver1;
			CanBusThread.lastMessage = current.Driver2;
		}
		return current;

	}

	private static FMS2 parseFms2(String[] values, CanStatus2 status) {
		FMS2 current = null;

		if (status == null) {
			current = new FMS2();

		} else {
			current = status.getFms2();

		}
		// Read before the length check; parse guarantees at least four fields, so index 1 exists.
		// Short lines still mark FMS2 ready and update statusCode.
		current.VehicleId = values[1];
		if (values.length > 10) {
			current.VehicleNumPlate = values[2];
			current.Year = AppUtils.getInstance().parseInt(values[3]);
			current.Month = AppUtils.getInstance().parseInt(values[4]);
			current.Hours = AppUtils.getInstance().parseInt(values[6]);
			current.Minutes = AppUtils.getInstance().parseInt(values[7]);
			current.Sec = AppUtils.getInstance().parseInt(values[8]);
			current.LminOff = AppUtils.parseByte(values[9]);
			current.LhourOff = AppUtils.parseByte(values[10]);
			float dayFloat = AppUtils.getInstance().parseFloat(values[5]); // CAN
																			// Float-Value
			int dayInt = (int) dayFloat;
			float decimals = dayFloat - dayInt;
			
			
			// The day arrives as a float. Example: day 14.25 before 11 o'clock becomes 15, since
			// any fraction rounds up. From 11 o'clock on, 14.25 stays 14 and 14.6 becomes 15.
			if (current.Hours < 11) {
				if (decimals > 0) {
					current.Day = dayInt + 1;
				} else {
					current.Day = dayInt;
				}
			} else {
				if (decimals < 0.49) {
					current.Day = dayInt;
				} else {
					current.Day = dayInt + 1;
				}
			}

			// With both flags set, the bus date is replaced by the device timestamp's date in UTC,
			// keeping the bus time of day.
			if(CanParameters.isUseJustFms2Time() && CanParameters.isUseFms2Date())
			{
				GregorianCalendar generated=new GregorianCalendar(  TimeZone.getTimeZone("utc"));
				generated.setTimeInMillis(AppUtils.getInstance().getTimestamp()*1000L);
				current.Year=generated.get(Calendar.YEAR);
				current.Month=generated.get(Calendar.MONTH)+1;
				current.Day=generated.get(Calendar.DAY_OF_MONTH);
			}
			
			GregorianCalendar now=new GregorianCalendar();
			now.setTimeInMillis(System.currentTimeMillis());
			now.setTimeZone(TimeZone.getTimeZone("utc"));
			// Compares the device's UTC day of month with the parsed day.
			if( now.get(Calendar.DAY_OF_MONTH) != current.Day && !dayErrorReported)
			{
				String infoText=  "DAYERR DEVDAY/Hour:"+ now.get(Calendar.DAY_OF_MONTH )+"/"+	now.get(Calendar.HOUR_OF_DAY)   +" CANDAY/HOUR:"+ values[5]+"/"+values[6];
				
				ModuleManager.getInstance().getDataStore().warn("AMSCAN", infoText);
				dayErrorReported=true;
			}

			// Two-digit years count from 1985, so 39 becomes 2024. Years of 26 or less leave
			// DateTime untouched. Calendar.set leaves milliseconds as they were on a reused
			// DateTime.
			if (current.Year > 26) {
				if (current.Year < 100) {
					current.Year += 1985;
				}
				try{
					if(current.DateTime == null)current.DateTime = new GregorianCalendar( TimeZone.getTimeZone("utc"));
					current.DateTime.set(current.Year, current.Month - 1,
							current.Day, current.Hours, current.Minutes,
							current.Sec);
					logger.logInfo("Parse DateTime:" +current.DateTime.getTime());
				}
				catch(Exception ex){
					logger.logDebugException("Ex FMS2 DateTime EX", ex);
				}
			}

		}

		if (status != null)
			status.setReady2();
		CanBusThread.statusCode = current.GetTS();

		return current;
	}

	private static FMS4 parseFms4(String[] values, CanStatus2 status) {

		FMS4 current = null;
		// Needs 15 fields; fields 1, 7 to 10 and 12 to 14 are not read.
		if (values.length > 14) {
			if (status == null) {
				current = new FMS4();
			} else {
				current = status.getFms4();
			}
			current.DurationCruise = AppUtils.getInstance()
					.parseInt(values[2]);
			current.Idling = AppUtils.getInstance().parseInt(values[3]);
			current.FuelIdle = AppUtils.getInstance().parseInt(values[4]);
			current.DurationPTO = AppUtils.getInstance().parseInt(values[5]);
			current.FuelPTO = AppUtils.getInstance().parseNumber(values[6]);
			current.DurTorque90 = AppUtils.getInstance().parseInt(values[11]);
			// With the retarder enabled but only 15 fields, DurRetarder keeps its previous or
			// default value; when disabled it is -1.
			if (CanParameters.isUseRetarder()) {
				if (values.length > 15) {
					current.DurRetarder = AppUtils.getInstance().parseInt(
							values[15]);
				}
			} else {
				current.DurRetarder = -1;
			}

			if (status != null)
				status.setReady4();

		}
		return current;
	}
	
	
	private static Fms6 parseFms6(String[] values, CanStatus2 status)
	{
		Fms6 current=null;
		if(values.length>13)
		{
			if(status==null)current=new Fms6();
			else current=status.getInfo();
			current.value1=AppUtils.getInstance().parseInt(values[1]);
			current.value2=AppUtils.getInstance().parseInt(values[2]);
			current.value3=AppUtils.getInstance().parseInt(values[3]);
			current.value4=AppUtils.getInstance().parseInt(values[4]);
			current.value5="1".equals(values[5]);
			current.value6=AppUtils.getInstance().parseInt(values[5]);
			current.value7=AppUtils.getInstance().parseInt(values[6]);
			current.value8=AppUtils.getInstance().parseInt(values[7]);
			current.value9=AppUtils.getInstance().parseInt(values[8]);
			current.value10=AppUtils.getInstance().parseInt(values[9]);
			current.value11=AppUtils.getInstance().parseInt(values[10]);
			current.value12=AppUtils.getInstance().parseInt(values[11]);
			current.value13=AppUtils.getInstance().parseInt(values[12]);
			if(status!=null)status.setReadyA();

		}
		return current;
	}
	
	private static TachoTimes parseTachoTimes(String[] values, CanStatus2 status)
	{
		TachoTimes current=null;
		// Needs at least 20 fields; shorter lines return null.
		if(values.length>19)
		{
			current=new TachoTimes();
			current.value1=AppUtils.getInstance().parseInt(values[1]);
			current.value2=AppUtils.getInstance().parseInt(values[2]);
			current.value3=AppUtils.getInstance().parseInt(values[3]);
			current.value4=AppUtils.getInstance().parseInt(values[4]);
			current.value5=AppUtils.getInstance().parseInt(values[5]);
			current.value6=AppUtils.getInstance().parseInt(values[6]);
			current.value7=AppUtils.getInstance().parseInt(values[7]);
			current.value8=AppUtils.getInstance().parseInt(values[8]);
			current.value9=AppUtils.getInstance().parseInt(values[9]);
			current.value10=AppUtils.getInstance().parseInt(values[10]);
			current.value11=AppUtils.getInstance().parseInt(values[11]);
			current.value12=AppUtils.getInstance().parseInt(values[12]);
			
			current.value13=AppUtils.getInstance().parseInt(values[13]);
			current.value14=AppUtils.getInstance().parseInt(values[14]);
			current.value15=AppUtils.getInstance().parseInt(values[15]);
			current.value16=AppUtils.getInstance().parseInt(values[16]);
			current.value17=AppUtils.getInstance().parseInt(values[17]);
			current.value18=AppUtils.getInstance().parseInt(values[18]);
			current.value19=AppUtils.getInstance().parseInt(values[19]);
		}
		else 
		{
			if(values.length>1)
			{
				String temp=values[1];
			}
		}
		return current;
		
	}
	
	
	private static FMSA parseFmsA(String[] values, CanStatus2 status)
	{
		FMSA current=null;
		// Needs 11 fields but reads only the version at index 5.
		if(values.length>10)
		{
			if(status==null)current=new FMSA();
			else current=status.getFmsA();
			
			current.Version=values[5];
			
		}
		return current;
	}
	
	private static FMSB parseFmsB(String[] values, CanStatus2 status)
	{
		FMSB current=null;
		if(values.length>2)
		{
			if(status==null)current=new FMSB();
			else  current=status.getFmsB();

			current.Version=values[1];
			// "FFFFFF" marks a missing trailer id. EmergencyBrake is changed only by an exact "0"
			// or "1".
			if("FFFFFF".equals(values[2]))
			{
				current.HasTrailerId=false;
				current.Trailer="";
			}
			else
			{
				current.HasTrailerId=true;
				current.Trailer=values[2];
			}
			if(values.length>5)
			{
				if(values[5].equals("1")) current.EmergencyBrake=1;
				else if(values[5].equals("0")) current.EmergencyBrake=0;
			}
			
		}
		return current;
		
	}
	

	/**
	 * Byte.parseByte throws on malformed fields, and any exception makes this return null. The
	 * FMS2 date replaces the offset only when FMS2 is ready and the date option is on.
	 */
	private static DeprecatedAis1Data parseTachoSecond(String[] value, CanStatus2 status) {
		try {

			DeprecatedAis1Data info = new DeprecatedAis1Data();
			info.ws1 = Byte.parseByte(value[1]);
			info.ws2 = Byte.parseByte(value[2]);
			info.driver1 = value[3];
			info.state1 = Byte.parseByte(value[4]);
			info.state2 = Byte.parseByte(value[5]);
			info.driver2 = value[6];
			info.sequence = status.getOffset();
			info.timestamp = status.getOffset() ;

			if(status != null)
			{
				
				if(status.isReady2() && CanParameters.isUseFms2Date())
				{
					GregorianCalendar testDate=status.getFms2().DateTime;
					if(testDate!=null)info.timestamp=(int) (testDate.getTimeInMillis()/1000);
				}
				status.setCurrentTrip(info);
			}

			// round to the full minute
			int modulo10=info.timestamp % 60;
			if(modulo10>9){
				info.timestamp+=60-modulo10;
			}	
			else info.timestamp-=modulo10;
			// If either previous flag was nonzero and this record rounds to the same minute as the
			// last, it is moved one minute later to keep timestamps apart.
			if((lastSecondFlag!=0 ||  lastTsFlag > 0 ) && (lastTimestamp == info.timestamp))
			{
				logger.logDebug("TS +60!");
				info.timestamp+=60;
			}	
			lastTsFlag=info.ws2;
			lastSecondFlag=info.ws1;
			lastTimestamp=info.timestamp;
			return info;
		} catch (Exception ex) {

		}
		return null;
	}

	/**
	 * Needs 10 fields. The whole line is logged to the data store before parsing, and a
	 * non-numeric field throws NumberFormatException out through parse.
	 */
	private static TachoPrev parseTachoPrev(String[] values)
	{
		if (values.length >= 10) {

			TachoPrev current = null;
			current = new TachoPrev();
			{
				String line=AppUtils.getInstance().join(values);
				ModuleManager.getInstance().getDataStore().info("AMS", "TACHO-PREV:"+ line);
			}
			current.value1 = Integer.parseInt( values[1]);
			current.value2 = Integer.parseInt(values[2]);
			current.value3 = Integer.parseInt(values[3]);
			current.value4 = Integer.parseInt(values[4]);
			current.value5 = (values[5]);
			current.value6 = Integer.parseInt(values[6]);
			current.value7 = Integer.parseInt(values[7]);
			current.value8 = Integer.parseInt(values[8]);
			current.value9 = Integer.parseInt(values[9]);
			if (values.length > 10) {
				current.value10 = values[10];
			}
			return current;
		}
		return null;
	}
	/**
	 * The parsed object is discarded. Its effect comes through status.setCurrentTrip and the
	 * last-record fields, and the pending line is used once.
	 */
	public static void flushPendingTacho(CanStatus2 status)
	{
		if(pendingTachoState!=null)
		{
			parseTachoSecond(pendingTachoState, status);
			pendingTachoState=null;
		}
	}
	/**
	 * Fields are read from startIndex + 1 on, so the array needs more than startIndex + 14
	 * entries. Every year below 100 gets 1985 added.
	 */
	public synchronized   static AIS1 parseAis1(String[] values, int startIndex) {

		if ((values.length - startIndex) > 14) {
			AIS1 current = new AIS1();
			// Odometer,Year, Month,Day,Hours,Minutes,Second
			current.Odometer = AppUtils.getInstance().parseNumber(
					values[startIndex + 1]);
			current.Year = AppUtils.getInstance().parseInt(
					values[startIndex + 2]);
			if (current.Year < 100)
				current.Year += 1985;
			current.Month = AppUtils.getInstance().parseInt(
					values[startIndex + 3]);
			float dayFloat = AppUtils.getInstance().parseFloat(
					values[startIndex + 4]); // CAN Float-Value
			current.Hours = AppUtils.getInstance().parseInt(
					values[startIndex + 5]);
			current.Minutes = AppUtils.getInstance().parseInt(
					values[startIndex + 6]);
			current.Sec = AppUtils.getInstance().parseInt(
					values[startIndex + 7]);
			
			current.WS1 = AppUtils.parseByte(values[startIndex + 8]);
			current.WS2 = AppUtils.parseByte(values[startIndex + 9]);
			current.WS1LastMinute = AppUtils.parseByte(values[startIndex + 10]);
			current.WS1DriveTime = AppUtils.parseByte(values[startIndex + 11]);
			current.WS2LastMinute = AppUtils.parseByte(values[startIndex + 12]);
			current.Driver1 =   CanState.normalizeVehicleId(values[startIndex + 13].trim());
			current.Driver2 =   CanState.normalizeVehicleId(values[startIndex + 14].trim());
			current.EngineHour = -1;
			
			// In UTC mode the day is the float truncated; otherwise the same hour-based rounding
			// as FMS2 applies.
			if(utcMode)
			{
				current.Day = (int) dayFloat;
			}
			else  
			{
				int dayInt = (int) dayFloat;
				float decimals = dayFloat - dayInt;
				if (current.Hours < 11) {
					if (decimals > 0) {
						current.Day = dayInt + 1;
					} else {
						current.Day = dayInt;
					}
				} else {
					if (decimals < 0.49) {
						current.Day = dayInt;
					} else {
						current.Day = dayInt + 1;
					}
				}

			}
			current.Calendar = AppUtils.buildCalendar(current.Year, current.Month,
					current.Day, current.Hours, current.Minutes, current.Sec);
			int seconds = (int) (current.Calendar.getTimeInMillis() / 1000);
			// one second past the start of the minute
			current.TSMinute = seconds - (seconds - 1) % 60;

			current.TSMsg = (int) (AppUtils.getInstance().getTimestamp());

			// When the calendar gives zero or less, TS falls back to the message timestamp and
			// HasCalendar is left unchanged.
			if (seconds > 0) {
				current.HasCalendar = true;
				current.TS = seconds;
			} else {
				current.TS = current.TSMsg;
			}

			return current;

		}
		return null;
	}

}
