/*
 * Reads length-prefixed frames from a socket stream on its own thread, and only while the session
 * reports LOGIN or LOGGED_IN. begin must run before start: it supplies the stream and status
 * source and sets the running flag. run then polls every 10 ms until running is cleared by
 * requestStop, a 60-second read stall or a HIGH verification result. Each frame is assembled from
 * a 20-byte header buffer plus a body read into an array of the declared length, then handled by
 * the current state. During login it sets loginState, which getLoginState exposes; once logged in
 * it is passed to a MessageSender for checking.
 */
package app.esel.socket;

import ais.log.Logger;
import ais.outbound.MessageSender;
import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ConnectionEnums.ConnectionError;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;

import java.io.InputStream;

class ReaderThread extends Thread
{

	/**
	 * Shared by all instances and created only on the first begin call, so begin must precede
	 * start and requestStop.
	 */
	private static Logger log;
	/**
	 * Set by begin and cleared by requestStop or by run itself; the loop sees a change only on its
	 * next pass.
	 */
	private boolean running;
	private InputStream input;
	private MessageSender responseChecker;
	private SocketStatusSource session;
	/**
	 * Stays 0 until a login reply is seen, then becomes 2 when the reply contains "Zugangsdaten
	 * OK" or 1 when it contains "Falsch".
	 */
	private int loginState;

	public void begin(InputStream input, SocketStatusSource session)
	{
		this.input=input;
		this.session=session;
		this.running=true;
		
		if (log==null)
		{
			log = ModuleManager.getInstance().createLogger("EselIn::");
		}
		
	}

	public void run()
	{
		try
		{
			int cnt=0;
			// Header buffer; in block mode cnt carries over between passes, so a header split
			// across several reads accumulates here.
			byte[] part=new byte[20];
			while(running)
			{
				Thread.sleep(10);
				ConnectionState status = session.getStatus();
				if(status==ConnectionState.LOGIN||status==ConnectionState.LOGGED_IN)
				{
					if(AppSettings.getInstance().isReadInBlocks())
					{
						
						// Reads only into the free tail of part, for example after 8 bytes have
						// arrived it asks for at most 12 more.
						int read=this.input.read(part, cnt,part.length-cnt);
						Thread.sleep(1);

						if(read>0)
						{
							cnt+=read;
						}

						// More than 15 bytes must be buffered before the header is parsed.
						if(cnt>15)
						{
							EselSocket.lastStatus=AppUtils.getInstance().getTimestamp();
							// the frame starts with its total length
							int pos = AppUtils.getInstance().findFrameEnd(part, 0, cnt, -1);

							// Only a findFrameEnd result from 5 to 9 is accepted; any other value
							// falls through to cnt=0 below, dropping the buffered bytes.
							if(pos>4&&pos<10)
							{
								// The text before pos is taken as the total frame length, which
								// includes the header bytes already in part.
								int length = AppUtils.getInstance().parseIntRange(new String(part,0,pos), 0, Integer.MAX_VALUE, 0);

								// A declared length shorter than what is already buffered cannot
								// hold it, for example 12 against 18 buffered bytes, so the frame
								// is dropped and the buffer reset.
								if(length<cnt)
								{
									log.logWarning("FAILMSG0:"+length);
									cnt=0;
									continue;
								}

								log.logInfo("Income:"+(Integer.toString(length)));
								
								// The header bytes are copied in first and the rest of the body is
								// read straight after them.
								byte[] out = new byte[length];

								System.arraycopy(part, 0, out, 0, cnt);

								int missing = length-cnt;

								// One read may return less than asked, in which case the chunked
								// loop below collects the rest.
								int read2=this.input.read(out,cnt,missing);

								if(read2<missing)
								{
									int offset=cnt+read2;
									boolean looping = true;
									int missing2 = length-offset;
									log.logInfo("Need More Bytes");
									long lastMsg = AppUtils.currentMillis();
									// Reads chunks of at most 4096 bytes, each into a fresh array
									// copied in at offset; for example 7000 missing bytes arrive
									// as up to 4096, then up to 2904.
									while(looping)
									{
										int len2 = 4096;
										if(missing2<=len2)
										{
											len2=missing2;
										}

										byte[] part2 = new byte[len2];

										int read3=this.input.read(part2);
										if(read3>0)
										{
											missing2-=read3;
											lastMsg = AppUtils.currentMillis();
											if(missing2==0)
											{
												log.logInfo("Alles gelesen");
												System.arraycopy(part2,0,out,offset,read3);
												offset=length-1;
												looping=false;
											}
											else
											{
												System.arraycopy(part2,0,out,offset,read3);
												offset+=read3;
											}

											log.logInfo("ICNT:"+(read3)+" TOT:"+length+" IND:"+offset);
											
										}
										// A read returning no data does not refresh lastMsg, so 60
										// seconds without bytes sets the session error and stops
										// the thread. With running false, the partial frame is
										// neither verified nor parsed.
										if(AppUtils.currentMillis()-lastMsg>1000*60)
										{
											log.logWarning("TimeOut");
											looping=false;
											this.session.setError(ConnectionError.UNKNOWN_EXCEPTION);
											this.running=false;
										}
									}

								}

								// The state is read again because it may have changed while the
								// body was being read.
								if(this.running&&this.session.getStatus()==ConnectionState.LOGGED_IN)
								{
									// Created once on the first logged-in frame and reused for
									// every later frame of this thread.
									if(null==responseChecker)
									{
										responseChecker = new MessageSender();
									}
									
									ConnectionEnums.PriorityLevel lvl = responseChecker.verify(out, pos);
									
									if(lvl==ConnectionEnums.PriorityLevel.HIGH)
									{
										this.session.setError(ConnectionError.NO_ALIVE);
										this.running=false;
									}

								}
								else if(this.running&&this.session.getStatus()==ConnectionState.LOGIN)
								{
									// The whole frame is decoded with the platform default charset
									// before the reply texts are searched for.
									String out2= new String(out);

									if(out2.indexOf("Zugangsdaten OK")>-1)
									{
										log.logInfo("Login Ok");
										loginState=2;
										Thread.sleep(200);
									}
									else if(out2.indexOf("Falsch")>-1)
									{
										log.logInfo("Login Falsche Zugangsdaten");
										loginState=1;
									}
									else
									{
										log.logWarning("FAILMSG2:" + new String(out2));
									}
								}
								else
								{
									// Frames that arrive in any other state are only logged, cut
									// to their first 200 bytes.
									int len=out.length>200?200:out.length;
									log.logWarning("FAILMSG1:" + new String(out,0,len));
								}

							}

							// Reset after every header attempt, parsed or not, so the next frame
							// starts from an empty buffer.
							cnt=0;
						}
					}
					else
					{
						// Non-block mode does not read until more than 15 bytes are available. The
						// first read takes whatever part can hold, and the loop then tops it up to
						// more than 15.
						if(this.input.available()>15)
						{
							int read=this.input.read(part);
							// A first read of -1 skips this loop and then fails the >15 test
							// below.
							while(read>=0&&read<=15)
							{
								int more=this.input.read(part,read,part.length-read);
								if(more<0)
								{
									break;
								}
								read+=more;
							}


							if(read>15)
							{
								EselSocket.lastStatus=AppUtils.getInstance().getTimestamp();
								
								int pos = AppUtils.getInstance().findFrameEnd(part, 0, read,-1);

								if(pos>4&&pos<10)
								{
									int length = AppUtils.getInstance().parseIntRange( new String(part,0,pos), 0, Integer.MAX_VALUE,0);

									if(length<read)
									{
										log.logWarning("FAILMSG0:"+length);
										// No counter needs resetting here, since each pass starts
										// over with a fresh read into part.
										continue;
									}

									log.logInfo("Income:"+(Integer.toString(length)));

									// Same body assembly, stall timeout and state dispatch as the
									// block branch, but counted from read instead of cnt.
									byte[] out = new byte[length];

									System.arraycopy(part, 0, out, 0, read);

									int missing = length-read;

									int read2=this.input.read(out,read,missing);

									if(read2<missing)
									{
										int offset=read+read2;
										boolean looping = true;
										int missing2 = length-offset;
										log.logInfo("Need More Bytes");
										long lastMsg = AppUtils.currentMillis();
										while(looping)
										{
											int len2 = 4096;
											if(missing2<=len2)
											{
												len2=missing2;
											}

											byte[] part2 = new byte[len2];

											int read3=this.input.read(part2);
											if(read3>0)
											{
												missing2-=read3;
												lastMsg = AppUtils.currentMillis();
												if(missing2==0)
												{
													log.logInfo("Alles gelesen");
													System.arraycopy(part2,0,out,offset,read3);
													offset=length-1;
													looping=false;
												}
												else
												{
													System.arraycopy(part2,0,out,offset,read3);
													offset+=read3;
												}

												log.logInfo("ICNT:"+(read3)+" TOT:"+length+" IND:"+offset);
											}
											if(AppUtils.currentMillis()-lastMsg>1000*60)
											{
												log.logWarning("TimeOut");
												looping=false;
												this.session.setError(ConnectionError.UNKNOWN_EXCEPTION);
												this.running=false;
											}
										}

									}

									if(this.running&&this.session.getStatus()==ConnectionState.LOGGED_IN)
									{
										if(null==responseChecker)
										{
											responseChecker = new MessageSender();
										}
										ConnectionEnums.PriorityLevel lvl = responseChecker.verify(out, pos);
										
										if(lvl==ConnectionEnums.PriorityLevel.HIGH)
										{
											this.session.setError(ConnectionError.NO_ALIVE);
											this.running=false;
										}

									}
									else if(this.running&&this.session.getStatus()==ConnectionState.LOGIN)
									{
										String out2= new String(out);

										if(out2.indexOf("Zugangsdaten OK")>-1)
										{
											log.logInfo("Login Ok");
											loginState=2;
											Thread.sleep(200);
										}
										else if(out2.indexOf("Falsch")>-1)
										{
											log.logInfo("Login Falsche Zugangsdaten");
											loginState=1;
										}
										else
										{
											log.logWarning("FAILMSG2:" + new String(out2));
										}
									}
									else
									{
										int len=out.length>200?200:out.length;
										log.logWarning("FAILMSG1:" + new String(out,0,len));
									}

								}
							}
						}
					}
				}
			}
			input.close();
		}
		catch (Exception e)
		{
			// An interrupt during any sleep also ends the loop here.
			log.logDebugException("Ex in Main Thread", e);
		}
		finally
		{
			try
			{
				if (input!=null)
				{
					input.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		// Cleared on every exit path, so isRunning reports false once the thread has finished.
		running=false;
		log.logInfo("Thread beendet");
	}

	public synchronized int getLoginState()
	{
		return this.loginState;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	/**
	 * The loop notices this on its next pass; a thread blocked inside read stays blocked until
	 * data arrives or the stream is closed.
	 */
	public void requestStop()
	{
		log.logInfo("Stop");
		this.running=false;
	}

}
