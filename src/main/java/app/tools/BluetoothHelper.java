/*
 * A singleton broadcast receiver runs Bluetooth discovery, pairing and bond removal as a small
 * state machine kept in the static mode field. startOperation or startScan moves mode away from
 * BTX_INITFIRST and starts the work. onReceive then reacts to device-found, discovery-finished,
 * bond-state and adapter-state broadcasts, reports through the stored callback, the line listener
 * and enqueued messages, and sets mode back to BTX_INITFIRST. Because BTX_CONNECTED_CLIENT has the
 * same value as BTX_CANPAIR, a pairing begun by startOperation is carried on by the
 * CONNECTED_CLIENT branches. Static helpers switch the adapter on or off by polling its state and
 * build RFCOMM sockets.
 */
package app.tools;

import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.RestartTask;
import app.message.Message2;
import ais.can.listener.LineListener;
import ais.log.Logger;
import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionCallbacks.StringIntCallback;
import app2.ModuleManager;
import app2.SettingsStore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothHelper extends BroadcastReceiver
{
  /**
   * Used only as the service UUID in the fallback path of createSocket.
   */
  public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set once in the static initializer and null on devices without Bluetooth; every method that
	 * touches it checks for null first, except onReceive, which only runs after the constructor
	 * registered the receiver with a non-null adapter.
	 */
	static BluetoothAdapter adapter = null;
	
  static Logger log = ModuleManager.getInstance().createLogger("AMSCAN", "BTHelper::");
	
	/**
	 * Shared state of the operation in progress; it starts at BTX_INITFIRST (1), and
	 * startOperation and startScan only begin new work from that value.
	 */
	static int mode = 1;
	
	public static LineListener lineListener = null;
	
	/**
	 * Only ever set to true here, so an instance requests at most one automatic restart.
	 */
	boolean restartRequested = false;
	
	/**
	 * -5 until the constructor runs, -1 when there is no adapter, otherwise the adapter state,
	 * refreshed by state-change broadcasts; volatile so that getState sees values written on the
	 * receiver thread.
	 */
	private volatile int btState = -5;
	private int prevState = -5;
	
	static
	{
	  adapter= BluetoothAdapter.getDefaultAdapter();
	}
	
	private static BluetoothHelper instance = null;
	
	boolean receiverRegistered = false;
			
	/**
	 * The receiver is registered only when an adapter exists, and receiverRegistered records that
	 * so unregister does not unregister twice.
	 */
	private BluetoothHelper()
	{
	  btState = -1;
	  if (adapter != null)
	  {
	    btState = adapter.getState();

  		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
  		filter.addAction(BluetoothDevice.ACTION_FOUND);
  		filter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);				
  		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
  		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
  		GlobalApp.appContext.registerReceiver(this, filter);
  		receiverRegistered = true;
	  }
    }
	
	/**
	 * Filled only while mode is BTX_DISCOVERY, without duplicates, and cleared before each new
	 * search.
	 */
	List<BluetoothDevice> foundDevices = new LinkedList<BluetoothDevice>();
		
	StringIntCallback callback = null;
	
	String targetName = null;
	BluetoothDevice targetDevice;
	
	/**
	 * Replaced on every startOperation call, falling back to the default when null; it is used for
	 * setPin during bonding and saved with the credentials.
	 */
	private static String pin = "1997";
	
	/**
	 * Lazily creates the single instance under the class lock, so the receiver is registered only
	 * once.
	 */
	public static synchronized BluetoothHelper getInstance()
	{
	  if (instance == null)
	  {
	    instance = new BluetoothHelper();
	  }
	  
	  return instance;
	}
	
	/**
	 * An empty value at discovery end means the pairing target was never seen.
	 */
	String foundName = "";
	
	
	/**
	 * Returns false only when there is no adapter or another operation is running (the callback
	 * then gets "Running..." with code 2); otherwise it returns true even if the work failed at
	 * once, because results go through the callback, with code 1 for success and 2 for failure.
	 * For example, BTX_REMOVEBOND with an empty target calls the callback with (null, 2), sets
	 * mode back to BTX_INITFIRST and still returns true.
	 */
	public synchronized boolean startOperation(int mmode, String target, StringIntCallback cb, String bh_pin)
	{
	  if (adapter == null)
	  {
	    return false;
	  }
	  

    if (bh_pin != null)
    {
      pin = bh_pin;
    }
    else
    {
      pin = "1997";
    }
	  
  	// Busy check: any mode other than BTX_INITFIRST means an operation is still running.
  	if (mode != BTX_INITFIRST)
  	{
  	  if (cb != null)
  	  {
  	    cb.onEvent("Running...", 2);
  	  }
  		return false;
  	}
  	else
  	{
  	  callback = null;
    	targetName = target;
			mode = mmode;
			callback = cb;
			if (mmode == BTX_CANPAIR) // Gekoppeltes Gerät suchen, sonst BT-Suche starten
			{
			  if (targetName != null && targetName.length() > 0)
			  {
          BluetoothDevice f_dev = findDeviceByName(targetName);
          // The device is already bonded, so its credentials are saved straight away and mode is
          // reset.
          if (f_dev != null)
          {
            SettingsStore.getInstance().saveCanCredentials(f_dev.getName(), f_dev.getAddress(), pin);
            
            
            AppUtils.showStatus("BT-Gerät gefunden");
            
            log.logDebug("Dev:" + targetName + " found!");
            
            if (cb != null)
            {
              cb.onEvent("Dev:" + targetName + " found!", 1);
            }
            mode = BTX_INITFIRST;
          }
          else
          {
            // Search path: earlier results and the previous target are dropped, and the device is
            // matched by name in the ACTION_FOUND handler.
            foundDevices.clear();
            AppUtils.showStatus("Suche nach BT-Gerät...");
            targetDevice = null;
            foundName = "";
            // If discovery cannot start, the pairing fails and mode is reset.
            if (!startDiscovery() && !adapter.isDiscovering())
            {
              pairingFailed();
            }
          }
			  }
			}
			else if (mmode == BTX_REMOVEBOND)
			{
			  if (targetName != null && targetName.length() > 0)
        {
  			  // removeBond only looks among bonded devices, so an unknown name ends in the failure
  			  // branch.
  			  boolean removed = this.removeBond(targetName);
  			  if (removed)
  			  {
  			    AppUtils.showStatus("BT-Paarung entfernt");
  			    log.logDebug("BT-Paarung entfernt");
            if (callback != null)
            {
              callback.onEvent(null, 1);
            }
            mode = BTX_INITFIRST;
  			  }
  			  else
  			  {
  			    AppUtils.showStatus("BT-Paarung konnte nicht entfernt werden.");
  			    if (callback != null)
            {
              callback.onEvent(null, 2);
            }

  			    mode = BTX_INITFIRST;
  			  }
        }
        else
        {
          if (callback != null)
          {
            callback.onEvent(null, 2);
          }
          mode = BTX_INITFIRST;
        }
      }
			else if (mmode == BTX_DISCOVERY)
      {
			  // Results arrive later in the ACTION_DISCOVERY_FINISHED handler, which also sets
			  // mode back.
			  foundDevices.clear();
			  AppUtils.showStatus("Durchsuche Äther");
        boolean start = this.startDiscovery();
        if (!start)
        {
          if (callback != null)
          {
            callback.onEvent("", 2);
          }
          mode = BTX_INITFIRST;
        }
      }
      
        
  		return true;
  	}
	  			
	}

  /**
   * Returns true only when a new discovery actually started; it returns false if one is already
   * running, which is why callers also check isDiscovering. enable() can block for about ten
   * seconds, and if the adapter is still off, mode is set back to BTX_INITFIRST.
   */
  public boolean startDiscovery()
  {
    if (adapter != null)
    {
      if (!adapter.isEnabled())
	    {
	      enable();
	    }
    	    
	    if (adapter.isEnabled())
	    {	
	      if (!adapter.isDiscovering())
	      {
      	  return adapter.startDiscovery();
      	}
      	else
      	{
      	  AppUtils.showStatus("BT-Suche läuft schon!");
      	  log.logDebug("Already Discovering!");
      	}
        
	    }
	    else
	    {
	      mode = BTX_INITFIRST;
	    }
    }
    
    return false;
  }
	

	/**
	 * Used only for logging; unknown values appear as digits, so the -5 default becomes "-5".
	 */
	private String stateToString(int state)
	{
	  switch (state)
	  {
	    case BluetoothAdapter.STATE_OFF:
	      return "OFF";
	      
	    case BluetoothAdapter.STATE_TURNING_OFF:
	      return "Turning OFF";
	      
	    case BluetoothAdapter.STATE_ON:
	      return "ON";
	      
	    case BluetoothAdapter.STATE_TURNING_ON:
	      return "Turning ON";
	  }
	  
	  return Integer.toString(state);
	}
	

	/**
	 * Also called from the background bonding thread, so failure ends the operation the same way
	 * on any thread: code 2, callback dropped, mode back to idle.
	 */
	private void pairingFailed()
	{
	  if (callback != null)
	  {
	    callback.onEvent(null, 2);
	  }
	  callback = null;
	  mode = BTX_INITFIRST;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	  String action = intent.getAction();
	  log.logDebug("StateChanged:" + action);
	  
	  if (BluetoothDevice.ACTION_FOUND.equals(action))
		{
		  BluetoothDevice f_dev = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		  {
		    if (mode == BTX_DISCOVERY)
		    {
		      // contains relies on BluetoothDevice.equals, so a device reported more than once is
		      // listed once.
		      if (!foundDevices.contains(f_dev))
  		    {
  		      foundDevices.add(f_dev);
  		    }
		    }
		    else if (mode == BTX_CONNECTED_CLIENT)
		    {
		      log.logWarning("NAME:" + f_dev.getName());
		      // Case-insensitive name match; cancelling discovery makes the adapter send
		      // ACTION_DISCOVERY_FINISHED, and that handler starts bonding with targetDevice.
		      if (targetName.equalsIgnoreCase(f_dev.getName()))
		      {
		        
		        AppUtils.showStatus("BT-Gerät gefunden");
            log.logDebug("FOUND:" + foundName);
		        
		        targetDevice = f_dev;
		        foundName = f_dev.getName();
	          adapter.cancelDiscovery();
		        
		        
		      }
		    }
		    
		  }
		}
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
	    // -5 stands in when an extra is missing, and stateToString logs it as "-5".
	    prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -5);
	    btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -5);
	    log.logDebug("State-> von '" + stateToString(prevState) + "' zu '" + stateToString(btState) + "'" );
	    if (AppSettings.getInstance().isBtAutoRestartEnabled())
	    {
        // A change from TURNING_ON to OFF means the adapter failed to come up; when auto restart
        // is on, the first such change posts a $BTERR message and runs a RestartTask on a new
        // thread.
        if (!restartRequested && (prevState == BluetoothAdapter.STATE_TURNING_ON && btState == BluetoothAdapter.STATE_OFF))
        {
          log.logDebugException("BT reagiert nicht mehr", new Exception("BT reagiert nicht mehr"));
          Message2 msg = MessageFactory.getInstance().buildMessage("$BTERR#BT reagiert nicht mehr-> Warmstart");
          
          MessageQueue.getInstance().enqueue(msg);
          
          RestartTask restart = new RestartTask(0);
          Thread t = new Thread(restart);
          t.start();
          restartRequested = true;
        }	      
	    }
		}
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
		{
      log.logDebug("Discovery Finished");
		  if (mode == BTX_DISCOVERY)
		  {
  		  // Builds "$BTDEVS#" followed by name@address§bondstate| for each device and a closing
  		  // "#"; one device named X gives "$BTDEVS#X@<address>§<bond state>|#", and an empty list
  		  // sends "$BTDEVS##" instead.
  		  if (foundDevices.size() > 0)
        {
  		  	StringBuffer buffer = new StringBuffer();
  		  	
  		  	buffer.append("$BTDEVS#");
  		  	
  		  	for (BluetoothDevice dev : foundDevices)
  		  	{
  		  		buffer.append(dev.getName());
  		  		buffer.append("@");
  		  		buffer.append(dev.getAddress());
  		  	  buffer.append("§");
  		  		buffer.append(dev.getBondState());
  		  		buffer.append("|");
  		  	}
  		  	
  		  	buffer.append("#");
  		  	
  		  	String msg = buffer.toString();
  		  	
  		  	// The line listener receives the same text as the enqueued message.
  		  	if (lineListener != null)
  		  	{
  		  	  lineListener.onLine(msg);
  		  	}
  		  	
  		  	Message2 msg2 = MessageFactory.getInstance().buildMessage(msg);
  		  	MessageQueue.getInstance().enqueue(msg2);
  		  	
  		  	if (callback != null)
      	  {
      	  	callback.onEvent(buffer.toString(), 1);
      	  }
  		  	

  		  }
  		  else
  		  {
  		    Message2 msg = MessageFactory.getInstance().buildMessage("$BTDEVS##");
    		  MessageQueue.getInstance().enqueue(msg);
    		  
    		  if (callback != null)
      	  {
      	    callback.onEvent(null, 1);
      	  }
    		  
  		  }
  		  
  		 // Reached after both branches, so each discovery result ends the operation and drops the
  		 // callback.
  		 callback = null;
  		 mode = BTX_INITFIRST;
	    }
      else if (mode == BTX_CONNECTED_CLIENT)
      {
        // The target was not seen during the search; foundName is then empty, so the message
        // becomes "$PAIRCAN#FALSE##".
        if (targetDevice == null || foundName.length() < 1)
        {
          
        
          AppUtils.showStatus("BT-Gerät nicht gefunden");
          
          String err = "$PAIRCAN#FALSE#" + foundName + "#";
          
          Message2 msg = MessageFactory.getInstance().buildMessage(err);
          MessageQueue.getInstance().enqueue(msg);
          
          if (callback != null)
          {
            callback.onEvent(null, 2);
          }
          
          callback = null;
          mode = BTX_INITFIRST;
        }
        else
        {
        // Über Device-Name und Pin pairen
          try
          {
            // createBond is found through reflection; if the lookup fails, pairingFailed runs at
            // once. The call itself runs on a new thread after 1.5 s, and a false result or an
            // exception fails the pairing, while success goes on through
            // ACTION_BOND_STATE_CHANGED.
            final Method m = targetDevice.getClass().getMethod("createBond");
            
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {     
                try
                {
                  Thread.sleep(1500L);
                  Boolean ret = (Boolean)m.invoke(targetDevice);
                  log.logInfo("createBond:" + ret.toString());
                  if (!ret)
                  {
                    pairingFailed();
                  }
                }
                catch (Exception e)
                {
                  log.logDebugException("Ex in CreatBond", e);
                  pairingFailed();
                }
              }
            }).start();
            
          } 
          catch (Exception e)
          {
             log.logDebugException("CreateBond", e);
             pairingFailed();
          } 
        }
      }
		}
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
    {
      BluetoothDevice f_dev = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // Only bond changes of the device chosen for pairing are handled; other devices only get
      // logged.
      if (mode == BTX_CONNECTED_CLIENT)
      {
        if (targetDevice != null && targetDevice.equals(f_dev))
        {
          int bondstate = f_dev.getBondState();
          log.logDebug("BONDSTATE:" + Integer.toString(bondstate));
          try
          {  
            // While bonding, a thread converts the pin with the hidden convertPinToBytes and calls
            // setPin once and then ten more times, 500 ms apart (about 5 s), holding the device's
            // monitor the whole time.
            if (bondstate == BluetoothDevice.BOND_BONDING)
            {
              // pin
              Thread prePin = new Thread()
                {
                  public void run()
                  {
                    try
                    {
                      synchronized (targetDevice)
                      {
                        Method m = targetDevice.getClass().getMethod("convertPinToBytes", new Class[] {String.class} );
                        byte[] pinbt = (byte[]) m.invoke(targetDevice, pin);
                        m = targetDevice.getClass().getMethod("setPin", new Class[] {byte[].class} );
                        m.invoke(targetDevice, new Object[] {pinbt});
                        
                        
                        
                        log.logDebug("Invoke DEV:" + targetDevice.getName() + " PIN:****");
                        
                        // PIN wiederholt setzen, 10 x 500 ms
                        for (int i = 0; i< 10; i++)
                        {
                          m.invoke(targetDevice, new Object[] {pinbt});
                          log.logDebug("Invoke DEV:" + targetDevice.getName() + " PIN:****");
                          Thread.sleep(500L);
                        }
                      }

                    } 
                    catch (Exception e)
                    {
                       log.logDebugException("Paarungslogik:", e);
                    } 
                  }
                };
                
                prePin.start();
            }
            else if (bondstate == BluetoothDevice.BOND_BONDED)
            {
              // Speichern und wieder zurückversetzen
              
              SettingsStore.getInstance().saveCanCredentials(targetDevice.getName() , targetDevice.getAddress(), pin);
              
              /// Meldung an Client
              String pairmsg = AppUtils.getInstance().join(new String[]{"$PAIRCAN#OK#", targetDevice.getName(), "|", targetDevice.getAddress(), "#"});
              
              // The enqueued reply carries the device name and address after "$PAIRCAN#OK#", and
              // the callback gets code 1 before mode goes back to idle.
              Message2 msg = MessageFactory.getInstance().buildMessage(pairmsg);
              MessageQueue.getInstance().enqueue(msg);
              
              if (callback != null)
              {
                callback.onEvent("Paarung OK", 1);
              }
              
              AppUtils.showStatus("BT-Gerät gepaart!");
              log.logDebug("BT-Paarung OK");
              
              mode = BTX_INITFIRST;
              callback = null;
            }
            else if (bondstate == BluetoothDevice.BOND_NONE)
            {
              // The bond ended without success, so the callback gets code 2 and mode goes back to
              // idle.
              AppUtils.showStatus("BT-Gerät Fehler beim Paaren!");
              log.logDebug("BT-Paarung Fehler!");
              
              if (callback != null)
              {
                callback.onEvent("Paarung NONE", 2);
              }
              
              mode = BTX_INITFIRST;
              callback = null;
            }
          }
          catch (Exception e)
          {
            // Exceptions here are only logged; mode and callback stay as they were.
            log.logDebugException("Pairing Fehler", e);
          }
        }
        log.logDebug("ACTION_BOND_STATE_CHANGED");
      }
    }
	}
	
	/**
	 * Safe to call repeatedly, because the flag is cleared after the first call.
	 */
	public void unregister()
	{
	  if (receiverRegistered)
    {
	    GlobalApp.appContext.unregisterReceiver(this); 
    }
	  receiverRegistered = false;
	}
	
	/**
	 * Looks only among devices that are already bonded, matching by name.
	 */
	public BluetoothDevice findDeviceByName(String name)
	{
	  return findBondedDevice(name, false);
	}
	
	/**
	 * Returns the first bonded device whose name (or address when addr is true) equals needle
	 * ignoring case; null when there is no adapter or no match. The adapter is switched on first,
	 * which can block.
	 */
	public BluetoothDevice findBondedDevice(String needle, boolean addr)
	{
    if (adapter == null) 
    {
       log.logDebug("Bluetooth is not available");
       return null;
    }
     
    if (!adapter.isEnabled()) 
    {
      enable();
    }
     
    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
    for(BluetoothDevice d: pairedDevices) 
    {
      String aval = addr ? d.getAddress() : d.getName();
      
      log.logDebug("Found device: " + d.getAddress() + " Name:" + d.getName());
      if (aval.equalsIgnoreCase(needle))
      {
        return d;
      }
    }

    return null;
	}
	
	
///////////////////////////////////// Discover
	
	public void startScan(boolean disp)
	{
	  // Starts a discovery only while idle; unlike startOperation it sets no callback of its own,
	  // so results reach the line listener and the message queue. If discovery neither starts nor
	  // is already running, mode goes back to idle.
	  if (adapter != null)
    {
  	  if (mode == BTX_INITFIRST)
  	  {
    	  mode = BTX_DISCOVERY;
    	  log.logDebug("Suche BT-Geräte");
    	  if (disp)
        {
          AppUtils.showToast("Suche gestartet");
        }
    	  if (!startDiscovery() && !adapter.isDiscovering())
    	  {
    	    mode = BTX_INITFIRST;
    	  }
  	  }
  	  else
  	  {
  	    if (disp)
        {
          AppUtils.showToast("Suche kann nicht gestartet werden!");
        }
  	    log.logDebug("Suche kann nicht gestartet werden");
  	  }
	  }
	  else
	  {
	    if (disp)
      {
        AppUtils.showToast("Suche kann nicht gestartet werden! NoDev");
      }
	  }
	}
	
	
	public static final int BTX_INITFIRST = 1;
	public static final int BTX_DISCOVERY = 2;
	public static final int BTX_CANPAIR = 3;
	public static final int BTX_REMOVEBOND = 4;
	/**
	 * Same value as BTX_CANPAIR, so both names refer to the pairing state.
	 */
	public static final int BTX_CONNECTED_CLIENT = BTX_CANPAIR;
  
  /**
   * Null when the device has no Bluetooth adapter.
   */
  public java.util.Set<BluetoothDevice> getBondedDevices()
  {
    if (adapter != null)
    {
      return adapter.getBondedDevices();
    }
    
    return null;
  }
	
	private static Method destroyNativeMethod = null;
	
	/**
	 * Finds BluetoothSocket's declared destroyNative by a case-insensitive name match, makes it
	 * accessible and caches it; when it is missing, the result is null, the lookup is repeated and
	 * logged on each call.
	 */
	public synchronized static  Method getDestroyNativeMethod()
	{
	  
	  if (destroyNativeMethod == null)
	  {
	    Method[] mmethods = BluetoothSocket.class.getDeclaredMethods();
      for (int i = 0; i < mmethods.length; i++)
      {
        Method m = mmethods[i];
        if ("destroyNative".equalsIgnoreCase(m.getName()))
        {
          destroyNativeMethod = m;
          destroyNativeMethod.setAccessible(true);
        }
      }
	  }
	  
	  if (destroyNativeMethod== null)
	  {
	    log.logDebug("destroyNative Method not found!");
	  }
	  
	  return destroyNativeMethod;
	}
	
	/**
	 * Removes the bond of the bonded device with this name through the hidden removeBond method
	 * and clears targetDevice; returns false when there is no adapter, no such device, the call
	 * returns false or it throws.
	 */
	public boolean removeBond(String name)
	{
	  if (adapter != null)
	  {
	    BluetoothDevice bt = findDeviceByName(name);
	    if (bt == null)
	    {
	      return false;
	    }
	    else
	    {
	      try
	      {
	        targetDevice = null;
	        Method m = bt.getClass().getMethod("removeBond");
	        boolean v = (Boolean) m.invoke(bt);
	        if (v)
	        {
	          return true;
  	      }
	      }
	      catch(Exception ex)
	      {
	        log.logDebugException("Paarung entfernen fehlgeschlagen", ex);
	        targetDevice = null;
	        return false;
	      }
	    }
	  }
	  
	  return false;
	}
	
	public int getState()
  {
    return btState;
  }
	
	/**
	 * Builds an RFCOMM socket through the first declared hidden constructor. Where its signature
	 * differs (Android 8 and later), the public RFCOMM call for the serial port UUID builds it.
	 */
	public static synchronized BluetoothSocket createSocket(BluetoothDevice BTDevice)
	{
    try
    {
      // The first declared constructor is called with seven arguments; if its signature differs,
      // newInstance throws and the catch block takes the public RFCOMM path.
      Constructor<?> constructor = BluetoothSocket.class.getDeclaredConstructors()[0];
      constructor.setAccessible(true);
      return (BluetoothSocket) constructor.newInstance(1, -1, true, false, BTDevice, 1, null);
    }
    catch (Exception e)
    {
      log.logDebugException("Ex in GetBT-Socket:", e);
      try
      {
        return BTDevice.createRfcommSocketToServiceRecord(SPP_UUID);
      }
      catch (Exception ex)
      {
        // Null when both paths fail, so callers must check the result.
        return null;
      }
    } 
    
 
	}
		
	
	/**
	 * Turns the adapter off, waits 5 s and turns it on again; an interrupt only shortens the wait.
	 * With both waits of setAdapterState, the class lock can be held for about 26 s.
	 */
	public static synchronized void restartAdapter()
  {
	  disable();
	  try
    {
      Thread.sleep(5000L);
    } 
    catch (InterruptedException e) 
    {
    }
	  enable();
  }
	
	/**
	 * Returns true at once when the adapter is already in the requested enabled state. Otherwise
	 * it polls every 500 ms: i reaches 21 after the 21st sleep, so it gives up with false after
	 * about 10.5 s. Interrupts are logged and polling continues.
	 */
	private static synchronized boolean setAdapterState(boolean enable, int desiredState)
	{
	  if (adapter == null)
  	{
	    log.logDebug("No Bluetooth availible!");
	    return false;
	  }

	  if (adapter.isEnabled() == enable)
  	{
	    return true;
	  }
	  
	  String op = enable ? "Enabler" : "Disabler";
	  
	  if (enable)
	  {
	    adapter.enable();
	  }
	  else
	  {
	    adapter.disable();
	  }
	  
	  int i = 0;
	  
    while (adapter.getState() != desiredState)
    {
      try 
      {
        Thread.sleep(500L);
      } 
      catch (InterruptedException e)
      {
        log.logDebugException(op + " EX", e);
      }
      i++;
      if (i > 20)
      {
        log.logDebug("Timeout beim " + op);
        return false;
      }
    }
	  
	  return true;
	}
	
	public static synchronized boolean disable()
  {
    return setAdapterState(false, BluetoothAdapter.STATE_OFF);
  }
	
	/**
	 * Blocks until the adapter reports STATE_ON or the poll times out.
	 */
	public static synchronized boolean enable()
  {
    return setAdapterState(true, BluetoothAdapter.STATE_ON);
  }
}
