package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;

/**
 * Tool to read and write CAN data frames
 */
public class CanParser
{
	static Logger log;
	private static CanParser instance;
	int index;
	CanStatus2 messages[];

	public static synchronized CanParser getInstance()
	{
		if (instance == null)
		{
			instance = new CanParser();
		}
		return instance;
	}

	CanParser()
	{
		if (log == null)
		{
			log = ModuleManager.getInstance().createLogger("AMSCAN", "CAN.Parser::");
		}
	}

	/**
	 * Init parser using this tacho id
	 * 
	 * @param tachoId
	 */
	public void init(int tachoId)
	{
		index = 0;
		// The ring buffer holds five frames; push and previous also use 5, so the three must
		// change together.
		messages = new CanStatus2[5];
		for (int i = 0; i < 5; i++)
		{ // preset every slot of the ring buffer
			messages[i] = new CanStatus2();
		}
		// Only slot 0 is reset with the tacho id; the other slots are reset when push moves onto
		// them.
		messages[0].reset(tachoId);
		log.logDebug("Init");
	}

	/**
	 * Get current frame to fill it or to read from it
	 * 
	 * @return the current frame
	 */
	public CanStatus2 current()
	{
		// Pending tacho data is flushed into the frame before it is handed out, so callers see it
		// whether they fill or read the frame.
		FmsParser.flushPendingTacho(messages[index]);
		return messages[index];
	}

	/**
	 * Get previous frame to read from it
	 * 
	 * @return the previous frame
	 */
	public CanStatus2 previous()
	{
		// (index + 4) % 5 steps one slot back around the ring, so index 0 gives slot 4; after init
		// every slot holds a CanStatus2, so the null branch is never reached while the array has
		// five entries.
		if (messages.length > ((index + 4) % 5))
		{
			return messages[(index + 4) % 5];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Put fms data in current CanStatus2 object
	 * 
	 * @param data
	 */
	public synchronized void setCurrentData(String data[])
	{
		FmsParser.parse(data, messages[index]);
	}

	/**
	 * Validate a VIN string.
	 * 
	 * @param vin
	 * @return the VIN or an empty string
	 */
	public synchronized String validVin(String vin)
	{
		if (isVin(vin))
		{
			return vin;
		}
		else
		{
			return "";
		}
	}

	/**
	 * Is this string a VIN candidate?
	 * 
	 * @param vin
	 * @return true for a 17 character valid string
	 */
	public synchronized boolean isVin(String vin)
	{
		// Throws NullPointerException for a null vin; the length must be exactly 17.
		return vin.length() == 17 && AppUtils.getInstance().isValidString(vin);
	}

	/**
	 * Remove leading garbage.
	 * 
	 * @param vin
	 * @return VIN or "FALSE" if no valid character was found
	 */
	private synchronized String stripLeadingNoise(String vin)
	{
		// pos counts the leading characters rejected by isValidChar and stops at the first
		// accepted one.
		char c[] = vin.toCharArray();
		int pos = 0;
		for (int i = 0; i < c.length; i++)
		{
			if (AppUtils.getInstance().isValidChar(c[i]))
			{
				break;
			}
			pos++;
		}
		// When no character is accepted, pos equals the length and the marker string "FALSE" is
		// returned; it has five characters, so isAcceptable rejects it by length.
		if (pos >= vin.length())
		{
			return "FALSE";
		}
		return vin.substring(pos);
	}

	/**
	 * See if CAN data is worth processing
	 * 
	 * @param vin
	 * @return true if the data is acceptable
	 */
	public synchronized boolean isAcceptable(String vin)
	{
		int len = vin.length();
		// Longer input is accepted when at least 16 characters remain after stripping leading
		// noise and the rest passes isValidString.
		if (len > 1)
		{
			// just strip crap and look again
			vin = stripLeadingNoise(vin);
			if (vin.length() > 15 && AppUtils.getInstance().isValidString(vin))
			{
				return true;
			}
		}
		else
		{
			// this is allowed
			if ("0".equals(vin))
			{
				return true;
			}
			if (len == 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Step to the next slot of the ring buffer and reset it
	 */
	public void push(int tachoId)
	{
		// Moving forward overwrites the oldest of the five frames, which is reset before use.
		index = (index + 1) % 5;
		messages[index].reset(tachoId);
	}

	public byte[] toBytes(SensorFrame frame)
	{
		// Bytes 58 to 63 are never written and stay zero; the layout is 29 two-byte values at 0 to
		// 57, two doubles at 64 to 79 and eight bytes of startTime at 80 to 87.
		byte[] data = new byte[88];
		// Each value is stored low byte first in two bytes, so only its lower 16 bits survive;
		// 0x1234 becomes 0x34 then 0x12.
		data[0] = (byte) ((frame.infoId >> 0) & 0xff);
		data[1] = (byte) ((frame.infoId >> 8) & 0xff);
		data[2] = (byte) ((frame.odometer >> 0) & 0xff);
		data[3] = (byte) ((frame.odometer >> 8) & 0xff);
		data[4] = (byte) ((frame.rpmMax >> 0) & 0xff);
		data[5] = (byte) ((frame.rpmMax >> 8) & 0xff);
		data[6] = (byte) ((frame.rpmMin >> 0) & 0xff);
		data[7] = (byte) ((frame.rpmMin >> 8) & 0xff);
		data[8] = (byte) ((frame.brakeTime >> 0) & 0xff);
		data[9] = (byte) ((frame.brakeTime >> 8) & 0xff);
		data[10] = (byte) ((frame.harshBrakeTime >> 0) & 0xff);
		data[11] = (byte) ((frame.harshBrakeTime >> 8) & 0xff);
		data[12] = (byte) ((frame.harshBrakeCount >> 0) & 0xff);
		data[13] = (byte) ((frame.harshBrakeCount >> 8) & 0xff);
		data[14] = (byte) ((frame.brakeCount >> 0) & 0xff);
		data[15] = (byte) ((frame.brakeCount >> 8) & 0xff);
		data[16] = (byte) ((frame.retarderTime >> 0) & 0xff);
		data[17] = (byte) ((frame.retarderTime >> 8) & 0xff);
		data[18] = (byte) ((frame.engineBrakeTime >> 0) & 0xff);
		data[19] = (byte) ((frame.engineBrakeTime >> 8) & 0xff);
		data[20] = (byte) ((frame.overspeedTime >> 0) & 0xff);
		data[21] = (byte) ((frame.overspeedTime >> 8) & 0xff);
		data[22] = (byte) ((frame.fullThrottleTime >> 0) & 0xff);
		data[23] = (byte) ((frame.fullThrottleTime >> 8) & 0xff);
		data[24] = (byte) ((frame.kickdownTime >> 0) & 0xff);
		data[25] = (byte) ((frame.kickdownTime >> 8) & 0xff);
		data[26] = (byte) ((frame.kickdownCount >> 0) & 0xff);
		data[27] = (byte) ((frame.kickdownCount >> 8) & 0xff);
		data[28] = (byte) ((frame.gearChangeCount >> 0) & 0xff);
		data[29] = (byte) ((frame.gearChangeCount >> 8) & 0xff);
		data[30] = (byte) ((frame.idleWorkTime >> 0) & 0xff);
		data[31] = (byte) ((frame.idleWorkTime >> 8) & 0xff);
		data[32] = (byte) ((frame.restStandTime >> 0) & 0xff);
		data[33] = (byte) ((frame.restStandTime >> 8) & 0xff);
		data[34] = (byte) ((frame.stateIdleTime >> 0) & 0xff);
		data[35] = (byte) ((frame.stateIdleTime >> 8) & 0xff);
		data[36] = (byte) ((frame.stateSlowTime >> 0) & 0xff);
		data[37] = (byte) ((frame.stateSlowTime >> 8) & 0xff);
		data[38] = (byte) ((frame.stateMediumTime >> 0) & 0xff);
		data[39] = (byte) ((frame.stateMediumTime >> 8) & 0xff);
		data[40] = (byte) ((frame.stateFastTime >> 0) & 0xff);
		data[41] = (byte) ((frame.stateFastTime >> 8) & 0xff);
		data[42] = (byte) ((frame.torque90Time >> 0) & 0xff);
		data[43] = (byte) ((frame.torque90Time >> 8) & 0xff);
		data[44] = (byte) ((frame.cruiseTime >> 0) & 0xff);
		data[45] = (byte) ((frame.cruiseTime >> 8) & 0xff);
		data[46] = (byte) ((frame.ptoTime >> 0) & 0xff);
		data[47] = (byte) ((frame.ptoTime >> 8) & 0xff);
		data[48] = (byte) ((frame.idlingTime >> 0) & 0xff);
		data[49] = (byte) ((frame.idlingTime >> 8) & 0xff);
		data[50] = (byte) ((frame.idleFuel >> 0) & 0xff);
		data[51] = (byte) ((frame.idleFuel >> 8) & 0xff);
		data[52] = (byte) ((frame.duration >> 0) & 0xff);
		data[53] = (byte) ((frame.duration >> 8) & 0xff);
		data[54] = (byte) ((frame.fuelUsed >> 0) & 0xff);
		data[55] = (byte) ((frame.fuelUsed >> 8) & 0xff);
		data[56] = (byte) ((frame.distance >> 0) & 0xff);
		data[57] = (byte) ((frame.distance >> 8) & 0xff);
		// Each double is written as its raw IEEE 754 bits, least significant byte first, so bytes
		// 64 to 71 and 72 to 79 can be turned back with Double.longBitsToDouble.
		long bits = Double.doubleToLongBits(frame.startFuel);
		data[64] = (byte) (((bits >> 0) & 0xff));
		data[65] = (byte) (((bits >> 8) & 0xff));
		data[66] = (byte) (((bits >> 16) & 0xff));
		data[67] = (byte) (((bits >> 24) & 0xff));
		data[68] = (byte) (((bits >> 32) & 0xff));
		data[69] = (byte) (((bits >> 40) & 0xff));
		data[70] = (byte) (((bits >> 48) & 0xff));
		data[71] = (byte) (((bits >> 56) & 0xff));
		bits = Double.doubleToLongBits(frame.startOdometer);
		data[72] = (byte) (((bits >> 0) & 0xff));
		data[73] = (byte) (((bits >> 8) & 0xff));
		data[74] = (byte) (((bits >> 16) & 0xff));
		data[75] = (byte) (((bits >> 24) & 0xff));
		data[76] = (byte) (((bits >> 32) & 0xff));
		data[77] = (byte) (((bits >> 40) & 0xff));
		data[78] = (byte) (((bits >> 48) & 0xff));
		data[79] = (byte) (((bits >> 56) & 0xff));
		data[80] = (byte) (((frame.startTime >> 0) & 0xff));
		data[81] = (byte) (((frame.startTime >> 8) & 0xff));
		data[82] = (byte) (((frame.startTime >> 16) & 0xff));
		data[83] = (byte) (((frame.startTime >> 24) & 0xff));
		data[84] = (byte) ((((long) frame.startTime >> 32) & 0xff));
		data[85] = (byte) ((((long) frame.startTime >> 40) & 0xff));
		data[86] = (byte) ((((long) frame.startTime >> 48) & 0xff));
		data[87] = (byte) ((((long) frame.startTime >> 56) & 0xff));
		return data;
	}

	public String toText(SensorFrame frame)
	{
		// The field order here must match the indexes read back in fromText: the 29 counters, the
		// two start values, startTime, then driver.
		return AppUtils.getInstance().join(new String[] { Integer.toString(frame.infoId), ";", Integer.toString(frame.odometer), ";", Integer.toString(frame.rpmMax), ";",
				Integer.toString(frame.rpmMin), ";", Integer.toString(frame.brakeTime), ";", Integer.toString(frame.harshBrakeTime), ";", Integer.toString(frame.harshBrakeCount), ";",
				Integer.toString(frame.brakeCount), ";", Integer.toString(frame.retarderTime), ";", Integer.toString(frame.engineBrakeTime), ";", Integer.toString(frame.overspeedTime), ";",
				Integer.toString(frame.fullThrottleTime), ";", Integer.toString(frame.kickdownTime), ";", Integer.toString(frame.kickdownCount), ";", Integer.toString(frame.gearChangeCount), ";",
				Integer.toString(frame.idleWorkTime), ";", Integer.toString(frame.restStandTime), ";", Integer.toString(frame.stateIdleTime), ";", Integer.toString(frame.stateSlowTime), ";",
				Integer.toString(frame.stateMediumTime), ";", Integer.toString(frame.stateFastTime), ";", Integer.toString(frame.torque90Time), ";", Integer.toString(frame.cruiseTime), ";",
				Integer.toString(frame.ptoTime), ";", Integer.toString(frame.idlingTime), ";", Integer.toString(frame.idleFuel), ";", Integer.toString(frame.duration), ";",
				Integer.toString(frame.fuelUsed), ";", Integer.toString(frame.distance), ";", Double.toString(frame.startFuel), ";", Double.toString(frame.startOdometer), ";",
				Integer.toString(frame.startTime), ";", frame.driver, ";" });
	}

	public SensorFrame fromText(String line)
	{
		String buffer[] = line.split(";");
		SensorFrame frame = new SensorFrame();
		// A line needs at least 32 fields to be read; a shorter line yields a SensorFrame left as
		// its constructor made it.
		if (buffer.length > 31)
		{
			// Short.parseShort throws NumberFormatException for text that is not a number or is
			// outside -32768 to 32767, and that exception is not caught here.
			frame.infoId = Short.parseShort(buffer[0]);
			frame.odometer = Short.parseShort(buffer[1]);
			frame.rpmMax = Short.parseShort(buffer[2]);
			frame.rpmMin = Short.parseShort(buffer[3]);
			frame.brakeTime = Short.parseShort(buffer[4]);
			frame.harshBrakeTime = Short.parseShort(buffer[5]);
			frame.harshBrakeCount = Short.parseShort(buffer[6]);
			frame.brakeCount = Short.parseShort(buffer[7]);
			frame.retarderTime = Short.parseShort(buffer[8]);
			frame.engineBrakeTime = Short.parseShort(buffer[9]);
			frame.overspeedTime = Short.parseShort(buffer[10]);
			frame.fullThrottleTime = Short.parseShort(buffer[11]);
			frame.kickdownTime = Short.parseShort(buffer[12]);
			frame.kickdownCount = Short.parseShort(buffer[13]);
			frame.gearChangeCount = Short.parseShort(buffer[14]);
			frame.idleWorkTime = Short.parseShort(buffer[15]);
			frame.restStandTime = Short.parseShort(buffer[16]);
			frame.stateIdleTime = Short.parseShort(buffer[17]);
			frame.stateSlowTime = Short.parseShort(buffer[18]);
			frame.stateMediumTime = Short.parseShort(buffer[19]);
			frame.stateFastTime = Short.parseShort(buffer[20]);
			frame.torque90Time = Short.parseShort(buffer[21]);
			frame.cruiseTime = Short.parseShort(buffer[22]);
			frame.ptoTime = Short.parseShort(buffer[23]);
			frame.idlingTime = Short.parseShort(buffer[24]);
			frame.idleFuel = Short.parseShort(buffer[25]);
			frame.duration = Short.parseShort(buffer[26]);
			frame.fuelUsed = Short.parseShort(buffer[27]);
			frame.distance = Short.parseShort(buffer[28]);
			frame.startFuel = Double.parseDouble(buffer[29]);
			frame.startOdometer = Double.parseDouble(buffer[30]);
			frame.startTime = Integer.parseInt(buffer[31]);
			// The text field is optional; String.split drops trailing empty fields, so the
			// trailing ";" written by toText does not add a field.
			if (buffer.length > 32)
			{
				frame.driver = buffer[32];
			}
			else
			{
				frame.driver = "";
			}
		}
		return frame;
	}
}
