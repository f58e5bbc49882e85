/*
 * Date-and-time form field with two non-focusable text boxes in one row, one opening a date picker
 * and one a 24-hour time picker. Both picker callbacks write into one shared Calendar, which
 * starts at the current time, and then refresh both boxes. getValue renders the Calendar as
 * yyyy-MM-ddTHH:mm:00 for submission, while the boxes show dd.MM.yyyy and HH:mm. saveState and
 * restoreState carry the Calendar as epoch milliseconds in a string.
 */
package ais.workflow;

import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.FormBuilder;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeField extends FormField {
	public static Logger LOG=ModuleManager.getInstance().createLogger("customdialogdatetime::");

	/**
	 * Only state of the field. Each callback sets only its own Calendar fields, so picking a time
	 * keeps the chosen date and picking a date keeps the time.
	 */
	final Calendar myCalendar = Calendar.getInstance();
    /**
     * These formatters are used only by getValue to build the submitted value.
     */
    final SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
    final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    private final EditText dateEditText;
	private final EditText timeEditText;
	LinearLayout layout;
	private final String args[];

	protected DateTimeField(LinearLayout layout, int statusID, String[] args) {
		super(layout,statusID,args);
		this.layout=layout;
		this.args=args;
		
		// One params object with weight 1 is shared by both boxes, so the row is split evenly
		// between date and time.
		TableRow.LayoutParams newParams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
		newParams.weight=1.0f;
		
		FormBuilder b=new FormBuilder((Activity) layout.getContext(), layout);
		TableLayout dateTableLayout=b.addTableSection(JobDatabase.getStatusText(statusID,1));
		
		TableRow buttonRow=new TableRow(layout.getContext());
		dateTableLayout.addView(buttonRow);
		
		final DatePickerDialog.OnDateSetListener dateCallBack=new DatePickerDialog.OnDateSetListener(){
	        @Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
	            myCalendar.set(Calendar.YEAR, year);
	            // monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
	            myCalendar.set(Calendar.MONTH, monthOfYear);
	            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            updateDisplay();
	        }
	    };

	    final TimePickerDialog.OnTimeSetListener timeCallBack=new TimePickerDialog.OnTimeSetListener() {
	        @Override
	        public void onTimeSet(TimePicker view, int hour, int minute){
	            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
	            myCalendar.set(Calendar.MINUTE, minute);
	            updateDisplay();
	        }
	    };

	    dateEditText=new EditText(layout.getContext());
	    dateEditText.setLayoutParams(newParams);
	    // Not focusable, so a tap opens the picker instead of the soft keyboard.
	    dateEditText.setFocusable(false);
	    dateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is seeded from the Calendar, so it opens on the last chosen date.
				new DatePickerDialog(DateTimeField.this.layout.getContext(),dateCallBack,
						myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
						myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	    buttonRow.addView(dateEditText);

	    timeEditText=new EditText(layout.getContext());
	    timeEditText.setLayoutParams(newParams);
	    timeEditText.setFocusable(false);
	    timeEditText.setOnClickListener(new View.OnClickListener() {
      		 @Override
      	      public void onClick(View v) {
      	        // true selects 24-hour mode, which matches the HH:mm display.
      	        new TimePickerDialog(DateTimeField.this.layout.getContext(),timeCallBack, 
      	        		myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
      	      }});
	    buttonRow.addView(timeEditText);
		timeEditText.setContentDescription(getKeyPrefix()+"Time");
	    dateEditText.setContentDescription(getKeyPrefix()+"Date");
		// Shows the initial Calendar value, which is the time the field was created.
		updateDisplay();
	}

	private void updateDisplay() {
		SimpleDateFormat sdfDay = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		dateEditText.setText(sdfDay.format(myCalendar.getTime()));
		timeEditText.setText(sdfTime.format(myCalendar.getTime()));
	}

	@Override
	public String getValue() {
		try {
			// For hour 14, minute 7 the value ends in T14:07:00, because seconds are always
			// written as 00.
			String d=sdfDay.format(myCalendar.getTime())+"T"+sdfTime.format(myCalendar.getTime())+":00";
			return d;
		} catch (Exception e) {
			LOG.logDebugException("getValue", e);
		}
		return "";
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		String d=savedInstanceState.getString(getKeyPrefix());
		try {
			// Parses the milliseconds written by saveState. A missing or non-numeric entry makes
			// parseLong throw, which is only logged, and the current Calendar value stays shown.
			long l=Long.parseLong(d);
			myCalendar.setTimeInMillis(l);
			updateDisplay();
		} catch (Exception e) {
			LOG.logDebugException("", e);
		}
	}

	@Override
	public String getType() {
		return "D";
	}

	@Override
	public void saveState(Bundle b) {
		// Milliseconds keep full precision, unlike the minute-level display strings.
		long t=myCalendar.getTimeInMillis();
		String d=String.valueOf(t);
		b.putString(getKeyPrefix(), d);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getErrorMessage() {
		return "";
	}

}
