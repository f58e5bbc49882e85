/*
 * Activity that builds a form from the comma-separated "dialog" extra, one FormField per entry,
 * and hands the entered values back through a file in app-private storage instead of through the
 * result intent. onCreate deletes any earlier customdialog-kv.txt and restores each field from the
 * saved bundle when there is one. onBtnOK validates the fields, writes a "|position~type~value"
 * record for each field whose type is not "-", and sets RESULT_OK; callers then read the text with
 * readSavedValues. Cancel and back only release the fields, so the file deleted at start is not
 * written again.
 */
package de.pridevex.android.AMSMobile;

import ais.workflow.FormField;
import app2.ModuleManager;
import app2.AppUtils;
import ais.log.Logger;

import app.tools.GlobalApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Activity, die einen aus einer Dialogdefinition erzeugten Maskendialog anzeigt.
 */
public class customdialog extends android.support.v7.app.AppCompatActivity
{
    public static Logger log = ModuleManager.getInstance().createLogger("customdialog::");
    LinearLayout container;
    ArrayList<FormField> fields = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MainFrame.applyLocale(this);
        if (GlobalApp.isSmallScreen())
        {
            // Fensterloses Design
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customdialog);

        container = (LinearLayout) findViewById(R.id.llCustomLayout);
        // FormField.counter is static and shared, so it is reset here, before this dialog's fields
        // are created.
        FormField.counter = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            try
            {
                //Alte Übergabefelder löschen
                File f = new File(GlobalApp.appContext.getFilesDir(), "customdialog-kv.txt");
                if (f.exists())
                    f.delete();

                String dialogDescr = (String) extras.get("dialog");
                log.logDebug("dialogdefinition: " + dialogDescr);
                // Each comma-separated part becomes one FormField, in order, and each receives the
                // MessageNummer extra. A missing "dialog" extra throws here, is logged, and leaves
                // the form empty.
                String[] defs1 = dialogDescr.split(",");
                String ams = (String) extras.get("MessageNummer");
                for (String s : defs1)
                {
                    FormField e = FormField.create(container, s, ams);
                    fields.add(e);

                    //Eventuell früher gespeicherten Inhalt laden
                    if (savedInstanceState != null)
                        e.restoreState(savedInstanceState);
                }
            } catch (Exception e)
            {
                log.logDebugException("init", e);
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        releaseFields();
        super.onBackPressed();
    }


    /**
     * Returns an empty string when the file does not exist; that case is also reported to
     * Crashlytics.
     */
    public static String readSavedValues(Context c)
    {

        return readFile(c, "customdialog-kv.txt");
    }

    /**
     * The lines are joined without their separators, so a multi-line file comes back as one line.
     * Any read error yields an empty string.
     */
    public static String readFile(Context c, String filename)
    {

        String ret = "";

        InputStream inputStream;
        try
        {
            inputStream = c.openFileInput(filename);

            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e)
        {
            log.logDebugException("File not found", e);
            Crashlytics.logException(e);
        } catch (IOException e)
        {
            log.logDebugException("Can not read file", e);
            Crashlytics.logException(e);
        }

        return ret;
    }

    /**
     *
     * @param requestCode
     *            Die Nummer die von startActivityForResult kam.
     * @param resultCode
     *            RESULT_OK or RESULT_CANCELED.
     * @param data
     *            der zurückgegebene Intent.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every field receives every result, and a failure in one field is caught so the others
        // still get it.
        for (FormField formField : fields)
        {
            try
            {
                formField.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e)
            {
                log.logDebugException("onActivityResult", e);
                Crashlytics.logException(e);
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        for (FormField formField : fields)
        {
            try
            {
                // Each field writes its own state into the bundle; onCreate reads it back through
                // restoreState.
                formField.saveState(outState);
            } catch (Exception e)
            {
                log.logDebugException("onSaveInstanceState", e);
                Crashlytics.logException(e);
            }
        }
        super.onSaveInstanceState(outState);
    }

    public void onBtnOK(View v)
    {
        // The first invalid field shows its error and stops the save. An exception while
        // validating is only logged, and that field counts as valid.
        for (FormField formField : fields)
        {
            try
            {
                if (!formField.isValid())
                {
                    AppUtils.showMessage(formField.getErrorMessage(), this);
                    return;
                }
            } catch (Exception e)
            {
                log.logDebugException("validate", e);
                Crashlytics.logException(e);
            }
        }

        StringBuilder sb = new StringBuilder();
        // Example: a field at position 2 with type "T" and value "abc" adds "|2~T~abc". onDestroy
        // is called on every field, including those of type "-".
        for (FormField formField : fields)
        {
            String key = "";
            try
            {
                if(!formField.getType().equals("-"))
                {
                    key = String.valueOf(formField.getPosition());
                    sb.append("|").append(key).append("~").append(formField.getType()).append("~")
                            .append(formField.getValue());
                }

                formField.onDestroy();
            } catch (Exception e)
            {
                log.logDebugException("validate", e);
                Crashlytics.setString("KEY", key);
                Crashlytics.logException(e);
                Crashlytics.setString("KEY", null);
            }
        }

        customdialog.log.logInfo("return: " + sb.toString());

        // Dann alles very simple in ein file
        File filesDir = GlobalApp.appContext.getFilesDir();
        File f = new File(filesDir, "customdialog-kv.txt");
        // The earlier file is removed before the new contents are written with MODE_PRIVATE.
        if (f.exists())
            f.delete();

        try
        {
            FileOutputStream fos = container.getContext().openFileOutput("customdialog-kv.txt",
                    Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(sb.toString());

            outputStreamWriter.close();
        } catch (IOException e)
        {
            log.logDebugException("File write failed", e);
            Crashlytics.logException(e);
        }

        // The result is the starting intent unchanged; the values travel only through the file.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Calls onDestroy on every field, catching each failure so the rest still run, and tags the
     * report with the failing field's position.
     */
    void releaseFields()
    {
        for (FormField formField : fields)
        {
            String key = "";
            try
            {
                key = String.valueOf(formField.getPosition());
                formField.onDestroy();
            } catch (Exception e)
            {
                log.logDebugException("validate", e);
                Crashlytics.setString("KEY", key);
                Crashlytics.logException(e);
                Crashlytics.setString("KEY", null);
            }
        }
    }

    public void onBtnAbbrechen(View v)
    {
        releaseFields();
        finish();
    }

}
