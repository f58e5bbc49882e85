/*
 * Handles incoming FCM data messages by reading the "Message" field, and drops them while training
 * mode is active. Text not starting with "$$" is wrapped in a fixed header, terminated with 0xFF
 * and passed to a shared MessageSender on the main thread. That send waits until an activity
 * exists. Every accepted message then either starts a RestartTask when the app is terminating, or
 * holds a 50-minute partial wake lock after resetting the EselSocket wait state. Finally a sound
 * plays, or for $$NJM the app is muted, and the message ID is confirmed to the backend by HTTP
 * POST.
 */
package ais.fcm;

import ais.log.Logger;
import ais.outbound.MessageSender;
import ais.outbound.RestartTask;
import app.message.Message2;
import app.esel.socket.EselSocket;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.tools.GlobalApp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Nachricht;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static Logger log;
	/**
	 * Shared across messages; created on the main thread by the first non-"$$" message and marked
	 * started before use.
	 */
	static MessageSender sender;
    /**
     * Assigned from the background thread started for each message, so it holds only the most
     * recent lock.
     */
    PowerManager.WakeLock wakeLock;

	/**
	 * Called when message is received.
	 * 
	 * @param message
	 *            FirebaseMessage object containing message data
	 */
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		try {
			if (log == null) log = ModuleManager.getInstance().createLogger("FCM Message:");

			if (Build.VERSION.SDK_INT < 9) return;

			// If the payload has no Message entry, m is null; the prefix check then throws, the
			// outer catch logs it, and no receipt is sent.
			final String m = (String)message.getData().get("Message");

			// Returning here also skips the receipt, so training-mode messages are never
			// confirmed.
			if (AppSettings.getInstance().isTrainingActive()) {
				log.logDebug("FCMNachricht wird verworfen! Schulungsmodus :" +m);
				return;
			}

			log.logDebug("FCM From: " + message.getFrom() + " MSG:" + m + " MSGID:" + message.getMessageId());

			final Handler mainHandler = new Handler(Looper.getMainLooper());

			// "$$" messages are control commands; they are not sent as text, only handled by the
			// sound and mute step below.
			if (!m.startsWith("$$")) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (sender == null) {
								sender = new MessageSender();
								sender.started = true;
							}
							// Erstellen des Nachrichten Array / senden dieser
							final byte[] ueberschriftBytes = "000000\u00ff000000\u00ff20180306122811\u00ff01\u00ff51\u00ff00\u00ffXXXXX00\u00ff".getBytes("ISO-8859-1");
							// HTML markup is reduced to plain text before encoding with Message2's
							// charset.
							byte[] nachrichtBytes = Html.fromHtml(m).toString().getBytes(Message2.getCharset());

							// One extra byte for the 0xFF terminator; for example, an h-byte
							// header and 5 text bytes give h+6 bytes, with the terminator at index
							// h+5.
							byte[] data = new byte[ueberschriftBytes.length + nachrichtBytes.length + 1];
							System.arraycopy(ueberschriftBytes, 0, data, 0, ueberschriftBytes.length);
							System.arraycopy(nachrichtBytes, 0, data, ueberschriftBytes.length, nachrichtBytes.length);
							data[data.length - 1] = (byte)255;

							// Without a current activity, the whole runnable is re-posted every
							// 500 ms and the frame rebuilt each time, with no retry limit.
							if (GlobalApp.getCurrentActivity() == null) {
								mainHandler.postDelayed(this, 500);
								return;
							}

							try {
								// Pauses the main thread for one second before sending.
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							Nachricht.messageShowing = false;
							sender.send(data, 6);

							// The analytics label depends on markers in the text; only $AISPTM
							// also switches PTM mode on.
							if (m.contains("$AISPTM")) {
								logContentSelected("FCM", "PTM");
								String[] segs = m.split("#", -1);

								AppUtils.setPtmActive(true);
							} else if (m.contains("$AISNJM")) {
								logContentSelected("FCM", "NJM");
							} else {
								logContentSelected("FCM", "OTHER");
							}
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
				});
			}

			// Either restarts the app through RestartTask or keeps the device awake; both run on
			// new threads so this callback is not blocked.
			if (GlobalApp.terminating) {
				log.logDebug("Restart");
				RestartTask rst = new RestartTask(1);
				new Thread(rst).start();
			} else {
				new Thread() {
					@Override
					public void run() {
						try {
							log.logDebug("Wakelock for 5 minutes");
							PowerManager powerManager = (PowerManager) GlobalApp.appContext.getSystemService(Context.POWER_SERVICE);
							wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AISMobileWakeLockFCM");
							// 3000000 ms is 50 minutes; the loop below keeps the thread alive 300
							// × 10 s = 3000 s, the same span.
							wakeLock.acquire(3000000); // 50 Minuten

							EselSocket.resetWaiting();

							// 300 x 10 Sekunden -> 50 Minuten
							for (int i = 0; i < 5 * 60; i++) {
								Thread.sleep(10000);
							}

						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
				}.start();
			}

			// For $$NJM, the second '#' segment is passed on; for example, "$$NJM#abc" gives
			// "abc", and no '#' gives "". Other messages beep only if beeping is enabled.
			if (m.startsWith("$$NJM")) {
		 		AppUtils.stopSound();
				AppUtils.playSound(R.raw.sms);

				String[] segs = m.split("#");
				String cont = segs.length > 1 ? segs[1] : "";

				setSilentMode(cont);
			} else 	if (AppSettings.getInstance().isBeepEnabled()) AppUtils.playSound(R.raw.beep2);

			// Message erfolgreich erhalten!
			sendReceipt(message.getMessageId());
		}
		catch(Exception e) {
			log.logDebugException("Exception", e);
			Crashlytics.logException(e);
		}
	}

	private void setSilentMode(String cont) {
		AppUtils.setMuted(true);
	}

	/**
	 * Logs a select_content analytics event; failures go to Crashlytics and are never thrown.
	 */
	public static void logContentSelected(String contentType, String itemId) {
		try {
			Bundle selectContentBundle = new Bundle();
			selectContentBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
			selectContentBundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(GlobalApp.appContext);
			mFirebaseAnalytics.logEvent("select_content", selectContentBundle);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Confirms the receipt of a message to the server.
	 *
	 * @param token
	 *            The id of the received message.
	 */
	private void sendReceipt(String token)
	{
		try {
			// The logger may still be null if the log field was never set on this path.
			if (log == null) log = ModuleManager.getInstance().createLogger("FCM Message:");

			// Http request ausführen
			BufferedReader rd = null;
			try
			{
				log.logDebug("HttpRequest: " + "http://fcm-backend.example/androidapp/FCMMsgReceived.aspx");
				HttpClient httpclient = new DefaultHttpClient();
				// Sends the FCM message ID as the msgid form field.
				HttpPost httppost = new HttpPost("http://fcm-backend.example/androidapp/FCMMsgReceived.aspx");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("msgid", token));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				log.logDebug("msgid: " + token);

				HttpResponse response = httpclient.execute(httppost);
				rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer result1 = new StringBuffer("");
				String line = "";
				while ((line = rd.readLine()) != null)
				{
					result1.append(line + System.getProperty("line.separator"));
				}
				rd.close();

				String result = result1.toString();
				// The reply is only logged; its content is not checked.
				log.logDebug("Server answer: " + result);

				System.out.println(result);
			}
			finally
			{
				if (rd != null) try {rd.close();} catch (IOException e1) { e1.printStackTrace(); log.logDebugException("", e1); }
			}

		}
		catch(UnknownHostException e)
		{
			// Network failures are logged and swallowed, so a failed receipt does not affect
			// message handling.
			log.logDebugException("sendRegistrationToServer", e);
			e.printStackTrace();
		}
		catch(IOException e)
		{
			log.logDebugException("sendRegistrationToServer", e);
			e.printStackTrace();
		}
	}
}
