/*
 * Builds a labelled Spinner whose entries are status ids listed in params[1] and turns the chosen
 * entry into a numeric code. Each entry is a RangeValue whose start holds the id; blank entries
 * have an empty start and act as "nothing selected". isValid rejects a blank choice when params
 * carries "R", showing the error on a hidden text view. Saved state is the selected position, not
 * the code.
 */
package ais.workflow;

import app2.AppUtils;
import app.database.JobDatabase;
import app.tools.FormBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class SpinnerField extends FormField {

	private String errorMessage = "";
	LinearLayout container;
	TableLayout rowLayout;
	Spinner spinner;
	TextView errorView;

	protected SpinnerField(LinearLayout c, int index, String[] params) {
		super(c, index, params);
		container = c;
		FormBuilder builder = new FormBuilder((Activity) c.getContext(), c);
		rowLayout = builder.addTableSection(JobDatabase
				.getStatusText(index, 1));

		spinner = builder.addSpinner(rowLayout, (Activity) c.getContext());
		String contentdescription = getKeyPrefix() + "Spinner";
		spinner.setContentDescription(contentdescription);
		// add entries to spinner
		String[] entries = params[1].split("#");
		RangeValue[] values = new RangeValue[entries.length];
		int i = 0;
		for (String entry : entries) {
			String text = "";
			String code = "";
			String[] token = entry.split("\\@");
			// Only a single non-empty token becomes a real entry, and it must parse as an int; any
			// other form gives a blank entry.
			if (token.length == 1 && token[0].length() > 0) {
				int id = Integer.parseInt(token[0]);
				text = JobDatabase.getStatusText(id, 1);
				code = token[0];
			}
			values[i++] = new RangeValue(text, "", code, "");

		}
		ArrayAdapter<RangeValue> spinnerArrayAdapter = new ArrayAdapter<RangeValue>(
				c.getContext(), android.R.layout.simple_spinner_item, values);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(spinnerArrayAdapter);

		errorView = builder.addTextView(rowLayout, "");
		// Height 0 keeps the error view hidden until isValid raises it to 100, and a later pass
		// sets it back to 0.
		errorView.setMaxHeight(0);
	}

	@Override
	public String getValue() {
		RangeValue rv = (RangeValue) spinner.getSelectedItem();
		String value = "0";
		int id = 0;
		// Codes below 100000 are offset by 100000: code "7" gives "100007", "123456" stays, and a
		// blank entry gives "0".
		if (rv.getStart() != null && rv.getStart().length() > 0) {
			id = Integer.parseInt(rv.getStart());
			if (id < 100000)
				id += 100000;
			value = String.valueOf(id);
		}
		return value;
	}

	@Override
	public boolean isValid() {

		if (parts[0].contains("R")) {
			RangeValue rv = (RangeValue) spinner.getSelectedItem();
			if (rv.getStart() == null || rv.getStart().length() == 0) {
				errorMessage = spinner.getResources().getString(
						R.string.bitteelementauswählen);
				errorView.setMaxHeight(100);
				errorView.setError(errorMessage);
				AppUtils.signalError((Activity) container.getContext());
				((ScrollView) container.getParent()).scrollTo(0,
						rowLayout.getTop());
				return false;
			}

		}
		errorView.setError(null);
		errorView.setMaxHeight(0);
		errorMessage = "";
		return true;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// Restoring by position relies on params[1] listing the entries in the same order as when
		// the state was saved.
		int position = savedInstanceState.getInt(getKeyPrefix());
		spinner.setSelection(position);

	}

	@Override
	public void saveState(Bundle savedInstanceState) {
		savedInstanceState.putInt(getKeyPrefix(),
				spinner.getSelectedItemPosition());
	}

	@Override
	public String getType() {
		return "c";
	}

}
