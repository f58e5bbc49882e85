/*
 * Read-only form field that only adds display rows. parts[1] picks the section, and showDetails
 * runs after create has stored the message number in value. The sender, recipient and order-number
 * sections read the first job row whose MessageNummer matches value. "S" hands value to
 * Auftraege.fillShipmentTable, and "T" shows the header and text of the status id given in
 * parts[2]. The field holds no input, so its state methods do nothing, getValue returns null and
 * isValid returns true.
 */
package ais.workflow;

import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.FormBuilder;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Auftraege;

public class MessageField extends FormField {
	LinearLayout layout;

	protected MessageField(LinearLayout layout, int statusID, String[] args) {
		super(layout, statusID, args);
		this.layout=layout;
	}

	@Override
	protected void showDetails() throws Exception {
		// parts[1] is the second |-separated token. If the definition has only one token, this
		// index throws and create reports a workflow error.
		if (parts[1].equals("A")) {
			//Absenderdaten
			QueryResult queryResult=JobDatabase.queryTableFull("job", Auftraege.jobColumns, messageSelection(), null, null, null, "");
			// Nothing is added when no job matches, and the result is closed in either case.
			if (queryResult.moveToFirst()) {
				FormBuilder b=new FormBuilder((Activity)layout.getContext(),layout);
				TableLayout tableLayout=b.addTableSection(layout.getResources().getString(R.string.Absender));
				// Columns 0 to 3 of the job row become three lines, the last joining columns 2 and
				// 3 with a space.
				b.addThreeLabelRows(tableLayout, queryResult.getStringAt(0), queryResult.getStringAt(1), queryResult.getStringAt(2)+" "+queryResult.getStringAt(3));
			}
			queryResult.close();
			
		} else if (parts[1].equals("E")) {
				//Empfaengerdaten
			QueryResult queryResult=JobDatabase.queryTableFull("job", Auftraege.jobColumns, messageSelection(), null, null, null, "");
			if (queryResult.moveToFirst()) {
				FormBuilder b=new FormBuilder((Activity)layout.getContext(),layout);
				TableLayout tableLayout=b.addTableSection(layout.getResources().getString(R.string.Empfaenger));
				// Same layout as the sender section, built from columns 4 to 7.
				b.addThreeLabelRows(tableLayout, queryResult.getStringAt(4), queryResult.getStringAt(5), queryResult.getStringAt(6)+" "+queryResult.getStringAt(7));
			}
			queryResult.close();
	
		} else if (parts[1].equals("S")) {
				//Sendung
				FormBuilder b=new FormBuilder((Activity)layout.getContext(),layout);
				TableLayout tableLayout=b.addTableSection(layout.getResources().getString(R.string.Sendung));
				// value holds the message number that create set before calling showDetails.
				Auftraege.fillShipmentTable(value, layout.getContext(), tableLayout,
						false, false, null, false, false, null, null, false, true, null);
		} else if (parts[1].equals("N")) {
			//Auftragsnummer
			QueryResult queryResult=JobDatabase.queryTableFull("job", Auftraege.jobColumns, messageSelection(), null, null, null, "");
			if (queryResult.moveToFirst()) {
				FormBuilder b=new FormBuilder((Activity)layout.getContext(),layout);
				TableLayout tableLayout=b.addTableSection(layout.getResources().getString(R.string.Auftragsnummer));
				// Column 8 of the job row is the text shown centred under the order-number
				// heading.
				TextView tv=b.addTextView(tableLayout, queryResult.getStringAt(8));
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setContentDescription(getKeyPrefix()+"ANR");
			}
			queryResult.close();
		} else if (parts[1].equals("T")) {
			// parts[2] must be an integer status id. A missing or non-numeric token throws, and
			// create reports the error.
			int id=Integer.parseInt(parts[2]);
			String header=JobDatabase.getStatusText(id, 1);
			String mitteilungsText=JobDatabase.getStatusText(id, 4);
			final FormBuilder b=new FormBuilder((Activity) layout.getContext(),layout);
			final TableLayout section=b.addTableSection(header);
			final TextView tv=b.addTextView(section, mitteilungsText);
			tv.setContentDescription(getKeyPrefix()+"Text");
		} else {
			// Any other code throws, so create logs and reports the definition.
			throw new Exception("Workflowfehler nicht gefunden");
		}
	}
	
	private String messageSelection() {
		// sqlEscapeString quotes and escapes the number before it goes into the WHERE clause.
		return "MessageNummer="+DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	@Override
	public String getType() {
		return "-";
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void saveState(Bundle b) {
	}

	@Override
	public String getValue() {
		return null;
	}
}
