/*
 * Runs the app's background module as a lazily created singleton that owns a socket connection, a
 * location provider, an optional CAN bus thread created by reflection, and a file log. startModule
 * prepares a Looper on its thread and registers for events 7 and 22 on AisListener. It then starts
 * the connection, location and CAN in turn, and finally stays in Looper.loop. suspend tears CAN,
 * location listeners and AisListener down, and resume rebuilds them, while onEvent reacts to the
 * registered events. ModuleLogger writes each line both to the file log and to Crashlytics.
 */
package app2;

import ais.location.BaseLocationProvider;
import ais.location.GpsLocationProvider;
import ais.location.TripTracker;
import ais.location.google.FusedLocationProvider;
import ais.location.google.LegacyLocationProvider;
import ais.gps.LocationState;
import ais.log.Logger;
import app.esel.socket.EselSocket;
import app.message.Message2;
import app.tools.AisListener;
import app.tools.BluetoothHelper;
import app.tools.PowerState;
import app.tools.AisChannel;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;

public class ModuleManager implements AisListener.EventCallback {
	
	/**
	 * Assigned only inside getInstance, under the class lock.
	 */
	static ModuleManager instance;	
	
	private FileLogger dataStore;
	EselSocket eselConnection;
	BaseLocationProvider locationSource;
	ConnectionCallbacks.ConnectionHandler canBus;			
	/**
	 * Set to true only after every startup step, right before the message loop; stopModule and the
	 * exit event clear it, and startModule returns early while it is true.
	 */
	boolean running;
	boolean suspended;
    /**
     * Shared by all callers; created in the constructor and created again in startModule or
     * startCan if it is still null.
     */
    static Logger log;
    /**
     * Holds the text of the latest logDebug or logWarning call made through any ModuleLogger.
     */
    static String lastMessage;
	public static ModuleManager getInstance() {
		synchronized (ModuleManager.class) {
			if (instance==null) {
				instance = new ModuleManager();
			} 
			return instance;
		}
	}
    private ModuleManager()  {
        if (log == null) {
            log = new ModuleLogger("Module::");
        }
    }

    /**
     * Creates the file log on first use and writes its session header once; synchronized so
     * concurrent first calls still produce a single FileLogger. Every ModuleLogger call passes
     * through here, so the first log line creates the file.
     */
    public synchronized FileLogger getDataStore() {

        if (dataStore == null) {
            dataStore = new FileLogger();
            dataStore.writeSessionHeader();
        }
        return dataStore;
    }
    /**
     * CAN support exists only if the class "ais.can.CanBusThread" can be loaded; the same name is used by
     * startCan to create the bus by reflection.
     */
    public boolean isCanAvailable() {
        try {
            Class.forName("ais.can.CanBusThread");
        } catch (ClassNotFoundException ex) {
            return false;
        }
        return true;
    }
    /**
     * Unlike getDataStore, this does not create the log, so it returns an empty string until
     * getDataStore has been called.
     */
    public String getStatusText() {
        if (dataStore!=null) {
            return dataStore.getRingContents();
        }
        return "";
    }
	
	@Override
	protected void finalize() {
		 getDataStore().close();
	}
	
	/**
	 * Prepends prefix to each message and writes it to the file log under tag, which stays "AMS"
	 * unless the two-argument constructor sets it, and also to the Crashlytics breadcrumb log.
	 */
	class ModuleLogger implements Logger {
		private String prefix;
        private String tag = "AMS";
        public ModuleLogger(String prefix) {
			this.prefix = prefix;
		}
        public ModuleLogger(String tag,String prefix) {
            this.prefix = prefix;
            this.tag=tag;
        }
        @Override
        public void logInfo(String text) {
            ModuleManager.getInstance().getDataStore().debug(tag,prefix+text);
            Crashlytics.log(prefix+ text);

        }
        @Override
        public void logInfoException(String info, Exception ex) {
            // Nothing at all is logged when ex is null.
            if (ex!=null) {
                String msg = prefix + info + ":" + (ex != null ? ex.getMessage() : "");
                ModuleManager.getInstance().getDataStore().debug(tag, msg);
                Crashlytics.log(msg);
            }
        }
        @Override
        public void logDebugException(String s, Exception ex) {
            // Text and exception always go to the file log, but the exception is sent to
            // Crashlytics only when isRecoverable accepts it, so socket timeouts and connection
            // aborts stay out of crash reports.
            ModuleManager.getInstance().getDataStore().error(tag,prefix+ s, ex);
            Crashlytics.log(prefix+ s);
            if (ex!=null) {
                if (isRecoverable(ex))
                    Crashlytics.logException(ex);
            }
        }
        @Override
        public void logDebug(String s) {
            lastMessage = s;
            ModuleManager.getInstance().getDataStore().info(tag,prefix + s);
            Crashlytics.log(prefix+ s);

        }
		@Override
		public void logWarning(String s) {
            lastMessage = s;
            ModuleManager.getInstance().getDataStore().warn(tag,prefix + s);
			 Crashlytics.log(prefix+ s);
			
		}
		
	}

    /**
     * Returns false for null, for a SocketTimeoutException, and for messages containing either of
     * the two connection texts; any other exception counts as recoverable, including one with a
     * null message. Example: an IOException saying "Connection timed out: connect" gives false.
     * Anything thrown while checking is swallowed and yields true.
     */
    public static boolean isRecoverable(Exception ex) {
        if (ex==null) return false;
        try {
            if (ex instanceof SocketTimeoutException) {
                return false;
            }
            String msg = ex.getMessage();
            if (msg==null)
                return true;
             if (msg.contains("Software caused connection abort")) return false;
            if (msg.contains("Connection timed out")) return false;
        } catch (Exception e) {
        }
        return true;
    }

	/**
	 * The one-argument ModuleLogger constructor takes its argument as the prefix, so loggers made
	 * here keep the "AMS" tag. Example: createLogger("SharedSettings") then logDebug("Init")
	 * writes "SharedSettingsInit".
	 */
	public synchronized Logger createLogger(String tag) {

        return getInstance().new ModuleLogger(tag);
	}
    public synchronized Logger createLogger(String tag, String prefix) {

        return getInstance().new ModuleLogger(tag,prefix);
    }
	public void stopModule() {
		log.logDebug("Exit");
		running = false;
	}
    /**
     * Builds the provider only once, chosen by location mode: 0 gives GPS, 2 legacy, 3 fused, and
     * 1 or any other value LocationState. After start2 it attaches AisListener and a fresh
     * TripTracker. An exception is only logged, and a provider assigned before it stays in place,
     * so later calls skip creation.
     */
    void startLocation() {
        try {
            if (null == locationSource) {

                int source = AppSettings.getInstance().getLocationMode();
                switch(source)
                {
                    case 0:
                    locationSource = new GpsLocationProvider();

                        break;
                    case 2:
                        locationSource = new LegacyLocationProvider();
                        break;
                    case 3:
                        locationSource = new FusedLocationProvider();
                        break;
                    case 1:
                    default:
                        locationSource = new LocationState();
                }

                locationSource.start2();
                locationSource.addListener(AisListener.getInstance());
                locationSource.addListener(new TripTracker());

            }
        }
        catch (Exception e) {
            log.logDebugException("Ex in StartLoc",e);
        }
    }
	/**
	 * Hauptschleife des Moduls starten
	 */
	public void startModule() {
        if (log == null) {
            log = new ModuleLogger("Module::");
        }
		if (running) return;
		// Looper.prepare throws if the thread already has a Looper, so this must run on a thread
		// that has none.
		Looper.prepare();

		// Event 7 leads to exit handling and event 22 carries the Boolean doze state; both are
		// handled in onEvent.
		AisListener.getInstance().addListener(this, Integer.valueOf(7));		// Exit
		AisListener.getInstance().addListener(this, Integer.valueOf(22));		// Doze
        AisListener.reportDeviceStart();

		BluetoothHelper.getInstance();  // BT vorbereiten
		// The AppStart flag is still set when the previous run never called markAppStopped; this
		// case is only logged.
		boolean wasStopped = SettingsStore.getInstance().wasAppStoppedProperly();
		if (!wasStopped) {
			log.logWarning("App wurde nicht richtig beendet!");
		}
		log.logDebug("Starte Module");

        // Runs before the doze check, which calls stopConnection on the connection created here.
        startEsel();

		PowerState.getInstance().init();; // init        

        if (PowerState.getInstance().isDozeMode()) {
            log.logDebug("Doze Mode, beende Verbindung");
            eselConnection.stopConnection();
        }
		if (AppSettings.getInstance().isPipelineEnabled()) {
            new AisChannel("AISInput", "AISOutput");
        }
        startLocation();

        try {
            startCan();
        }
        catch (Exception e) {
            log.logDebugException("Ex in StartCAN",e);
        }


		
		AppUtils.getInstance().onModulesStarted();		
		// A suspend issued earlier is undone here, restarting the connection through startEsel and
		// reattaching location listeners.
		if (getInstance().isSuspended()) {
			 getInstance().resume();
		}
		running = true;
		// Processes this thread's message queue and returns only once the Looper quits.
		Looper.loop();
	}

    /**
     * The first call creates, names and starts the socket thread, then sets AisListener as its
     * listener; later calls restart the existing connection instead. Exceptions are only logged.
     */
    private void startEsel() {
        try {
            if (eselConnection==null) {
                log.logDebug("Starte Esel-Verbindung");
                eselConnection = new EselSocket();
                eselConnection.setName("EselSocket");
                eselConnection.start();
                eselConnection.setListener(AisListener.getInstance());
            } else {
                log.logDebug("Reconnect Esel-Verbindung");
                eselConnection.restart();
            }

        }
       catch (Exception e) {
           log.logDebugException("Ex in StartEsel",e);
       }
        }


    public BaseLocationProvider getLocationSource() {
        return locationSource;
    }
	public ConnectionEnums.ConnectionState getEselState() {
        if (eselConnection!=null) {
            return  eselConnection.getStatus();
        }
        return ConnectionEnums.ConnectionState.NONE;
    }

    public ConnectionCallbacks.ConnectionHandler getCanBus() {
        return canBus;
    }
    /**
     * Returns false without touching the bus when one exists whose status is neither 4 nor 5.
     * Otherwise, if the CAN setting is on, it creates the class by reflection, opens it on the
     * calling thread, names and starts it as a thread, and returns true. A missing class, any
     * other exception, or the setting being off all give false.
     */
    public boolean startCan() {
        if (log == null) {
            log = new ModuleLogger("Module::");
        }
        if (canBus != null) {
            if ((canBus.getStatus() != 5) && (canBus.getStatus() != 4)) {
                log.logDebug("CAN schon gestartet");
                return false;
            }
        }
        try {
            if (AppSettings.getInstance().isCanBus()) {

                log.logDebug("Starte CANbus");
                Class cls = Class.forName("ais.can.CanBusThread");

                // The loaded class must extend Thread and implement ConnectionHandler; otherwise the casts
                // throw, and the exception is logged.
                canBus = (ConnectionCallbacks.ConnectionHandler) cls.newInstance();

                canBus.open();

                ((Thread)canBus).setName("CANbus");
                ((Thread)canBus).start();
                log.logDebug("CANDone");
                return true;
            }
        } catch (ClassNotFoundException ex) {
            log.logDebugException("CNF:", ex);

        }
        catch (Exception ex) {
            log.logDebugException("Exeption", ex);

        }
        return false;
        }


	/**
	 * When msg is given, it is queued and the connection stops after it; without msg the
	 * connection just stops.
	 */
	public void stopEsel(String reason,Message2 msg) {
        log.logWarning("STOP ESEL:" + reason);
        // When the connection is null, nothing happens in either branch.
        if (msg!=null) {
            if (eselConnection!=null) {
                eselConnection.enqueueAndStop(msg);
            }

        }
         else if (eselConnection != null) {
            eselConnection.stopConnection();
        }
	}

    public void reconnectEsel()
    {
        if (eselConnection!=null) {
            eselConnection.restart();
        }
    }

	public void suspend() {
        if (log!=null) log.logDebug("SUSPEND!!");
        // Forced, so any existing bus is disconnected whatever its status.
        stopCan(true);
		if (locationSource != null) {
			// Listeners are dropped here, which is why resume attaches them again.
			locationSource.clearListeners();
			locationSource.suspend();
		}

		AisListener.stopListener();
		suspended = true;
		// Only requests a garbage collection.
		System.gc();
	}

    public void resetWaiting()
    {
        log.logDebug("ResetWaiting");
        EselSocket.resetWaiting();

    }
	/**
	 * Runs CAN, AisListener, connection, then location. Without a provider, startLocation builds
	 * one and attaches listeners itself. Otherwise the suspended provider is resumed and
	 * AisListener plus a new TripTracker are attached again. It finally sets the AppStart flag
	 * that wasAppStoppedProperly reads.
	 */
	public void resume() {
        startCan();
		AisListener.restart();
        startEsel();

		if (locationSource == null) {
            startLocation();
		} else {
			locationSource.resume();
			locationSource.addListener(AisListener.getInstance());
            locationSource.addListener(new TripTracker());
		}
		suspended = false;
		SettingsStore.getInstance().markAppStarted();
		
	}
	public boolean isSuspended() {
		return suspended;
	}
	
	@Override
	public void onEvent(Integer evt, Object param) {

		// Exit event: forces CAN off, stops the connection, closes the file log and clears
		// running.
		if (7 == evt.intValue()) {
			log.logDebug("Exit");
			if (canBus!=null)
                stopCan(true);
			eselConnection.stopConnection();
			dataStore.close();
			

			running = false;

			
		} else if (22 == evt.intValue()) {
			// The event-22 parameter must be a Boolean. true stops the connection. false restarts
			// it and, for a fused provider, asks for the last location, sending any exception to
			// Crashlytics.
			boolean state = (Boolean) param;
			if (state) {
				log.logDebug("Doze Mode, beende Verbindung");
				eselConnection.stopConnection();
			} else {
				log.logDebug("Doze Mode Ende, Starte Verbindung");
                eselConnection.restart();
				if (locationSource!=null && (locationSource instanceof FusedLocationProvider)) {
					try {
                        ((FusedLocationProvider) locationSource).requestLastLocation();	}
					catch (Exception e) {
                        Crashlytics.logException(e);
					}
					
				}
			}
			
		}
		
		
	}

    public void stopCan(boolean force) {
        // && binds tighter than ||, so this disconnects when force is set and a bus exists, or,
        // without force, when the bus status is neither 4 nor 5.
        if (force && canBus != null || (canBus!=null && ((canBus.getStatus() != 5) && (canBus.getStatus() != 4)))) {
            log.logDebug("CAN wird angehalten");
            canBus.disconnect();
        }
    }


    /**
     * Returns an empty array when no file log exists yet, without creating one.
     */
    public byte[] getDataBytes(int hours) {
        if (dataStore!=null) {
            return dataStore.getLogFile(hours);
        }
        return new byte[0];

    }
}
