/*
 * Lets the user pick a photo status from a list dialog and then starts the LkwFoto activity for
 * it. showPhotoDialog fills an ArrayAdapter from loadPhotoStatuses, which reads type-5 master-data
 * rows whose svText is S, A or F plus one character, and filters them by whether a message number
 * is given and whether an end status is being photographed. The list shows each entry's toString,
 * its status name. The tapped entry goes to openPhotoActivity, which turns its fields into intent
 * extras.
 */
package de.pridevex.android.AMSMobile;

import app.database.JobDatabase;
import app.database.QueryResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.util.ArrayList;

public class PhotoDialogs {

    /**
     * One selectable status: the database id, its display text, the one-letter type taken from
     * svText, and a variant number.
     */
    private static class PhotoStatus {
        private int statusId;
        private String statusName;
        private String statusType;
        private int variant;

        public PhotoStatus(int statusId, String statusName, String statusType, int variant) {
            this.statusId = statusId;
            this.statusName = statusName;
            this.statusType = statusType;
            this.variant = variant;
        }

        @Override
        public String toString() {
            return statusName;
        }

        public int getStatusId() { return statusId; }

        public String getStatusName() { return statusName; }

        public String getStatusType() { return statusType; }

        public int getVariant() { return variant; }

    }

    public static void showPhotoDialog(final Activity activity, final String messageNumber, final boolean endStatus) {

        // The status query runs here, on the calling thread, before the dialog is built.
        final ArrayAdapter<PhotoStatus> aa = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, loadPhotoStatuses(messageNumber, endStatus));

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(activity.getResources().getString(R.string.Foto));
        dlg.setAdapter(aa, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PhotoStatus ps = aa.getItem(which);
                openPhotoActivity(activity, ps, messageNumber, endStatus);
            }
        });

        AlertDialog d = dlg.create();
        d.show();
    }

    private static ArrayList<PhotoStatus> loadPhotoStatuses(String messageNumber, boolean endStatus) {

        ArrayList<PhotoStatus> photoStatusList = new ArrayList<>();
        // In LIKE, '_' matches exactly one character, so every row found has a two-character
        // svText such as 'S2'.
        QueryResult c = JobDatabase.rawQuery2("SELECT statusid, svText FROM stammdaten WHERE typ=5 AND (svText LIKE 'S_' OR svText LIKE 'A_' OR svText LIKE 'F_')");

        if (c.moveToFirst()) {
            do {
                int id = c.getIntAt(c.getColumnIndex("statusid"));
                String statusName = JobDatabase.getStatusText(id, 1);
                String svTxt = c.getStringAt(c.getColumnIndex("svText"));
                // The type is the first character. Variant defaults to 1 and, for two characters,
                // is the second one parsed as an integer, e.g. "A0" gives type A with variant 0.
                String statusType = svTxt.substring(0, 1);

                int variant = 1;
                if (svTxt.length() == 2)
                    variant = Integer.parseInt(svTxt.substring(1));

                PhotoStatus ps = new PhotoStatus(id, statusName, statusType, variant);

                // Without a message number only F entries pass. Then, with endStatus false, S
                // entries are dropped. With a message number this gives A and F when endStatus is
                // false, and S, A and F when it is true.
                if ((messageNumber != null) || (statusType.compareTo("F") == 0)) {
                    if (endStatus == false) {
                        if (statusType.compareTo("S") != 0)
                            photoStatusList.add(ps);
                    } else
                        photoStatusList.add(ps);
                }

            } while (c.moveToNext());
        }
        else {
            //Config-Exception in stammdaten
            Crashlytics.logException(new Exception("ConfigUnvollstaendig:Fotostatus"));
        }
        // With no rows the missing configuration is reported to Crashlytics and the returned list
        // is empty.
        c.close();

        return photoStatusList;
    }

    private static void openPhotoActivity(final Activity activity, final PhotoStatus ps, final String messageNumber, final boolean endStatus) {
        int statusId = ps.getStatusId();
        String statusName = ps.getStatusName();
        String statusType = ps.getStatusType();
        int variant = ps.getVariant();

        Intent aktivFoto = new Intent(activity, LkwFoto.class);
        // The status id travels as a String extra, not as an int.
        aktivFoto.putExtra("statusid", String.valueOf(statusId));
        aktivFoto.putExtra("statusname", statusName);
        aktivFoto.putExtra("statustyp", statusType);
        aktivFoto.putExtra("endstatusfoto", endStatus);

        // Variant 0 adds bemerkungsfeld=false, variant 2 adds zusatztextpflicht=true, and variant
        // 1 adds neither.
        if (variant == 0)
            aktivFoto.putExtra("bemerkungsfeld", false);

        if (variant == 2)
            aktivFoto.putExtra("zusatztextpflicht", true);

        // Only S and A types carry the message number, matching the filter that lets F entries
        // through without one.
        if ((statusType.compareTo("S") == 0) || (statusType.compareTo("A") == 0))
            aktivFoto.putExtra("messagenummer", messageNumber);

        activity.startActivity(aktivFoto);
    }
}
