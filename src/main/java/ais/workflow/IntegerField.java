package ais.workflow;

import android.text.InputType;
import android.widget.LinearLayout;

public class IntegerField extends TextField {

	public IntegerField(LinearLayout layout, int statusID, String[] args) {
		super(layout, statusID, args);
		// Digits only; no decimal point or sign flag.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setContentDescription(getKeyPrefix()+"Integer");
	}

	@Override
	public String getType() {
		return "I";
	}
}
