package ais.can.update;

import ais.can.listener.Channel;
import ais.can.listener.Source;
import ais.can.listener.TextListener;
import ais.log.Logger;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class DcfUpdateThread extends Thread
{
	private static final int STATE_RUNNING = 2;
	private static final int STATE_OFF = 3;
	private static final int STATE_FAIL = 4;
	private static final int STATE_REQUEST = 5;
	private static final int STATE_ERROR = 6;

	Logger logger;
	Channel port;
	TextListener listener;
	Source dcfSource;	
	byte nodeId;
	
	byte[] dcfData;
	
	public DcfUpdateThread(Channel port,  TextListener listener,byte nodeId, Logger logger, Source dcfSource) 
	{
		super();
		this.logger = logger;
		this.listener = listener;
		this.port = port;
		this.nodeId=nodeId;
		this.dcfSource=dcfSource;
		
	}

	@Override
	public void run()
	{
		if(dcfSource==null)
		{
			log("Fehler! DCF-Parameter = null");
			return;
		}
			
		try
		{
			InputStream is =  dcfSource.openStream();
			
			if(is==null)
			{
				notifyState(STATE_ERROR);
				return;
			}
		
			// Reads until the array is full; a stream ending before the reported length is an error.
			dcfData = new byte[dcfSource.getLength()];
			if(UploadThread.readFully(is, dcfData, dcfData.length) < dcfData.length)
				throw new IOException("Unexpected end of stream");
			is.close();	
			dcfSource.release();
		} 
		catch (Exception e1) 
		{
			log("Fehler beim Einlesen der DCF-Datei:"+e1.getMessage());
								
			notifyError("Fehler beim Einlesen");
			return;
		}
		
		try
		{
			notifyState(STATE_REQUEST);
			
			byte[] reset = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
			byte[] starting = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, (byte)0xFE, 0x61, (byte)0xFF};
			byte[] init = new byte[] { (byte)0xFE, 0x63, (byte)0xFF,0,0};
			byte[] stop = new byte[] { (byte)0xFE, 0x61, (byte)0xF1};
									
			log("Warte und starte Bluetoothverbindung");
			// Waits 5 s before opening the port so the link can come up.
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
				        		
			// Expected reply to the start sequence is FE 63 FF 00 00; on any mismatch the device
			// is reset with fourteen FF bytes and the start sequence is retried once.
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
					   // Arguments are (received, expected), so the reply must be at least five
					   // bytes and its first five must match init.
					   if(!SeedKey.verifyKey(temp, init,logger))
					   {
							fail();
							return;
					   }
				  }
			}
			     
			log("Initialisierung OK");
			if(port.write(new byte[]{(byte)0xFE,(byte)0x62,(byte)0x81,(byte)0xFF}))
			{
				log("Beginn Update Prozess 1");
				pause(70);
	
				pause(70);
				port.close();
			}
				                
			byte[]reqSeed1 = new byte[]{(byte)0xFE,(byte)0x65,(byte)0x84,(byte)0x80,(byte)0xFF,0,(byte)0xFF};
			if(port.write(reqSeed1))
			{
				log("Beginn Update Prozess 2");
				pause(70);
				temp = port.read(reqSeed1.length);
					                        
					// Each command must be echoed back; the echo may be longer but its first bytes
					// must equal the command.
					if(!SeedKey.verifyKey(reqSeed1,temp,logger))
					{
						fail();
						return;
					}
			}
				                
			byte[]chkSum1 = new byte[]{(byte)0xFE,(byte)0x65,(byte)0x83,0,0,0,(byte)0x01};
			if(port.write(chkSum1))
			{
				log("Beginn Update Prozess 3");
				pause(70);
				temp = port.read(chkSum1.length);
			                        
				if(!SeedKey.verifyKey(chkSum1,temp,logger))
				{
					fail();
					return;
				}
			}
			byte[]chkSum2 = new byte[]{(byte)0xFE,(byte)0x65,(byte)0x82,0,0,0,0};
			if(port.write(chkSum2))
			{
				log("Beginn Update Prozess 4");
				pause(70);
				temp = port.read(chkSum2.length);
				                        
				if(!SeedKey.verifyKey(chkSum2,temp,logger))
				{
					fail();
					return;
				}
			}

			byte[]check= new byte[]{(byte)0xFE,(byte)0x65,(byte)0x42,(byte)0x80,(byte)0xEF,0,nodeId};
			if(port.write(check))
			{
				log("Beginn Update Prozess 5");
				pause(70);
				temp = port.read(check.length);
				                        
				if(!SeedKey.verifyKey(check,temp,logger))
				{
					fail();
					return;
				}
			}
			byte[] startUpdate=new byte[]{(byte)0xFE,(byte)0x61,(byte)0xFD};                
			if(port.write(startUpdate))
			{
				log("Starte Update");
				pause(70);
				temp = port.read(startUpdate.length);
				                        
				if(!SeedKey.verifyKey(startUpdate,temp,logger))
				{
					fail();
					return;
				}
			}
			port.size();
			log("Starten OK");
				                
			int ff = 0;
			int aj =0;
			byte[] block = new byte[128];
			log("Starte DCF Upload");
			while(true)
			{
					for(int i=0;i<block.length;i++)
						block[i]=0;
					
					// The loop ends once ff reaches length. The last partial block sets ff to
					// length so that the next round stops.
					if(ff>=dcfData.length)
					{
						log("DCF Update Fertig");
						break;
					}
					else
					if(ff+128>dcfData.length)
					{
						
						log("DCF Update letzte Daten");
						// The short final block keeps zeros after the copied data, because block
						// is cleared each round.
						System.arraycopy(dcfData, ff, block, 0, dcfData.length-ff);
						ff=dcfData.length;
						
					} 
					else
					{
						log("DCF Update");
						System.arraycopy(dcfData, ff, block, 0, block.length);	
						ff=ff+128;
					}
							
					logger.logDebug("Update Runde:"+aj);
			                                                
					log("Update 1");
					port.size(); //leeren
					byte[] update1 = new byte[]{(byte)0x08,(byte)0x8C,(byte)0xEC, nodeId ,(byte)0x84,(byte)0x10,(byte)0x85, 0,(byte)0x13, (byte)0xFF,0,(byte)0xEF,0};
					byte[] update1Resp = new byte[]{(byte)0x08,(byte)0x9C,(byte)0xEC,(byte)0x84,  nodeId ,(byte)0x11,(byte)0x13, (byte)0x01,(byte)0xFF, (byte)0xFF,0,(byte)0xEF,0};

					if(port.write(update1))
					{
						log("Update 1 Ok");
						pause(20);
						temp = port.read(update1Resp.length);
					                         
						if(!SeedKey.verifyKey(update1Resp,temp,logger))
						{
							// A failed response only reports the failure; the upload continues
							// with this block.
							fail();
						}
					}

					// The byte offset of this block is split into three address bytes, low byte
					// first. For example, block 600 gives offset 76800, which is 0x012C00, so
					// adress = {00, 2C, 01}.
					int pos = aj*128;
                  
					byte[] adress = new byte[3];
                  
					int a0 = pos / (256*256);
					if(a0<256)
							adress[2]=(byte)a0;
                  
					pos=pos%(256*256);
                  
					int a1 = pos/256;
					if(a1<256)
							adress[1]= (byte)a1;
                  
					pos= pos%256;
                  
					int a2 = pos;
					if(a2<256)
							adress[0]=(byte)a2;

					aj++;
					byte[] starterr;
					// The first frame carries sequence 1 and block bytes 0-1. Frames 2..19 then
					// carry 7 bytes each (126 bytes), which gives 128 in total.
					starterr = new byte[] {(byte)0x08,(byte)0x8C,(byte)0xEB, nodeId  ,(byte)0x84,(byte)0x01,(byte)0x0E,adress[2],adress[1],adress[0],(byte)0x80,block[0],block[1]};
					if(!port.write(starterr))
					{
						fail();
						return;
					}
					pause(20);               
					int offset=2;
                  
					for(int i=2;i<=19;i++)               
					{
						starterr[5]= (byte)i;
						// Frames 2..19 overwrite bytes 6..12 of the same array with the next 7
						// block bytes.
						System.arraycopy(block, offset,starterr,6,7);       
						offset=offset+7;
												  
						if(!port.write(starterr))
						{
							fail();
							return;
						}
						else
						{
							  pause(20);  
						}
					}
                  
					pause(70);
				                        
					temp = port.read(23);
				                       
					int rl = 0;
					if(temp!=null)
					{
				            rl = temp.length;
					}

					if(rl==13)
					{				                        	
							int rc=port.size();
							if(rc==10)
								log("Update Antwort 13");                                    
							else
								log("Update Antwort 10");
					}
					else
					if(rl==23)
					{
							log("Update Antwort 23");
					}
					else
					{
							log("Fehler Update Antwort 23");
							fail();
							return;
					}
				}
                  
				log("Update Fertig");
				port.size();
                  
				byte[] clearID = new byte[]{(byte)0xFE,(byte)0x65,(byte)0x82,0,0,0,0};
				if(port.write(clearID))
				{
					log("Clear ID");
					pause(20);
					                        	
					temp = port.read(clearID.length);
					                        	
					if(!SeedKey.verifyKey(clearID,temp,logger))
					{
						fail();
						return;
					}
				}
				                
				byte[] clearSetID = new byte[]{(byte)0xFE,(byte)0x65,(byte)0x83,0,0,0,0};
				if(port.write(clearSetID))
				{
					log("Setzte ID");
					pause(20);
						                        	
					temp = port.read(clearSetID.length);
					                        	
					if(!SeedKey.verifyKey(clearSetID,temp,logger))
					{
						fail();
						return;
					}
				}
				
				log("Reset des CANbus-Gerätes");
				if(!port.write(stop))
				{
					fail();
					return;
				}

				log("Update erfolgreich");
				notifyState(STATE_OFF);
				port.reset();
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
			
			// After the first text is sent, the listener is dropped, so later states and texts
			// from this thread are not delivered.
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
