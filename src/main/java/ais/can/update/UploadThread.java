package ais.can.update;

import app2.AppUtils;
import ais.can.CanParameters;
import ais.can.listener.Channel;
import ais.can.listener.Source;
import ais.can.listener.TextListener;
import ais.log.Logger;

import java.io.IOException;
import java.io.InputStream;

public class UploadThread extends Thread
{
	private static final int STATE_STARTING = 0;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_OFF = 3;
	private static final int STATE_FAILED = 4;

	StringBuilder buffer;
	Logger logger;
	Channel port;
	Source	source;
	TextListener listener;
  	int uploadId;
	int dataLength = CanParameters.getDupMsgLength();
	int delayMs=200;

	boolean ackEnabled=true;
	boolean writeEnabled=true;

	public UploadThread(Channel port,  TextListener listener, int id, Logger logger, Source stream, int time, boolean ack) 
	{
	super();
			
		this.port = port;
		source = stream;
		this.listener = listener;
		this.logger = logger;
		this.buffer = new StringBuilder();

		uploadId = id;
		this.ackEnabled=ack;

		// Delays outside 11..9999 ms are ignored and the default of 200 ms stays.
		if(time>10 && time < 10000)
			delayMs=time;
	}

	@Override
	public void run()
	{

		notifyState(STATE_STARTING);

		if(!port.isClosed())
			port.isOpen();

		byte[] data = new byte[dataLength];
		int totalRead=0;
								
		int total = source.getLength();
								
		if(!port.isClosed())
		{
			notifyState(STATE_FAILED);
			notifyError("Can not open Port");
			return;
		}
			
		notifyState(STATE_RUNNING);
			
			
		UpdateLogger updateLogger = new UpdateLogger();
		InputStream is=null;
	
		try 
		{
			is = source.openStream();
			if(is==null)
			{
				notifyState(STATE_FAILED);
				notifyError("No InputStream!:"+source.getName());
				return;
			}
							
			logger.logWarning("ACK USE:"+ackEnabled+" DATALen:"+dataLength);
			int rounds=0;

			// Only full blocks are sent here; the remainder shorter than dataLength is handled
			// after the loop.
			while(totalRead+dataLength<=total)
			{
				rounds++;
				if(!port.isClosed())
				{
					logger.logWarning("Update abgebrochen, Port Zu");
					notifyState(STATE_FAILED);
					notifyError("Port Zu");
					updateLogger.close();
					return;
				}
								
				// Reads until the block is full; a stream ending before the reported length aborts
				// the upload.
				int len =readFully( is, data, dataLength);
				if(len<dataLength)
				{
					logger.logWarning("Update abgebrochen, Stream zu kurz");
					notifyState(STATE_FAILED);
					notifyError("Unexpected end of stream");
					updateLogger.close();
					return;
				}
								
				if(len==dataLength)
				{	
					buffer.append("$UPLOAD,");
					buffer.append(uploadId);
					// Each line carries the upload id and the byte offset of this block; the ACK
					// check below matches on that offset.
					buffer.append(",").append(totalRead).append(","); 

					for(int aj=0;aj<dataLength;aj++)
					{
						buffer.append(String.format("%02X",data[aj]));
					}
									
					String line = buffer.toString();
					byte[] bt = line.getBytes();

					if(writeEnabled)
					{
						port.sendAck(bt);
								
						if(ackEnabled)
						{
							try
							{
						    int ts = AppUtils.getInstance().getTimestamp();
						    int tw = 2;
						    boolean wait=true;
						    
						    while(wait)
						    {

						        // Polls every 50 ms. A resend happens each time another 2 time
						        // units pass without a matching ACK, and the upload is aborted
						        // after 15.
						        Thread.sleep(50);
						        String str = port.describe();
						        int diff =  AppUtils.getInstance().getTimestamp()-ts;
						        
						        // The ACK must start with "$ACK," and end with the current offset,
						        // so a stale ACK for an earlier block is not accepted.
						        if(str!=null && str.length()>0 && str.startsWith("$ACK,") && str.endsWith(Integer.toString(totalRead)))
						        {
						        		wait=false;
						        }
						        else
						        if(diff>15)
						        {
						        		logger.logWarning("Update abgebrochen, kein ACK!");
						        		notifyState(STATE_FAILED);
										notifyError("NO ACK");
										updateLogger.close();
										return;
						        }
						        else
						        if(diff>tw)
						        {
						        	logger.logWarning("No Ack received :( Resend:"+line);
						        	tw=tw+2;
						        	port.sendAck(bt);
						        }
						    }
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
						else
						{
							try
							{
								Thread.sleep(delayMs);
							  if(rounds % 20 ==0)
							  {
							  			int rc = port.size();
							  			if(rc>0)
							  				logger.logWarning("DUPRC:"+rc);
							  }
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
					}
								
					updateLogger.log(line);
					totalRead=totalRead+len;
					
					if(listener!=null)
						listener.onRange(total, totalRead);
			
					// Clears the shared builder so the next line starts empty.
					buffer.setLength(0);
				}
			}
							
			int count = (total-totalRead);
			if(count>0)
			{
				int len =readFully( is, data, count);
				if(len<count)
				{
					logger.logWarning("Update abgebrochen, Stream zu kurz");
					notifyState(STATE_FAILED);
					notifyError("Unexpected end of stream");
					updateLogger.close();
					return;
				}
								
				if(len==count)
				{	
					buffer.append("$UPLOAD,");
					buffer.append(uploadId);
					buffer.append(",").append(totalRead).append(","); 		
					
					// The last block is padded with "FF" up to dataLength so every line has the
					// same payload width.
					for(int aj=0;aj<dataLength;aj++)
					{
						if(aj<count)
							buffer.append(String.format("%02X",data[aj]));
						else
							buffer.append("FF");
					}
								
					String line = buffer.toString();
					byte[] bt = line.getBytes();
									
					if(writeEnabled)
						port.sendAck(bt);
								
					String str = new String(bt);
					logger.logDebug(str);
					updateLogger.log(str);
					totalRead=totalRead+len;
					buffer.setLength(0);
									
						try 
						{
							Thread.sleep(delayMs);
						}
						catch (InterruptedException e) 
						{
							
						}
					}
			}

			// Final line with id 0 and the total byte count marks the end of the upload; no ACK is
			// awaited for it.
			buffer.append("$UPLOAD,");
			buffer.append(0);
			buffer.append(",").append(totalRead); 	       						
			
			byte[] bt = buffer.toString().getBytes();
			
			if(listener!=null)
				listener.onRange(total, totalRead);
			
			if(writeEnabled)
				port.sendAck(bt);
			
				String str = new String(bt);
				logger.logDebug(str);
				updateLogger.log(str);  					
					
			str = port.describe();					
			logger.logDebug("RET::"+str);
      
				notifyState(STATE_OFF);
				updateLogger.close();
			} 
			catch (IOException e) 
			{
				logger.logDebugException("EX in DUP", e);
				notifyState(STATE_FAILED);
				notifyError("Exception!");
				updateLogger.close();
			}
	}
	
	static int readFully(InputStream is, byte[] data, int count) throws IOException
	{
		int n = 0;
		while(n < count)
		{
			int r = is.read(data, n, count - n);
			if(r < 0)
				break;
			n += r;
		}
		return n;
	}

	private void notifyError(String text)
	{
		if(listener!=null)
			listener.onText(text);
	}

	private void notifyState(int state)
	{
		if(listener!=null)
			listener.onCode(state);
	}

}
