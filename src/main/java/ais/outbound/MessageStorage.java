/*
 * Persists each outgoing message as one file, named by Message2.getFileName, in an out directory
 * under either app storage or external storage. The constructor picks the directory from the
 * external-storage setting and the storage permission, then records the choice under cmsgpath. If
 * the choice differs from the recorded one, existing files are first moved from the other
 * directory. Directory and mode are static, so the most recently constructed instance decides
 * where all instances read and write.
 */
package ais.outbound;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import app.message.Message2;
import ais.log.Logger;
import app.tools.PermissionChecker;

import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Message Store
 *
 */
class MessageStorage {
    private static Logger log;
    private static String currentDir;
    /**
     * -1 means external and 1 means internal; compared with the stored cmsgpath value to detect a
     * switch.
     */
    private static int storageMode;

    public static final String internalDir = AppUtils.getInstance().getStorageDir() + "/out/";
    public static final String externalDir = Environment.getExternalStorageDirectory() + "/out/";

    public MessageStorage() {
        if (log == null) {
            log = ModuleManager.getInstance().createLogger("MsgStorage::");
        }

        try {
            if (AppSettings.getInstance().isUseExternal() && PermissionChecker.hasStoragePermission()) {
                currentDir = externalDir;
                storageMode = -1;
            } else {
                currentDir = internalDir;
                storageMode = 1;
            }

            // Any mismatch with the stored value triggers a migration from the other directory.
            // migrateDirectory does nothing when that directory is absent.
            if (SettingsStore.getInstance().getIntValue("cmsgpath") != storageMode) {

                // The new mode is stored before migrating, so a migration that throws is not
                // repeated on the next start.
                SettingsStore.getInstance().setIntValue("cmsgpath", storageMode);

                if (storageMode == 1) {
                    this.migrateDirectory(externalDir, internalDir);
                } else {
                    this.migrateDirectory(internalDir, externalDir);
                }
            }
        } catch (Exception ex) {
            log.logDebugException("INITEX", ex);
        }
    }

    private void migrateDirectory(String from, String to) {
        try {
            File oldDir = new File(from);
            File newDir = new File(to);

            if (oldDir.exists() && oldDir.isDirectory()) {
                newDir.mkdirs();
                // Each file is copied, then deleted. The target path is to + name, which works
                // because both directory constants end with '/'.
                for (File f : oldDir.listFiles()) {
                    AppUtils.copyFile(f, new File(to+f.getName()));
                    f.delete();
                }

                // Verzeichnis löschen
                oldDir.delete();
            }

        } catch (Exception ex) {
            log.logDebugException("Copy OUT:" + currentDir, ex);
        }

    }

    public File[] listMessageFiles() {
        try {
            File outDir = new File(currentDir);
            if (!outDir.exists()) {
                // mkdir creates only the last path element; the null result tells the queue there
                // is nothing to load.
                outDir.mkdir();
                return null;
            }
            File[] files = outDir.listFiles();
            // The file comparator fixes the order in which the queue sends restored messages. Any
            // exception, including a null listing reaching sort, yields an empty array.
            Arrays.sort(files, AppUtils.getInstance().getFileComparator());
            return files;
        } catch (Exception ex) {
            return new File[0];
        }
    }

    public synchronized void deleteAll() {

        File outDir = new File(currentDir);
        if (outDir.exists()) {
            File[] files = outDir.listFiles();
            for (int i = 0; i < files.length; i++) {

                try {
                    files[i].delete();
                } catch (Exception ex) {
                    log.logDebug("Konnte nicht gelöscht werden:" + files[i].getName());
                }
            }
        }
    }

    public synchronized boolean saveMessage(Message2 msg) {
        String outFile = currentDir + msg.getFileName();
        File outDir = new File(currentDir);
        if (!outDir.exists()) {
            outDir.mkdir();
        }

        File outF = new File(outFile);

        // An existing file with the same name is not overwritten and false is returned; an
        // IOException also returns false.
        if (!outF.exists()) {
            try {
                outF.createNewFile();
                FileOutputStream fout = new FileOutputStream(outF);

                fout.write(msg.encode());
                fout.close();
                return true;

            } catch (IOException e) {

                Log.e("AMS", "MsgStorage " + "AddOutMsg", e);
            }
        }
        return false;
    }

    public synchronized Message2 loadMessage(String file) {

        File msgFile = new File(currentDir + file);
        try {
            if (!msgFile.exists()) {
                log.logWarning("Datei nicht gefunden:" + file);
                return null;
            }

            // A length above Integer.MAX_VALUE cannot fit in one byte array, so such a file is
            // deleted.
            if (msgFile.length() > Integer.MAX_VALUE) {
                log.logWarning("DelMSG! Msg2Big" + file);
                msgFile.delete();
                return null;
            }

            int size = (int) msgFile.length();
            byte[] res = new byte[size];
            FileInputStream fin = new FileInputStream(msgFile);
            try {
                // A single read must fill the whole buffer; a short read falls through to the
                // final null.
                if (fin.read(res) == size) {
                    fin.close();

                    // The text between '#' and the following '.', for example 123 in x#123.msg,
                    // goes through AppUtils.getLongSetting with fallback 1 and is passed to
                    // Message2.parse.
                    int startposition = file.indexOf("#");
                    String endposition = file.substring(startposition + 1, file.indexOf(".", startposition));

                    Message2 msg = Message2.parse(res, AppUtils.getInstance().getLongSetting(endposition, 1));

                    // An unparsable file is deleted and its content is reported to Crashlytics;
                    // the null result is still returned.
                    if (msg == null) {
                        String content =  new String(res);
                        log.logDebugException("MSG-ERROR:" + file, new Exception("Fehler beim Parsen der gespeicherten Nachricht:"+ content));
                        this.deleteMessage(file);

                        Crashlytics.logException(new Exception("MsgStore ExParse:"+content));
                    }
                    log.logInfo("Message OK :" + file);
                    return msg;

                }
            } catch (Exception ex) {

                log.logDebugException("ExIn GetOutMessage", ex);
            }
        } catch (FileNotFoundException ex) {
            log.logDebugException("ExIn GetOutMessage FNF:" + file, null);
        }

        return null;
    }

    public synchronized boolean deleteMessage(String filename) {
        try {

            String outFile = currentDir + filename;
            File outDir = new File(currentDir);
            if (!outDir.exists()) {
                outDir.mkdir();
            }

            File outF = new File(outFile);

            // true means the file existed and delete was called; the result of delete itself is
            // not checked.
            if (outF.exists()) {
                outF.delete();
                log.logInfo("RemoveMsg:" + filename);
                return true;
            }

        } catch (Exception ex) {
            log.logDebugException("EX MessageStorage DeleteMessage", null);

        }
        return false;
    }


    public String getDirectory() {
        return currentDir;
    }
}
