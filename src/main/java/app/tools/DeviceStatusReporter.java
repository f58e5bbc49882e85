/*
 * Builds a status report of the device and queues it as a DataMessage only when its CRC differs
 * from the last one sent, or when forced. The report covers the connection, checksums of
 * configuration files on external storage, installed app versions, phone identity, model and
 * Google account data. Each field is appended to a shared StringBuffer through appendField or
 * appendHex, and addFileChecksum caches each file checksum per tag in SettingsStore.
 * reportPermissions is separate and only logs whether each requested permission is granted.
 */
package app.tools;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.CanParameters;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import ais.log.Logger;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class DeviceStatusReporter {
    /**
     * Report under construction. buildAndSend replaces it with a fresh buffer on each run, and the
     * append helpers write into whichever buffer is current.
     */
    private StringBuffer buffer;
    Logger logger;

    public DeviceStatusReporter () {
        buffer = new StringBuffer();
        logger = ModuleManager.getInstance().createLogger("CHK::");
    }

    /**
     * Logs one line per permission requested in the manifest, in the form "name : Ok" or "name :
     * Denied". A null requestedPermissions array logs nothing, and any failure is only logged.
     */
    public void reportPermissions() {
        try {
            PackageManager pm = GlobalApp.appContext.getPackageManager();


            PackageInfo packageInfo = pm.getPackageInfo(GlobalApp.appContext.getPackageName(), PackageManager.GET_PERMISSIONS);

            if ( packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    int result = GlobalApp.appContext.checkCallingOrSelfPermission(p);
                    logger.logDebug(p + " : " + (result == PackageManager.PERMISSION_GRANTED ? "Ok" : "Denied"));
                }
            }

        } catch (Exception ex) {
            logger.logDebugException("Ex in CheckPermissions", ex);
        }
    }

    /**
     * Queues the report only if its content changed since the last send.
     */
    public void send() {
        buildAndSend(false);
    }

    /**
     * With force true the report is queued even when its CRC matches the stored one. Most fields
     * sit in their own try, so a failing field is skipped; an exception reaching the outer try
     * goes to Crashlytics and nothing is queued.
     */
    public void buildAndSend(boolean force) {
        try {

        logger.logDebug("CheckSettingsAndApps CRC");

        Runtime runtime = Runtime.getRuntime();

        logger.logDebug(" - Free Memory: " + runtime.freeMemory());



        AppSettings setting = AppSettings.getInstance();
        buffer = new StringBuffer();


        // The header and version digit open the report, and every following field has the form
        // "#tag:value".
        buffer.append("$CRCFIL#");
        buffer.append("1");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext);

        // Example: a mode of TCP and port 5000 give "#con:TCP 5000".
        appendField("con", AppSettings.getInstance().getConnectionMode() +
                " " + String.valueOf(AppSettings.getInstance().getConnectionPort()));


        try {
            String logoFile = AppSettings.getInstance().getLogoPath();
            // Only paths that contain a slash are reported. The substring keeps the leading slash,
            // so "/a/b/logo.png" becomes "/logo.png", which addExternalFile resolves under
            // external storage.
            if (logoFile.length() > 0 && logoFile.indexOf("/") != -1) {
                String fileName = logoFile.substring(logoFile.lastIndexOf("/"));
                addExternalFile(fileName, "LOGO");
            }

        } catch (Exception ex) {
            logger.logDebugException("LOGO" ,ex);
        }


        addExternalFile(AppSettings.getInstance().getConfigFileName(),"s");
        addExternalFile(AppSettings.getInstance().getMenuFile(),"ms");

        addExternalFile(AppSettings.getInstance().getDriverSettingsFile(),"ds");
        addExternalFile("AbfahrtsKontrolle.xml","ak");
        addExternalFile(AppSettings.getInstance().getWebConfigFile(),"wcon");

        // CE goes through appendHex, so the flag appears as "#CE:1" or "#CE:0".
        if ( AppSettings.getInstance().isSendAlive() )
            appendHex("CE", 1);
        else
            appendHex("CE", 0);

        // Each file listed by CanParameters is tagged by its name: a name containing "device"
        // gives CDS, otherwise one containing "mandant" gives CMS, otherwise CS. Several files can
        // share a tag.
        for (String fname: CanParameters.getConfigFileNames()) {
            String key = "CS";

            if ( fname.contains("device") )
                key = "CDS";
            else if (  fname.contains("mandant") )
                key = "CMS";
            addExternalFile(fname, key);
        }

        if ( AppSettings.getInstance().isWebBinEnabled() )
            addExternalFile("web.bin", "WBR" );


        //******* Map Version *************

        String mapVersion = AppSettings.getInstance().getMapVersion();

        appendField("mv", mapVersion);
        logger.logDebug("AddValue2Msg mv: " + mapVersion );

        String wvVersion = Integer.toString(AppUtils.getWvVersion());
        appendField("wv", wvVersion);
        logger.logDebug("AddValue2Msg wv: " + wvVersion );


        String cvVersion = Integer.toString(AppUtils.getCvVersion());
        // The value 99999 is reported as 0.
        if (cvVersion.equals("99999"))
            cvVersion = "0";

        appendField("cv", cvVersion);
        logger.logDebug("AddValue2Msg cv: " + cvVersion );


        try {
            // SY is "1" or "0" from the installed check; a failure only prints a stack trace and
            // leaves the field out.
            boolean brilabexInstalled = AppUtils.isBrilabexInstalled();

            appendField("SY", brilabexInstalled ? "1" : "0");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            appendField("SYSDKV", com.brilabex.sdk.remoteapi.RemoteApi.getApiVersion().getVersion());
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {


            String brilabexVersion = AppUtils.getInstalledAppVersion(AppSettings.getInstance().getBrilabexPackage());


            // A null version leaves SYV out entirely. Otherwise colons become spaces before the
            // prefix check.
            if ( brilabexVersion != null) {

                brilabexVersion = brilabexVersion.replace(":", " ");


                // Strips the 10-character "com.brilabex." prefix so only the remaining text is
                // reported.
                if (brilabexVersion.startsWith("com.brilabex."))
                    brilabexVersion = brilabexVersion.substring(10);

                appendField("SYV", brilabexVersion);
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // A lookup that throws is only logged, so SNSV is simply absent.
            PackageInfo pInfo = GlobalApp.appContext.getPackageManager().getPackageInfo("de.ais.android.navigationservice.brilabex", 0);
            int version = pInfo.versionCode;
            appendField("SNSV", String.valueOf(version));
        }catch (Exception ex){
            logger.logDebug(ex.toString());
        }


        try {
            TelephonyManager tm = (TelephonyManager) GlobalApp.appContext.getSystemService(Context.TELEPHONY_SERVICE);


            // Without READ_PHONE_STATE the IMEI field carries "NP", and getDeviceId is not called.
            appendField("IMEI" , (GlobalApp.appContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE )
                    == PackageManager.PERMISSION_GRANTED ? tm.getDeviceId() : "NP"));


            // The report continues only for an absent or ready SIM. With the permission, a ready
            // SIM adds serial, operator and, if non-empty, the line number, while an absent SIM
            // adds none of these. Without the permission all three fields become "NP".
            if ( tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT || tm.getSimState() == TelephonyManager.SIM_STATE_READY) {

                if (GlobalApp.appContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE )
                        == PackageManager.PERMISSION_GRANTED) {

                    if  (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        appendField("SIMSN", tm.getSimSerialNumber());
                        appendField("SIM", tm.getSimOperatorName());


                        String phone = tm.getLine1Number();

                        if (phone != null && phone.length() > 0)
                            appendField("TEL", phone);

                    }
                } else {

                    appendField("SIMSN", "NP");
                    appendField("SIM", "NP");
                    appendField("TEL", "NP");
                }


            } else {

                // Returning here also skips the CRC comparison, so this call queues no message and
                // the stored CRC stays unchanged.
                logger.logDebug("Simstate not ready : " + String.valueOf(tm.getSimState()));
                // the rest of the report is skipped until the SIM state is usable
                return;
            }

        }  catch (Exception ex) {
            // An exception here, such as one from calling a method on a null TelephonyManager, is
            // printed and the report continues with the device fields.
            ex.printStackTrace();
        }


        int apiVersion = android.os.Build.VERSION.SDK_INT;
        appendField("M",Build.MODEL );
        appendField("API" ,String.valueOf(apiVersion));

        appendField("F",Build.DISPLAY );


        // Each stored timestamp is appended in hex only when it is non-zero; for example, 255
        // would appear as "#c:ff".
        long last = setting.getLastCTime();

        if ( last != 0) {
            appendHex("c", last);
        }

        last = setting.getLastCdTime();

        if ( last != 0 ) {

            appendHex("cd", last);
        }

        last = setting.getLastCcTime();
        if ( last != 0 ) {

            appendHex("cc", last);
        }

        last = setting.getLastApnTime();
        if ( last != 0 ) {

            appendHex("apn", last);
        }
        try {
            String googleVersion = GlobalApp.appContext.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;

            // Only the part before the first space is kept, so "20.1.2 (abc)" reports "20.1.2". A
            // space at position 0 leaves the string unchanged.
            int spacePos = googleVersion.indexOf(' ');
            if (spacePos > 0) {
                googleVersion = googleVersion.substring(0, spacePos);
            }

            appendField("gp", googleVersion);
        }catch (Exception ex){
            logger.logDebug(ex.toString());
        }


        appendField("P", AppSettings.getInstance().getPlatform());

        // These paths start with a slash and are resolved under the external storage directory,
        // like the other file tags.
        addExternalFile("/Drive/Android/settings.ini", "s2s");
        addExternalFile("/Drive/Android/menu.ini", "s2m");

        addExternalFile("/BrilabexTruck/Android/settings.ini", "s3s");
        addExternalFile("/BrilabexTruck/Android/settings_overload.ini", "s3so");
        addExternalFile("/BrilabexTruck/Android/menu.ini", "s3m");


        try {
            // Both preference values below are added only when non-empty, and an error is only
            // logged.
            String ptvID = sp.getString("PTVID","");

            if (ptvID != null && ptvID.length() > 0) {
                appendField("PTVID", ptvID);
            }

        }catch (Exception ex){
            logger.logDebugException("error", ex);
        }

        try {
            String ptvV = sp.getString("PTVV","");

            if (ptvV != null && ptvV.length() > 0) {

                appendField("PTVV", ptvV);


            }

        }catch (Exception ex){
            logger.logDebugException("error", ex);
        }

        try {
            PackageInfo pInfo = GlobalApp.appContext.getPackageManager().getPackageInfo("de.ais.android.navigationservice.ptv", 0);
            int version = pInfo.versionCode;
            appendField("PTVNSV", String.valueOf(version));
        }catch (Exception ex){
            logger.logDebug(ex.toString());
        }

        // Each installed package adds its versionCode under the given label. Both SUV packages
        // write the same label, so two SUV fields appear if both are installed.
        appendPackageVersion("de.ais.android.suintentform3sm10", "SUV");
        appendPackageVersion("de.ais.android.suintentform3sm10lte", "SUV");
        appendPackageVersion("com.m3.scanemul", "ScanV");
        appendPackageVersion("com.dynamixsoftware.printhand", "PrintV");
        appendPackageVersion("com.ais.aisfileman", "FMV");
        appendPackageVersion("com.wavelink.te", "wlV");
        appendPackageVersion("com.microsoft.rdc.android", "RdPV");
        appendPackageVersion("de.ais.terminal", "tV");
        appendPackageVersion("de.ais.terminal.osl", "toV");
        appendPackageVersion("com.alnerix.sapp.sapp", "lV");


        try {
            // The names of all "com.google" accounts are joined with ";", so two accounts give
            // "a;b". No accounts give "-", and an exception gives "NP".
            Account[] accounts = AccountManager.get(GlobalApp.appContext).getAccountsByType("com.google");

            String gpName = "";

            for (Account account : accounts) {

                if (gpName.length() > 0) gpName += ";";
                gpName += account.name;
            }

            if (gpName.length() == 0) gpName = "-";

            appendField("GPN", gpName);

        }catch (Exception ex) {

            appendField("GPN", "NP");
            logger.logDebug(ex.toString());
        }

        try {
            // GPE reports the com.android.vending package as "e" when enabled, "d" when disabled,
            // or "ex" when the lookup throws.
            ApplicationInfo info = GlobalApp.appContext.getPackageManager().getApplicationInfo("com.android.vending", 0);

            if (info.enabled) {
                appendField("GPE", "e");
            } else {
                appendField("GPE", "d");

            }
        }catch (Exception ex) {
            appendField("GPE", "ex");
            logger.logDebug(ex.toString());
        }


        // The CRC covers everything except the date. Datum is appended only after the comparison,
        // so the timestamp alone never triggers a send.
        byte[] messageRaw = buffer.toString().getBytes();

        long crcFile = AppUtils.crc32(messageRaw,messageRaw.length);

        String crcFileString = AppUtils.toHex(crcFile);

        String lastCRC = SettingsStore.getInstance().getStringValue("CRCFIL");


        // The new CRC is stored only after the message has been queued. If encoding or queueing
        // throws, the old CRC remains and the next call sends again.
        if ( force == true || !crcFileString.equals(lastCRC)) {
            logger.logDebug("konfigänderung wird verschickt");

            appendField("Datum", AppUtils.DateFormatter2.format(AppUtils.now()));

            // The final text, now including Datum, is encoded as ISO-8859-1 and queued under the
            // device id.
            MessageQueue.getInstance().enqueue(new DataMessage(AppSettings.getInstance().getDeviceId(),new EncodedBytes(buffer.toString().getBytes("ISO-8859-1"))));
            SettingsStore.getInstance().setStringValue("CRCFIL", crcFileString);
        } else
            logger.logDebug("keine konfigänderung");

        logger.logDebug( "Total Memory: " + runtime.totalMemory() +
                " - Free Memory: " + runtime.freeMemory() );

        } catch (Exception ex) {

            Crashlytics.logException(ex);
        }
    }

    /**
     * Adds a checksum field for a file path relative to external storage. Without storage
     * permission the tag gets "NP"; a missing file adds nothing and is only logged.
     */
    private void addExternalFile(String fname, final String tag) {

        try {

            if ( PermissionChecker.hasStoragePermission() == true) {
                final File file = new File(Environment.getExternalStorageDirectory(), fname);

                if (file.exists())
                    addFileChecksum(file, tag);
                else
                    logger.logDebug("File not found: " + tag );
            } else {

                appendField(tag , "NP");
            }

        } catch (Exception e) {
            System.out.print(e);

            Crashlytics.logException(e);

        }

    }

    /**
     * Stores the file's current checksum under its tag whenever it differs from the stored one,
     * then appends it in hex. In both branches the appended value equals the current checksum.
     */
    private void addFileChecksum(File file, String tag) {
        try {
            long currentChecksum = AppUtils.fileChecksum(file);

            long lastChecksum = SettingsStore.getInstance().getLongValue(tag);

            if (lastChecksum != currentChecksum) {
                logger.logDebug(String.format("PACK Changed:%s - %s - %s", tag, currentChecksum, lastChecksum));
                SettingsStore.getInstance().setLongValue(tag, currentChecksum);

                appendHex(tag, currentChecksum);
                logger.logDebug("AddValue2Msg " + tag + currentChecksum );

            } else
            {
                appendHex(tag, lastChecksum);
                logger.logDebug("AddValue2Msg " + tag + lastChecksum );

            }
        } catch (Exception e) {
            System.out.print(e);
            Crashlytics.logException(e);

        }
    }

    /**
     * Example: appendHex("c", 255) appends "#c:ff". Negative values are written as their unsigned
     * 64-bit hex form.
     */
    private void appendHex(String tag, long value) {

        buffer.append("#");
        buffer.append(tag);
        buffer.append(":");

        buffer.append(Long.toHexString(value));
    }

    /**
     * Separator characters are blanked so a value cannot break the format: "a#b:c" becomes "a b
     * c". A null value throws NullPointerException from replace.
     */
    private void appendField(String tag, String value) {
        buffer.append("#");
        buffer.append(tag);
        buffer.append(":");

        String noNewValue = value.replace('#',' ');
        noNewValue = noNewValue.replace(':', ' ');
        buffer.append(noNewValue);
    }


    /**
     * Packages that are not installed are skipped without a field, and lookup errors are only
     * logged.
     */
    private void appendPackageVersion(final String packageName, final String label){
        try {
            if (AppUtils.isPackageInstalled(packageName)) {
                PackageInfo pInfo = GlobalApp.appContext.getPackageManager().getPackageInfo(packageName, 0);
                int version = pInfo.versionCode;
                appendField(label, String.valueOf(version));
            }
        }catch (Exception ex) {
            logger.logDebug(ex.toString());
        }
    }

}
