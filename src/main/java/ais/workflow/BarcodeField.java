/*
 * Text field with a scan button added to its row. The button is registered with a request code
 * taken from the shared counter, and the matching activity result writes the returned SCAN_RESULT
 * string into the text box.
 */
package ais.workflow;

import app2.ModuleManager;
import app.database.JobDatabase;
import ais.log.Logger;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class BarcodeField extends TextField {
	public static Logger LOG=ModuleManager.getInstance().createLogger("customdialogbarcodetext::");
	int requestCode=0;

	public BarcodeField(LinearLayout layout,int statusID, String args[]) {
		super(layout, statusID, args);
		TableRow row=(TableRow)editText.getParent();
		// A fresh code from the static counter keeps this field's result apart from the results of
		// other fields in the same activity.
		requestCode=this.nextId();
		// Full-size params with weight 1 let the text box take the space in the row beside the
		// scan button.
		TableRow.LayoutParams newParams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT);
		newParams.weight=1.0f;
		editText.setLayoutParams(newParams);
		editText.setGravity(Gravity.BOTTOM);
		PhotoDialog.addScanButton(row, (Activity)layout.getContext(), JobDatabase.getStatusText(statusID, 4), requestCode);
	}

	@Override
	public void onActivityResult(int r, int resultCode, Intent data) {
		// Only an OK result with data for this field's request code is handled.
		if (r==requestCode && resultCode==Activity.RESULT_OK && data!=null) {
			LOG.logDebug("onActivityResult");
			//retrieve scan result
		    String scanResult = data.getStringExtra("SCAN_RESULT");
		    editText.setText(scanResult);
		}
	}
}
