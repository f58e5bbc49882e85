/*
 * Lets the user compose a text message, stores it as a sent row in the Nachrichten table and
 * queues it for transmission. The intent may prefill the text through "text", or, only when "text"
 * is absent, supply a "pretext" that becomes the title and is put before the typed text.
 * saveMessage writes the row first because its new id goes into the outbound record.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.database.JobDatabase;
import app.tools.GlobalApp;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import de.AMSMobileDemo.R;

import java.util.Date;

public class NeueNachricht extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    Button sendButton;
    /**
     * Stays empty unless the "pretext" extra was given.
     */
    String pretext ="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);
        if (GlobalApp.isSmallScreen())
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neuenachricht);

        sendButton = (Button) findViewById(R.id.ButtonSenden);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        sendButton.setOnClickListener(this);
        EditText et =(EditText) findViewById(R.id.EditTextNeuerText);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);

        Bundle b = getIntent().getExtras();
        if (b != null)
            if (b.containsKey("text"))
                et.setText(b.getString("text"));
            else if (b.containsKey("pretext")) {
                pretext = b.getString("pretext");
                setTitle(pretext);
            }
    }


    @Override
    public void onClick(View v) {

        if (v == sendButton) {
            EditText et = (EditText) findViewById(R.id.EditTextNeuerText);
            String text = et.getText().toString();

            if (text.length() > 0) {
                if((pretext != null) & (pretext.length()>0)){
                    text = String.format("%1$s: %2$s", pretext, text);
                }
                NeueNachricht.saveMessage(text);

                finish();
            } else
                AppUtils.showMessage(R.string.LeereNachricht, this);
        }

    }

    /**
     * Inserts a row with received and viewed set to 0. It then builds a '#'-separated record: the
     * prefix, "$AISPTM", the fixed field 0000, the text, the new row id, the ISO time and a
     * closing '#'. Each '#' in the text becomes a space so the text cannot split fields: "a#b" is
     * sent as "a b", while the stored row keeps "a#b". The record is enqueued and pending data is
     * pushed out at once.
     */
    public static void saveMessage(String text) {
        Date currentDate = AppUtils.now();
        ContentValues initialValues = new ContentValues();
        initialValues.put("viewed", 0);
        initialValues.put("svText", text);
        initialValues.put("received", 0);
        initialValues.put("svDatum", AppUtils.DateFormatter2.format(currentDate));
        long id = JobDatabase.insertMessageRecord(initialValues);
        String msg = AppUtils.getInstance().getMessagePrefix();
        msg += "$AISPTM#0000#";
        msg += text.replace("#", " ");
        msg += "#";
        String no = Long.toString(id);
        msg += no;
        msg += "#";
        msg += AppUtils.isoFormatter.format(currentDate);
        msg += "#";
        MessageQueue.getInstance().enqueue(new DataMessage(msg));


        MessageSender.sendPending();
    }
}
