/*
 * Finds the Bluetooth adapter for the CAN bus and opens a connection to it. ensurePaired takes the
 * stored CAN address, or loads credentials from a file on external storage. It sets the static
 * squarell flag for names starting with SQ_ and looks the device up by name, starting a search
 * when it is absent. pairState records the outcome: 5 initially, 1 when found, and 3 or 4 from the
 * search callback. getCom builds the BluetoothConnection lazily, only for states 1 and 3, and
 * reset drops it.
 */
package ais.can;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionCallbacks;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.log.Logger;
import app.tools.BluetoothConnection;
import app.tools.BluetoothHelper;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import java.io.File;

public class CanConnection {
    final static Logger log = ModuleManager.getInstance()
            .createLogger("CANConnection::");

    static boolean squarell;

    BluetoothConnection com = null;
    BluetoothDevice device;


    int pairState = 5;
    boolean busy = false;

    String canName = null;

    public boolean ensurePaired() {
        log.logDebug("StartInitPairState");
        // A call that arrives while busy is set returns false without any work; the finally block
        // clears the flag on every exit path.
        if (busy) {
            return false;
        }
        busy = true;
        try {

            // An address shorter than five characters counts as unset; only then is the file
            // <externalStorage>/<prefix>_bt.ais read and its first two '|'-separated parts saved
            // as credentials.
            if (SettingsStore.getInstance().getCanAddress().length() < 5) {
                boolean scp = true;
                try {
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + AppSettings.getInstance().getFilePrefix() + "_bt.ais");

                    if (file.exists()) {
                        String content = AppUtils.getInstance().readFile(file);

                        if (content != null && content.length() > 0) {
                            String[] sp = content.split("\\|");
                            if (sp.length > 1) {
                                SettingsStore.getInstance().saveCanCredentials(sp[0], sp[1], "1997");

                                scp = false;
                                try {
                                    log.logDebug("Automatisches Setzen des BT-Adapters : "
                                            + sp[0]);
                                } catch (Exception e3) {
                                    // egal
                                }

                            }
                        }
                    }

                } catch (Exception e2) {
                    //siehe unten wird false zurückgegeben
                }

                // scp stays true when the file is missing, is empty, has no '|', or reading it
                // throws, and then the method gives up.
                if (scp) {
                    log.logDebug("Kein gepaartes CANbus Modul vorhanden");
                    return false;
                }
            }

            canName = SettingsStore.getInstance().getCanName();
            // This method only ever sets squarell to true, never back to false.
            if (canName.startsWith("SQ_")) {
                squarell = true;
            }

            log.logDebug("CANName:" + canName + " isSquarell:" + squarell);

            if (canName.length() > 0) {
                log.logDebug("Suche nach BT-Gerät");
                BluetoothDevice dev = BluetoothHelper.getInstance()
                        .findDeviceByName(canName);

                if (dev == null) {
                    log.logDebug("BT:" + canName
                            + " nicht gefunden! Suche...");
                    // Returns true before any outcome is known; pairState moves to 3 or 4 only
                    // when the callback fires with the bond state.
                    BluetoothHelper.getInstance().startOperation(3, canName,
                            new ConnectionCallbacks.StringIntCallback() {

                                @Override
                                public void onEvent(String name, int bondstate) {
                                    if (bondstate == 1) {
                                        log.logDebug("... BT Gerät gepaart");
                                        pairState = 3;
                                    } else {
                                        pairState = 4;
                                        log.logDebug("... BT Gerät NICHT gepaart");
                                    }

                                }

                            }, "1997");
                    return true;
                }
                log.logDebug("BT:" + dev.getName() + " gefunden");
                pairState = 1;
                return true;
            }
            log.logDebug("Kein Gerät gepaart!");
        } finally {
            busy = false;
        }
        return false;
    }

    public int getPairState() {
        return this.pairState;
    }

    public BluetoothConnection getCom() {
        // canName is set only in ensurePaired, so this returns null until that method has read the
        // name; with an empty name pairState stays 5 and each call retries ensurePaired.
        if (canName == null) {
            return null;
        }

        if (pairState == 5) {
            ensurePaired();
        }

        if (com == null && (pairState == 3 || pairState == 1)) {
            // The device is looked up among bonded devices by the stored address, not by the name
            // used in ensurePaired.
            device = BluetoothHelper.getInstance().findBondedDevice(
                    SettingsStore.getInstance().getCanAddress(), true);
            if (device != null) {
                com = new BluetoothConnection(device);
                log.logDebug("New BluetoothCom");
            }

        }

        return com;
    }

    public void reset() {
        log.logDebug("ResetBluetoothCom");
        try {
            if (com != null) {
                com.reset();

            }
        } catch (Exception e) {
            log.logDebugException("EX in ResetBluetoothCom", e);
        } finally {
            // com is cleared even when reset throws, so the next getCom builds a fresh connection
            // if pairState allows it.
            com = null;
        }
    }

    public static boolean isSquarell() {
        return squarell;
    }


}
