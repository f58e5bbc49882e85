/*
 * Appends timestamped text lines to the file at logDir, which it creates on the first log() call.
 * Each line is the number of seconds since that first call, a "|" and the text, all encoded as
 * ISO-8859-1. A missing read/write permission or any exception disables logging for the rest of
 * the object's life.
 */
package ais.can.update;

import app2.AppUtils;
import app.tools.PermissionChecker;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class UpdateLogger {

  static String logDir = null;
  int startTime;

  FileOutputStream stream = null;
  File file = null;
  boolean disabled = false;

  byte[] newline;
  byte[] separator;

  public UpdateLogger() {
    // The static path is the external storage directory itself and is shared by all instances.
    logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";

    try {

      newline = "\n".getBytes("ISO-8859-1");
      separator = "|".getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      disabled = true;
    }
  }

  public void log(String text) {
    try {
      if (disabled) {
        return;
      }

      if (!PermissionChecker.hasReadWritePermission()) {
        disabled = true;
        return;
      }

      // The first call deletes any existing file, creates a new one and writes the current time,
      // formatted by AppUtils.TimeFormatter, as a header line.
      if (file == null) {
        file = new File(logDir);

        if (file.exists()) {
          file.delete();
        }

        file.createNewFile();

        stream = new FileOutputStream(file);

        Date date = AppUtils.now();
        stream.write(AppUtils.TimeFormatter.format(date).getBytes("ISO-8859-1"));
        stream.write(newline);

        startTime = (int) (AppUtils.currentMillis() / 1000);
      }

      // If the first call happened at second 100 and this one at second 163, the line written is
      // "63|text".
      int stamp = (int) (AppUtils.currentMillis() / 1000) - startTime;
      stream.write(Integer.toString(stamp).getBytes("ISO-8859-1"));
      stream.write(separator);
      stream.write(text.getBytes("ISO-8859-1"));
      stream.write(newline);

    } catch (Exception ex) {
      disabled = true;
    }
  }

  /**
   * The stream is not cleared, so a later log() would write to a closed stream, throw, and disable
   * the logger.
   */
  public void close() {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (Exception ex) {
      disabled = true;
    }
  }
}
