/*
 * Downloads an app update through the system DownloadManager, tracks it by the download id saved
 * under "androidupdateid" in SettingsStore, and starts the package installer once the file is
 * there. startDownload queues the request, stores the id and target path, and registers a
 * completion receiver once per process. The receiver and isUpdateReady both go through
 * processDownload, which reads the download row, records the archive's version and URI, and caches
 * the URI in a static field. A stored id above -1 means an update is pending; cancelUpdate and
 * failed or vanished downloads reset it to -1 so a new download can start.
 */
package app2;

import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.crashlytics.android.Crashlytics;

import java.io.File;

@SuppressLint("NewApi")
public class AndroidUpdater {

	private static Logger log = ModuleManager.getInstance().createLogger("UPDATE::");
	/**
	 * Id returned by the last enqueue; the receiver compares broadcasts against the copy persisted
	 * in SettingsStore, not this field.
	 */
	private static long downloadId = 0L;
	private static DownloadManager downloadManager = null;
	/**
	 * Last path segment of the download URL; deleteOldFile and the saved download path both build
	 * on it, so it must be set before either runs.
	 */
	private static String fileName = "";
	/**
	 * URI of the finished download as found by processDownload; null when none is known.
	 */
	private static String downloadedUri = null;
	/**
	 * Keeps the completion receiver from being registered more than once per process.
	 */
	private static boolean receiverRegistered = false;

	/**
	 * Registers a receiver on the application context for system download-completion broadcasts;
	 * it acts only on the download whose id matches the one persisted by startDownload, and then
	 * installs it.
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	private static void registerDownloadReceiver() {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// 0L is the fallback when the extra is missing, which the id > 0 check then
					// ignores.
					long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

					long oldUpdateID = SettingsStore.getInstance().getLongValue("androidupdateid");

					if (id > 0) {
						// The broadcast covers every download on the device, so ids that are not
						// the stored update id are skipped here.
						if (id == oldUpdateID) {
							try {
								log.logDebug("Es hat was mit uns zu tun :)");
								AisListener.getInstance().notifyEvent(12, true);
								// doInstall is true, so a successful download goes straight to the
								// installer without an activity.
								processDownload(id, true);
							} catch (Exception ex) {
								log.logDebugException("Ex in AndroidUpdater", ex);
							}
						}
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		GlobalApp.appContext.registerReceiver(receiver, filter);

		receiverRegistered = true;
	}

	/**
	 * Resets the stored id to -1 and the new version to 0 before removing the download, so
	 * startDownload will accept a new one; remove returns how many downloads it removed, e.g. 1
	 * for a live entry or 0 if it was already gone, and that count is logged and reported.
	 */
	public static synchronized void cancelUpdate() {
		long oldUpdateID = SettingsStore.getInstance().getLongValue("androidupdateid");

		if (oldUpdateID > -1) {
			SettingsStore.getInstance().setLongValue("androidupdateid", -1);
			SettingsStore.getInstance().setIntValue("android_versionnew", 0);

			if (downloadManager == null) {
				downloadManager = (DownloadManager) GlobalApp.appContext.getSystemService(GlobalApp.appContext.DOWNLOAD_SERVICE);
			}

			int cnt = downloadManager.remove(oldUpdateID);

			log.logDebug("Update abgebrochen!:" + cnt);

			MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "Update abgebrochen!:" + cnt));
		}
		else {
			log.logDebug("Kein Update geplant");
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static synchronized boolean startDownload(String url) {
		long oldUpdateID = SettingsStore.getInstance().getLongValue("androidupdateid");

		// nur starten wenn es kein update gibt oder ein update abgebrochen ist
		if (oldUpdateID > -1) {
			log.logDebug("Update noch im Gange!:" + oldUpdateID);
			MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "Update noch im Gange!:" + oldUpdateID));

			return false;
		}
		else {
			// For example "a/b/app.apk" gives "app.apk"; a URL without any slash is used whole as
			// the name.
			int index = url.lastIndexOf("/");
			if (index > -1) {
				fileName = url.substring(index + 1);
			}
			else {
				fileName = url;
			}

			// Removes an earlier file of the same name first, so the download lands at the path
			// saved below.
			if (deleteOldFile()) {
				MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "Alte Datei wurde gelöscht:" + fileName));
				log.logDebug("Alte Datei wurde gelöscht:" + fileName);
			}

			if (downloadManager == null) {
				downloadManager = (DownloadManager) GlobalApp.appContext.getSystemService(GlobalApp.appContext.DOWNLOAD_SERVICE);
			}

			if (downloadManager != null) {
				// Registered before enqueue so that a quick completion broadcast is not missed.
				if (!receiverRegistered) {
					registerDownloadReceiver();
				}

				try {
					Uri uri = Uri.parse(url);
					Request request = new Request(uri);

					request.setVisibleInDownloadsUi(true);
					request.setShowRunningNotification(true);
					if (AppSettings.momMode) {
						request.setDescription("Update MOM");
						request.setTitle("Update MOM");
					}
					else {
						request.setDescription("Update ais:mobile");
						request.setTitle("Update ais:mobile");
					}

					log.logDebug("Starte Download");

					// im Hauptverzeichnis der Downloads
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

					// The id is persisted at once; the receiver matches broadcasts against this
					// stored value, and isUpdateReady reads it after a restart.
					downloadId = downloadManager.enqueue(request);
					SettingsStore.getInstance().setLongValue("androidupdateid", downloadId);
					// Saved path is the fallback processDownload uses when the DownloadManager no
					// longer knows the id and no URI was stored.
					SettingsStore.getInstance().setStringValue("ANDROIDUPDATEPATH", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

					log.logDebug("Download gestartet:" + downloadId);
				}
				catch (Exception ex) {
					log.logDebugException("EX in DL", ex);
				}
			}

			return false;
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static boolean deleteOldFile() {
		// löschen des alten Files wg. Aktualisierung;
		String fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
		File f = new File(fPath);

		if (f.exists()) {
			return f.delete();
		}

		return false;
	}

	/**
	 * Launches the system installer for the APK at the given URI; with a null activity it starts
	 * from the application context, which needs FLAG_ACTIVITY_NEW_TASK. Exceptions go to
	 * Crashlytics and the logger and are not rethrown.
	 */
	public static void InstallUpdate(String uri, Activity activity) {

		try {
			MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "InstallUpdate:" + uri));

			Uri path = Uri.parse(uri);

			if (Build.VERSION.SDK_INT >= 24) {
				File f = new File(path.getPath());
				if (!f.exists()) {
					log.logDebug("File not Found:" + uri);
				}

				// ohne Activity (z.B. aus dem Download-Receiver) den App-Context verwenden
				Context context = activity != null ? activity : GlobalApp.appContext;
				Uri apkUri = FileProvider.getUriForFile(context, GlobalApp.appContext.getPackageName() + ".AISfileprovider", f);

				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(apkUri);
				// setFlags replaces all flags, so the read grant is set first and NEW_TASK is
				// added below with addFlags.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				if (activity != null) {
					activity.startActivity(intent);
				}
				else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					GlobalApp.appContext.startActivity(intent);
				}
			}
			else {
				// Older versions take the file URI directly, together with the APK MIME type.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/vnd.android.package-archive");

				if (activity != null) {
					activity.startActivityForResult(intent, 4999);
				}
				else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					GlobalApp.appContext.startActivity(intent);
				}
			}
		}
		catch (Exception ex) {
			Crashlytics.logException(ex);

			log.logDebugException("InstallUpdate", ex);
		}
	}

	public static synchronized String getDownloadedUri() {
		return downloadedUri;
	}

	/**
	 * Checks the pending download without installing; true only when processDownload left a usable
	 * URI in downloadedUri.
	 */
	public static synchronized boolean isUpdateReady() {
		long oldUpdateID = SettingsStore.getInstance().getLongValue("androidupdateid");

		if (oldUpdateID > -1) {
			processDownload(oldUpdateID, false);

			if (downloadedUri != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Resolves the download with the given id to a file URI, stores it in downloadedUri and
	 * installs it when doInstall is true. Exceptions are logged and swallowed.
	 */
	private static void processDownload(long id, boolean doInstall) {
		try {
			if (downloadManager == null) {
				downloadManager = (DownloadManager) GlobalApp.appContext.getSystemService(GlobalApp.appContext.DOWNLOAD_SERVICE);
			}

			Query query = new Query();
			query.setFilterById(new long[] { id });

			Cursor c = downloadManager.query(query);
			// An empty cursor means the DownloadManager no longer has this id; the fallback branch
			// below handles that.
			if (c.moveToFirst()) {
				int colStatusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(colStatusIdx);
				log.logDebug("StatusId Download:" + status);

				if (DownloadManager.STATUS_SUCCESSFUL == status) {
					// find the name of the file in the
					// current cursor location. At this we can use
					// COLUMN_LOCAL_URI to get the fullname of the file with
					// file:// prefix in front
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String uri = c.getString(columnIndex);
					log.logDebug("URI found!:" + uri);

					PackageManager pm = GlobalApp.appContext.getPackageManager();
					PackageInfo downloadedApk = pm.getPackageArchiveInfo(uri.replace("file://", ""), 0);
					PackageInfo installed = pm.getPackageInfo(GlobalApp.appContext.getPackageName(), 0);

					// Stays 0 when the archive cannot be parsed.
					int newVersion = 0;
					if (downloadedApk != null) {
						newVersion = downloadedApk.versionCode;
					}

					log.logDebug("This Version:" + installed.versionCode + " New Version:" + newVersion);

					SettingsStore.getInstance().setIntValue("android_versionnew", newVersion);
					SettingsStore.getInstance().setStringValue("android_uri", uri);
					downloadedUri = uri;

					if (doInstall) {
						InstallUpdate(uri, null);
					}
				}
				else if (DownloadManager.STATUS_FAILED == status) {
					log.logDebug("DownloadStatus FAILED:" + status);
					int code = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
					log.logDebug("Update Failed:" + code + " Entferne Update");
					MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "DownloadStatus FAILED:" + code));

					// A failed download clears the pending id so startDownload may try again;
					// version -1 marks the failure.
					SettingsStore.getInstance().setLongValue("androidupdateid", -1);
					SettingsStore.getInstance().setIntValue("android_versionnew", -1);
					downloadedUri = null;
				}
				else {
					// Pending, running or paused downloads are only logged; downloadedUri keeps
					// its previous value.
					log.logDebug("DownloadStatus:" + status);
				}
			}
			else {
				String uri = SettingsStore.getInstance().getStringValue("android_uri");

				// First fallback: a URI saved by an earlier successful run counts only if its
				// stored version is positive and differs from the installed one, e.g. new 120
				// against current 118.
				if (uri != null && uri.length() > 0) {
					int newVersion = SettingsStore.getInstance().getIntValue("android_versionnew");
					int currentVersion = AppUtils.getInstance().getVersionCode();

					if (newVersion > 0 && newVersion != currentVersion) {
						if (doInstall) {
							InstallUpdate(uri, null);
						}

						downloadedUri = uri;
						return;
					}
				}
				else {
					// Second fallback, used only when no URI was saved: parse the file at the
					// stored download path and accept it if its version code differs from the
					// installed one.
					String filePath = SettingsStore.getInstance().getStringValue("ANDROIDUPDATEPATH");
					if (filePath != null) {
						PackageManager pm = GlobalApp.appContext.getPackageManager();
						PackageInfo downloadedApk = pm.getPackageArchiveInfo(filePath, 0);

						if (downloadedApk != null && downloadedApk.versionCode != AppUtils.getInstance().getVersionCode()) {
							Uri updateUri = Uri.fromFile(new File(filePath));

							if (doInstall) {
								InstallUpdate(updateUri.toString(), null);
							}

							downloadedUri = updateUri.toString();
							return;
						}
					}
				}

				// Nothing usable was found, so the pending id and saved URI are cleared and a new
				// download can start.
				downloadedUri = null;
				log.logDebug("Keine Info zum Update :( --> wird gelöscht");

				SettingsStore.getInstance().setLongValue("androidupdateid", -1);
				SettingsStore.getInstance().setStringValue("android_uri", "");
			}
		}
		catch (Exception ex) {
			log.logDebugException("Ex in GetUriFromDownloadId", ex);
		}
	}

}
