/*
 * Keeps one client link to the message server alive by driving a small state machine on its own
 * thread. Idle opens the socket, LoginSend queues pending output, LoginWait polls the reader for
 * the login answer, Connected watches the reader and writer threads, and Failed waits with a
 * growing delay before going back to Idle. The run loop advances the current state every 100 ms
 * and reports each status change to the listener. The states share the outer fields (error,
 * failCount, timeoutBase, problemTime, networkName and the reader/writer pair) and run on this
 * thread. stopConnection or enqueueAndStop halts the loop until restart wakes it.
 */
package app.esel.socket;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums.ConnectionError;
import app2.ConnectionEnums.ConnectionState;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import ais.outbound.RestartTask;
import app.message.Message2;
import ais.log.Logger;
import app.tools.GlobalApp;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class EselSocket extends Thread implements SocketStatusSource, SocketConnection {
	private static Logger log;
	private static StateListener     listener;
     Socket socket;
    OutputStream outputStream;
     InputStream inputStream;
     static volatile  int lastStatus;
    SocketState state;
    ReaderThread inReader;
    WriterThread outWriter;
    ConnectionError error;
    /**
     * Time the login was queued; LoginWaitState compares it against a limit of 90.
     */
    int loginTime;
    int lastIdleRetry;
    ConnectionError lastError;
    /**
     * Consecutive repeats of the same error, capped at 10; each one adds backoffStepMs to the wait
     * in FailedState.
     */
    int failCount;
    /**
     * Start of the current error window; it is set again when a new error code appears or a repeat
     * falls outside the window.
     */
    int timeoutBase;
    boolean running;
    /**
     * Counts CONNECTION_LOST failures; from 6 on, isConnected skips TLS and dials the plain
     * server, and the plain path sets it back to 0.
     */
    static volatile int sslFailCount;
    /**
     * One-shot flag that ends the current waitSeconds call after its next one-second sleep; it is
     * cleared when seen.
     */
    public static boolean waitInterrupted;
    /**
     * One-shot flag that skips the random 1 to 15 second delay in FailedState once.
     */
    public static boolean skipRetryDelay;
    final int backoffStepMs = 60000;
    final int maxBackoff = 10;
    /**
     * Network name recorded at the last login; a different non-empty name in FailedState resets
     * the link at once.
     */
    String networkName;
    /**
     * Time of the last passing ConnectedState check; 0 disables the app-restart rule in
     * FailedState.
     */
    int    problemTime;
    /**
     * Creation time, set to -1 once logged in; the mobile-data switch-off in FailedState only
     * fires while it is positive.
     */
    int mobileDataTime;


    public EselSocket() {
        this.networkName = "";
        this.problemTime=0;

		mobileDataTime=AppUtils.getInstance().getTimestamp();
        resetState();
        // The logger is static and shared with resetWaiting, so it is created only once.
        if(log==null){
            log=ModuleManager.getInstance().createLogger("EselSocket::");
        }
    }

    /**
     * Puts the machine back at IdleState with no error and marks it running; used by the
     * constructor and restart.
     */
    public void resetState() {
        this.error=ConnectionError.NONE;
        this.state = new IdleState();
        running = true;
    }
    public void setListener(StateListener listener) {
       this.listener=listener;
    }

    void notifyStatus(ConnectionState id){
        log.logDebug("Connection Status: " + id.toString());
        if(listener!=null)
        listener.onStateChanged(id);
    }

    @Override
    public void run(){
        try {
            log.logDebug("ESEL Thread Start warte...");

            if(AppSettings.getInstance().isImportMessagesMode()==true){
                log.logWarning("ESEL SOCKTET STOP: ImportMessages Mode!!!");
                AppUtils.showStatus("ImportMessagesMode!!");
            }
            ConnectionState alt=state.getStatus();
            Thread.sleep(5000);
            log.logDebug("ESEL Thread Start Ok");
            while(true) {
                if (running) {
                    Thread.sleep(100);
                    if(AppSettings.getInstance().isImportMessagesMode()==true){continue;}//endlosschleife

                    state = state.nextState(this);
                    // alt still holds the status from before this step, so a socket that has
                    // dropped while logged in forces FailedState even if the Connected check
                    // passed.
                    if(alt==ConnectionState.LOGGED_IN){
                        if(socket!=null) {
                            if (!socket.isConnected()) {
                                log.logInfo("MainThread Socket Error");
                                state = new FailedState();
                            }
                        }
                    }
                    // The listener is only called on a change; many FAIL ticks in a row give a
                    // single callback.
                    if(alt!=state.getStatus()){
                        alt=state.getStatus();
                        notifyStatus(state.getStatus());
                    }
                } else {
                    // reset runs under the same lock as restart, so the two cannot interleave.
                    synchronized (this) {
                        reset();
                    }
                    notifyStatus(ConnectionState.CLOSED);
                    synchronized (this) {
                        log.logDebug("WaitConnection");
                        // Loops so that a wakeup arriving before running is set again goes back to
                        // waiting.
                        while (!running) {
                            wait();
                        }
                    }
                }
            }
        }
        catch(Exception e){
            log.logDebugException("MainThread Exception",e);
        }
    }

    @Override
    public boolean isConnected() {

		try {
			MessageQueue.getInstance().unlock();

			// The plain server is the default; on Wi-Fi a configured Wi-Fi server (host longer
			// than 3 characters, port above 0) replaces it and also rules out TLS.
			boolean useGPRS = true;
			String esel = AppSettings.getInstance().getSslServer();
			int     port = AppSettings.getInstance().getSslPort();;
			String      gprs = AppSettings.getInstance().getServer();
			int     gprsPort = AppSettings.getInstance().getPort();
			;
			NetworkInfo ni = AppUtils.getNetworkInfo();

			if(ni!=null) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					String wsid = AppSettings.getInstance().getWifiServer();
					int wifiPort = AppSettings.getInstance().getWifiPort();
					if (wsid.length() > 3 && wifiPort > 0) {
						useGPRS = false;
						gprs = wsid;
						gprsPort = wifiPort;
						log.logDebug("Wifi Connection:" + gprs + ":" + Integer.toString(gprsPort));
						AppUtils.showStatus("Wifi Connection");
					}
				}
			}

			// TLS is used only on the non-Wi-Fi route, when enabled, and while fewer than 6
			// CONNECTION_LOST failures have been counted.
			if (useGPRS
					&& AppSettings.getInstance().isSslEnabled()
					&& sslFailCount < 6
					) {
				try {
					String protocol = "";
					String[] protocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1", "TLS"};
					javax.net.ssl.SSLContext context = null;
					// Takes the first protocol the platform provides, from TLSv1.2 down to plain
					// TLS.
					for (String p : protocols) {
						try {
							context = javax.net.ssl.SSLContext.getInstance(p);
							protocol = p;
							log.logInfo("Tls version used: " + p);
							break;
						} catch (NoSuchAlgorithmException e) {
							log.logInfo(e.getMessage());
						}
					}
					if (context == null) {
						return false;
					}

					// Null key and trust managers make the context use the platform defaults.
					context.init(null, null, new java.security.SecureRandom());

					if (esel.length() > 0 && port > -1) {
						log.logDebug("Verbinde per SSL::" + esel + ":" + port + " SSL:" + protocol);
						socket = context.getSocketFactory().createSocket(esel, port);


						// Drops SSL* protocol names, e.g. {SSLv3, TLSv1, TLSv1.2} becomes {TLSv1,
						// TLSv1.2}; an empty result leaves the socket's own defaults in place.
						String[] supportedProtocols = tlsProtocolsOnly(((javax.net.ssl.SSLSocket) socket).getSupportedProtocols());
						if (supportedProtocols.length > 0) {
							((javax.net.ssl.SSLSocket) socket).setEnabledProtocols(supportedProtocols);
						}

						socket.setKeepAlive(true);


						javax.net.ssl.HostnameVerifier defaultHostNameVerifier
								= javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();

						// getSession runs the handshake if needed; a certificate for another host
						// is rejected through the handshake exception caught below, and the socket
						// is closed later by reset.
						javax.net.ssl.SSLSession session = ((javax.net.ssl.SSLSocket) socket).getSession();

						if (!defaultHostNameVerifier.verify(esel, session)) {

							log.logInfo("Expected '" + esel + "' - found '" + session.getPeerPrincipal() + "'");
							throw new javax.net.ssl.SSLHandshakeException(
									"Expected '" + esel + "' - found '" + session.getPeerPrincipal() + "'");
						}
					}
					else{
						log.logDebug("SSL Settings Error! Keine SSL Daten!");
						// Setting the count to 6 makes later attempts skip TLS and use the plain
						// server.
						sslFailCount=6;
						this.setError(ConnectionError.CONNECTION_CLOSED);
						return false;
					}
				} catch (java.security.KeyManagementException a) {
					this.setError(ConnectionError.CONNECTION_LOST);
					a.printStackTrace();
					if (ModuleManager.isRecoverable(a)) {
						Crashlytics.logException(a);
					}
					return false;
				}
			} else {
				sslFailCount =0;
				socket = new Socket();
				log.logDebug("Verbinde mit ::" + gprs + ":" + gprsPort);
				SocketAddress sockaddr = new InetSocketAddress(gprs, gprsPort);
				try {
					// Connect timeout is 20000 ms; on success the resolved address is stored in
					// the settings.
					socket.connect(sockaddr, 20000);
					InetSocketAddress inetSockAddr = (InetSocketAddress) sockaddr;

					String ipInet = inetSockAddr.getAddress().getHostAddress();
					log.logDebug("HostAddress: " + ipInet);
					AppSettings.getInstance().setHostAddress(ipInet);
				} catch (java.net.SocketException a) {
					this.setError(ConnectionError.CONNECTION_CLOSED);
					AppUtils.onConnectionError();
					log.logDebug("SocketException, keine Verbindung möglich");
					return false;
				} catch (java.net.UnknownHostException d) {
					// When the host name cannot be resolved, a configured fallback IP (longer than
					// 7 characters) is tried on the same port.
					boolean connectionOk=false;
					if(AppSettings.getInstance().getFallbackIp().length()>7) {
						log.logDebug("Couldn't connect to: "+gprs+" / try to connect with ip:"+AppSettings.getInstance().getFallbackIp());
						sockaddr = new InetSocketAddress(AppSettings.getInstance().getFallbackIp(), gprsPort);
						try {
							socket = new Socket();
							socket.connect(sockaddr, 20000);
							connectionOk=true;
						} catch (Exception e) {
							log.logDebugException("Connect with IP", e);
						}
					}
					if(!connectionOk) {
						AppUtils.onConnectionError();
						this.setError(ConnectionError.UNKNOWN_HOST);
						log.logDebug("UnknownHostEx, keine Verbindung möglich");
						return false;
					}
				}
			}

			// Only logs the mobile network codes, and only when at least 4 entries are present.
			NetworkInfo mobile=AppUtils.getNetworkInfo();
			if(mobile!=null) {
				if (mobile.getType() == ConnectivityManager.TYPE_MOBILE) {
					String[] mncMob = AppUtils.getMncMcc();
					if (mncMob != null && mncMob.length > 3) {
						if(mncMob[0]!=null&&mncMob[1]!=null) {
							log.logDebug("MNCMCC" + mncMob[0]+mncMob[1]);
						}
					}
				}
			}
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			inReader = new ReaderThread();
			inReader.begin(inputStream,this);
			outWriter = new WriterThread();
			outWriter.begin(outputStream,this);
			inReader.setName("EselIn");
			outWriter.setName("EselOut");
			// Writer starts before reader; both were handed this object to report back to.
			outWriter.start();
			inReader.start();
			log.logInfo("SetSocket OK");
			return true;
		} catch (javax.net.ssl.SSLHandshakeException a) {
			this.setError(ConnectionError.CONNECTION_LOST);
			a.printStackTrace();
			log.logDebugException("SetSocket", a);
			if(ModuleManager.isRecoverable(a)) {
				Crashlytics.logException(a);
			}
		} catch (javax.net.ssl.SSLException a) {
			this.setError(ConnectionError.CONNECTION_LOST);
			a.printStackTrace();
			log.logDebugException("SetSocket", a);
			if(!(a instanceof javax.net.ssl.SSLPeerUnverifiedException)) {
				if(ModuleManager.isRecoverable(a)) {
					Crashlytics.logException(a);
				}
			}
		} catch (IOException e) {

			// Stops threads left from an earlier attempt; each stop has its own catch so one
			// failure does not skip the other.
			try {
				if(inReader!=null){
					inReader.requestStop();
				}
			}
			catch(Exception f){
				Log.e("EselSocket","Reset EselIn",f);
			}
			try {
				if(outWriter!=null){
					outWriter.requestStop();
				}
			}
			catch(Exception f){
				Log.e("EselSocket","Reset EselOut",f);
			}
			log.logDebugException("SetSocket",e);
		}
        // Reached by every caught TLS or I/O failure.
        AppUtils.onConnectionError();
		return false;
	}

    public ConnectionError getError() {
        return error;
    }

    /**
     * Keeps non-null entries that do not start with SSL, in their original order.
     */
    private static String[] tlsProtocolsOnly(String[] protocols) {
        java.util.List<String> result = new java.util.ArrayList<String>();
        for (String p : protocols) {
            if (p != null && !p.startsWith("SSL")) {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }


    /**
     * Stops both threads, pauses 200 ms so they can leave their loops, then closes the socket;
     * each step has its own catch so a failure never skips the next. The fields end up null, so a
     * new isConnected call must follow before any state uses them.
     */
    public void reset() {
        log.logDebug("ResetSocket");
        try{
            if(inReader!=null) {
                inReader.requestStop();
            }
        }
        catch(Exception f){
            Log.e("EselSocket","Reset EselIn",f);
        }
        try {
            if(outWriter!=null){
                outWriter.requestStop();
            }
        }
        catch(Exception f){
            Log.e("EselSocket","Reset EselOut",f);
        }
        try {
            Thread.sleep(200);
        }
        catch(Exception f) {
            Log.e("EselSocket","Reset Thread",f);
        }
        try {
            if(socket!=null){
                socket.close();
            }
        }
        catch(Exception f){
            Log.e("EselSocket","Reset Socket",f);
        }

        inReader = null;
        outWriter = null;
        socket = null;
    }

    @Override
    public ConnectionState getStatus() {
        return this.state.getStatus();
    }

    public void setError(ConnectionError error) {
        this.error=error;
    }

    /**
     * Only clears the flag; the run loop notices it on its next iteration and does the reset
     * itself.
     */
    public void stopConnection(){
        running=false;
    }

    /**
     * If the queue was empty before this message, waits 200 ms so the writer can pick it up before
     * both threads are told to stop. The run loop then resets the socket and waits for restart.
     */
    public void enqueueAndStop(Message2 msg){
        int count=MessageQueue.getInstance().getMessageCount();
        MessageQueue.getInstance().enqueue(msg);
        if(count==0){
            try{Thread.sleep(200);}
            catch(InterruptedException e){}
        }
        running=false;
        if(outWriter!=null){
            outWriter.requestStop();
        }
        if(inReader!=null){
            inReader.requestStop();
        }
    }

    /**
     * Static so it can be called without an instance; creates the shared logger if no socket has
     * been built yet.
     */
    public static void resetWaiting(){
        waitInterrupted = true;
        skipRetryDelay = true;
        if(log==null){
            log=ModuleManager.getInstance().createLogger("EselSocket::");
        }
        log.logDebug("ResetWaiting");
    }

    /**
     * Sleeps in one-second steps so it can end early, on waitInterrupted (cleared when seen) or
     * when running goes false. Every 15th second it logs and, if breakable and the network is up,
     * sets waitInterrupted so the wait ends after that second. Example: 300000 gives 300 steps and
     * no remainder; 61500 gives 61 steps then 500 ms. An early return skips the remainder.
     */
    private void waitSeconds(int milliS,boolean breakable){
        try {
            int seconds=milliS/1000;
            int remain=milliS%1000;
            for (int i = 0; i < seconds; i++) {
				if(((i + 1) % 15) ==0){
					log.logInfo("warte..."+Integer.toString(i)+" von "+Integer.toString(seconds));
                    if(breakable&& AppUtils.isNetworkAvailable()) {
                        log.logDebug("Warten wird unterbrochen");
                        waitInterrupted=true;
                    }
				}
                Thread.sleep(1000);
                if(waitInterrupted){
                    log.logDebug("Warten unterbrochen");
                    waitInterrupted=false;
                    return;
                }
                if(!running){
                    return;
                }
            }
            // restwartezeit
            Thread.sleep(remain);
        }catch(InterruptedException e){
            log.logDebugException("Sleeping",e);
        }
    }

    /**
     * Each call does one step of work and returns the state to use next, which may be the same
     * object.
     */
    public interface SocketState {
        public SocketState nextState(SocketConnection socket);
        public ConnectionState getStatus();
    }

    public class IdleState implements SocketState {
        @Override
        public ConnectionState getStatus() {
            return ConnectionState.CLOSED;
        }

        /**
         * Clears the error and pauses 5 seconds. Without a connected network it fails fast with
         * NO_CONNECTION only if the last such fast fail was less than 2000 timestamp units ago;
         * otherwise it still tries. The attempt goes through isConnected, which opens the socket.
         */
        @Override
        public SocketState nextState(SocketConnection socket) {
            try{
                socket.setError(ConnectionError.NONE);
                Thread.sleep(5000);
            }
            catch(InterruptedException e){
                log.logDebugException("Sleep Ex",e);
            }
			NetworkInfo nwt = AppUtils.getNetworkInfo();

            if(nwt==null || !nwt.isConnected()){
                if(AppUtils.getInstance().getTimestamp() -lastIdleRetry<2000) {
                    socket.setError(ConnectionError.NO_CONNECTION);
                    lastIdleRetry=AppUtils.getInstance().getTimestamp();
                    return new FailedState();
                }
                else{
                    log.logDebug("Versuche Login, letzer Versuch zu alt");
                }
            }
            if(socket.isConnected()){
                return new LoginSendState();
            }
            else{
                return new FailedState();
            }
        }

    }

    public class FailedState implements SocketState {
        @Override
        public ConnectionState getStatus() {
            return ConnectionState.FAIL;
        }

        /**
         * Decides how long to wait, waits, resets the socket and returns to Idle. An exception
         * keeps this state, so the next tick tries again.
         */
        @Override
        public SocketState nextState(SocketConnection socket) {
            try {
                boolean toBreak=false;
                if (AppUtils.isNetworkAvailable()) {
                    toBreak = false;
                } else {
                    toBreak = true;
                }

                String connectedNet=AppUtils.getNetworkName();

                // A new non-empty network name skips all waiting and backoff.
                if(connectedNet.length()>0 && !connectedNet.equals(networkName)){
                    log.logWarning("Setze Timeout zurück: Network:"+connectedNet+" - "+networkName);
                    networkName=connectedNet;
                    socket.reset();
                    return new IdleState();
                }



                ConnectionError error = socket.getError();
                // A null error is replaced by NONE and this state is kept, so the next tick
                // handles it as NONE.
                if (error == null) {
                    socket.setError(ConnectionError.NONE);
                    return this;
                }
                log.logWarning("Verbindungsfehler:" + error.getMessage());

                // Same code as last time: compare now minus (last timeout + failCount*60000) with
                // timeoutBase. Below it counts as a repeat and failCount grows; otherwise a new
                // window starts with failCount 0.
                if (lastError!=null
                        && lastError.getCode() == error.getCode()) {
                    int usdif=AppUtils.getInstance().getTimestamp() -(lastError.getTimeout() + (failCount*60000));
                    if (usdif < timeoutBase) {
                        failCount++;
                        if (failCount > 10) {
                            failCount = 10;
                        }
						// Only before the first login and once more than 120 units have passed
						// since creation; setting mobileDataTime to -1 keeps it from repeating.
						if(mobileDataTime>0 && AppUtils.getInstance().getTimestamp() -mobileDataTime>120){
							NetworkInfo ni = AppUtils.getNetworkInfo();
							if(ni!= null) {

								if (ni.getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnected()) {
									if(GlobalApp.getDeviceVariant()==2){
										log.logDebug("GTP SendDisalbleMobileData");

										failCount=0;
										AppUtils.disableMobileData();
										mobileDataTime=-1;
										log.logDebug("GTP SendDisalbleMobileData Done");
									}
								}
							}
						}

                        // After more than 3 repeated UNKNOWN_HOST errors the count restarts at 0
                        // and mobile data is switched off and on, or, if enabled, rild is killed
                        // with pkill.
                        if (failCount > 3 && lastError.getCode() == ConnectionError.UNKNOWN_HOST.getCode()) {
                            failCount = 0;
                            if(GlobalApp.getDeviceVariant()==2){
                                log.logDebug("GTP SendDisEnalbleMobileData");
                                AppUtils.disableMobileData();
                                Thread.sleep(2000);
								AppUtils.enableMobileData();
                                log.logDebug("GTP SendDisEnalbleMobileData Done");
                            }
                            else if(AppSettings.getInstance().isKillRildEnabled()==true) {
                                try {
                                    log.logDebug("Versuche rild zu killen");
                                    AppUtils.runShellCommand("pkill /system/bin/rild", true);
                                } catch (Exception f) {
                                    log.logDebugException("EX bei Verschicken con pkill rild", f);
                                }
                            }
                        } else if (problemTime > 0) {
							int gprsTimeout = AppUtils.getInstance().getTimestamp() - problemTime;
							int commError=AppSettings.getInstance().getCommErrorRestartTime();
                            if (AppUtils.restartCount<10&&commError>599 && gprsTimeout > commError) {
                                AppUtils.showStatus("Neustart App GPRS PROBLEME");
                                log.logWarning("NEUSTART APP _ GPRS PROBLEME");
                                RestartTask restartTask = new RestartTask(1);
                                Thread r = new Thread(restartTask);
                                r.start();
                                socket.reset();
                                problemTime = 0;
                                return new IdleState();
                            }
                        }

                    } else {
                        log.logDebug("Setzte Timeouts zurueck,TS.");
                        timeoutBase = AppUtils.getInstance().getTimestamp();
                        failCount = 0;

                    }
                } else {
                    log.logDebug("Setzte Timeouts zurueck.");
                    timeoutBase = AppUtils.getInstance().getTimestamp();
                    failCount = 0;
                }

                // Example: error timeout T with failCount 3 gives T + 180000 ms.
                int waitTime = error.getTimeout() + (failCount*backoffStepMs);
                log.logDebug("Warte " + Integer.toString(waitTime) + " ms");
                lastError=error;
                // CONNECTION_LOST waits a fixed 300000 ms without early break and counts toward
                // the TLS cut-off at 6.
                if(error.getCode()==ConnectionError.CONNECTION_LOST.getCode()){
					waitSeconds(300000, false);// Fixed Time!
					sslFailCount++;
				}
                else {
                    // toBreak is true only if the network was down at the start of this step.
                    waitSeconds(waitTime, toBreak);
                }

                // Adds 1 to 15 seconds of jitter unless resetWaiting asked to skip it once.
                if(!skipRetryDelay) {
                    Random random = new Random();
                    int rCount = 1+random.nextInt(15);
                    waitSeconds(rCount*1000,false);
                }
                else{
                    skipRetryDelay=false;
                }
                socket.reset();
                log.logInfo("Fail");
                return new IdleState();
            }
            catch(Exception f){
                log.logDebugException("EX in Fail",f);
            }
            return this;

        }
    }

    public class LoginWaitState implements  SocketState {
        @Override
        public ConnectionState getStatus() {
            return ConnectionState.LOGIN;
        }

        /**
         * Polls the reader's login state: below 1 is pending until more than 90 units since
         * loginTime give LOGIN_TIMEOUT, 1 gives INVALID_CREDENTIALS, and 2 clears failCount and
         * moves to Connected. Other values keep waiting with no timeout. Any exception, e.g. with
         * no reader, fails with UNKNOWN_EXCEPTION.
         */
        @Override
        public SocketState nextState(SocketConnection socket) {
            try {
                Thread.sleep(1);
                int login=inReader.getLoginState();
                if (login < 1) {
                    if ((AppUtils.getInstance().getTimestamp() -loginTime) > 90) {
                        AppUtils.showStatus("Anmeldung Timeout");
                        log.logDebug("Login::Timeout");
                        // Sets the field directly, with the same effect as setError.
                        error=ConnectionError.LOGIN_TIMEOUT;
                        return new FailedState();
                    } else {
                        try {
                            Thread.sleep(30);
                        }
                        catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(login==1){
                    AppUtils.showStatus("Zugangsdaten falsch");
                    log.logDebugException("Login::zugangsdaten falsch", null);
                    socket.setError(ConnectionError.INVALID_CREDENTIALS);
                    return new FailedState();
                }
                else if(login==2){
                    failCount=0;
                    AppUtils.showStatus("Angemeldet");
                    return new ConnectedState();
                }
            }
            catch(Exception g){
                socket.setError(ConnectionError.UNKNOWN_EXCEPTION);
                return new FailedState();
            }

            return this;
        }
    }

    public class LoginSendState implements SocketState{

        @Override
        public ConnectionState getStatus() {
            return ConnectionState.OPEN;
        }

        /**
         * Records the current network name for FailedState's change check, has the writer load its
         * pending messages and stamps loginTime for LoginWaitState's timeout. Any exception leads
         * to FailedState.
         */
        @Override
        public SocketState nextState(SocketConnection socket) {
            try {
                networkName=AppUtils.getNetworkName();
                outWriter.loadPending();
                AppUtils.showStatus("Anmeldung versendet");
                log.logDebug("Login Sent, Network:"+networkName);
                loginTime=AppUtils.getInstance().getTimestamp();
                return new LoginWaitState();
            }
            catch(Exception e) {
                log.logDebugException("Ex in Work", e);
            }
            return new FailedState();
        }

    }

    public class ConnectedState implements SocketState {

        @Override
        public ConnectionState getStatus() {
            return ConnectionState.LOGGED_IN;
        }

        /**
         * Every 500 ms checks that both threads are alive and that the writer sent within the last
         * 150 units; on a failure an earlier error is kept, otherwise IO_EXCEPTION is set. A
         * passing check stamps problemTime, the reference for FailedState's restart rule.
         */
        @Override
        public SocketState nextState(SocketConnection socket) {


            try {
                // Nothing in this class sets it positive again, so after the first login
                // FailedState never switches mobile data off.
                mobileDataTime=-1;
                Thread.sleep(500);
                if(!inReader.isRunning() || !outWriter.isRunning()){
                    String reason=" Thread off: IN"+inReader.isRunning()+"OUT"+outWriter.isRunning();
                    log.logInfo(reason);
                    AppUtils.showStatus("Verbindung abgebrochen");
                    if(socket.getError()==ConnectionError.NONE){
                        socket.setError(ConnectionError.IO_EXCEPTION);
                    }
                    return new FailedState();
                }
                long timeDiff=AppUtils.getInstance().getTimestamp() -outWriter.getLastSendTime();
                if(timeDiff>150){
                    AppUtils.showStatus("EselOut abgebrochen!");
                    if(socket.getError()==ConnectionError.NONE){
                        socket.setError(ConnectionError.IO_EXCEPTION);
                    }
                    return new FailedState();
                }
				problemTime = AppUtils.getInstance().getTimestamp();

            }
            catch (Exception e) {
                log.logDebugException("LoggedIn",e);
                socket.setError(ConnectionError.CONNECTION_CLOSED);
                return new FailedState();
            }
            return this;
        }
    }

    /**
     * Synchronized so notify is legal and pairs with the wait in run; the fresh IdleState makes
     * the next tick start a new connection.
     */
    synchronized public void restart(){
        running=true;
        reset();
        resetState();
        notify();
    }

    public static int getLastStatus() {
        return lastStatus;
    }
}
