/*
 * Pushes the device's FCM token to the backend together with the client name and both passwords.
 * When Firebase refreshes the token, onTokenRefresh fetches it and calls the static
 * sendRegistrationToServer. Default SharedPreferences remember the last token and Password2 the
 * server accepted. A resend is skipped only when the token is unchanged and a stored Password2 of
 * exactly 8 characters exists. The POST and the reply reading run synchronously on the calling
 * thread.
 */
package ais.fcm;

import ais.log.Logger;
import app2.AppSettings;
import app2.ModuleManager;
import app.tools.GlobalApp;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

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

/**
 * Für FCM
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	/**
	 * Created lazily in both methods, because sendRegistrationToServer is static and can be called
	 * without onTokenRefresh having run.
	 */
	private static Logger log;

	/**
	 * Called when the InstanceID token is refreshed; sends the new token to the server.
	 */
	@Override
	public void onTokenRefresh()
	{
		if (log == null) log = ModuleManager.getInstance().createLogger("FCMid:");
		
		// Below API level 9, the token is neither fetched nor sent.
		if (Build.VERSION.SDK_INT < 9) return; 
		
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		log.logInfo("Refreshed token: " + refreshedToken);

		// Send it to server
		sendRegistrationToServer(refreshedToken);
	}


	/**
	 * Sends the token with the client credentials to the server and remembers it
	 * once the server has accepted it.
	 * 
	 * @param token
	 *            The new token.
	 */
	public static void sendRegistrationToServer(String token)
	{
		// Einlesen der token aus den Einstellungen
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);

		// Benötigte Strings besorgen
		String lastSent = prefs.getString("lastSentFCMToken", "");
		// Both stored values are written only after the server replies with TOKENOK.
		String lastSentPw2 = prefs.getString("lastSentFCMPasswort2", "");

		// Example: same token with a stored Password2 of 8 characters returns early; if the stored
		// Password2 is empty, the same token is sent again.
		if (lastSent.equals(token)) {
			// Zusätzlich noch checken, ob Passwort2 eingetragen ist
			if (lastSentPw2.length() != 8) return;
		}
		
		try
		{
			if (log == null) log = ModuleManager.getInstance().createLogger("FCMid:");
			
			// Read once, so the value stored after success is exactly the one sent.
			String password = AppSettings.getInstance().getPassword2();

			// Http request ausführen
			BufferedReader rd = null;
			try
			{
				log.logDebug("HttpRequest: " + "http://fcm-backend.example/androidapp/UpdateFCM.aspx");
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://fcm-backend.example/androidapp/UpdateFCM.aspx");
				// The capacity of 2 is only a hint; four fields are added.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("clientname", AppSettings.getInstance().getClientName()));
				nameValuePairs.add(new BasicNameValuePair("p", AppSettings.getInstance().getPassword()));
				nameValuePairs.add(new BasicNameValuePair("p2", password));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				log.logDebug("clientname: " + AppSettings.getInstance().getClientName());
				// Password values are masked in the log; only the client name and token appear.
				log.logDebug("p: ***");
				log.logDebug("p2: ***");
				log.logDebug("token: " + token);

				// Blocks until the server answers.
				HttpResponse response = httpclient.execute(httppost);
				rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer result1 = new StringBuffer("");
				String line = "";
				// Lines are rejoined with the platform line separator, and the whole reply is kept
				// for the TOKENOK check.
				while ((line = rd.readLine()) != null)
				{
					result1.append(line + System.getProperty("line.separator"));
				}
				rd.close();
				
				String result = result1.toString();
				log.logDebug(result);
				
				// Any reply without TOKENOK leaves the stored values unchanged, so the next call
				// sends again.
				if (result.contains("TOKENOK")) {
					// Token wurde gespeichert
					prefs.edit().putString("lastSentFCMToken", token).commit();
					// Storing Password2 lets the early-return check skip later calls for this
					// token.
					prefs.edit().putString("lastSentFCMPasswort2", password).commit();
				}

				System.out.println(result);
			}
			finally
			{
				// Closes the reader on the exception path; closing an already closed
				// BufferedReader again does nothing.
				if (rd != null) try {rd.close();} catch (IOException e1) { e1.printStackTrace(); log.logDebugException("", e1); }
			}

		}
		catch(UnknownHostException e)
		{
			// UnknownHostException is caught before the broader IOException; both are logged and
			// swallowed, while runtime exceptions propagate to the caller.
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
