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
	CanMessage messages[];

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
		messages = new CanMessage[5];
		for (int i = 0; i < 5; i++)
		{ // preset every slot of the ring buffer
			messages[i] = new CanMessage();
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
	public CanMessage current()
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
	public CanMessage previous()
	{
		// (index + 4) % 5 steps one slot back around the ring, so index 0 gives slot 4; after init
		// every slot holds a CanMessage, so the null branch is never reached while the array has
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
	 * Put fms data in current CanMessage object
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
		// 57, two doubles at 64 to 79 and eight bytes of intValue at 80 to 87.
		byte[] data = new byte[88];
		// Each value is stored low byte first in two bytes, so only its lower 16 bits survive;
		// 0x1234 becomes 0x34 then 0x12.
		data[0] = (byte) ((frame.value0 >> 0) & 0xff);
		data[1] = (byte) ((frame.value0 >> 8) & 0xff);
		data[2] = (byte) ((frame.value1 >> 0) & 0xff);
		data[3] = (byte) ((frame.value1 >> 8) & 0xff);
		data[4] = (byte) ((frame.value2 >> 0) & 0xff);
		data[5] = (byte) ((frame.value2 >> 8) & 0xff);
		data[6] = (byte) ((frame.value3 >> 0) & 0xff);
		data[7] = (byte) ((frame.value3 >> 8) & 0xff);
		data[8] = (byte) ((frame.value4 >> 0) & 0xff);
		data[9] = (byte) ((frame.value4 >> 8) & 0xff);
		data[10] = (byte) ((frame.value5 >> 0) & 0xff);
		data[11] = (byte) ((frame.value5 >> 8) & 0xff);
		data[12] = (byte) ((frame.value6 >> 0) & 0xff);
		data[13] = (byte) ((frame.value6 >> 8) & 0xff);
		data[14] = (byte) ((frame.value7 >> 0) & 0xff);
		data[15] = (byte) ((frame.value7 >> 8) & 0xff);
		data[16] = (byte) ((frame.value8 >> 0) & 0xff);
		data[17] = (byte) ((frame.value8 >> 8) & 0xff);
		data[18] = (byte) ((frame.value9 >> 0) & 0xff);
		data[19] = (byte) ((frame.value9 >> 8) & 0xff);
		data[20] = (byte) ((frame.value10 >> 0) & 0xff);
		data[21] = (byte) ((frame.value10 >> 8) & 0xff);
		data[22] = (byte) ((frame.value11 >> 0) & 0xff);
		data[23] = (byte) ((frame.value11 >> 8) & 0xff);
		data[24] = (byte) ((frame.value12 >> 0) & 0xff);
		data[25] = (byte) ((frame.value12 >> 8) & 0xff);
		data[26] = (byte) ((frame.value13 >> 0) & 0xff);
		data[27] = (byte) ((frame.value13 >> 8) & 0xff);
		data[28] = (byte) ((frame.value14 >> 0) & 0xff);
		data[29] = (byte) ((frame.value14 >> 8) & 0xff);
		data[30] = (byte) ((frame.value15 >> 0) & 0xff);
		data[31] = (byte) ((frame.value15 >> 8) & 0xff);
		data[32] = (byte) ((frame.value16 >> 0) & 0xff);
		data[33] = (byte) ((frame.value16 >> 8) & 0xff);
		data[34] = (byte) ((frame.value17 >> 0) & 0xff);
		data[35] = (byte) ((frame.value17 >> 8) & 0xff);
		data[36] = (byte) ((frame.value18 >> 0) & 0xff);
		data[37] = (byte) ((frame.value18 >> 8) & 0xff);
		data[38] = (byte) ((frame.value19 >> 0) & 0xff);
		data[39] = (byte) ((frame.value19 >> 8) & 0xff);
		data[40] = (byte) ((frame.value20 >> 0) & 0xff);
		data[41] = (byte) ((frame.value20 >> 8) & 0xff);
		data[42] = (byte) ((frame.value21 >> 0) & 0xff);
		data[43] = (byte) ((frame.value21 >> 8) & 0xff);
		data[44] = (byte) ((frame.value22 >> 0) & 0xff);
		data[45] = (byte) ((frame.value22 >> 8) & 0xff);
		data[46] = (byte) ((frame.value23 >> 0) & 0xff);
		data[47] = (byte) ((frame.value23 >> 8) & 0xff);
		data[48] = (byte) ((frame.value24 >> 0) & 0xff);
		data[49] = (byte) ((frame.value24 >> 8) & 0xff);
		data[50] = (byte) ((frame.value25 >> 0) & 0xff);
		data[51] = (byte) ((frame.value25 >> 8) & 0xff);
		data[52] = (byte) ((frame.value26 >> 0) & 0xff);
		data[53] = (byte) ((frame.value26 >> 8) & 0xff);
		data[54] = (byte) ((frame.value27 >> 0) & 0xff);
		data[55] = (byte) ((frame.value27 >> 8) & 0xff);
		data[56] = (byte) ((frame.value28 >> 0) & 0xff);
		data[57] = (byte) ((frame.value28 >> 8) & 0xff);
		// Each double is written as its raw IEEE 754 bits, least significant byte first, so bytes
		// 64 to 71 and 72 to 79 can be turned back with Double.longBitsToDouble.
		long bits = Double.doubleToLongBits(frame.reading0);
		data[64] = (byte) (((bits >> 0) & 0xff));
		data[65] = (byte) (((bits >> 8) & 0xff));
		data[66] = (byte) (((bits >> 16) & 0xff));
		data[67] = (byte) (((bits >> 24) & 0xff));
		data[68] = (byte) (((bits >> 32) & 0xff));
		data[69] = (byte) (((bits >> 40) & 0xff));
		data[70] = (byte) (((bits >> 48) & 0xff));
		data[71] = (byte) (((bits >> 56) & 0xff));
		bits = Double.doubleToLongBits(frame.reading1);
		data[72] = (byte) (((bits >> 0) & 0xff));
		data[73] = (byte) (((bits >> 8) & 0xff));
		data[74] = (byte) (((bits >> 16) & 0xff));
		data[75] = (byte) (((bits >> 24) & 0xff));
		data[76] = (byte) (((bits >> 32) & 0xff));
		data[77] = (byte) (((bits >> 40) & 0xff));
		data[78] = (byte) (((bits >> 48) & 0xff));
		data[79] = (byte) (((bits >> 56) & 0xff));
		data[80] = (byte) (((frame.intValue >> 0) & 0xff));
		data[81] = (byte) (((frame.intValue >> 8) & 0xff));
		data[82] = (byte) (((frame.intValue >> 16) & 0xff));
		data[83] = (byte) (((frame.intValue >> 24) & 0xff));
		data[84] = (byte) (((frame.intValue >> 32) & 0xff));
		data[85] = (byte) (((frame.intValue >> 40) & 0xff));
		data[86] = (byte) (((frame.intValue >> 48) & 0xff));
		data[87] = (byte) (((frame.intValue >> 56) & 0xff));
		return data;
	}

	public String toText(SensorFrame frame)
	{
		// The field order here must match the indexes read back in fromText: values 0 to 28, the
		// two readings, intValue, then text.
		return AppUtils.getInstance().join(new String[] { Integer.toString(frame.value0), ";", Integer.toString(frame.value1), ";", Integer.toString(frame.value2), ";",
				Integer.toString(frame.value3), ";", Integer.toString(frame.value4), ";", Integer.toString(frame.value5), ";", Integer.toString(frame.value6), ";",
				Integer.toString(frame.value7), ";", Integer.toString(frame.value8), ";", Integer.toString(frame.value9), ";", Integer.toString(frame.value10), ";",
				Integer.toString(frame.value11), ";", Integer.toString(frame.value12), ";", Integer.toString(frame.value13), ";", Integer.toString(frame.value14), ";",
				Integer.toString(frame.value15), ";", Integer.toString(frame.value16), ";", Integer.toString(frame.value17), ";", Integer.toString(frame.value18), ";",
				Integer.toString(frame.value19), ";", Integer.toString(frame.value20), ";", Integer.toString(frame.value21), ";", Integer.toString(frame.value22), ";",
				Integer.toString(frame.value23), ";", Integer.toString(frame.value24), ";", Integer.toString(frame.value25), ";", Integer.toString(frame.value26), ";",
				Integer.toString(frame.value27), ";", Integer.toString(frame.value28), ";", Double.toString(frame.reading0), ";", Double.toString(frame.reading1), ";",
				Integer.toString(frame.intValue), ";", frame.text, ";" });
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
			frame.value0 = Short.parseShort(buffer[0]);
			frame.value1 = Short.parseShort(buffer[1]);
			frame.value2 = Short.parseShort(buffer[2]);
			frame.value3 = Short.parseShort(buffer[3]);
			frame.value4 = Short.parseShort(buffer[4]);
			frame.value5 = Short.parseShort(buffer[5]);
			frame.value6 = Short.parseShort(buffer[6]);
			frame.value7 = Short.parseShort(buffer[7]);
			frame.value8 = Short.parseShort(buffer[8]);
			frame.value9 = Short.parseShort(buffer[9]);
			frame.value10 = Short.parseShort(buffer[10]);
			frame.value11 = Short.parseShort(buffer[11]);
			frame.value12 = Short.parseShort(buffer[12]);
			frame.value13 = Short.parseShort(buffer[13]);
			frame.value14 = Short.parseShort(buffer[14]);
			frame.value15 = Short.parseShort(buffer[15]);
			frame.value16 = Short.parseShort(buffer[16]);
			frame.value17 = Short.parseShort(buffer[17]);
			frame.value18 = Short.parseShort(buffer[18]);
			frame.value19 = Short.parseShort(buffer[19]);
			frame.value20 = Short.parseShort(buffer[20]);
			frame.value21 = Short.parseShort(buffer[21]);
			frame.value22 = Short.parseShort(buffer[22]);
			frame.value23 = Short.parseShort(buffer[23]);
			frame.value24 = Short.parseShort(buffer[24]);
			frame.value25 = Short.parseShort(buffer[25]);
			frame.value26 = Short.parseShort(buffer[26]);
			frame.value27 = Short.parseShort(buffer[27]);
			frame.value28 = Short.parseShort(buffer[28]);
			frame.reading0 = Double.parseDouble(buffer[29]);
			frame.reading1 = Double.parseDouble(buffer[30]);
			frame.intValue = Integer.parseInt(buffer[31]);
			// The text field is optional; String.split drops trailing empty fields, so the
			// trailing ";" written by toText does not add a field.
			if (buffer.length > 32)
			{
				frame.text = buffer[32];
			}
			else
			{
				frame.text = "";
			}
		}
		return frame;
	}
}
