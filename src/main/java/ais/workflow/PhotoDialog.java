package ais.workflow;

import app.tools.FormBuilder;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TableRow;

/**
 * Scan and photo buttons for the workflow fields.
 */
public class PhotoDialog {
	/**
	 * Adds FormBuilder's scan button to the row; its result comes back to the activity with
	 * requestCode.
	 */
	public static void addScanButton(TableRow row, Activity activity, String prompt, int requestCode) {
		new FormBuilder(activity, (LinearLayout) null).addScanButton(row, activity, prompt, requestCode);
	}
}
