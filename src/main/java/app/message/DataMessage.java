/*
 * Builds status CODE_51 messages whose payload is the destination text in ISO-8859-1, one 0xFF
 * byte, then the data bytes. The constructors without text use the configured device id as
 * destination. All but the last pass -1, so Message2 assigns the next counter number. fillPayload
 * always sets state CODE_00, even if building the payload failed and left it null.
 */
package app.message;

import app.tools.EncodedBytes;
import app2.AppSettings;
import app2.ConnectionEnums.CommandCode;
import app2.ConnectionEnums.StatusCode;
import app2.ModuleManager;

import java.io.UnsupportedEncodingException;

public class DataMessage extends Message2
{

	static final StatusCode DEFAULT_TYPE = StatusCode.CODE_51;
	
	public DataMessage(String text)
	{
		super(AppSettings.getInstance().getDeviceId(),-1,DataMessage.DEFAULT_TYPE);
	
		try
		{
			// The text is encoded with getCharset, which is UTF-8 or ISO-8859-1 depending on the
			// setting; an encoding exception leaves the payload null.
			fillPayload(new EncodedBytes(text.getBytes(Message2.getCharset())));
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	public DataMessage(byte[] data)
	{
		super(AppSettings.getInstance().getDeviceId(),-1,DataMessage.DEFAULT_TYPE);
		
		fillPayload(new EncodedBytes(data));
	}
	
	public DataMessage(String text, EncodedBytes data)
	{
		super(text,-1,DataMessage.DEFAULT_TYPE);
		
		fillPayload(data);
	}
	
	public DataMessage(String text, EncodedBytes data, long msgNo)
	{
		super(text,msgNo,DataMessage.DEFAULT_TYPE);
		
		fillPayload(data);
	}
	
	private void fillPayload(EncodedBytes data)
	{

		try
		{
			byte[] destinationBytes = destination.getBytes("ISO-8859-1");
			ModuleManager.getInstance().getDataStore().info("AMS", "DataMsg::DataLen:"+data.bytes.length);
			// One extra byte is reserved for the 0xFF separator, for example destination "AB" with
			// 3 data bytes gives 6 bytes: A, B, 0xFF, d0, d1, d2.
			int len=destinationBytes.length+data.bytes.length+1;
			byte[] out=new byte[len];

			System.arraycopy(destinationBytes, 0, out, 0, destinationBytes.length);

			out[destinationBytes.length]=(byte)255;

			System.arraycopy(data.bytes, 0, out, destinationBytes.length+1, data.bytes.length);

			this.payload=out;

		}
		catch (Exception e)
		{
			log.logDebugException("fillData", e);
		}
		this.state=CommandCode.CODE_00;
	
	}
	
}
