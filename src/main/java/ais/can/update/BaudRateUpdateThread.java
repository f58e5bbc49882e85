package ais.can.update;

import ais.can.listener.Channel;
import ais.can.listener.TextListener;
import ais.log.Logger;

@Deprecated
public class BaudRateUpdateThread extends Thread
{
	private static final int STATE_RUNNING = 2;
	private static final int STATE_OFF = 3;
	private static final int STATE_FAIL = 4;
	private static final int STATE_REQUEST = 5;
	private static final int STATE_ERROR = 6;

	Logger logger;
	Channel port;
	TextListener listener;	
	byte baudCode;
	byte mode;
	
	public BaudRateUpdateThread(Channel port,  TextListener listener,byte baudCode,byte mode, Logger logger) 
	{
		super();
		this.logger = logger;
		this.listener = listener;
		this.port = port;
		this.baudCode=baudCode;
		// Mode 1 selects 500, any other value 250; mode 3 only restarts the device.
		this.mode = mode; //1 = 500, sonst 250; 3 = nur Neustart CAN
	}

	@Override
	 public void run()
	 {
	 		try
			{
			  	notifyState(STATE_REQUEST);
			  	
			    byte[] reset = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
			    byte[] starting = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0xFE, 0x61, (byte)0xFF};
			    byte[] init = new byte[] { (byte)0xFE, 0x63, (byte)0xFF,0,0};
			    byte[] stop = new byte[] { (byte)0xFE, 0x61, (byte)0xF1};
									
				log("Warte und starte Bluetoothverbindung");
				pause(5000);
									
				if(port==null)
				{
					notifyState(STATE_FAIL);
					notifyError("No COM");
					return;
				}

				logger.logInfo("Öffne Port");
				if(!port.isClosed())
					port.isOpen();
				
				if(!port.isClosed())
				{
					notifyState(STATE_FAIL);
					notifyError("Can not open Port");
					return;
				}
			
				notifyState(STATE_RUNNING);	                
				
				log("Starte Update");
				                
				if(!port.write(stop))
				{
					port.reset();
					fail();
					return;
				}
				                
				log("Reset des CANbus-Gerätes");
				
				pause(5000); //warten
				
				// Restart-only mode stops after the stop command and the wait, so no baud frame is
				// sent.
				if(mode==3) //nur reset
				{
					notifyState(STATE_OFF);
					notifyError("Restart Fertig");
					return;
				}
				
				
				port.size(); //leeren

				log("Initialisiere");
				if(!port.write(starting))
				{
					log("Fehler Init 17");
					port.reset();
					fail();
					return;
				}
				                
				pause(70);
				log("Prüfe ");
				                
				byte[] temp = port.read(5);
				        		
				// Same handshake as the DCF update: expect FE 63 FF 00 00, otherwise reset and
				// retry the start sequence once.
				if(temp.length!=5 || temp[0]!=((byte)0xFE) || temp[1]!=((byte)0x63) || temp[2]!=((byte)0xFF)  || temp[3]!=0  || temp[4]!=0)
				{
					   if(!port.write(reset))
					   {
					   	log("Fehler beim Schreiben! 17");
					   	fail();
					   	return;
					   }
					                	
					   port.size(); //leeren
					   if(port.write(starting))
					   {
						   log("Initialisiere 17");
						   pause(50);
					                        	
						   temp = port.read(5);                        	
						   if(!SeedKey.verifyKey(temp, init,logger))
						   {
								fail();
								return;
						   }
					  }
				}
				     
				log("Initialisierung OK");
				log("Initialisiere Step 2");
				
				byte[] req = new byte[]{(byte)0xFE,(byte)0x61,(byte)0xFD};
				boolean ok = false;

				port.size();
				if(port.write(req))
				{
					pause(70);
	
					byte[] echo = port.read(3);
					// The device must echo the FE 61 FD request before the baud rate is written.
					if(SeedKey.verifyKey(echo,req,logger))
					{
						boolean f1 =mode==1;
						log("Setzte neue Baudrate:"+(f1?"500":"250"));
					
						// The frame embeds baudCode. Bytes 5 and 6 are F4 01 for 500 and FA 00 for
						// 250.
						byte[] setbaud = new byte[]{0x05,0x07,(byte)0xF1,0x4D,baudCode,(byte)0xF4,1,1};
						if(!f1)
						{
							setbaud[5]=(byte)0xFA;
							setbaud[6]=(byte)0x00;
						}
					
						pause(70);
						// The frame is sent up to three times; the later writes are not checked.
						if(port.write(setbaud))
						{
							pause(50);
							port.write(setbaud);
							pause(70);
							port.write(setbaud);
							log("Schreiben erfogreich");
							ok = true;
						}
						else
						{
							log("Fehler bein Schreiben");

						}
						port.write(stop);
						log("Starte CANbus Gerät neu");						
					}
				}
				
				// Success is reported only if the echo check and the baud write succeeded.
				if(!ok)
				{
					fail();
					return;
				}
				log("Update erfolgreich");
				notifyState(STATE_OFF);
				notifyError("Fertig!");						
			}
			catch (Exception e) 
			{
				log("XXCU:"+e.getMessage());
				fail();
			}
		}
   
		private void notifyError(String text)
		{
			if(listener!=null)
				listener.onText(text);
			
			// After the first text the listener is cleared, so later notifications are dropped.
			listener=null;
		}
	
		private void pause(int time)
		{
			try
			{
			Thread.sleep(time);
			}
			catch(Exception e)
			{
				logger.logDebugException("Ex in Waiting", e);  
			}
		}
	
		private void log(String str)
		{
			logger.logInfo(str);
		}
        
		private void fail()
		{
			notifyState(STATE_ERROR);
			notifyError("Fail");
			logger.logWarning("FAIL");
		}
        
        private void notifyState(int state)
        {
            if(listener!=null)
            	listener.onCode(state);
        }
}
