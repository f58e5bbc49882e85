/*
 * Lists the key/value pairs read from the CAN bus handler as label/value rows in one untitled
 * table section. onCreate takes value 1 from ModuleManager's CAN bus handler, casts it to a string
 * map and adds one row per key, logging the count and each pair. With no handler or a null value,
 * only the header is shown. Any exception is caught and printed, so the form stays as far as it
 * was built.
 */
package de.pridevex.android.AMSMobile;

import app2.ConnectionCallbacks;
import app2.ModuleManager;
import ais.log.Logger;
import app.tools.FormBuilder;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * CAN bus settings form
 * Displays the values read from the CAN bus.
 */
public class CANbusSettings extends android.support.v7.app.AppCompatActivity {

    LinearLayout settingsLayout;
    FormBuilder tableHelper = null;

    /**
     * Static, so the first instance creates the logger and every later instance reuses it.
     */
    static Logger logger;

    /**
     * See Activity api
     * @param savedInstanceState See Activity api
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.vieweinstellung);

            if (logger == null)
                logger = ModuleManager.getInstance().createLogger("CANSettings::");

            TextView textViewSendungsbearbeitung = (TextView) findViewById(R.id.TextViewSendungsbearbeitung);
            textViewSendungsbearbeitung.setText("CAN " + getResources().getString(R.string.Einstellungen));
            settingsLayout = (LinearLayout) findViewById(R.id.LinearLayoutEinstellungen);
            if (tableHelper == null) {
                tableHelper = new FormBuilder(this, settingsLayout);
            }
            ConnectionCallbacks.ConnectionHandler h = ModuleManager.getInstance().getCanBus();
            if (h != null) {
                Object o = h.getValue(1);
                if (o != null) {
                    // Unchecked cast: a value that is not a Map throws here, and the catch leaves
                    // only the header.
                    Map<String, String> m = (Map<String, String>) o;

                    Set<String> ids = m.keySet();
                    logger.logInfo(Integer.toString(ids.size()));

                    Iterator<String> it = m.keySet().iterator();
                    TableLayout table = tableHelper.addTableSection("");
                    while (it.hasNext()) {
                        String s = it.next();
                        // A null map value makes toString throw, and the catch ends the loop, so
                        // the remaining rows are not added.
                        o = m.get(s);
                        logger.logInfo(s + "-" + o.toString());
                        tableHelper.addLabelValueRow(table, s, o.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
