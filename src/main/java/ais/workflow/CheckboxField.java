/*
 * Yes/no form field. It builds a titled table section holding one unlabelled checkbox and reports
 * its state as "1" or "0". getValue and the saved-state bundle both use this string under the
 * field's key prefix, and the field never fails validation.
 */
package ais.workflow;

import app.database.JobDatabase;
import app.tools.FormBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;

public class CheckboxField extends FormField {
	CheckBox checkbox;
	
	protected CheckboxField(LinearLayout layout, int statusID, String[] args) {
		super(layout,statusID,args);
		FormBuilder b=new FormBuilder((Activity) layout.getContext(), layout);
		TableLayout tableLayout=b.addTableSection(JobDatabase.getStatusText(statusID,1));
		// The listener does nothing, because the state is only read when getValue or saveState is
		// called.
		checkbox=b.addCheckBox(tableLayout, "", false, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		checkbox.setContentDescription(getKeyPrefix()+"Checkbox");
	}

	@Override
	public String getValue() {
		return  checkbox.isChecked()?"1":"0";
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		// The bundle must hold a string under the key prefix, since equals is called on it. Any
		// value other than "1" leaves the box unchecked.
		if (savedInstanceState.getString(getKeyPrefix()).equals("1")) {
			checkbox.setChecked(true);
		} else {
			checkbox.setChecked(false);
		}
	}

	@Override
	public String getType() {
		return "Y";
	}
	
	@Override
	public void saveState(Bundle b) {
		b.putString(getKeyPrefix(), getValue());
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
