/*
 * Keeps one process-wide link to the external scanner app, which answers by broadcast intents.
 * startSession registers a BaracodaReceiver, starts a watch thread and sends a barcode request.
 * The receiver turns each incoming action into a numeric state or a scan and passes it to
 * onStateChanged or addScan. Those forward a Message to the attached Handler; scans that arrive
 * with no handler are buffered in a list instead. The watch thread checks about once a second and
 * calls startSession again while the scanner process looks absent, and endSession stops that loop
 * and sends a cancel broadcast.
 */
package app.tools;

import ais.barcode.BaracodaActions;
import ais.log.Logger;
import app2.AppUtils;
import app2.ModuleManager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class BaracodaSession 
{
	/**
	 * Static and created when the class loads, so ModuleManager must be ready before the session
	 * is first touched.
	 */
	private static Logger log = ModuleManager.getInstance().createLogger("BaracodeTalker::");
		
	private static BaracodaReceiver receiver;
	
	/**
	 * Set by the first successful startSession and never reset here, so the receiver is registered
	 * at most once and stays registered after endSession.
	 */
	boolean registered = false;
	/**
	 * The receiver sets CONNECTED to 2, CONNECTING to 6, DISCONNECTED to 1, NO_PAIRED_DEVICE to 3,
	 * NOT_FOUND to 4 and NO_BARA_INSTALLED to 5. startSession sets 5 without a broadcast, and
	 * endSession and retryConnection reset the value to 0.
	 */
	int state = 0;
	
	/**
	 * Filled only by addScan while no handler is attached; emptied by clearScans and endSession.
	 */
	ArrayList<String> scans = new ArrayList<String>();
				
	public Handler handler = null;
	static int sessionCount = 0;
	
	// Singleton
	private static BaracodaSession instance = null;
	/**
	 * Created on the first call; every caller then shares this one object, its state and its scan
	 * buffer.
	 */
	public static BaracodaSession getInstance()
	{
		if (instance == null)
			instance =  new BaracodaSession();
		
		return instance;
	}
		
	/**
	 * The filter lists exactly the actions BaracodaReceiver handles. Registering on the
	 * application context keeps the receiver alive independently of any activity.
	 */
	private void registerReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaracodaActions.ACTION_CONNECTED);
		filter.addAction(BaracodaActions.ACTION_CONNECTING);
		filter.addAction(BaracodaActions.ACTION_DISCONNECTED);
		filter.addAction(BaracodaActions.ACTION_NO_PAIRED_DEVICE);
		filter.addAction(BaracodaActions.ACTION_NOT_FOUND);
		filter.addAction(BaracodaActions.ACTION_SCAN_OK);
		filter.addAction(BaracodaActions.ACTION_NO_BARA_INSTALLED);
		
		receiver = new BaracodaReceiver();		
		GlobalApp.appContext.registerReceiver(receiver, filter);		
	}
	
	private boolean running;
	private Thread watchThread;
	
	private BaracodaSession()
	{
		
	}
	
	private Runnable watchTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Sleeping in ten 100 ms steps and checking running after each one lets endSession
			// stop the thread within about 100 ms instead of a full second.
			while(running)
			{
				int count = 0;
				while(count < 10)
				{
					try
					{						
						Thread.sleep(100);
					}
					catch( InterruptedException e )
					{						
						e.printStackTrace( );
					}
					
					count++;
					
					if (running == false)
						return;
				}
				
				if (running == false)
					return;
				
				ActivityManager manager = (ActivityManager)GlobalApp.appContext.getSystemService(GlobalApp.appContext.ACTIVITY_SERVICE);
				
				 List<ActivityManager.RunningAppProcessInfo> plist = manager.getRunningAppProcesses();
				 
				 // From API 22 on, the list holds only this app's own processes, so there the
				 // scanner app counts as running once it has reported a state.
				 boolean cFound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && state != 0;
				 
				 // Only a process named like the scanner package counts as found; if none is
				 // found, startSession re-sends the request but starts no second thread while
				 // watchThread is set.
				 for(int n=0; n < plist.size(); n++)
				 {
					 if ( "ais.extern.baracoda".equalsIgnoreCase(plist.get(n).processName))
					 {
						 cFound = true;
						 break;
					 }
				 }	
				 
				 if (cFound == false)
				 {
					 startSession();
				 }				 
			}					
		}		
	};	
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	public void clearHandler(Handler handler)
	{
		this.handler = null;
	}
	
	/**
	 * Returns false and sets state 5 when the scanner app is missing. Otherwise it counts the
	 * session, registers the receiver once, starts the watch thread if none exists, and sends the
	 * request to the scanner package. The watch thread calls this repeatedly as well.
	 */
	public boolean startSession()
	{
		if (AppUtils.isBaracodaInstalled() == false)
		{
			state = 5;
			return false;
		}
		
		log.logDebug("StartNewSession()...");
		log.logDebug("");
		sessionCount++;
		if (registered == false)
		{
			registerReceiver();
		}
		
		// Set before the thread starts so its loop condition is already true on entry.
		running = true;
		if (watchThread == null)
		{
			watchThread = new Thread(watchTask);
			watchThread.setName("BaracodaWatch");
			watchThread.start();
			
			log.logDebug("Starte BaracodaWatch");
		}
		
		registered = true;
						
		// first contact!
		Intent intent = new Intent(BaracodaActions.ACTION_REQUEST_BARCODE);					
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(0x00080000);
		intent.setPackage("ais.extern.baracoda");
		intent.putExtra("MsgNo", 1);
		GlobalApp.appContext.sendBroadcast(intent);			
				
		log.logDebug("");
		return true;
	}
	
	public boolean isRegistered()
	{
		return registered;
	}
	
	/**
	 * The state is stored before the Message is posted, so a handler that calls getState when it
	 * runs sees this value or a newer one.
	 */
	public void onStateChanged(int newState)
	{
		log.logDebug("StateChanged:" + newState);
		state = newState;
		if (handler != null)
		{
			Message m = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("TYPE", 2);
			b.putInt("IntVal", newState);
			m.setData(b);
			handler.sendMessage(m);
		}
	}
	
	/**
	 * A scan goes either to the handler under StringVal or into the buffer, never both.
	 */
	public void addScan(String code)
	{
		log.logDebug("AddScan:" + code);
		if (handler != null)
		{
			Message m = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("TYPE", 1);
			b.putString("StringVal", code);
			m.setData(b);
			handler.sendMessage(m);
		}		
		else
			scans.add(code);			
	}
	
	public String[] getScans()
	{
		log.logDebug("GetScans");
		// Returns a copy, so the buffer keeps its contents until clearScans or endSession.
		String res[] = new String[scans.size()];		
		scans.toArray(res);
		return res;
	}
	
	public void clearScans()
	{
		scans.clear();
	}
	
	/**
	 * Dropping the watchThread reference lets the next startSession create a fresh thread, while
	 * the old one exits at its next check of running. The caller is blocked for 500 ms after the
	 * cancel broadcast.
	 */
	public void endSession()
	{
		log.logDebug("EndSession()");
		scans.clear();
		state = 0;
		running = false;
		watchThread = null;		
		
		  Intent intent = new Intent(BaracodaActions.ACTION_CANCEL_BARCODE);
		  intent.setPackage("ais.extern.baracoda");
		  intent.putExtra("MsgNo", 1);
		  GlobalApp.appContext.sendBroadcast(intent);		  
		  
		  // Pause
		  try
		{
			Thread.sleep(500);
		} catch( InterruptedException e )
		{
			e.printStackTrace( );
		}	  	  
	}
	
	/**
	 * Any code without its own case, including 0, gets the same label as 6.
	 */
	public String getReadableState()
	{
		log.logDebug("GetReadableState:" + state);
		switch(state)
		{
			case 1:
				return "Getrennt";
			case 2: 
				return "Verbunden";
			case 3:
				return "Kein Gerät";
			case 4: 
				return "Verbindung nicht möglich";
			case 5:
				return "Software nicht installiert";
			case 6:
				return "Verbinde...";
		}
		
		return "Verbinde...";
	}
	
	public void retryConnection()
	{
		log.logDebug("RetryConnection:" + state);
		// Going through onStateChanged rather than assigning the field also notifies the handler
		// of the reset.
		onStateChanged(0);
		// first contact!
		Intent intent = new Intent(BaracodaActions.ACTION_RETRY);					
		intent.setPackage("ais.extern.baracoda");
		intent.putExtra("MsgNo", 1);
		GlobalApp.appContext.sendBroadcast(intent);	
	}
	
	public int getState()
	{
		return state;
	}
	
	public void kill()
	{
		log.logDebug("Kill");
		Intent intent = new Intent(BaracodaActions.ACTION_KILL);					
		intent.setPackage("ais.extern.baracoda");
		GlobalApp.appContext.sendBroadcast(intent);
	}
	
	public void findDevices()
	{
		log.logDebug("FindDevices");
		Intent intent = new Intent(BaracodaActions.ACTION_SEARCH_DEVICE);					
		intent.setPackage("ais.extern.baracoda");		
		GlobalApp.appContext.sendBroadcast(intent);
	}
	
	/**
	 * Every action that is handled goes through the singleton rather than the enclosing instance.
	 * The vibration length differs per action, and CONNECTING and NO_BARA_INSTALLED do not
	 * vibrate. SCAN_OK takes the code from the StringVal extra.
	 */
	public class BaracodaReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle b = intent.getExtras();
			log.logDebug("BaraIncome:" + intent.getAction());
			String action = intent.getAction();
						
			Vibrator v = (Vibrator)GlobalApp.appContext.getSystemService(GlobalApp.appContext.VIBRATOR_SERVICE);
			
			if (BaracodaActions.ACTION_CONNECTED.equals(action))
			{
				v.vibrate(100);
				BaracodaSession.getInstance().onStateChanged(2);				
			}
			else if (BaracodaActions.ACTION_CONNECTING.equals(action))
			{
				BaracodaSession.getInstance().onStateChanged(6);
			}
			else if (BaracodaActions.ACTION_DISCONNECTED.equals(action))
			{
				v.vibrate(500);
				BaracodaSession.getInstance().onStateChanged(1);				
			}
			else if (BaracodaActions.ACTION_NO_PAIRED_DEVICE.equals(action))
			{
				v.vibrate(700);
				BaracodaSession.getInstance().onStateChanged(3);				
			}
			else if (BaracodaActions.ACTION_NOT_FOUND.equals(action))
			{
				v.vibrate(500);
				BaracodaSession.getInstance().onStateChanged(4);				
			}
			else if (BaracodaActions.ACTION_SCAN_OK.equals(action))
			{
				v.vibrate(200);
				BaracodaSession.getInstance().addScan(b.getString("StringVal"));
			}
			else if (BaracodaActions.ACTION_NO_BARA_INSTALLED.equals(action))
			{
				BaracodaSession.getInstance().onStateChanged(5);
			}
		}
	}
}
