package app2;

import ais.location.google.AisActivityRecorder;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.Message2;
import app.tools.BluetoothHelper;
import app.tools.EncodedBytes;
import app.tools.GlobalApp;
import app2.ConnectionCallbacks.StringIntCallback;
import de.pridevex.android.AMSMobile.FotoActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

/**
 * Shared helpers of the app: time, date formats, number parsing, the socket frame fields, dialogs,
 * sounds, network, files and installed packages, a job's colli, driver login, photos, navigation and
 * the CAN box's pairing. Static members and the singleton's members.
 */
public class AppUtils
{
	private static final String TAG = "AMS";

	/** The singleton; set to null to start afresh (MainFrame.exitApp). */
	public static AppUtils instance;

	/** Server-side timestamps: 14 characters, yyyyMMddHHmmss. */
	public static SimpleDateFormat DateFormatter2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMANY);
	/** Time of day for the screens. */
	public static SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm", Locale.GERMANY);
	/** Date and time for the screens, the report and the log header. */
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
	/** Day for the screens; also used to tell whether two times fall on one day. */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
	/** Time windows as the server sends them: 12 characters, yyyyMMddHHmm. */
	public static SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMANY);
	public static SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY);
	public static SimpleDateFormat logTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.GERMANY);

	/** Class of the activity in front, set by GlobalApp's lifecycle callbacks. */
	public static Class<? extends Activity> currentActivityClass;
	public static boolean gpsActive = true;
	public static boolean useNmeaListener;
	public static boolean gpsErrorFlag;
	public static boolean systemErrorFlag;
	public static boolean leapYearHandled;
	public static boolean sessionOpen;
	public static int restartCount;
	public static int startMode;
	/** Number of the screen in front, set by the screens. */
	public static int currentScreen;

	private static boolean muted;
	private static MediaPlayer player;
	private static WeakReference<Activity> infoTarget;
	private static final String[] infoTexts = new String[2];
	private static ActivityRecognitionClient trackingClient;
	private static PendingIntent trackingIntent;

	/** Languages offered to the driver: code and name. */
	private static final String[][] LANGUAGES = {
			{"bg", "български"}, {"cz", "čeština"}, {"de", "deutsch"}, {"el", "ελληνικά"}, {"en", "english"},
			{"es", "español"}, {"fr", "français"}, {"hr", "hrvatski"}, {"hu", "magyar"}, {"it", "italiano"},
			{"nl", "nederlands"}, {"pl", "polski"}, {"ro", "românește"}, {"ru", "русский"}, {"sk", "slovenčina"},
			{"si", "slovenščina"}, {"sv", "svenska"}, {"tr", "türkçe"}, {"fi", "suomi"}, {"vi", "Tiếng Việt"}};

	/**
	 * Copy of the android.os.Build values, filled by GlobalApp when the app starts.
	 */
	public static class DeviceInfo
	{
		public static int sdkInt = Build.VERSION.SDK_INT;
		public static String hardware = Build.HARDWARE;
		public static String bootloader = Build.BOOTLOADER;
		public static String brand = Build.BRAND;
		public static String buildId = Build.ID;
		public static String model = Build.MODEL;
		public static String manufacturer = Build.MANUFACTURER;
		public static String product = Build.PRODUCT;
		@SuppressWarnings("deprecation")
		public static String serialNumber = Build.SERIAL;
		public static String incremental = Build.VERSION.INCREMENTAL;
		public static String release = Build.VERSION.RELEASE;
		public static Date buildDate = new Date(Build.TIME);
	}

	/**
	 * A date format with its own pattern.
	 */
	public class DateFormatter extends SimpleDateFormat
	{
		public DateFormatter(String pattern)
		{
			super(pattern, Locale.GERMANY);
		}
	}

	public static synchronized AppUtils getInstance()
	{
		if (instance == null)
			instance = new AppUtils();
		return instance;
	}

	/** Called by GlobalApp when the app starts: drops the state of an earlier run. */
	public static void initialize()
	{
		instance = new AppUtils();
		muted = false;
		infoTexts[0] = null;
		infoTexts[1] = null;
	}

	static Context context()
	{
		return GlobalApp.appContext;
	}

	// ---- time ----

	public static Date now()
	{
		return new Date();
	}

	public static long currentMillis()
	{
		return System.currentTimeMillis();
	}

	/** Seconds since 1970, the unit of the app's timestamps and timeouts. */
	public int getTimestamp()
	{
		return (int) (currentMillis() / 1000);
	}

	public int elapsedSince(int timestamp)
	{
		return getTimestamp() - timestamp;
	}

	/** A span of seconds as [-]HH:mm:ss. */
	public String formatDuration(int seconds)
	{
		String sign = seconds < 0 ? "-" : "";
		int s = Math.abs(seconds);
		return String.format(Locale.ROOT, "%s%02d:%02d:%02d", sign, s / 3600, s / 60 % 60, s % 60);
	}

	/** Tachograph date and time (UTC, month counted from 1). */
	public static GregorianCalendar buildCalendar(int year, int month, int day, int hour, int minute, int second)
	{
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		return cal;
	}

	/** The hour and minute of a yyyyMMddHHmm[ss] time as HH:mm, or "" when it is shorter. */
	public static String toDisplayTime(String time)
	{
		if (time == null || time.length() < 12)
			return "";
		return time.substring(8, 10) + ":" + time.substring(10, 12);
	}

	/** A range of two yyyyMMddHHmmss times as "HH:mm - HH:mm". */
	public static String joinRange(String start, String end)
	{
		return toDisplayTime(start) + " - " + toDisplayTime(end);
	}

	// ---- text and numbers ----

	/** Text that starts the messages to the server: this device's id. */
	public String getMessagePrefix()
	{
		return AppSettings.getInstance().getDeviceId();
	}

	public String join(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String part : parts)
			sb.append(part);
		return sb.toString();
	}

	/** Each item followed by the separator, then the end text. */
	public String join(String[] items, String separator, String end)
	{
		StringBuilder sb = new StringBuilder();
		for (String item : items)
			sb.append(item).append(separator);
		return sb.append(end).toString();
	}

	/**
	 * The number at the start of the text (after blanks, with an optional minus); the default
	 * when there is none or it lies outside min..max.
	 */
	public int parseIntRange(String text, int min, int max, int defaultValue)
	{
		if (text == null)
			return defaultValue;
		String s = text.trim();
		int end = s.startsWith("-") ? 1 : 0;
		while (end < s.length() && end < 12 && Character.isDigit(s.charAt(end)))
			end++;
		if (end == 0 || (end == 1 && s.startsWith("-")))
			return defaultValue;
		long value = Long.parseLong(s.substring(0, end));
		return value < min || value > max ? defaultValue : (int) value;
	}

	public int parseInt(String text)
	{
		return parseIntRange(text, Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
	}

	public static byte parseByte(String text)
	{
		return (byte) getInstance().parseInt(text);
	}

	/** A decimal number with point or comma; 0 when the text is none. */
	public double parseNumber(String text)
	{
		try
		{
			return Double.parseDouble(text.trim().replace(',', '.'));
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public float parseFloat(String text)
	{
		return (float) parseNumber(text);
	}

	/** A decimal long, or the default. */
	public long getLongSetting(String text, int defaultValue)
	{
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static boolean isNumeric(String text)
	{
		if (text == null || text.length() == 0)
			return false;
		for (int i = 0; i < text.length(); i++)
			if (!Character.isDigit(text.charAt(i)))
				return false;
		return true;
	}

	/** A character a vehicle identification number may hold: digits and A-Z without I, O and Q. */
	public boolean isValidChar(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z' && c != 'I' && c != 'O' && c != 'Q');
	}

	public boolean isValidString(String text)
	{
		for (int i = 0; i < text.length(); i++)
			if (!isValidChar(text.charAt(i)))
				return false;
		return true;
	}

	/** Status names go into '#'-separated messages, so a name with '#' is refused, as is none. */
	public static boolean isForbiddenStatusName(String name)
	{
		return name == null || name.trim().length() == 0 || name.indexOf('#') >= 0;
	}

	/** Line of the job list: zone, id and, when given, the extra text on a second line. */
	public static String buildLabel(int typeCode, String zone, String extra, String id)
	{
		String label = (zone != null && zone.length() > 0 ? zone + " " : "") + id;
		return extra != null ? label + "\n" + extra : label;
	}

	/** Next number of a message the device creates itself; kept across restarts. */
	public int getNextMsgNo()
	{
		SharedPreferences prefs = context().getSharedPreferences("AppUtils", Context.MODE_PRIVATE);
		int next = prefs.getInt("msgno", 0) + 1;
		prefs.edit().putInt("msgno", next).commit();
		return next;
	}

	public static String[][] getLanguages()
	{
		return LANGUAGES;
	}

	// ---- socket frames (see app.message.Message2) ----

	/**
	 * The fields of a frame, split at the 0xFF separators. The separator that ends the frame
	 * opens no further field.
	 */
	public EncodedBytes[] split(byte[] frame)
	{
		List<EncodedBytes> fields = new ArrayList<EncodedBytes>();
		int start = 0;
		for (int i = 0; i < frame.length; i++)
		{
			if (frame[i] == (byte) 0xFF)
			{
				fields.add(new EncodedBytes(Arrays.copyOfRange(frame, start, i)));
				start = i + 1;
			}
		}
		if (start < frame.length)
			fields.add(new EncodedBytes(Arrays.copyOfRange(frame, start, frame.length)));
		return fields.toArray(new EncodedBytes[fields.size()]);
	}

	/**
	 * The position just after the first byte equal to value in data[from..to), or -1. For a frame
	 * and value 0xFF (-1) that is the length of the length field with its separator.
	 */
	public int findFrameEnd(byte[] data, int from, int to, int value)
	{
		for (int i = from; i < to && i < data.length; i++)
			if (data[i] == (byte) value)
				return i + 1;
		return -1;
	}

	/** A message number as the frames carry it (hexadecimal), or the default. */
	public long parseLong(String text, int defaultValue)
	{
		try
		{
			return Long.parseLong(text.trim(), 16);
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	/** The fix as an NMEA $GPRMC sentence. */
	public String formatGpsFix(Location fix)
	{
		SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SS,ddMMyy", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String[] time = utc.format(new Date(fix.getTime())).split(",");
		double lat = Math.abs(fix.getLatitude());
		double lon = Math.abs(fix.getLongitude());
		String body = String.format(Locale.ROOT, "GPRMC,%s,A,%02d%07.4f,%s,%03d%07.4f,%s,%.1f,%.1f,%s,,,A",
				time[0], (int) lat, (lat - (int) lat) * 60, fix.getLatitude() < 0 ? "S" : "N",
				(int) lon, (lon - (int) lon) * 60, fix.getLongitude() < 0 ? "W" : "E",
				fix.getSpeed() * 3.6 / 1.852, fix.getBearing(), time[1]);
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		return String.format(Locale.ROOT, "$%s*%02X", body, sum);
	}

	// ---- checksums and byte texts ----

	/** CRC-16/X.25 of the first length bytes, low byte first. */
	public static byte[] computeCrc(byte[] data, int length)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++)
		{
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		crc ^= 0xFFFF;
		return new byte[] {(byte) crc, (byte) (crc >>> 8)};
	}

	/** The CRC of the bytes written to the buffer, less the last trailing ones. */
	public static byte[] computeCrc(ByteBuffer buffer, int trailing)
	{
		byte[] data = new byte[buffer.position() - trailing];
		for (int i = 0; i < data.length; i++)
			data[i] = buffer.get(i);
		return computeCrc(data, data.length);
	}

	public static long crc32(byte[] data, int length)
	{
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}

	public static long fileChecksum(File file)
	{
		byte[] data = new byte[(int) file.length()];
		getInstance().readFile(file, data, 0);
		return crc32(data, data.length);
	}

	public static String toHex(long value)
	{
		return Long.toHexString(value);
	}

	/** Bytes as text, one character a byte. */
	public static String encodeBytes(byte[] data)
	{
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** Unpacks GZIP data; other data comes back as it is. */
	public static byte[] decodeBytes(byte[] data)
	{
		if (data == null || data.length < 2 || data[0] != (byte) 0x1F || data[1] != (byte) 0x8B)
			return data;
		try
		{
			return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
		}
		catch (IOException e)
		{
			Log.w(TAG, "decodeBytes", e);
			return data;
		}
	}

	// ---- files ----

	public File getStorageDir()
	{
		return context().getFilesDir();
	}

	/** Oldest first, then by name. */
	public Comparator<File> getFileComparator()
	{
		return new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				int c = Long.compare(a.lastModified(), b.lastModified());
				return c != 0 ? c : a.getName().compareTo(b.getName());
			}
		};
	}

	public long getFreeSpaceMb(String path)
	{
		try
		{
			return new StatFs(path).getAvailableBytes() / (1024 * 1024);
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}

	/** The file's text, or null when it cannot be read. */
	public String readFile(File file)
	{
		try
		{
			return new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			Log.w(TAG, "readFile " + file, e);
			return null;
		}
	}

	/** Reads the file into buffer from offset on. */
	public void readFile(File file, byte[] buffer, int offset)
	{
		try (InputStream in = new FileInputStream(file))
		{
			int n;
			while (offset < buffer.length && (n = in.read(buffer, offset, buffer.length - offset)) > 0)
				offset += n;
		}
		catch (IOException e)
		{
			Log.w(TAG, "readFile " + file, e);
		}
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pipe(in, out);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}

	public static String[] readLines(InputStream in)
	{
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		catch (IOException e)
		{
			Log.w(TAG, "readLines", e);
		}
		return lines.toArray(new String[lines.size()]);
	}

	public static String[] readRawLines(int rawId)
	{
		return readLines(context().getResources().openRawResource(rawId));
	}

	/** Writes text to a file of that name on the external storage. */
	public static void writeFile(String name, String text)
	{
		try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), name)))
		{
			writer.write(text);
		}
		catch (IOException e)
		{
			Log.w(TAG, "writeFile " + name, e);
		}
	}

	/** Deletes the file of that name on the external storage. */
	public static void deleteFile(String name)
	{
		new File(Environment.getExternalStorageDirectory(), name).delete();
	}

	/** Stores a file handed over by ais:center in the app's aisCenter_files folder. */
	public static void saveFile(byte[] data, String name)
	{
		File dir = new File(context().getApplicationInfo().dataDir, "aisCenter_files");
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name)))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			Log.w(TAG, "saveFile " + name, e);
		}
	}

	public static void copyFile(File from, File to) throws IOException
	{
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			pipe(in, out);
		}
	}

	/** Packs the file into a zip of one entry. */
	public static void zipFile(File file, File zip)
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			 InputStream in = new FileInputStream(file))
		{
			out.putNextEntry(new ZipEntry(file.getName()));
			pipe(in, out);
			out.closeEntry();
		}
		catch (IOException e)
		{
			Log.w(TAG, "zipFile " + file, e);
		}
	}

	/** Whether the aisvideos folder on the external storage holds a video. */
	public static boolean hasHelpVideo()
	{
		return getHelpVideoPath() != null;
	}

	/** The first video of the aisvideos folder, relative to the external storage, or null. */
	public static String getHelpVideoPath()
	{
		File[] videos = new File(Environment.getExternalStorageDirectory(), "aisvideos").listFiles();
		if (videos == null || videos.length == 0)
			return null;
		return "aisvideos/" + videos[0].getName();
	}

	// ---- screens, dialogs, sounds ----

	public static String getString(int id)
	{
		return context().getString(id);
	}

	/** Shows the text in a dialog with an OK button that calls onOk (may be null). */
	public static AlertDialog showMessage(String text, Context ctx, DialogInterface.OnClickListener onOk)
	{
		AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage(text).setPositiveButton(android.R.string.ok, onOk).create();
		dialog.show();
		return dialog;
	}

	public static AlertDialog showMessage(String text, Context ctx)
	{
		return showMessage(text, ctx, null);
	}

	public static AlertDialog showMessage(int textId, Context ctx, DialogInterface.OnClickListener onOk)
	{
		return showMessage(ctx.getString(textId), ctx, onOk);
	}

	public static AlertDialog showMessage(int textId, Context ctx)
	{
		return showMessage(ctx.getString(textId), ctx, null);
	}

	/** Shows the text as a toast; may be called from any thread. */
	public static void showToast(final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A state notice (connection, Bluetooth, sending): logged and kept for the main screen's info
	 * lines, and shown as a toast while the main screen is in front.
	 */
	public static void showStatus(String text)
	{
		Log.i(TAG, "Status: " + text);
		synchronized (infoTexts)
		{
			infoTexts[1] = infoTexts[0];
			infoTexts[0] = text;
		}
		if (infoTarget != null && infoTarget.get() != null)
			showToast(text);
	}

	/** The latest status notice and the one before. */
	public static String[] getLogInfoTexts()
	{
		synchronized (infoTexts)
		{
			return new String[] {infoTexts[0], infoTexts[1]};
		}
	}

	public static void setInfoTarget(Activity target)
	{
		infoTarget = new WeakReference<Activity>(target);
	}

	public static void clearInfoTarget()
	{
		infoTarget = null;
	}

	public static void onConnectionError()
	{
		showStatus("Verbindungsfehler");
	}

	public static void logEvent(String text)
	{
		Log.i(TAG, text);
	}

	/** Plays a raw sound resource, unless sounds are muted; stops the one playing. */
	public static synchronized void playSound(int rawId)
	{
		if (muted)
			return;
		stopSound();
		player = MediaPlayer.create(context(), rawId);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				synchronized (AppUtils.class)
				{
					mp.release();
					if (player == mp)
						player = null;
				}
			}
		});
		player.start();
	}

	public static synchronized void stopSound()
	{
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
	}

	public static void setMuted(boolean value)
	{
		muted = value;
	}

	/** Vibrates briefly when a form field is not filled in. */
	public static void signalError(Activity activity)
	{
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(300);
	}

	/** Keeps the screen in the orientation it has now. */
	public static int getCurrentOrientation(Activity activity)
	{
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * Lets the driver pick a date and/or a time, starting at start, and writes it into the field
	 * (dateTimeFormat, dateFormat or TimeFormatter).
	 */
	public static void showDateTimePicker(final boolean withTime, final boolean withDate, final Activity activity, Date start,
			final EditText field)
	{
		final Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		final TimePickerDialog.OnTimeSetListener onTime = new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute)
			{
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				field.setText((withDate ? dateTimeFormat : TimeFormatter).format(cal.getTime()));
			}
		};
		final Runnable pickTime = new Runnable()
		{
			@Override
			public void run()
			{
				new TimePickerDialog(activity, onTime, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		};
		if (!withDate)
		{
			pickTime.run();
			return;
		}
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				cal.set(year, month, day);
				field.setText((withTime ? dateTimeFormat : dateFormat).format(cal.getTime()));
				if (withTime)
					pickTime.run();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** The first view below parent whose content description is the text. */
	public static View findViewByDescription(ViewGroup parent, String description)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			if (child.getContentDescription() != null && description.equals(child.getContentDescription().toString()))
				return child;
			if (child instanceof ViewGroup)
			{
				View found = findViewByDescription((ViewGroup) child, description);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Starts the camera for a new photo and returns where it will be stored: the file itself, whose
	 * path PhotoSender.getPathFromUri reads; the camera gets it through the FileProvider.
	 */
	public static Uri createPhotoUri(Activity activity, int requestCode)
	{
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "foto_" + DateFormatter2.format(now()) + ".jpg");
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".AISfileprovider", file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
		return Uri.fromFile(file);
	}

	/** Shows the text as a barcode (ZXing's ENCODE intent). */
	public static Intent createBarcodeIntent(String text, String format, String type)
	{
		Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
		intent.putExtra("ENCODE_DATA", text);
		intent.putExtra("ENCODE_FORMAT", format);
		intent.putExtra("ENCODE_TYPE", type);
		return intent;
	}

	/** Scans a barcode (ZXing's SCAN intent); package may be null. */
	public static Intent createScanIntent(String prompt, String formats, String packageName)
	{
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("PROMPT_MESSAGE", prompt);
		intent.putExtra("SCAN_FORMATS", formats);
		if (packageName != null)
			intent.setPackage(packageName);
		return intent;
	}

	public static boolean sendIntent(Intent intent)
	{
		try
		{
			context().sendBroadcast(intent);
			return true;
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "sendIntent", e);
			return false;
		}
	}

	/** Opens the job request screen for a new pickup, in the configured pickup mode. */
	public static void createPickup(Activity activity)
	{
		Intent intent = new Intent().setClassName(activity, "de.pridevex.android.AMSMobile.RequestJob");
		intent.putExtra("MODE", 1);
		intent.putExtra("Pickupmode", AppSettings.getInstance().getCreatePickupMode());
		// at the last delivered address, else an empty pickup of collo and post code
		intent.putExtra("Abholermodus", AppSettings.getInstance().getJobFields()[4].length() > 0 ? "letzte" : "leer");
		activity.startActivity(intent);
	}

	/** Opens the departure check; extras such as FAHRERANMELDUNG may be null. */
	public static void startDepartureCheck(android.os.Bundle extras)
	{
		Intent intent = new Intent().setClassName(context(), "de.pridevex.android.AMSMobile.Abfahrtskontrolle");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null)
			intent.putExtras(extras);
		context().startActivity(intent);
	}

	/**
	 * Starts the app configured for a status (an intent action) with the job number, status and
	 * input; values gets valid=false when no app takes it. Returns the input.
	 */
	public static String applyStatusOverride(String msgNo, int statusId, String input, String action, Context ctx,
			android.os.Bundle values)
	{
		Intent intent = new Intent(action);
		intent.putExtra("msgno", msgNo);
		intent.putExtra("statusid", statusId);
		intent.putExtra("input", input);
		try
		{
			ctx.startActivity(intent);
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "applyStatusOverride " + action, e);
			values.putBoolean("valid", false);
		}
		return input;
	}

	/** Job lists and scans need a driver when driver login is switched on; else the driver is asked to log in. */
	public static boolean checkAccess(int list, Context ctx)
	{
		if (MessageSender.isLoggedIn())
			return true;
		showToast(ctx.getString(de.AMSMobileDemo.R.string.BitteAnmelden));
		return false;
	}

	/**
	 * Shipments may be edited when shipment processing is switched on. The fifth value is text: the
	 * job list hands the job's shipment statuses (column sndbearbgruende, status ids separated by ','),
	 * the status screen its job's number field (posId); the rule needs neither.
	 */
	public static boolean isShipmentEditAllowed(boolean locked, int type, int editFlag, int stateId, String shipmentStates,
			Object statusHandler, boolean endAddress, boolean fromStatus)
	{
		return AppSettings.getInstance().isShipmentProcessing();
	}

	/** The screens report themselves and their state here; nothing in the app reads it back. */
	public static void registerActivity(int id)
	{
	}

	public static void unregisterActivity()
	{
	}

	public static void setNotifying(boolean value)
	{
	}

	public static void setHasJobs(boolean value)
	{
	}

	public static void setCheckPending(boolean value)
	{
	}

	public static void setPtmActive(boolean value)
	{
	}

	/** Finishes the main screen. */
	public static void closeApp()
	{
		stopSound();
		Activity main = infoTarget != null ? infoTarget.get() : null;
		if (main != null)
			main.finish();
	}

	// ---- jobs and their colli ----

	/**
	 * The status that the colli of a job give it in a colli status group (JobDatabase.mapStatusCode:
	 * 30 pickup, 31 loading, 40 delivery, 41/42 unloading): when every colli of the job holds the same
	 * status and it is not the open one (40100, 40101), the job status that pairs with it, 10000 less
	 * (40166 unloaded gives 30166, 40170 gives 30170, 40171 gives 30171), if the job statuses of the
	 * group (Statis typ 20 less: 11, 21, 22, ...) hold it. Else 0: no colli, or colli that differ or
	 * are still open, leave the status to the driver or to the job's own status.
	 */
	public static int getDefaultStatus(String msgNo, int statusGroup)
	{
		QueryResult colli = JobDatabase.queryRaw("select distinct ifnull(colli.statusid, 40101) from colli join Sendungen on colli.SendungsId = Sendungen.SendungsId"
				+ " where Sendungen.MessageNummer = ?", new String[] {msgNo});
		int colliStatus = colli.getCount() == 1 && colli.moveToFirst() ? colli.getIntAt(0) : 0;
		colli.close();
		if (colliStatus == 0 || colliStatus == 40100 || colliStatus == 40101)
			return 0;
		int jobStatus = colliStatus - 10000;
		return JobDatabase.hasStatisRow(jobStatus, statusGroup - 20) ? jobStatus : 0;
	}

	/**
	 * Three flags of a job's colli, '1' or '0': [0] a colli was scanned into a status, [1] a colli
	 * was given a status by hand (not scanned), [2] a colli is still open (40100, 40101). [0] or [1]
	 * means the job has been loaded; loading may be aborted only while both are '0'.
	 */
	public static String getControlString(String msgNo)
	{
		QueryResult counts = JobDatabase.queryRaw("select"
				+ " sum(case when ifnull(colli.statusid, 40101) not in (40100, 40101) and colli.scanned = 1 then 1 else 0 end),"
				+ " sum(case when ifnull(colli.statusid, 40101) not in (40100, 40101) and ifnull(colli.scanned, 0) = 0 then 1 else 0 end),"
				+ " sum(case when ifnull(colli.statusid, 40101) in (40100, 40101) then 1 else 0 end)"
				+ " from colli join Sendungen on colli.SendungsId = Sendungen.SendungsId where Sendungen.MessageNummer = ?", new String[] {msgNo});
		StringBuilder flags = new StringBuilder();
		boolean found = counts.moveToFirst();
		for (int i = 0; i < 3; i++)
			flags.append(found && counts.getIntAt(i) > 0 ? '1' : '0');
		counts.close();
		return flags.toString();
	}

	/** The names of the load carrier types (table LademittelTypen), by their id. */
	public static Map<String, String> getCarrierTypeNames()
	{
		Map<String, String> names = new HashMap<String, String>();
		QueryResult types = JobDatabase.rawQuery2("select ID, Name from LademittelTypen");
		while (types.moveToNext())
			names.put(types.getStringAt(0), types.getStringAt(1));
		types.close();
		return names;
	}

	/** The names of the load carrier statuses (50001 Soll ... 50005 Ist), as the server's status table gives them. */
	public static Map<Integer, String> getCarrierStatusNames()
	{
		Map<Integer, String> names = new HashMap<Integer, String>();
		QueryResult statuses = JobDatabase.rawQuery2("select ID, svText from Statis where ID between 50000 and 59999 order by typ");
		while (statuses.moveToNext())
			if (!names.containsKey(statuses.getIntAt(0)))
				names.put(statuses.getIntAt(0), statuses.getStringAt(1));
		statuses.close();
		return names;
	}

	/**
	 * Lets the driver hand the job on to one of the vehicles that the server named ($REQAJV#, table
	 * Weiterleitungsfahrzeuge); the choice goes to the server as $AISFWD#job#vehicle's mcid#.
	 */
	public static AlertDialog createForwardDialog(final Activity activity, final String msgNo)
	{
		final List<String> plates = new ArrayList<String>();
		final List<String> ids = new ArrayList<String>();
		QueryResult vehicles = JobDatabase.rawQuery2("select kennzeichen, mcid from Weiterleitungsfahrzeuge order by kennzeichen");
		while (vehicles.moveToNext())
		{
			plates.add(vehicles.getStringAt(0));
			ids.add(vehicles.getStringAt(1));
		}
		vehicles.close();
		return new AlertDialog.Builder(activity).setTitle(de.AMSMobileDemo.R.string.AuftragsWeiterleitung)
				.setItems(plates.toArray(new String[plates.size()]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$AISFWD#" + msgNo + "#" + ids.get(which)));
					}
				}).setNegativeButton(de.AMSMobileDemo.R.string.Abbrechen, null).create();
	}

	// ---- drivers and vehicle ----

	/**
	 * Logs a driver in (type 0) or off (type 1): the main driver or the co-driver, kept in the main
	 * screen's preferences ("angemeldet", "Drivername"; "beifahrerangemeldet", "beifahrername",
	 * "beifahrerid") and in SettingsStore, and reported to the server. The report is
	 * MessageFactory.buildDriverLogin as the logout at shutdown (AisListener) sends it: the driver's
	 * id, or "" when logging off, whether a tachograph card verified the driver, and the main driver
	 * ($AISDRVLOGIN#) or the co-driver ($AISDRV2#).
	 */
	public static void logDriver(int type, String driverId, boolean mainDriver, boolean isTachokarte, String driverName)
	{
		boolean login = type == 0;
		SharedPreferences.Editor prefs = context().getSharedPreferences("MainFrame", Context.MODE_PRIVATE).edit();
		if (mainDriver)
		{
			if (login)
				prefs.putBoolean("angemeldet", true).putString("Drivername", driverName);
			else
				prefs.remove("angemeldet").remove("Drivername");
			SettingsStore.getInstance().setDriver(login ? driverName : "", login ? driverId : "");
			SettingsStore.getInstance().setDriverEngaged(login);
			if (login)
				SettingsStore.getInstance().setIntValue("fahrerts", getInstance().getTimestamp());
		}
		else
		{
			if (login)
				prefs.putBoolean("beifahrerangemeldet", true).putString("beifahrername", driverName).putString("beifahrerid", driverId);
			else
				prefs.remove("beifahrerangemeldet").remove("beifahrername").remove("beifahrerid");
			SettingsStore.getInstance().setDriver2Name(login ? driverName : "");
		}
		prefs.commit();
		MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildDriverLogin(login ? driverId : "", isTachokarte, mainDriver));
	}

	/** The id of the co-driver logged in, "" without one. */
	public static String getCodriverId()
	{
		return context().getSharedPreferences("MainFrame", Context.MODE_PRIVATE).getString("beifahrerid", "");
	}

	/** Driver and co-driver may swap roles when both are logged in. */
	public static boolean isSwapPossible()
	{
		return AppSettings.getInstance().isCodriverLoginEnabled() && GlobalApp.isLoggedIn() && GlobalApp.isPassengerLoggedIn();
	}

	/** The vehicle (carrier) the device is signed on to, as the job requests ($CREJO...) name it; 0 without one. */
	public int getSessionId()
	{
		return AppSettings.getInstance().getCarrierId();
	}

	/**
	 * The session that holds the dispatch link, during which the queued messages wait (WriterThread):
	 * the training ("Schulung"), whose data must not reach the server; null when there is none.
	 */
	public static String getActiveSession()
	{
		return AppSettings.getInstance().isTrainingActive() ? "Schulung" : null;
	}

	// ---- start ----

	/** Reads the config file and the kept values again, once the storage is there (MainFrame). */
	public static void readConfig()
	{
		AppSettings.loadDefaults();
		AppSettings.initLocalState();
		AppSettings.getInstance().refreshSettings();
	}

	/** Once the link, location and CAN run (ModuleManager), the device report goes out if it changed. */
	public void onModulesStarted()
	{
		MessageSender.sendUpdate();
	}

	/**
	 * Reports the driver's activity (in vehicle, on foot, still, ...) while the app runs: Play
	 * services' activity recognition hands a result every five minutes to AisActivityRecorder.
	 */
	public static synchronized void startTracking()
	{
		Context ctx = context();
		trackingClient = ActivityRecognition.getClient(ctx);
		trackingIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, AisActivityRecorder.class), PendingIntent.FLAG_UPDATE_CURRENT);
		trackingClient.requestActivityUpdates(300000L, trackingIntent);
		sessionOpen = true;
	}

	public static synchronized void stopTracking()
	{
		if (trackingClient != null)
			trackingClient.removeActivityUpdates(trackingIntent);
		trackingClient = null;
		sessionOpen = false;
	}

	// ---- photos, files, navigation, Bluetooth ----

	/** Photos are confirmed on their own screen (FotoActivity) before they are sent; config fotoactivitymode. */
	public static boolean isFotoActivityMode()
	{
		return AppSettings.getInstance().getBoolean("fotoactivitymode", false);
	}

	public static boolean sendPicture(Activity activity, Uri uri, String msgNo, boolean endStatusPhoto, int photoType, int requestCode)
	{
		return sendPicture(activity, uri, msgNo, endStatusPhoto, photoType, requestCode, false);
	}

	/**
	 * A photo taken for a job: in FotoActivity mode it is shown first (FotoActivity, answering the
	 * request code with 1 sent, 2 alternative photo, RESULT_OK for type 2) and true is returned;
	 * else it is handled at once as FotoActivity would (type 0 sent, 1 asks for the photo's data,
	 * 2 left to the caller) and false is returned. hasDamage marks the job's damage photo as taken.
	 */
	public static boolean sendPicture(Activity activity, Uri uri, String msgNo, boolean endStatusPhoto, int photoType, int requestCode,
			boolean hasDamage)
	{
		if (isFotoActivityMode())
		{
			Intent intent = new Intent(activity, FotoActivity.class).putExtra("ImageUri", uri).putExtra("MessageNumber", msgNo)
					.putExtra("EndstatusPhoto", endStatusPhoto).putExtra("PhotoType", photoType);
			activity.startActivityForResult(intent, requestCode);
			return true;
		}
		FotoActivity.sendPhotoWithoutView(uri, msgNo, endStatusPhoto, photoType, hasDamage);
		return false;
	}

	/** Sends a file that ais:center handed over to the server: the leading fields, then its text. */
	public static void handOverFile(byte[] data, String fields, String destination)
	{
		MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage(destination,
				fields + new String(data, Charset.forName(Message2.getCharset()))));
	}

	/**
	 * Starts route guidance to a job's coordinates (integers of 1e-5 degrees) in Google Maps
	 * ("googlemaps"), PTV ("ptv", AppSettings.getPtvPackageName) or Brilabex ("brilabex",
	 * getBrilabexPackage, which also gets the job's precomputed route file, JobDatabase.getPositionFile,
	 * as FILEPATH). mapOnly shows the place instead. The coordinates are already those of the list
	 * row's address, so endAddress changes nothing. Returns the message shown when the app is
	 * missing, else null.
	 */
	public static AlertDialog startNavigation(int latitude, int longitude, String navi, boolean mapOnly, boolean endAddress,
			Activity activity, String msgNo, int jobType)
	{
		String position = latitude / 100000.0 + "," + longitude / 100000.0;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapOnly || !"googlemaps".equals(navi)
				? "geo:" + position + "?q=" + position : "google.navigation:q=" + position));
		if ("googlemaps".equals(navi))
			intent.setPackage("com.google.android.apps.maps");
		else if ("ptv".equals(navi))
			intent.setPackage(AppSettings.getInstance().getPtvPackageName());
		else if ("brilabex".equals(navi))
		{
			intent.setPackage(AppSettings.getInstance().getBrilabexPackage());
			File route = JobDatabase.getPositionFile(msgNo, jobType == 20 ? 2 : 1);
			if (route.exists())
				intent.putExtra("FILEPATH", route.getAbsolutePath());
		}
		return startNavigationApp(activity, intent);
	}

	/**
	 * Route guidance to a job's address (street; postcode and town) in the navigation app that takes
	 * it, as startNavigation; the address is all it needs of the job.
	 */
	public static AlertDialog startAddressNavigation(double latitude, double longitude, String navi, boolean mapOnly,
			boolean endAddress, Activity activity, String street, String city, String msgNo, int jobType)
	{
		String address = Uri.encode(street + ", " + city);
		return startNavigationApp(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(mapOnly
				? "geo:" + latitude + "," + longitude + "?q=" + address : "google.navigation:q=" + address)));
	}

	private static AlertDialog startNavigationApp(Activity activity, Intent intent)
	{
		try
		{
			activity.startActivity(intent);
			return null;
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "startNavigation " + intent, e);
			return showMessage(de.AMSMobileDemo.R.string.NaviNichtInstalliert, activity);
		}
	}

	/** Pairs the CAN box of that Bluetooth name (BluetoothHelper, default PIN); cb hears how it ends. */
	public static void startBluetoothPairing(String name, StringIntCallback cb)
	{
		BluetoothHelper.getInstance().startOperation(BluetoothHelper.BTX_CANPAIR, name, cb, null);
	}

	/** Removes the pairing with the CAN box and forgets it, so that another one may be paired. */
	public static void removeBluetoothPairing()
	{
		BluetoothHelper.getInstance().startOperation(BluetoothHelper.BTX_REMOVEBOND, SettingsStore.getInstance().getCanName(), null, null);
		SettingsStore.getInstance().clearCanCredentials();
	}

	// ---- network and device ----

	public static NetworkInfo getNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable()
	{
		NetworkInfo ni = getNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** Type and name (APN or WLAN) of the connected network, "" without one. */
	public static String getNetworkName()
	{
		NetworkInfo ni = getNetworkInfo();
		if (ni == null || !ni.isConnected())
			return "";
		String type = ni.getTypeName() != null ? ni.getTypeName() : "";
		return ni.getExtraInfo() != null ? type + " " + ni.getExtraInfo() : type;
	}

	/** MNC, MCC, operator name and SIM operator of the mobile network. */
	public static String[] getMncMcc()
	{
		TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return null;
		String op = tm.getNetworkOperator();
		boolean known = op != null && op.length() > 4;
		return new String[] {known ? op.substring(3) : null, known ? op.substring(0, 3) : null,
				tm.getNetworkOperatorName(), tm.getSimOperator()};
	}

	/** Whether the last WLAN scan saw the network. */
	public static boolean isWifiAvailable(String ssid)
	{
		try
		{
			WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			for (ScanResult result : wm.getScanResults())
				if (ssid.equals(result.SSID))
					return true;
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "isWifiAvailable", e);
		}
		return false;
	}

	public static void enableMobileData()
	{
		runShellCommand("svc data enable", true);
	}

	public static void disableMobileData()
	{
		runShellCommand("svc data disable", true);
	}

	public static void restartDevice()
	{
		runShellCommand("reboot", true);
	}

	/** Runs the command in a shell, as root when asked, and waits for it. */
	public static void runShellCommand(String command, boolean root)
	{
		try
		{
			Process p = Runtime.getRuntime().exec(root ? new String[] {"su", "-c", command} : new String[] {"sh", "-c", command});
			p.waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			Log.w(TAG, "runShellCommand " + command, e);
		}
	}

	// ---- installed packages ----

	public static boolean isPackageInstalled(String packageName)
	{
		return getPackageInfo(packageName) != null;
	}

	private static PackageInfo getPackageInfo(String packageName)
	{
		if (packageName == null || packageName.length() == 0)
			return null;
		try
		{
			return context().getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static boolean isBaracodaInstalled()
	{
		return isPackageInstalled("ais.extern.baracoda");
	}

	public static boolean isBrilabexInstalled()
	{
		return isPackageInstalled(AppSettings.getInstance().getBrilabexPackage());
	}

	public static boolean isPtvAvailable()
	{
		return isPackageInstalled("de.ais.android.navigationservice.ptv");
	}

	/** Version name of the package, null when it is not installed. */
	public static String getInstalledAppVersion(String packageName)
	{
		PackageInfo info = getPackageInfo(packageName);
		return info == null ? null : info.versionName;
	}

	/** Version code of the package, 0 when it is not installed. */
	public static int getVersionCode(String packageName)
	{
		PackageInfo info = getPackageInfo(packageName);
		return info == null ? 0 : info.versionCode;
	}

	public int getVersionCode()
	{
		return getVersionCode(context().getPackageName());
	}

	public String getVersionName()
	{
		return getInstalledAppVersion(context().getPackageName());
	}

	/** The app's type after the version: TP, TEST or AIS. */
	public static String getVersionSuffix()
	{
		return " " + (AppSettings.tpMode ? "TP" : AppSettings.testMode ? "TEST" : "AIS");
	}

	/** Version of ais:center. */
	public static int getCvVersion()
	{
		return getVersionCode("de.ais.android.center");
	}

	/** Version of the helper app ais.workaround. */
	public static int getWvVersion()
	{
		return getVersionCode("ais.workaround");
	}
}
