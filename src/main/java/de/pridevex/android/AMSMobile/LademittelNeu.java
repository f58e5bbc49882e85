package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.AMSMobileDemo.R;

import java.util.ArrayList;

/**
 * Adds a load carrier row of a job to the Lademittel table, or corrects one; LoadCarrierView opens
 * it with request code 2 and shows its rows anew when it closes. Extras: "ID" ("ADD", or the row's
 * ID), "MessageNummer", "Typ" (1 loading, 2 unloading), and for a correction the row's "anz",
 * "LademittelTyp", "LademittelStatus" and "Bemerkung".
 */
public class LademittelNeu extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	/** The statuses that a row entered on the device takes: returned, not returned, delivered (Ist). */
	static final int[] STATUSES = { 50003, 50004, 50005 };

	String rowId;
	String messageNumber;
	int type;
	ArrayList<String> typeIds = new ArrayList<String>();
	ArrayList<String> typeNames = new ArrayList<String>();
	ArrayList<Integer> statuses = new ArrayList<Integer>();

	Spinner typeSpinner, statusSpinner;
	EditText countInput, remarkInput;
	Button okButton, cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lademittelneu);
		setTitle(R.string.Ladehilfsmittel);

		Bundle extras = getIntent().getExtras();
		rowId = extras.getString("ID");
		messageNumber = extras.getString("MessageNummer");
		type = extras.getInt("Typ");

		typeSpinner = (Spinner) findViewById(R.id.SpinnerLademittelTyp);
		statusSpinner = (Spinner) findViewById(R.id.SpinnerLademittelStatus);
		countInput = (EditText) findViewById(R.id.EditTextAnzahl);
		remarkInput = (EditText) findViewById(R.id.EditTextBemerkung);
		okButton = (Button) findViewById(R.id.ButtonOK);
		cancelButton = (Button) findViewById(R.id.ButtonAbbrechen);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		QueryResult result = JobDatabase.rawQuery2("select ID, Name from LademittelTypen order by Name");
		while (result.moveToNext()) {
			typeIds.add(result.getStringAt(0));
			typeNames.add(result.getStringAt(1));
		}
		result.close();

		String currentType = extras.getString("LademittelTyp");
		// A row's type that is no longer in the list stays choosable.
		if (currentType != null && !typeIds.contains(currentType)) {
			typeIds.add(currentType);
			typeNames.add(currentType);
		}
		typeSpinner.setAdapter(adapter(typeNames));
		if (currentType != null)
			typeSpinner.setSelection(typeIds.indexOf(currentType));

		for (int status : STATUSES)
			statuses.add(status);
		int currentStatus = extras.getInt("LademittelStatus", STATUSES[0]);
		if (!statuses.contains(currentStatus))
			statuses.add(currentStatus);
		ArrayList<String> statusNames = new ArrayList<String>();
		for (Integer status : statuses) {
			Object name = AppUtils.getCarrierStatusNames().get(status);
			statusNames.add(name != null ? name.toString() : String.valueOf(status));
		}
		statusSpinner.setAdapter(adapter(statusNames));
		statusSpinner.setSelection(statuses.indexOf(currentStatus));

		if (extras.containsKey("anz"))
			countInput.setText(String.valueOf(extras.getInt("anz")));
		String remark = extras.getString("Bemerkung");
		if (remark != null)
			remarkInput.setText(remark);
	}

	private ArrayAdapter<String> adapter(ArrayList<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int count;
		try {
			count = Integer.parseInt(countInput.getText().toString().trim());
		} catch (NumberFormatException e) {
			countInput.setError(getString(R.string.Anz));
			return;
		}
		if (typeSpinner.getSelectedItemPosition() < 0)
			return;
		String carrierType = typeIds.get(typeSpinner.getSelectedItemPosition());
		int status = statuses.get(statusSpinner.getSelectedItemPosition());
		String remark = remarkInput.getText().toString();

		if ("ADD".equals(rowId)) {
			// As LoadCarrierView does when a carrier is exchanged: a row of the same type and
			// status is overwritten, not doubled.
			QueryResult existing = JobDatabase.queryRaw("select ID from Lademittel where MessageNummer = ? and LademittelTyp = ? and LademittelStatus = ? and Typ = ?",
					new String[] { messageNumber, carrierType, String.valueOf(status), String.valueOf(type) });
			if (existing.moveToFirst()) {
				AppUtils.showToast(String.format(getString(R.string.LMExistiertBereits), typeNames.get(typeSpinner.getSelectedItemPosition())));
				LoadCarrierView.updateRow(existing.getIntAt(0), count, status, remark);
			} else {
				ContentValues values = new ContentValues();
				values.put("LademittelID", "0");
				values.put("LademittelTyp", carrierType);
				values.put("MessageNummer", messageNumber);
				values.put("Typ", type);
				// updateRow writes the rest, as for a corrected row.
				LoadCarrierView.updateRow((int) JobDatabase.insertRow("Lademittel", values), count, status, remark);
			}
			existing.close();
		} else {
			JobDatabase.execSqlWithArgs("update Lademittel set LademittelTyp = ? where ID = ?", new Object[] { carrierType, rowId });
			LoadCarrierView.updateRow(Integer.parseInt(rowId), count, status, remark);
		}
		setResult(RESULT_OK);
		finish();
	}
}
