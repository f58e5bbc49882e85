/*
 * Configures the shared NaviClient base for one navigation service. It supplies the service
 * package and action, takes the secondary package from the app settings, uses message argument 2,
 * and reads its labels from string resources. Replies in onResult that carry a device id or a
 * version are stored in the default shared preferences. A flag that tells whether both values are
 * known is then recomputed, and an update is sent.
 */
package ais.tools.navigation;

import app2.AppSettings;
import ais.outbound.MessageSender;
import app.tools.GlobalApp;
import app.tools.NaviClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.AMSMobileDemo.R;

public class NaviServiceClient extends NaviClient {
    public NaviServiceClient(Context c) {
        super(c);
    }

    @Override
    protected String getSecondaryPackage() {
        return AppSettings.getInstance().getPtvPackageName();
    }

    @Override
    protected String getServicePackage() {
        return "de.ais.android.navigationservice.ptv";
    }

    @Override
    protected String getServiceAction() {
        return "de.ais.android.navigationinterface.MainService.PTV";
    }

    @Override
    protected int getMessageArg() {
        return 2;
    }

    @Override
    public String getLabel() {
        return GlobalApp.appContext.getString(R.string.NavigationMitPTV);
    }

    @Override
    public String getAltLabel() {
        return GlobalApp.appContext.getString(R.string.VorgegebeneRouteMitPTV);
    }

    @Override
    public String getNaviName() {
        return "PTV";
    }

    @Override
    protected void onResult(String res) {
        boolean update=false;
        // The prefix "DeviceId: " is ten characters long, so "DeviceId: 42" stores "42". The
        // prefix "Version: " is nine characters long and is cut off the same way.
        if (res.startsWith("DeviceId: ")) {
            String id = res.substring(10);
            PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext)
                    .edit().putString("PTVID", id).commit();
            update=true;
        } else if (res.startsWith("Version: ")) {
            String v = res.substring(9);
            PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext)
                    .edit().putString("PTVV", v).commit();
            update=true;
        }
        // Only a reply that stored a value triggers the flag refresh and the update message; every
        // other reply is ignored.
        if (update) {
            updateCalcNaviFlag();
            MessageSender.sendUpdate();
        }
    }

    public void updateCalcNaviFlag(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);
        // The default "-1" marks a missing value. The flag, stored under "CalcNaviInfos_" plus
        // getNaviName(), is true only when both the id and the version are stored and neither
        // equals "-1".
        if (sp.getString("PTVID", "-1").compareTo("-1") != 0
                && sp.getString("PTVV", "-1").compareTo("-1") != 0) {
            log.logDebug("Set CalcNaviInfos_"+getNaviName()+" auf true");
            sp.edit().putBoolean("CalcNaviInfos_"+getNaviName(), true).commit();
        }else{
            log.logDebug("Set CalcNaviInfos_"+getNaviName()+" auf false");
            sp.edit().putBoolean("CalcNaviInfos_"+getNaviName(), false).commit();
        }
    }
}
