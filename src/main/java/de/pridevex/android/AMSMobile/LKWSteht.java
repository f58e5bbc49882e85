/*
 * Asks whether to record a start time, taking an optional "START" extra given in epoch seconds.
 * onCreate formats that value into startTime or leaves it null. The start/pause button fills a
 * missing start with the current time, builds a '#'-separated message for status id 10000, queues
 * it, marks that LKWStatus row as set with the date, fires event 14 and closes. The back button is
 * disabled, so the user must choose one of the two buttons.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.Calendar;
import java.util.Date;

public class LKWSteht extends AppCompatActivity
{
	/**
	 * Null means no start time was supplied, and onClickButtonStartPause then uses the time of the
	 * click.
	 */
	public String	startTime	= "";
	final Logger logger = ModuleManager.getInstance().createLogger("LKWSteht::");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainFrame.applyLocale(this);
		logger.logDebug("onCreate");
		if (GlobalApp.isSmallScreen())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lkwsteht);
		int start = getIntent().getIntExtra("START", 0);
		if (start > 0)
		{
			Calendar cal = Calendar.getInstance();
			// The seconds are converted to milliseconds in long arithmetic, so the int value
			// cannot overflow; for example, 3600 becomes 3,600,000 ms.
			cal.setTimeInMillis((long)start * (long)1000);
			startTime = AppUtils.DateFormatter2.format(cal.getTime());
		}
		else
			startTime = null;

		((TextView)findViewById(R.id.textViewInformation)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		((TextView)findViewById(R.id.textViewQuestion)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		((TextView)findViewById(R.id.textViewHeading)).setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
	}

	@Override
	public void onBackPressed()
	{
		// Back presses are swallowed, so the screen closes only through one of its buttons.
		return;
	}

	public void onClickButtonStartPause(View v)
	{
		if (startTime == null)
		{
			startTime = AppUtils.DateFormatter2.format(new Date());
		}

		String statusText = JobDatabase.getLkwStatusText(String.valueOf(10000));
		// Fields in order: the prefix and a fixed head, the status text, the id 10000, the start
		// time and the flag 1, followed by a trailing "##".
		String msg = AppUtils.getInstance().getMessagePrefix() + "$AISLSM#0000#";
		msg += statusText;
		msg += "#";
		msg += String.valueOf(10000);
		msg += "#";
		msg += startTime;
		msg += "#";
		msg += "1";
		msg += "##";

		DataMessage dm = new DataMessage(msg);
		MessageQueue.getInstance().enqueue(dm);
		// The same start time that was sent is stored in the row, and the row is marked as set.
		JobDatabase.execSql("update LKWStatus set statusgesetzt = 1, datum = '" + startTime + "' where id = " + String.valueOf(10000));
		logger.logDebug("StartPause:" + startTime);
		AisListener.getInstance().notifyEvent(14, null);
		this.finish();
	}

	public void onClickButtonIgnore(View v)
	{
		logger.logDebug("Ignore");
		finish();
	}
}
