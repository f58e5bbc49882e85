/*
 * Shows live logcat output in a list, newest line first, filtered by tags chosen with checkboxes
 * whose states persist in SettingsStore. onCreate loads the checkbox states and calls
 * startLogging, which puts a filter built from the store into the command and starts a LogcatTask.
 * The task runs logcat, reads its output on a background thread and publishes each line; on the UI
 * thread each line goes into the adapter, which wraps the static logLines list. The OK button
 * stops the task, saves the checkboxes and starts a new task. Back clears the shared list, so the
 * next opening starts empty.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import app.esel.socket.EselSocket;
import app.tools.GlobalApp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogViewer extends ListActivity {
	private LogcatTask logTask;
	/**
	 * Static, so lines outlive a recreated activity; only close sets it to null, and startLogging
	 * then makes a new list.
	 */
	private static ArrayList logLines;
	CheckBox debugCheck;
	CheckBox amsCheck;
	CheckBox amscanCheck;
	CheckBox amsgpsCheck;

	/**
	 * The last element is replaced by buildLogFilter before every start, so its initial value is
	 * never run.
	 */
	private final String[] command = new String[] { "logcat", "-v", "time", "ActivityManager:V AMSJHU:V *:S" };
	private File logScript;
	private LogAdapter adapter = null;
	boolean initialized = false;

	List<String> logItems = new LinkedList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale is applied before super.onCreate so inflated views use it; the title feature must
		// be requested before setContentView.
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		try {
			if (GlobalApp.isSmallScreen()) {
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			AppUtils.currentScreen = 126;
			setContentView(R.layout.logviewer);
			setTitle(R.string.show_settings_log);
			debugCheck = (CheckBox) findViewById(R.id.cb_log_debug);
			amsCheck = (CheckBox) findViewById(R.id.cb_log_ams);
			amscanCheck = (CheckBox) findViewById(R.id.cb_log_amscan);
			amsgpsCheck = (CheckBox) findViewById(R.id.cb_log_amsgps);
			debugCheck.setChecked(SettingsStore.getInstance().isLogDebug());
			amsCheck.setChecked(SettingsStore.getInstance().isLogAms());
			amscanCheck.setChecked(SettingsStore.getInstance().isLogAmsCan());
			amsgpsCheck.setChecked(SettingsStore.getInstance().isLogAmsGps());
			startLogging();
		} catch (Exception e) {
			Log.e("LogViewerActivity", "onCreate", e);
		}
	}

	private void startLogging() {
		try {
			// Guards against a second task; OnClickLogViewerOk and close reset the flag so a
			// restart can pass.
			if (initialized) {
				return;
			}
			command[3] = buildLogFilter();
			if (logLines == null) {
				logLines = new ArrayList();
			}
			logTask = new LogcatTask();
			logTask.execute();
			if (adapter == null) {
				// The adapter is kept across restarts, and since it wraps logLines, lines already
				// shown stay in view.
				adapter = new LogAdapter(this, R.id.tv_logviewer_log, logLines);
			}
			this.setListAdapter(adapter);
			initialized = true;
		} catch (Exception e) {
			Log.e("AMS", "LogViewer", e);
		}
	}

	// Builds the logcat tag filter from the selected log sources
	private String buildLogFilter() {
		// For example, debug off with AMS and AMSGPS on gives " AMS:I  AMSGPS:I  *:S", and the
		// closing *:S silences every other tag.
		String ds = ":V ";
		if (!SettingsStore.getInstance().isLogDebug()) {
			ds = ":I ";
		}
		StringBuffer out = new StringBuffer();
		if (SettingsStore.getInstance().isLogAms()) {
			out.append(" AMS");
			out.append(ds);
		}
		if (SettingsStore.getInstance().isLogAmsCan()) {
			out.append(" AMSCAN");
			out.append(ds);
		}
		if (SettingsStore.getInstance().isLogAmsGps()) {
			out.append(" AMSGPS");
			out.append(ds);
		}
		out.append(" *:S");
		return out.toString();
	}

	public void OnRebootClick(View v) {
		AppUtils.restartDevice();
	}

	public void OnClickLogViewerOk(View v) {
		// The settings are saved before startLogging because buildLogFilter reads the store, not
		// the checkboxes; the old task is stopped first so two logcat readers never feed the list.
		initialized = false;
		logTask.stop();
		SettingsStore.getInstance().setLogDebug(debugCheck.isChecked());
		SettingsStore.getInstance().setLogAms(amsCheck.isChecked());
		SettingsStore.getInstance().setLogAmsCan(amscanCheck.isChecked());
		SettingsStore.getInstance().setLogAmsGps(amsgpsCheck.isChecked());
		startLogging();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int a = 0;
		int b = 1;
		// Item ids 1 and 2 are matched in onOptionsItemSelected; the "Verbinden" item exists only
		// when canConnect holds while the menu is built.
		menu.add(a, 1, b++, "Optionen");
		if (AppSettings.getInstance().canConnect()) {
			menu.add(a, 2, b++, "Verbinden");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			LinearLayout opt = (LinearLayout) findViewById(R.id.ll_log_options);
			if (opt != null) {
				// The options panel and OK button are shown and hidden together; on opening, only
				// the debug box is reset to its stored value.
				if (opt.getVisibility() == View.GONE) {
					Button ok = (Button) findViewById(R.id.b_logviewer_ok);
					if (ok != null) {
						ok.setVisibility(View.VISIBLE);
					}
					opt.setVisibility(View.VISIBLE);
					CheckBox log_src = (CheckBox) findViewById(R.id.cb_log_debug);
					if (log_src != null) {
						log_src.setChecked(SettingsStore.getInstance().isLogDebug());
					}
				} else {
					opt.setVisibility(View.GONE);
					Button ok = (Button) findViewById(R.id.b_logviewer_ok);
					if (ok != null) {
						ok.setVisibility(View.GONE);
					}
				}
			}
			return true;
		}
		if (item.getItemId() == 2) {
			// canConnect is checked again, since it may have changed after the menu was built.
			if (AppSettings.getInstance().canConnect()) {
				EselSocket.resetWaiting();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	public void close() {
		try {
			adapter = null;
			// Dropping the static list means the next LogViewer starts with no old lines.
			LogViewer.logLines = null;
			logTask.stop();
			initialized = false;
		} catch (Exception e) {
			ModuleManager.getInstance().getDataStore().error("AMS", "EX in Logviewer Exit", e);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The task holds this activity and its logcat process, and a task of a recreated activity
		// would wait for it on the serial executor.
		if (logTask != null) {
			logTask.stop();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		// The row's root view is cast to TextView, so the item layout's root must be that
		// TextView; the dialog shows the line as reformatted by getView.
		dlg.setMessage((String) ((TextView) v).getText());
		dlg.show();
	}

	private class LogAdapter extends ArrayAdapter<String> {

		private List<String> items;

		public LogAdapter(Context context, int textViewResourceId, List<String> objs) {
			super(context, textViewResourceId, objs);
			this.items = objs;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.logviewer_item, null);
				}
				String o = items.get(position);
				if (o != null) {
					TextView tt = (TextView) v.findViewById(R.id.tv_logviewer_log);
					tt.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
					// The level letter sits right before the first '/'
					int posDivider = o.indexOf("/");
					String metadata = o.substring(0, posDivider - 1);
					String level = o.substring(posDivider - 1, posDivider);
					tt.setText(metadata + ":\t" + o.substring(posDivider + 1));
					tt.setTextColor(levelColor(level));
				}
			} catch (Exception e) {
				ModuleManager.getInstance().getDataStore().error("AMS", "Ex in Logviewer getView", e);
			}
			if (v == null) {
				ModuleManager.getInstance().getDataStore().warn("AMS", "View in Logviewer:getView is null");
			}
			return v;
		}
	}

	private class LogcatTask extends AsyncTask {
		private final int bufferSize = 1024;
		private boolean running = true;
		private Process process = null;
		private BufferedReader reader = null;

		@Override
		protected Object doInBackground(Object... params) {
			return readInBackground(params);
		}

		protected Void readInBackground(Object... params) {
			String[] lineHolder = null;
			try {
				// The process is made only once per task, and the command array already holds the
				// filter set by startLogging.
				if (process == null) {
					logScript = new File(GlobalApp.appContext.getApplicationInfo().dataDir + "/aisCenter_files/ais_logViewer.sh");
					process = Runtime.getRuntime().exec(command);
				}
			} catch (Exception e) {
				e.printStackTrace();
				running = false;
			}
			try {
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				running = false;
			}
			// Each line is published in an array of its own, since the UI thread reads it later.
			lineHolder = new String[1];
			try {
				while (running) {
					// The 10 ms pause between reads runs even when readLine returns a line at
					// once.
					Thread.sleep(10l);
					lineHolder[0] = reader.readLine();
					if (lineHolder[0] != null) {
						publishProgress(lineHolder[0]);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				running = false;
			} catch (InterruptedException e) {
				// An interrupt only ends the loop and does not clear running.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

		/**
		 * Holds the last published line so that identical consecutive lines are shown once;
		 * starting empty means only an empty first line is dropped.
		 */
		String lastLine = "";

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			try {
				if (LogViewer.this.adapter != null && values != null && values.length > 0) {
					if (lastLine.equals((String) values[0])) {
						return;
					}
					lastLine = (String) values[0];
					// Newest line on top, at most 1000 lines kept
					LogViewer.this.adapter.insert((String) values[0], 0);
					if (LogViewer.logLines.size() > 1000) {
						LogViewer.logLines.remove(LogViewer.logLines.size() - 1);
					}

				}
			} catch (NullPointerException e) {
				// A null adapter or list at this point, for example after close, is only printed
				// and the line is dropped.
				e.printStackTrace();
			} catch (Exception e) {
				ModuleManager.getInstance().getDataStore().error("AMS", "Ex in Logviewer Prog Update", e);
				Log.e("AMS", "LogviewerException!", e);
			}
		}

		/**
		 * The process is destroyed as well as the flag being cleared, because the loop only sees
		 * the flag after a blocking read returns. A task that has not begun yet is cancelled, so it
		 * never starts.
		 */
		public void stop() {
			running = false;
			cancel(false);
			if (this.process != null) {
				this.process.destroy();
			}
		}
	}

	/**
	 * Maps the logcat level letter to a text colour; V and any other value fall back to black.
	 */
	private int levelColor(String level) {
		if (level.equals("D")) {
			return Color.rgb(0, 0, 200);
		}
		if (level.equals("I")) {
			return Color.rgb(0, 128, 0);
		}
		if (level.equals("W")) {
			return Color.rgb(255, 128, 0);
		}
		if (level.equals("E")) {
			return Color.rgb(255, 0, 0);
		}
		return Color.BLACK;
	}

	public void onBtnClearClick(View view) {
		// Only the list is emptied; the running task keeps adding lines from the same logcat
		// process.
		Log.i("AMS", "CLEAR");
		// The adapter is told of the cleared backing list, so the list view updates at once.
		logLines.clear();
		adapter.notifyDataSetChanged();
	}

}
