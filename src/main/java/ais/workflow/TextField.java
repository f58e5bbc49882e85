/*
 * Shows a labelled EditText whose text is the field value. The field is required when params[0]
 * contains "R", and then an empty text fails with an error on the EditText. Saved state is the raw
 * text under the key prefix.
 */
package ais.workflow;

import app.database.JobDatabase;
import app.tools.FormBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import de.AMSMobileDemo.R;

public class TextField extends FormField {

	protected EditText editText;
	protected FormBuilder builder;
	String[] params;
	String errorMessage = "";

	public TextField(LinearLayout c, int index, String[] params) {
		super(c, index, params);
		this.params = params;
		builder = new FormBuilder((Activity) c.getContext(), c);
		TableLayout tl = builder.addTableSection(JobDatabase.getStatusText(
				index, 1));
		editText = builder.addEditText(tl, "");
		String contentdescription = getKeyPrefix() + "EditText";
		editText.setContentDescription(contentdescription);
	}

	@Override
	public String getValue() {
		return editText.getText().toString();
	}

	@Override
	public boolean isValid() {
		// Without "R" any text, including empty, is valid and any earlier error is cleared below.
		if (!(params[0].contains("R"))) {// optional
			// return always true
		} else {
			// not optional

			if (editText.getText().toString().length() == 0) {// empty
				errorMessage = editText.getResources().getString(
						R.string.TextEingeben);
				editText.setError(errorMessage);
				return false;
			}
		}
		// clear old error
		editText.setError(null);
		errorMessage = "";
		return true;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		String value = savedInstanceState.getString(getKeyPrefix());
		editText.setText(value);
	}

	@Override
	public void saveState(Bundle savedInstanceState) {
		savedInstanceState.putString(getKeyPrefix(), getValue());
	}

	@Override
	public String getType() {
		return "T";
	}

}
