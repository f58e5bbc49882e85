/*
 * Holds a message's number, status type, command state, timestamp, destination and payload, and
 * turns them into a wire frame in serialize. That frame is a decimal length prefix, then
 * 0xFF-separated header fields, then the payload and a closing 0xFF. A negative number passed to a
 * constructor takes the next value of a static counter, and advanceCounter moves that counter past
 * numbers seen elsewhere. parse rebuilds received frames of type 51 as DataMessage objects.
 */
package app.message;

import app.tools.EncodedBytes;
import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ModuleManager;
import ais.log.Logger;

import java.util.Date;

public class Message2
{

	static Logger log = ModuleManager.getInstance().createLogger("Message::");
	/**
	 * Next number handed out for a negative msgNo; shared by all messages.
	 */
	static long nextMsgNo =1;
	ConnectionEnums.CommandCode state;
	byte[] payload;
	long msgNo;
	ConnectionEnums.StatusCode type;
	/**
	 * True only for numbers above 0, so number 0 stays unnumbered.
	 */
	boolean numbered;
	Date timestamp;
	String destination;
	
	public static String getCharset()
	{
		if(AppSettings.getInstance().isUtf8())
		{
			return "UTF-8";
		}
		else
		{
			return "ISO-8859-1";
		}
	}

	public long getMsgNo()
	{
		return msgNo;
	}

	public ConnectionEnums.StatusCode getType()
	{
		return type;
	}

	/**
	 * For example with nextMsgNo 5, passing -1 gives number 5 and leaves the counter at 6.
	 */
	public Message2(long msgNo, ConnectionEnums.StatusCode type)
	{
		if(msgNo<0)
		{
			this.msgNo=nextMsgNo++;
		}
		else
		{
			this.msgNo=msgNo;
		}
		this.type=type;
		if(this.msgNo>0)
		{
			this.numbered=true;			
		}
		this.timestamp=AppUtils.now();
	}

	public Message2(String text, long msgNo, ConnectionEnums.StatusCode type)
	{
		this.destination = text;
		if(msgNo<0)
		{
			this.msgNo=nextMsgNo++;
		}
		else
		{
			this.msgNo=msgNo;
		}
		this.type=type;
		if(this.msgNo>0)
		{
			this.numbered=true;			
		}
		this.timestamp=AppUtils.now();
	}
	
	public String getDestination()
	{
		return destination;
	}

	/**
	 * Returns null when serialize throws, such as for a frame too long for an 8-digit prefix.
	 */
	public byte[] encode()
	{
		try
		{
			return serialize(this);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	protected static synchronized byte[] serialize(Message2 msg) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append((char)255);

		// Hex number padded to at least 6 digits, for example 255 becomes "0000ff"; longer values
		// are not cut.
		String msgNo = Long.toHexString(msg.msgNo);
		while (msgNo.length()<6)
		{
			msgNo = "0"+msgNo;
		}
		sb.append(msgNo);
		sb.append((char)255);
		sb.append(AppUtils.DateFormatter2.format(msg.timestamp));
		sb.append((char)255);
		sb.append("01");
		sb.append((char)255);
		sb.append(msg.type.toString());
		sb.append((char)255);
		sb.append(msg.state.toString());
		sb.append((char)255);

		// Header byte count; every character, 0xFF included, is one byte in ISO-8859-1.
		int MT = sb.toString().getBytes("ISO-8859-1").length;

		if(msg.payload!=null)
		{
			MT+=msg.payload.length;
		}

		// One byte for the closing 0xFF, then 4 for the default prefix: a 30-byte header and
		// 10-byte payload give MT 41, total 45 and prefix "0045".
		MT++;
		int total=MT+4;

		if(total>=10000)
		{
			// the length prefix counts its own digits
			int puffer=5;
			// Widens the prefix until total fits, for example MT 99996 gives 100001 with 5 digits,
			// which exceeds 100000, so 6 digits give total 100002.
			int check=100000;
			while(true)
			{
				total=MT+puffer;
				if(check<total)
				{
					check=check*10;
					puffer++;
					// Lengths needing more than 8 prefix digits are rejected.
					if(puffer>8)
					{
						throw new Exception("too long");
					}
				}
				else
				{
					break;
				}
			}

			// The printed value is lowered by 1 for 7-digit totals and by 2 for 8-digit ones,
			// while the buffer is still sized by total.
			int printed=total;

			if(total>9999999)
			{
				printed-=2;
			}
			else if(total>999999)
			{
				printed--;
			}
			String out2 = Integer.toString(printed);
			// Prefixes of 5 or more digits are not zero-padded.
			sb.insert(0,out2);
		}
		else
		{
			String out = Integer.toString(total);
			while (out.length()<4)
			{
				out = "0"+out;
			}
			sb.insert(0, out);
		}

		sb.toString();
		byte[] bytes = sb.toString().getBytes("ISO-8859-1");
		// The buffer holds the prefixed header, then the payload, and its last byte is set to
		// 0xFF.
		byte[] out = new byte[total];
		int k=bytes.length;

		System.arraycopy(bytes,0,out,0,k);

		if(msg.payload!=null)
		{
			System.arraycopy(msg.payload, 0, out, k, msg.payload.length);
		}

		out[total-1]=(byte)0xFF;

		return out;
	}

	/**
	 * Needs more than 6 fields from AppUtils.split. A number that differs from msgNo is only
	 * logged, and the passed msgNo is kept. Only type 51 is handled: with 8 fields, field 7 is the
	 * data. Anything else, or any exception such as a non-numeric type, returns null.
	 */
	public static synchronized Message2 parse(byte[] bytes, long msgNo)
	{
		try
		{
			EncodedBytes[] vb = AppUtils.getInstance().split(bytes);

			log.logInfo("MessLEN:" + vb.length);

			if(vb.length>6)
			{
				String msgNoStr = "";
				long mn = 0;
				int x = 0;
				String type = "";
				String sender = "";
				String destination = "";

				// Frames whose first field exceeds 1000 bytes are rejected.
				if(vb[0].bytes.length>1000)
				{
					return null;
				}

				msgNoStr=new String(vb[1].bytes,"ISO-8859-1");
				mn=AppUtils.getInstance().parseLong(msgNoStr, 0);
				x=mn<0?-1:mn==0?0:1;

				if(mn!=msgNo)
				{
					log.logWarning("MESS: MSGNO!=MSGNO:"+msgNo+" :: "+mn);
				}
				else
				{
					msgNo=mn;
				}
				type=new String(vb[4].bytes,"ISO-8859-1");
				x=Integer.parseInt(type);

				if(x==51)
				{
					if(vb.length==8)
					{
						sender=new String(vb[6].bytes,"ISO-8859-1");
						destination=new String(vb[7].bytes,"ISO-8859-1");
						return new DataMessage(sender, EncodedBytes.fromLatin1(destination), msgNo);
					}
					else if(vb.length>8)
					{
						log.logDebug("VB_LEN > 8");
						sender=new String(vb[6].bytes,"ISO-8859-1");
						// the data holds 0xFF bytes itself (a photo's JPEG): it runs on to the frame's closing 0xFF
						int start = 7;
						// Counts one separator after each of fields 0 to 6; if those fields total
						// 40 bytes, the data starts at 47 and stops before the last byte.
						for (int i = 0; i < 7; i++)
							start += vb[i].bytes.length;
						destination=new String(bytes,start,bytes.length-1-start,"ISO-8859-1");
						return new DataMessage(sender, EncodedBytes.fromLatin1(destination), msgNo);
					}
				}
			}

		}
		catch (Exception e)
		{
			log.logDebugException("FEHLER", e);
		}

		return null;
	}

	/**
	 * Seeing 41 while the counter is at 10 moves it to 42; near Long.MAX_VALUE it wraps back to 1.
	 */
	public static synchronized void advanceCounter(long msgNo)
	{
		if(msgNo>=nextMsgNo)
		{
			nextMsgNo=msgNo+1;
		}
		if(nextMsgNo>Long.MAX_VALUE-2)
		{
			nextMsgNo=1;
		}
	}

	/**
	 * For example destination "abc" and number 7 give "ABC#7.msg".
	 */
	public static synchronized String buildFileName(Message2 message2)
	{
		return message2.getDestination().toUpperCase()+"#"+message2.getMsgNo()+".msg";
	}
	
	public String getFileName()
	{
		return buildFileName(this);
	}
}
