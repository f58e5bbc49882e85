package de.pridevex.android.AMSMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.database.JobDatabase;
import app2.AppSettings;
import de.AMSMobileDemo.R;

/** What the job tests share: settings, rows, the queued messages, and a person's taps on lists and dialogs. */
final class Jobs {

	/** A new database, an empty queue and the given settings (key, value, ...) on top of the defaults. */
	static void fresh(String... settings) {
		// the helper of an earlier test still holds that test's database
		JobDatabase.database = null;
		RunningApp.clearQueue();
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().clear();
		for (int i = 0; i < settings.length; i += 2)
			editor.putString(settings[i], settings[i + 1]);
		editor.commit();
		AppSettings.initLocalState();
	}

	/** The texts of the messages queued for the server since the last call, which the server then has. */
	static String sent() {
		StringBuilder texts = new StringBuilder();
		for (String text : RunningApp.drain())
			texts.append(text).append('\n');
		return texts.toString();
	}

	/** A shipment of the job with one parcel. */
	static void parcel(String msgNo, int shipmentId, String barcode, int status) {
		ContentValues cv = new ContentValues();
		cv.put("MessageNummer", msgNo);
		cv.put("SendungsId", shipmentId);
		cv.put("nAnz", 1);
		JobDatabase.insertRow("Sendungen", cv);
		cv = new ContentValues();
		cv.put("sendungsid", shipmentId);
		cv.put("Barcode", barcode);
		cv.put("statusid", status);
		JobDatabase.insertRow("colli", cv);
	}

	static void status(int id, String text, int group) {
		JobDatabase.execSqlWithArgs("insert into Statis (ID, svText, typ, pos) values (?, ?, ?, ?)", new Object[] { id, text, group, id });
	}

	static Auftragsliste list(Intent intent) {
		return Robolectric.buildActivity(Auftragsliste.class, intent).setup().get();
	}

	/** Taps the last job of the list, which opens its menu. */
	static void tapLastJob(Auftragsliste list) {
		tapRow(list, 1);
	}

	/** Taps the list's row, counted from the end (1 the last), which opens the job's menu. */
	static void tapRow(Auftragsliste list, int fromEnd) {
		ListView rows = (ListView) list.findViewById(R.id.ListViewAuftragsliste);
		rows.performItemClick(null, rows.getAdapter().getCount() - fromEnd, 0);
	}

	static AuftragItem lastRow(Auftragsliste list) {
		ListView rows = (ListView) list.findViewById(R.id.ListViewAuftragsliste);
		return (AuftragItem) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
	}

	/** Presses the dialog's button and returns its message. */
	static String answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}

	static String shownMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The texts of the view and of the views in it, each in brackets, in order. */
	static String texts(View view) {
		if (view instanceof android.widget.TextView)
			return "[" + ((android.widget.TextView) view).getText() + "]";
		StringBuilder texts = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}
}
