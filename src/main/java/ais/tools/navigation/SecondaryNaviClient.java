/*
 * Configures the shared NaviClient base for a second navigation service. It uses message argument
 * 1, a fixed service package and action, and labels from string resources. The secondary package
 * is the first of three candidate app packages found installed, checked in a fixed order.
 */
package ais.tools.navigation;

import app2.AppUtils;
import app.tools.GlobalApp;
import app.tools.NaviClient;

import android.content.Context;

import de.AMSMobileDemo.R;

public class SecondaryNaviClient extends NaviClient {
    /**
     * Null means the lookup has not run yet, and an empty string means no candidate is installed.
     * The result is kept for this instance's lifetime, so an app installed later is only seen by a
     * new client.
     */
    String cachedPackage = null;

    public SecondaryNaviClient(Context c) {
        super(c);
    }

    @Override
    protected String getSecondaryPackage() {
        // The installed-package checks run only on the first call.
        if (cachedPackage == null) {

            if (AppUtils.isPackageInstalled("com.brilabex.drive")) {
                cachedPackage = "com.brilabex.drive";
            } else if (AppUtils.isPackageInstalled("com.brilabex.truck")) {
                cachedPackage = "com.brilabex.truck";
            } else if (AppUtils.isPackageInstalled("com.brilabex.fleet")) {
                cachedPackage = "com.brilabex.fleet";
            } else {
                cachedPackage = "";
            }
        }
        return cachedPackage;
    }

    @Override
    protected int getMessageArg() {
        return 1;
    }

    @Override
    public String getLabel() {
        return GlobalApp.appContext.getString(R.string.NavigationMitBrilabex);
    }

    @Override
    public String getAltLabel() {
        return GlobalApp.appContext.getString(R.string.VorgegebeneRouteMitBrilabex);
    }

    @Override
    public String getNaviName() {
        return "Brilabex";
    }

    @Override
    protected String getServicePackage() {
        return "de.ais.android.navigationservice.brilabex";
    }

    @Override
    protected String getServiceAction() {
        return "de.ais.android.navigationinterface.MainService.Brilabex";
    }
}
