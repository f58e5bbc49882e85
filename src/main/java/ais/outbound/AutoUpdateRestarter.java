/*
 * Runs on a worker thread to hand an app update over to the de.ais.android.center package. It
 * first gives outgoing messages time to leave the MessageQueue: 2 seconds, then 2 more if the
 * queue is empty or 30 if not, with no recheck afterwards. Then it starts that package's main
 * activity with the update path attached.
 */
package ais.outbound;

import app2.ModuleManager;
import app.tools.GlobalApp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class AutoUpdateRestarter implements Runnable {

    String updatePath;

    public AutoUpdateRestarter(String path) {
        updatePath = path;
    }
    public void run() {
        try {
             //warte bis alle Msg übertragen wurden
            Thread.sleep(2000);
            int msl = MessageQueue.getInstance().getMessageCount();
            if (msl==0) {
                Log.i("AMS", "MSGCount = 0 -> wait 2sec" );
                Thread.sleep(2000);
            } else {
                Log.i("AMS", "MSGCount = "+msl+ " -> wait 30sec" );
                Thread.sleep(30000);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("AutoUpdate::", "RestartAisMobile", e);
        }
        try {
        //Explizit mit AIS:center verbinden
        Log.w("AMS", "Restart AIS CENTER");
        Intent intent3 = new Intent(Intent.ACTION_MAIN, null);
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent3.setPackage("de.ais.android.center");

        intent3.putExtra("updateAppPath", this.updatePath);

        // FLAG_ACTIVITY_NEW_TASK is required because an application context, not an activity,
        // starts it. A missing package raises ActivityNotFoundException, which is only logged.
        GlobalApp.appContext.startActivity(intent3);
        } catch (ActivityNotFoundException ex){
            Log.i("AMS","Kein AIS:center installiert");
        }

    }
}
