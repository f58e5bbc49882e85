/*
 * Runs a container checklist of eight items, each marked OK or defective with an optional remark,
 * plus a yes/no for the inspection badge and an inspector name. OnButtonOk rejects incomplete or
 * contradictory input one problem at a time through a message dialog. Otherwise it builds one
 * '#'-separated text record and enqueues it as a DataMessage, then finishes. Cancelling opens the
 * rejection dialog activity for the same container and finishes this one. The container number
 * arrives in the starting intent and is reused both in the record and for the rejection dialog.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.tools.GlobalApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.Date;

public class uvv extends android.support.v7.app.AppCompatActivity {

    /**
     * Stays "" until onCreate reads the intent extra.
     */
    String containerNumber = "";
    String remark = "";
    /**
     * Holds at most one validation message, dismissed before a new check and in onDestroy so no
     * dialog outlives the activity.
     */
    AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uvv);
        // The keyboard stays hidden at start so the first view is the radio buttons, not a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle extras = getIntent().getExtras();

        // The starting intent must carry extras; the value under "Containernr" is shown here and
        // later sent in the record.
        containerNumber = extras.getString("Containernr");
        ((TextView) findViewById(R.id.textViewContainernummer)).setText(containerNumber);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    public void OnButtonOk(View view) {
        // Closes a message left from an earlier tap before validating again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView1);
        EditText editTextSchweisnaehte = (EditText)findViewById(R.id.EditTextSchweisnaehte);
        EditText editTextAufnahmebuegel = (EditText)findViewById(R.id.EditTextAufnahmebuegel);
        EditText editTextVerriegelungsoesen = (EditText)findViewById(R.id.EditTextVerriegelungsoesen);
        EditText editTextDeckel = (EditText)findViewById(R.id.EditTextDeckel);
        EditText editTextVerschluesse = (EditText)findViewById(R.id.EditTextVerschluesse);
        EditText editTextZustand = (EditText)findViewById(R.id.EditTextZustand);
        EditText editTextLadesicherung = (EditText)findViewById(R.id.EditTextLadesicherung);
        EditText editTextAusruestung = (EditText)findViewById(R.id.EditTextAusruestung);
        RadioButton radioButtonSchweisnaehteOK = (RadioButton)findViewById(R.id.RadioButtonSchweisnaehteOK);
        RadioButton radioButtonAufnahmebuegelOK = (RadioButton)findViewById(R.id.RadioButtonAufnahmebuegelOK);
        RadioButton radioButtonVerriegelungsoesenOK = (RadioButton)findViewById(R.id.RadioButtonVerriegelungsoesenOK);
        RadioButton radioButtonDeckelOK = (RadioButton)findViewById(R.id.RadioButtonDeckelOK);
        RadioButton radioButtonVerschluesseOK = (RadioButton)findViewById(R.id.RadioButtonVerschluesseOK);
        RadioButton radioButtonZustandOK = (RadioButton)findViewById(R.id.RadioButtonZustandOK);
        RadioButton radioButtonLadesicherungOK = (RadioButton)findViewById(R.id.RadioButtonLadesicherungOK);
        RadioButton radioButtonAusruestungOK = (RadioButton)findViewById(R.id.RadioButtonAusruestungOK);
        RadioButton radioButtonPlaketteJa = (RadioButton)findViewById(R.id.RadioButtonPlaketteJa);
        RadioButton radioButtonSchweisnaehteMangel = (RadioButton)findViewById(R.id.RadioButtonSchweisnaehteMangel);
        RadioButton radioButtonAufnahmebuegelMangel = (RadioButton)findViewById(R.id.RadioButtonAufnahmebuegelMangel);
        RadioButton radioButtonVerriegelungsoesenMangel = (RadioButton)findViewById(R.id.RadioButtonVerriegelungsoesenMangel);
        RadioButton radioButtonDeckelMangel = (RadioButton)findViewById(R.id.RadioButtonDeckelMangel);
        RadioButton radioButtonVerschluesseMangel = (RadioButton)findViewById(R.id.RadioButtonVerschluesseMangel);
        RadioButton radioButtonZustandMangel = (RadioButton)findViewById(R.id.RadioButtonZustandMangel);
        RadioButton radioButtonLadesicherungMangel = (RadioButton)findViewById(R.id.RadioButtonLadesicherungMangel);
        RadioButton radioButtonAusruestungMangel = (RadioButton)findViewById(R.id.RadioButtonAusruestungMangel);
        RadioButton radioButtonPlaketteNein = (RadioButton)findViewById(R.id.RadioButtonPlaketteNein);
        EditText editTextName = (EditText)findViewById(R.id.EditTextName);

        // Checks run in form order and stop at the first unanswered item, which is both reported
        // and scrolled into view; each item needs one of its two radio buttons.
        if ((!radioButtonSchweisnaehteOK.isChecked()) && (!radioButtonSchweisnaehteMangel.isChecked())) {
            dialog = AppUtils.showMessage("Sind die Schweißnähte der tragenden Teile ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewSchweisnaehte).getTop());
            return;
        }

        if ((!radioButtonAufnahmebuegelOK.isChecked()) && (!radioButtonAufnahmebuegelMangel.isChecked())) {
            dialog = AppUtils.showMessage("Sind die Aufnahmebügel / Bolzen ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewAufnahmebuegel).getTop());
            return;
        }

        if ((!radioButtonVerriegelungsoesenOK.isChecked()) && (!radioButtonVerriegelungsoesenMangel.isChecked())) {
            dialog = AppUtils.showMessage("Sind die Verriegelungsösen ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewVerriegelungsoesen).getTop());
            return;
        }

        if ((!radioButtonDeckelOK.isChecked()) && (!radioButtonDeckelMangel.isChecked())) {
            dialog = AppUtils.showMessage("Sind die Deckel / Türen ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewDeckel).getTop());
            return;
        }

        if ((!radioButtonVerschluesseOK.isChecked()) && (!radioButtonVerschluesseMangel.isChecked())) {
            dialog = AppUtils.showMessage("Sind die Verschlüsse ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewVerschluesse).getTop());
            return;
        }

        if ((!radioButtonZustandOK.isChecked()) && (!radioButtonZustandMangel.isChecked())) {
            dialog = AppUtils.showMessage("Ist der Allgemeine Zustand ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewZustand).getTop());
            return;
        }

        if ((!radioButtonLadesicherungOK.isChecked()) && (!radioButtonLadesicherungMangel.isChecked())) {
            dialog = AppUtils.showMessage("Ist die Ladungssicherung ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewLadungssicherung).getTop());
            return;
        }

        if ((!radioButtonAusruestungOK.isChecked()) && (!radioButtonAusruestungMangel.isChecked())) {
            dialog = AppUtils.showMessage("Ist die Ausrüstung ok?", this);
            scrollView.scrollTo(0, findViewById(R.id.TextViewAusruestung).getTop());
            return;
        }

        // Unlike the item checks, this one does not scroll.
        if ((!radioButtonPlaketteJa.isChecked()) && (!radioButtonPlaketteNein.isChecked())) {
            dialog = AppUtils.showMessage("Wurde die Plakette erteilt?", this);
            return;
        }

        // Only the first five items block a "yes" for the badge. For example, a defective lid with
        // "yes" is refused, while a defective general condition with "yes" passes.
        if (radioButtonPlaketteJa.isChecked() && (radioButtonSchweisnaehteMangel.isChecked() || radioButtonAufnahmebuegelMangel.isChecked() ||
                radioButtonVerriegelungsoesenMangel.isChecked() || radioButtonDeckelMangel.isChecked() || radioButtonVerschluesseMangel.isChecked())) {
            dialog = AppUtils.showMessage("Prüfplakette darf nicht erteilt werden, da Mängel der Kategorie A vorhanden sind!", this);
            return;
        }

        // Only an empty name is refused; a single space has length 1 and passes.
        if (editTextName.getText().toString().length() == 0) {
            dialog = AppUtils.showMessage("Bitte Namen eingeben.", this);
            return;
        }

        // The record header is the app's message prefix followed by "$AISUVV".
        String messageText = AppUtils.getInstance().getMessagePrefix() + "$AISUVV";
        Date deviceTime = AppUtils.now();

        // Field order: header, container, timestamp, badge, then a status and remark pair for each
        // of the eight items, then the name, ending with a trailing '#'. That is 21 fields.
        // Because validation ensures one button per item is checked, "NOK" always means the defect
        // button was chosen.
        String s = messageText + "#";
        s = s + containerNumber;
        s = s + "#";
        s = s + AppUtils.DateFormatter2.format(deviceTime);
        s = s + "#";
        s = s + (radioButtonPlaketteJa.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + (radioButtonSchweisnaehteOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        // Any '#' in free text becomes a space, e.g. "a#b" becomes "a b", so the field count stays
        // fixed for whoever splits the record.
        s = s + editTextSchweisnaehte.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonAufnahmebuegelOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextAufnahmebuegel.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonVerriegelungsoesenOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextVerriegelungsoesen.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonDeckelOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextDeckel.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonVerschluesseOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextVerschluesse.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonZustandOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextZustand.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonLadesicherungOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextLadesicherung.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + (radioButtonAusruestungOK.isChecked() ? "OK" : "NOK");
        s = s + "#";
        s = s + editTextAusruestung.getText().toString().replace('#',  ' ');
        s = s + "#";
        s = s + editTextName.getText().toString().replace('#',  ' ');
        s = s + "#";

        // The record is handed to the MessageQueue singleton. The activity then finishes without
        // setting a result.
        MessageQueue.getInstance().enqueue(new DataMessage(s));

        finish();
    }

    /**
     * Starts the rejection dialog from GlobalApp.appContext. Starting an activity from an
     * application context requires FLAG_ACTIVITY_NEW_TASK. The extras pass the container number, a
     * title, empty text, one button label and a flag that turns on the text box.
     */
    static public void startRejectionDialog(String containerNumber, Context context) {
        Intent intent = new Intent(GlobalApp.appContext, DialogActivityUvvAblehnen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Containernr",containerNumber);
        intent.putExtra("Title","Ablehngrund:");
        intent.putExtra("Text", "");
        intent.putExtra("Button1", "OK");
        intent.putExtra("TextBoxOn", "1");
        GlobalApp.appContext.startActivity(intent);
    }

    public void OnButtonAbbrechen(View view) {
        // The rejection dialog takes over for this container, and this checklist closes without
        // sending a record.
        uvv.startRejectionDialog(containerNumber, getParent());
        finish();
    }

    /**
     * Back does nothing, so the screen closes only through a valid OK or through cancel.
     */
    @Override
    public void onBackPressed()
    {
        // nix
    }

}
