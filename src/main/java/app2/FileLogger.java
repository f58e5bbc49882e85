package app2;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Logger für DEBUG Meldungen in der App
 * 
 * 
 */

public class FileLogger {

	/**
	 * Null means closed or failed. writeEntry then reopens instead of writing, so that one message
	 * is lost.
	 */
	private FileWriter writer;
	private boolean writeFailed = false;
	/**
	 * Holds the 100 most recent entries, whether or not file logging is on.
	 */
	private String[] ringBuffer = new String[100];
	private int ringIndex = 0;
	/**
	 * A scratch builder reused by addToRing, guarded by its lock.
	 */
	StringBuffer buffer = new StringBuffer(3);
	private String logDir = AppUtils.getInstance().getStorageDir().getAbsolutePath();
	public static ArrayList<String> recentEntries = new ArrayList<String>(1000);

	/**
	 * Setup. Sets the directory of the log files
	 */
	public FileLogger() {
		super();
		// The trailing slash lets file names be appended directly.
		logDir += "/aislog/";

	}

	/**
	 * Pushes some initial info at the beginning of a log file
	 */
	public void writeSessionHeader() {
		File info = new File(logDir);
		if (!info.exists()) {
			Log.i("AMS", "Logger:: DIR" + info.mkdirs());
		}
		openLogFile();
		// don't try if writer caused an exception before
		if (writer != null) {
			try {
				String vi = AppUtils.getVersionSuffix();
				writer.write("\r");
				writer.write(AppUtils.dateTimeFormat.format(AppUtils.now()));
				writer.write(" AMS Mobile ");
				writer.write(AppUtils.getInstance().getVersionName());
				writer.write(vi);
				writer.write(" Time:");
				writer.write(AppUtils.dateTimeFormat.format(new Date(Build.TIME)));
				writer.write(" Changeset:");
				writer.write(AppSettings.changeset);
				writer.write(" Branch:");
				writer.write(AppSettings.branch);
				writer.write("\r");

			}
			catch (Exception logException) {
				Log.e("AMS", "Logger::Init Error", logException);
			}
		}
	}

	/**
	 * log0.txt is always the active file, opened in append mode. The header line is written only
	 * when the file was just created or rotated.
	 */
	private void openLogFile() {
		boolean newDay = false;
		boolean newFile = false;
		try {
			File entryFile = new File(logDir + "log0.txt");
			if (!entryFile.exists()) {
				newFile = true;
				try {
					entryFile.createNewFile();
				}
				catch (IOException e) {
					newFile = false;
					Log.e("AMS", "Logger::Fehler beim Öffnen", e);
				}
			}
			else {
				// rotate the logs if they get over 100 KB (max of 10 files)
				if (entryFile.length() > (1000 * 100)) {
					rotateLogs();
					try {
						newFile = true;
						entryFile.createNewFile();
					}
					catch (IOException e) {
						newFile = false;
						Log.e("AMS", "Logger::Fehler beim Erstellen", e);
					}
					newDay = true;
				}
			}

			if (writer == null) {
				try {
					writer = new FileWriter(entryFile, true);
					// timestamp when the file has been newly created or rotated
					if (newDay || newFile) {
						writer.write(AppUtils.dateTimeFormat.format(AppUtils.now()));
						writer.write(" ");
						writer.write(AppSettings.getInstance().getClientInfo());
						writer.write("\r");
					}
				}
				catch (IOException logException) {
					Log.e("AMS", "Logger::Fehler beim Schreiben", logException);
				}
			}
		}
		catch (Exception e) {
			Log.e("AMS", "Logger::Fehler beim Erstellen2", e);
		}
	}

	/**
	 * Deletes log9 first and then renames from 8 down to 0, so each target name is already free.
	 * Renaming upward would overwrite files. Afterwards log0.txt is gone and the caller recreates
	 * it.
	 */
	private void rotateLogs() {
		// rotate & delete oldest, append nr to the others
		// keep 10 files, each up to 100 KB

		File oldest = new File(logDir + "log9.txt");
		if (oldest.exists()) {
			oldest.delete();
		}
		for (int i = 8; i >= 0; --i) {
			File rotateFile = new File(logDir + "log" + Integer.toString(i) + ".txt");
			if (rotateFile.exists()) {
				rotateFile.renameTo(new File(logDir + "log" + Integer.toString(i + 1) + ".txt"));
			}
		}
	}

	private void closeWriter() {
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			}
			catch (IOException logException) {
				Log.e("AMS", "Logger::Fehler beim Schliessen", logException);
			}
			writer = null;
		}
	}

	/**
	 * The size is checked after every entry. The writer is closed before rotating, so log0.txt is
	 * not held open while it is renamed.
	 */
	private synchronized void writeEntry(String msg) {
		if (writer != null) {
			try {
				String logTime = AppUtils.logTimeFormat.format(AppUtils.now());
				addToRing(logTime, msg);
				writer.write(logTime);
				writer.write(": ");
				writer.write(msg);
				// carriage return as line separator
				writer.write("\r");

				// check if the log file has reached its max. size and rotate's if required
				File entryFile = new File(logDir + "log0.txt");
				if (entryFile.length() > (1000 * 100)) {
					closeWriter();
					rotateLogs();

					// open a new one
					openLogFile();
				}
			}
			catch (IOException logException) {
				if (!writeFailed) {
					writeFailed = true;
				}
				// Dropping the writer makes the next call reopen the file.
				writer = null;
			}
			catch (Exception logException) {
				Log.e("AMS", "Exception in Logger", logException);
			}
		}
		else {
			openLogFile();
		}
	}

	@Override
	protected void finalize() {
		try {
			closeWriter();
		}
		finally {
			try {
				super.finalize();
			}
			catch (Throwable t) {
				// ignore
			}
		}
	}

	/**
	 * Writes to the file only when isLogToFile is set, otherwise only to the ring. info, warn and
	 * error always go to writeEntry.
	 */
	public void debug(String TAG, String message) {
		final String compiledMsg = message;
		Log.d(TAG, compiledMsg);
		if (AppSettings.getInstance().isLogToFile()) {
			writeEntry(compiledMsg);
		}
		else {
			String logTime = AppUtils.logTimeFormat.format(AppUtils.now());
			addToRing(logTime, compiledMsg);
		}
	}

	public void error(String TAG, String message, Exception exception) {
		// e.g. message "x" with a null exception gives "x\r".
		final String compiledMsg = message + "\r" + (exception != null ? exception.getMessage() : "");
		Log.e(TAG, message, exception);
		writeEntry(compiledMsg);
		flush();
	}

	public void info(String TAG, String message) {
		final String compiledMsg = message;
		Log.i(TAG, compiledMsg);
		writeEntry(compiledMsg);
	}

	public void warn(String TAG, String message) {
		final String compiledMsg = message;
		Log.w(TAG, compiledMsg);
		writeEntry(compiledMsg);
	}

	public void close() {
		closeWriter();
	}

	/**
	 * flushes the data buffer and persists everything into the file
	 */
	public synchronized void flush() {
		if (writer != null) {
			try {
				writer.flush();
			}
			catch (IOException e) {
				Log.e("AMS", "Flush Ex", e);
			}
		}
	}

	/**
	 * Stores the latest logs into a ring buffer
	 * 
	 * @param msg
	 */
	private synchronized void addToRing(String logTime, String msg) {
		try {
			buffer.delete(0, buffer.length());
			ringBuffer[ringIndex] = buffer.append(logTime).append(":").append(msg).toString();
			ringIndex = ringIndex + 1;

			if (ringIndex >= ringBuffer.length) {
				ringIndex = 0;
			}
		}
		catch (Exception e) {

		}
	}

	public synchronized String getRingContents() {
		StringBuffer ret = new StringBuffer();
		// Starts at ringIndex, the oldest slot, and walks forward once, so output runs oldest
		// first. Empty slots are skipped.
		int index = ringIndex;
		do {
			// hard limit the string bloat (20 x 256 byte)
			if (ret.length() > (1024 * 5)) {
				ret.append("TOOLONG");
				break;
			}

			// After passing the end the index reaches ringBuffer.length, so it is reset before the
			// read.
			if (index >= ringBuffer.length) {
				index = 0;
			}
			String entry = ringBuffer[index];
			if (entry != null) {
				ret.append("\n").append(entry);
			}

		} while ((++index) % ringBuffer.length != ringIndex);

		return ret.toString();

	}

	/**
	 * packs the requested log file into a zip and returns it !!! can produce large arrays and should be careful
	 * with heap
	 * 
	 * 
	 * @return the zipped log file as byte[]
	 */
	public byte[] getLogFile(int num) {
		// For log 0 the writer is closed so the zip sees a complete file. It is reopened here only
		// on failure. Otherwise the next writeEntry reopens it and drops that entry.
		if (num == 0) {
			if (writer != null) {
				closeWriter();
			}
			try {
				File entryFile = new File(logDir + "log0.txt");
				// log.zip is one shared temp file, replaced on every call.
				File tmpFile = new File(logDir + "log.zip");
				// wenn es das tempfile gibt, löschen
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				tmpFile.createNewFile();

				// das Log in ein Zip-File komprimieren
				AppUtils.zipFile(entryFile, tmpFile);

				// ins Byte Array kopieren
				byte[] all = new byte[(int) tmpFile.length()];

				AppUtils.getInstance().readFile(tmpFile, all, 0);

				return all;

			}
			catch (Exception ex) {
				// reopen the writer
				Log.e("AMS", "Logger::getLogFile", ex);
				openLogFile();
			}
		}
		else {
			// read the requested numbered log file and create a zip
			File entryFile = new File(logDir + "log" + num + ".txt");
			if (entryFile.exists()) {
				try {
					File tmpFile = new File(logDir + "log.zip");
					// wenn es das tempfile gibt, löschen
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					tmpFile.createNewFile();

					// das Log in ein Zip-File komprimieren
					AppUtils.zipFile(entryFile, tmpFile);

					// ins Byte Array kopieren
					byte[] all = new byte[(int) tmpFile.length()];
					AppUtils.getInstance().readFile(tmpFile, all, 0);
					return all;
				}
				catch (Exception ex) {
					Log.e("AMS", "Logger::Fehler beim Lesen der Logfiles", ex);
				}
			}
		}

		// Empty when the file is missing or zipping failed.
		return new byte[0];
	}

}
