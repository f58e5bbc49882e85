/*
 * Writes outgoing frames on its own thread. While logged in, it sends a keep-alive frame whenever
 * the configured interval has passed since the last write, and drains the shared MessageQueue. It
 * stops when a locked message stays unacknowledged too long. While the session is in LOGIN, it
 * sends once the bytes prepared by loadPending. Every write goes through the synchronized send,
 * which records lastSendTime for the keep-alive schedule. The loop ends when running is cleared by
 * requestStop, a failed write or the lock timeout.
 */
package app.esel.socket;

import ais.log.Logger;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;

import java.io.OutputStream;

class WriterThread extends Thread
{

	private static Logger log;
	private boolean running;
	private SocketStatusSource session;
	private OutputStream output;
	/**
	 * Starts at 0, so the first logged-in pass sends a keep-alive frame as soon as getTimestamp
	 * exceeds the interval.
	 */
	private int lastSendTime;
	
	
	/**
	 * Set by loadPending and cleared once it has been offered to send during LOGIN.
	 */
	private byte[] pendingBytes = null;

	public WriterThread()
	{
		
		if (log==null)
		{
			log = ModuleManager.getInstance().createLogger("EselOut::");
		}
	}

	public void begin(OutputStream output, SocketStatusSource session)
	{
		this.output=output;
		this.session = session;
		this.running=true;
	}

	public void run()
	{
		try
		{
			while(running)
			{
				Thread.sleep(10);
				if(session.getStatus()==ConnectionState.LOGGED_IN)
				{	
					if (AppUtils.getInstance().getTimestamp()-lastSendTime>AppSettings.getInstance().getKeepAliveInterval())
					{
						if (!send(MessageFactory.getInstance().buildHeartbeat()))
						{
							running=false;
						}
					}

					// A priority message is sent ahead of the regular queue. If sending fails it
					// stays unmarked, and the thread waits one second before retrying.
					Message2 msg = MessageQueue.getInstance().peekPriority();
					
					if(msg!=null)
					{
						if(send(msg.encode()))
						{
							MessageQueue.getInstance().markSent(msg);
						}
						else
						{
							Thread.sleep(1000);
							continue;
						}
					}
					
					// While a message is locked, no regular message is sent. The connection is
					// given up only when both lockedAt and the snapshot are over 119 timestamp
					// units old: with lockedAt 1000, snapshot 1050 and now 1170 the gaps are 170
					// and 120.
					if(MessageQueue.getInstance().hasLockedMessage())
					{
						int now = AppUtils.getInstance().getTimestamp();
						if(now - MessageQueue.getInstance().getLockedAt()>119&& now - MessageQueue.getInstance().getSnapshot()>119)
						{
							Message2 lockedMessage = MessageQueue.getInstance().getLockedMessage();
							if(MessageQueue.getInstance().hasLockedMessage()||lockedMessage!=null)
							{
								if(lockedMessage!=null)
								{
									log.logWarning("Kein Ack vom AMCOM, Schliesse Verbindung: MsgNo:"+Long.toString(lockedMessage.getMsgNo()));
								}
								else
								{
									log.logWarning("Kein Ack vom AMCOM, Schliesse Verbindung");
								}
								// The lock is released before stopping, so the queue is not left
								// holding a locked message.
								MessageQueue.getInstance().unlock();
								running=false;
								return;
							}
							else
							{
								log.logDebug("Lock ok...");
							}
						}
						continue;
					}
					else if (AppUtils.getActiveSession() != null)
					{
						continue;
					}
					else
					{
						msg=MessageQueue.getInstance().nextMessage();
					}
					
					if (msg!=null)
					{
						if(send(msg.encode()))
						{
							MessageQueue.getInstance().markSent(msg);
						}
						else
						{
							// Unlike the priority path, a failed send of a regular message ends
							// the thread.
							log.logInfo("Error Sending");
							running = false;
							return;
						}
					}
				}
				else
				{
					if(pendingBytes!=null&&session.getStatus()==ConnectionState.LOGIN)
					{
						// The result is ignored and the bytes are cleared either way, so each
						// loadPending yields at most one login write.
						send(pendingBytes);
						pendingBytes=null;
					}
				}
			}
		}
		catch (Exception e)
		{
			log.logDebugException("Ex in Run", e);
		}

		log.logInfo("Thread end");
		
		running=false;
	}

	/**
	 * Returns false without writing when not running or without a stream. An exception message
	 * containing "Broken pipe" or "Failure in SSL" also clears running.
	 */
	private synchronized boolean send(byte[] out)
	{
		if (running&&output!=null)
		{
			try
			{
				log.logInfo("Send Msg::"+out.length);
				output.write(out);
				output.flush();
				lastSendTime = AppUtils.getInstance().getTimestamp();
				return true;
			}
			catch (Exception e)
			{
				String msg=e.getMessage();
				if (msg.contains("Broken pipe")||msg.contains("Failure in SSL"))
				{
					log.logDebug("Stoppe verbindung");
					running=false;
				}
				if (ModuleManager.isRecoverable(e))
				{
					log.logDebugException("EX", e);
				}
			}
		}
		return false;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public int getLastSendTime()
	{
		return this.lastSendTime;
	}

	public void requestStop()
	{
		log.logInfo("Stop");
		this.running=false;
	}


	/**
	 * Must be called before the session enters LOGIN, since the loop sends pendingBytes only then.
	 */
	public void loadPending()
	{
		pendingBytes = MessageFactory.getInstance().buildLoginMessage();
	}

}
