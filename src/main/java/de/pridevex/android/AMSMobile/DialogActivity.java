package de.pridevex.android.AMSMobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.AMSMobileDemo.R;

// Universeller Dialog mit optionaler Übergabe von Buttontexten und einem
//  optionalen Texte-Feld

public class DialogActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainFrame.applyLocale(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialogactivity);

		Bundle bundle = getIntent().getExtras();
		
		// Titel setzen
		setTitle(bundle.getString("Title"));
		
		// Info-Text übernehmen
		TextView textViewDialogText = (TextView) findViewById(R.id.TextViewDialogText);
		textViewDialogText.setText(bundle.getString("Text"));
		textViewDialogText.setContentDescription("text");
		
		// Button 1 beschriften
		Button buttonDialog01 = (Button) findViewById(R.id.ButtonDialog01);
		buttonDialog01.setText(bundle.getString("Button1"));
		buttonDialog01.setContentDescription("button1");
		
		// Button 2 beschriften (wenn übergeben)
		Button buttonDialog02 = (Button) findViewById(R.id.ButtonDialog02);
		
		String s = bundle.getString("Button2");
		if(s == null || s.length() == 0)
			buttonDialog02.setVisibility(View.GONE);
		else {
			buttonDialog02.setText(bundle.getString("Button2"));
			buttonDialog02.setContentDescription("button2");
		}
		
		// EditText ausblenden, wenn kein "TextBoxOn" übergeben wird
		if(bundle.getString("TextBoxOn") == null)
		{
			findViewById(R.id.EditTextDialogActivity).setVisibility(View.GONE);
		}
		
	}

	@Override
	// Alle Touch-Events unterdrücken
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
    // Button 1 gedrückt
	public void OnButton1(View v) {
		// wird in abgeleiteten Dialogen überschrieben
	}
	
    // Button 2 gedrückt
	public void OnButton2(View v) {
		// wird in abgeleiteten Dialogen überschrieben
	}
}
