/*
 * Installs a process-wide uncaught-exception handler that, when a thread crashes, gathers a large
 * string-to-string report and posts a notification whose tap opens ActivityCrashReporter with that
 * report attached, then passes the exception on to whichever handler was the default before. init
 * must run first: it stores the application context, makes the singleton the default handler, and
 * records the starting configuration and start time that later reports compare against.
 * buildReport and buildFullReport build the report map by calling collectAppInfo, addDeviceInfo,
 * addMemoryInfo and addLogcat in turn. send form-encodes such a map through encodeParams and POSTs
 * it.
 */
package com.elvatro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.belmenix.common.crashreporter.ActivityCrashReporter;
import com.belmenix.micromusic.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One shared instance holds the handler state. Reports are built only in memory, and the
 * notification carries them onward.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Set only by init, to the application context. While it is null, uncaughtException builds no
	 * report and only delegates to the previous handler.
	 */
	private Context appContext = null;

	/** getInstance() / init() zamiast funkcji statycznych */
	private static CrashReporter instance = null;
	/**
	 * The handler that was the default when init swapped itself in, possibly null. After
	 * reporting, every crash is forwarded to it so the platform's normal crash handling still
	 * runs.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * True while a report is being built. A crash raised during reporting then returns at once
	 * instead of starting a second report.
	 */
	private boolean reporting = false;

	/** zmienne do zebrania ifno na temat systemu */
	private static Configuration initialConfiguration = null;
	/**
	 * Wall-clock milliseconds recorded by init. The Uptime entry is measured from it. If init
	 * never swapped the handler, it stays 0 and Uptime reports seconds since the epoch.
	 */
	private static long startTime = 0;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. Both init
	 * and the crash path act on this shared object.
	 */
	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}

		return instance;
	}

	/**
	 * Always writes to the singleton, even when called on another instance. The context is
	 * refreshed on every call, but the handler swap and the snapshots happen only while the
	 * current default is not already a CrashReporter. This stops repeated calls from storing the
	 * reporter as its own previous handler, which would make delegation recurse.
	 */
	public void init(Context context) {
		DebugLog.logDebug("CrashReporter", "Initing Crashreporter: " + context);

		CrashReporter cr = CrashReporter.getInstance();
		Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
		// The application context is stored rather than the given one, so the reference does not
		// tie the handler to a single Activity's lifetime.
		cr.appContext = context.getApplicationContext();

		if (!(ueh instanceof CrashReporter)) {
			DebugLog.logDebug("CrashReporter", "Swaping uncaught exception handler");
			cr.defaultHandler = ueh;
			Thread.setDefaultUncaughtExceptionHandler(cr);

			// Takes a copy, so later changes to the live resources configuration do not alter this
			// snapshot. ConfigurationInitial and ConfigurationCurrent can then show what changed
			// while the app ran.
			initialConfiguration = new Configuration(cr.appContext.getResources().getConfiguration());
			startTime = System.currentTimeMillis();
		}
	}

	/** ogolne informacje o apce */
	private static HashMap<String, String> collectAppInfo(Context ctx) {
		// Adds the package name, versionName and versionCode (as a decimal string). If the package
		// lookup fails, those three keys are absent, but the client tag and report date are still
		// added.
		HashMap<String, String> map = new HashMap<String, String>();

		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm
					.getPackageInfo(ctx.getPackageName(), 0);
			map.put("app_name", pi.packageName);
			map.put("app_version", pi.versionName);
			map.put("app_build", String.valueOf(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		map.put("client", "np-dev");

		// Date.toString formats the current time in the device's default time zone.
		map.put("reported_date", new Date().toString());

		return map;
	}


	/** wysyla sraport */
	public boolean send(HashMap<String, String> hashMap) {
		// Returns true only when the encoded body was written and the whole response was read
		// without an IOException. Any exception of that kind is logged and turned into false, so
		// callers never see it thrown.
		final String httpTargetURL = "https://crashreports.example/bugreports/app/index.php/report/new";

		StringBuffer sbOut = new StringBuffer();
		boolean success;
		OutputStreamWriter wr;
		BufferedReader rd;

		try {
			//encode arguments values:
			String encodedArguments = encodeParams(hashMap);

			URL url;
			// Get feedback url connection:
			url = new URL(httpTargetURL);

			URLConnection conn = url.openConnection();
			// Enabling output makes an HTTP URLConnection send the request as a POST with the
			// encoded map as its body.
			conn.setDoOutput(true);

			//POST to url:
			wr = new OutputStreamWriter(conn.getOutputStream());
			// Write out the bytes of the content string to the stream.
			wr.write(encodedArguments);
			// The body must be flushed before getInputStream, because requesting the response is
			// what completes the request.
			wr.flush();

			// Read response:
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				sbOut.append(line);
			}
			wr.close();
			rd.close();

			success = true;
		} catch (MalformedURLException e) {
			DebugLog.logErrorThrowable("CrashReporter", "MalformedURLException: ", e);
			success = false;
		} catch (IOException e) {
			DebugLog.logErrorThrowable("CrashReporter", "IOException: ", e);
			success = false;
		}

		return success;
	}

	/**
	 * Joins every entry with a non-null value as key=value, with both sides URL-encoded in UTF-8,
	 * and separates pairs with '&'. The order follows HashMap iteration, not insertion. For
	 * example, {"a b": "x&y"} becomes "a+b=x%26y". An empty map, or one whose values are all null,
	 * gives an empty string.
	 */
	private String encodeParams(HashMap<String, String> hashMap) throws UnsupportedEncodingException {
		StringBuilder args = new StringBuilder();
		String key = null;
		boolean afterFirstArg = false;

		for (Iterator<String> itr = hashMap.keySet().iterator(); itr.hasNext();) {
			key = itr.next();
			String value = hashMap.get(key);

			if (value != null) {
				// The separator is written only before the second and later pairs that are
				// actually written, so skipped null values never leave a leading or doubled '&'.
				if (!afterFirstArg) {
					afterFirstArg = true;
				} else {
					args.append("&");
				}

				String keyEnc = URLEncoder.encode(key, "UTF-8");
				String valEnc = URLEncoder.encode(value, "UTF-8");
				args.append(keyEnc + "=" + valEnc);
			}
		}
		return args.toString();
	}

	/** Tworzy raport ze wszystkimi informacjami
	 * @return mapa z raportem
	 */
	public static HashMap<String, String> buildReport(Context ctx, String threadName, Throwable e) {
		// Builds the crash report. It starts from app info, adds the user-sized device info
		// (fullReport false), memory figures and at most the last 5000 lines of the main logcat
		// buffer, then the stack traces and the thread and exception identity. Later puts would
		// overwrite earlier keys of the same name.
		HashMap<String, String> map = collectAppInfo(ctx);
		addDeviceInfo(ctx, map, false);
		addMemoryInfo(map);
		int maxLines = 5000;
		addLogcat(map, "LogCat", maxLines, "main");

		// extract main stacktrace
		map.put("stackTrace", stackTraceToString(e));

		// extract stacktrace from underlying exceptions
		Throwable cause = e;
		// Cause traces are numbered from 1 outward. If e was caused by A and A by B, the map gets
		// stackTraceCause1 for A and stackTraceCause2 for B. Each of these traces is also part of
		// the main stackTrace text.
		int i = 1;
		while (cause.getCause() != null) {
			cause = cause.getCause();
			map.put("stackTraceCause" + i++, stackTraceToString(cause));
		}

		// After the loop, cause is the innermost throwable, so the message and class name describe
		// the root cause rather than e, unless e has no cause. A null message is stored as a null
		// value, which encodeParams skips.
		map.put("ExceptionMessage", cause.getMessage());
		map.put("ExceptionName", cause.getClass().getName());

		map.put("ThreadName", threadName);

		map.put("BugType", "crash");
		map.put("Source", "Android");

		return map;
	}

	/**
	 * Add information about internal memory to report
	 */
	private static void addMemoryInfo(HashMap<String, String> map) {
		// Both products are widened to long before multiplying, so large volumes do not overflow
		// an int. For example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, above the
		// int maximum of 2,147,483,647.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		long bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
		map.put("AvaliableInternalMemory", String.valueOf(bytesAvailable));
		map.put("TotalInternalMemory", String.valueOf(bytesTotal));
	}

	/**
	 * Add info about device to report
	 *
	 * @param fullReport - decides how many information about device add to report
	 */
	@SuppressLint("NewApi")
	private static void addDeviceInfo(final Context ctx, HashMap<String, String> map, boolean fullReport) {
		// Adds each device section as its own key holding newline-separated lines. The fullReport
		// flag only changes how many events and radio logcat lines are kept at the end. Sections
		// that fail are skipped while the rest are still collected, except where noted.
		map.put("PrivateDir", ctx.getFilesDir().getAbsolutePath());

		StringBuilder sb = new StringBuilder();

		sb.append("BOARD=" + Build.BOARD + "\n");

		// On a platform without this field, accessing it throws NoSuchFieldError when the line
		// runs. Catching that error drops just this one line and lets the rest of the Build
		// section continue.
		try { // w starych api nie istniaje
			sb.append("BOOTLOADER=" + Build.BOOTLOADER + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("BRAND=" + Build.BRAND + "\n");
		sb.append("CPU_ABI=" + Build.CPU_ABI + "\n");

		try { // w starych api nie istniaje
			sb.append("CPU_ABI2=" + Build.CPU_ABI2 + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("DEVICE=" + Build.DEVICE + "\n");
		sb.append("DISPLAY=" + Build.DISPLAY + "\n");

		try { // w starych api nie istniaje
			sb.append("FINGERPRINT=" + Build.FINGERPRINT + "\n");
		} catch (NoSuchFieldError e) {
		}

		try { // w starych api nie istniaje
			sb.append("HARDWARE=" + Build.HARDWARE + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("HOST=" + Build.HOST + "\n");
		sb.append("ID=" + Build.ID + "\n");
		sb.append("MANUFACTURER=" + Build.MANUFACTURER + "\n");
		sb.append("MODEL=" + Build.MODEL + "\n");
		sb.append("PRODUCT=" + Build.PRODUCT + "\n");

		try { // w starych api nie istniaje
			sb.append("RADIO=" + Build.RADIO + "\n");
		} catch (NoSuchFieldError e) {
		}

		try { // w starych api nie istniaje
			sb.append("SERIAL=" + Build.SERIAL + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("TAGS=" + Build.TAGS + "\n");
		sb.append("TIME=" + Build.TIME + "\n");
		sb.append("TYPE=" + Build.TYPE + "\n");
		sb.append("USER=" + Build.USER + "\n");

		try { // w starych api nie istniaje
			// Here the call itself may not exist, so the error caught is NoSuchMethodError.
			sb.append("RadioVersion=" + Build.getRadioVersion() + "\n");
		} catch (NoSuchMethodError e) {
		}

		sb.append("VERSION.CODENAME=" + Build.VERSION.CODENAME + "\n");
		sb.append("VERSION.INCREMENTAL=" + Build.VERSION.INCREMENTAL + "\n");
		sb.append("VERSION.RELEASE=" + Build.VERSION.RELEASE + "\n");
		sb.append("SDK_INT=" + Build.VERSION.SDK_INT + "\n");

		map.put("Build", sb.toString());
		sb = new StringBuilder();

		// initialConfiguration is null when init never took its snapshot. configurationToString
		// then returns the text "null".
		map.put("ConfigurationInitial", configurationToString(initialConfiguration));
		map.put("ConfigurationCurrent", configurationToString(ctx.getResources().getConfiguration()));

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

		sb.append("density=" + dm.density + "\n");

		// The 320 and 213 cases use literal values, so the match does not depend on those
		// constants existing. Any other density prints its raw number; a densityDpi of 480 would
		// give "densityDpi=(UNKNOWN=480)".
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			sb.append("densityDpi=DENSITY_HIGH\n");
			break;
		case DisplayMetrics.DENSITY_LOW:
			sb.append("densityDpi=DENSITY_LOW\n");
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			sb.append("densityDpi=DENSITY_MEDIUM\n");
			break;

		// w starych api nie istniaje:
		case 320: // DisplayMetrics.DENSITY_XHIGH:
			sb.append("densityDpi=DENSITY_XHIGH\n");
			break;
		// The literals 320 and 213 must stay distinct from the three named constants above, or the
		// switch will not compile.
		case 213: // DisplayMetrics.DENSITY_TV:
			sb.append("densityDpi=DENSITY_TV\n");
			break;

		default:
			sb.append("densityDpi=(UNKNOWN=" + dm.densityDpi + ")\n");
			break;
		}

		sb.append("scaledDensity=" + dm.scaledDensity + "\n");
		sb.append("heightPixels=" + dm.heightPixels + "\n");
		sb.append("widthPixels=" + dm.widthPixels + "\n");
		sb.append("xdpi=" + dm.xdpi + "\n");
		sb.append("ydpi=" + dm.ydpi + "\n");

		map.put("DisplayMetrics", sb.toString());
		// Starts a fresh builder for the following sections. The Uptime entry written next is
		// whole seconds since startTime, using integer division that truncates: 125,999 ms becomes
		// "125 seconds".
		sb = new StringBuilder();

		// dodaje Uptime:
		map.put("Uptime", String.valueOf((System.currentTimeMillis() - startTime) / 1000) + " seconds");

		// w starych api nie istniaje:
		try {
			sb = new StringBuilder();
			// Lists one feature name per line. A FeatureInfo with a null name describes the OpenGL
			// ES version instead; getGlEsVersion is called through reflection so the code does not
			// depend on that method at compile time, and any failure there is only logged.
			for (FeatureInfo fi : ctx.getPackageManager().getSystemAvailableFeatures()) {
				if (fi.name != null) {
					sb.append(fi.name + "\n");
				} else {
					try {
						sb.append("glEsVersion=" + (String)fi.getClass().getMethod("getGlEsVersion").invoke(fi) + "\n");
					} catch (Exception e) {
						DebugLog.logDebugThrowable("CrashReporter", "Exception: ", e);
					}
				}
			}

			// DeviceFeatures is stored only when the loop finishes. A NoSuchMethodError drops the
			// whole section.
			map.put("DeviceFeatures", sb.toString());
		} catch (NoSuchMethodError e) {
		}

		sb = new StringBuilder();

		sb.append("getExternalStorageState=" + Environment.getExternalStorageState() + "\n");

		sb.append("getDataDirectory=" + Environment.getDataDirectory().getAbsolutePath() + "\n");
		sb.append("getDownloadCacheDirectory=" + Environment.getDownloadCacheDirectory().getAbsolutePath() + "\n");
		sb.append("getExternalStorageDirectory=" + Environment.getExternalStorageDirectory().getAbsolutePath() + "\n");
		sb.append("getRootDirectory=" + Environment.getRootDirectory().getAbsolutePath() + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("isExternalStorageEmulated=" + Environment.isExternalStorageEmulated() + "\n");
		} catch (NoSuchMethodError e) {
		}
		try {
			sb.append("isExternalStorageRemovable=" + Environment.isExternalStorageRemovable() + "\n");
		} catch (NoSuchMethodError e) {
		}

		// Appends each entry name under /mnt followed by ", ". The line is left out when list()
		// returns null, which happens when the directory is missing or cannot be read.
		File mntFiles = new File("/mnt");
		if (mntFiles != null && mntFiles.list() != null) {
			sb.append("mntFiles: ");
			for (String filePath : mntFiles.list()) {
				sb.append(filePath + ", ");
			}
			sb.append("\n");
		}

		map.put("Environment", sb.toString());
		sb = new StringBuilder();

		// Dumps every key in the default shared preferences as key="value", in the map's iteration
		// order.
		Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(ctx).getAll();

		for (String str : prefs.keySet()) {
			sb.append(str + "=\"" + prefs.get(str) + "\"" + "\n");
		}

		map.put("SharedPreferences", sb.toString());
		sb = new StringBuilder();

		try {
			// runCommand already turns IOExceptions into text in its result, so this catch only
			// sees other exceptions. Those are stored as a marker line followed by the stack
			// trace.
			String res = runCommand(new String[] {"dumpsys", "meminfo", ctx.getPackageName()});
			map.put("DumpsysMeminfo", res);
			DebugLog.logDebug("CrashReporter", "DumpsysMeminfo: " + res);
		} catch (Exception e) {
			DebugLog.logErrorThrowable("CrashReporter", "Exception: error while reading Dumpsys Meminfo: ", e);
			map.put("DumpsysMeminfo", "\n---------\n" + " (Exception: error while reading Dumpsys Meminfo:\n" + stackTraceToString(e) + ")");
		}

		// The following lines are written in the form "NAME: value". Settings.System.getString
		// returns null for keys that are not set, and string concatenation prints that as "null".
		// Several keys are passed as literal strings instead of constants.
		ContentResolver cr = ctx.getContentResolver();

		sb.append("ACCELEROMETER_ROTATION: " + Settings.System.getString(cr, Settings.System.ACCELEROMETER_ROTATION) + "\n");
		sb.append("AIRPLANE_MODE_ON: " + Settings.System.getString(cr, Settings.System.AIRPLANE_MODE_ON) + "\n");
		sb.append("AIRPLANE_MODE_RADIOS: " + Settings.System.getString(cr, Settings.System.AIRPLANE_MODE_RADIOS) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("ALARM_ALERT: " + Settings.System.getString(cr, Settings.System.ALARM_ALERT) + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("ALWAYS_FINISH_ACTIVITIES: " + Settings.System.getString(cr, Settings.System.ALWAYS_FINISH_ACTIVITIES) + "\n");
		sb.append("APPEND_FOR_LAST_AUDIBLE: " + Settings.System.getString(cr, Settings.System.APPEND_FOR_LAST_AUDIBLE) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("AUTO_TIME: " + Settings.System.getString(cr, Settings.System.AUTO_TIME) + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("AUTO_TIME_ZONE: " + Settings.System.getString(cr, Settings.System.AUTO_TIME_ZONE) + "\n");
		sb.append("BLUETOOTH_DISCOVERABILITY: " + Settings.System.getString(cr, Settings.System.BLUETOOTH_DISCOVERABILITY) + "\n");
		sb.append("BLUETOOTH_DISCOVERABILITY_TIMEOUT: " + Settings.System.getString(cr, Settings.System.BLUETOOTH_DISCOVERABILITY_TIMEOUT) + "\n");
		sb.append("DATE_FORMAT: " + Settings.System.getString(cr, Settings.System.DATE_FORMAT) + "\n");
		sb.append("DEBUG_APP: " + Settings.System.getString(cr, Settings.System.DEBUG_APP) + "\n");
		sb.append("DIM_SCREEN: " + Settings.System.getString(cr, Settings.System.DIM_SCREEN) + "\n");
		sb.append("DTMF_TONE_WHEN_DIALING: " + Settings.System.getString(cr, Settings.System.DTMF_TONE_WHEN_DIALING) + "\n");
		sb.append("END_BUTTON_BEHAVIOR: " + Settings.System.getString(cr, "end_button_behavior") + "\n");
		sb.append("FONT_SCALE: " + Settings.System.getString(cr, Settings.System.FONT_SCALE) + "\n");
		sb.append("HAPTIC_FEEDBACK_ENABLED: " + Settings.System.getString(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED) + "\n");
		sb.append("MODE_RINGER: " + Settings.System.getString(cr, Settings.System.MODE_RINGER) + "\n");
		sb.append("MODE_RINGER_STREAMS_AFFECTED: " + Settings.System.getString(cr, Settings.System.MODE_RINGER_STREAMS_AFFECTED) + "\n");
		sb.append("MUTE_STREAMS_AFFECTED: " + Settings.System.getString(cr, Settings.System.MUTE_STREAMS_AFFECTED) + "\n");
		sb.append("NEXT_ALARM_FORMATTED: " + Settings.System.getString(cr, Settings.System.NEXT_ALARM_FORMATTED) + "\n");
		sb.append("NOTIFICATION_SOUND: " + Settings.System.getString(cr, Settings.System.NOTIFICATION_SOUND) + "\n");
		sb.append("RADIO_BLUETOOTH: " + Settings.System.getString(cr, "bluetooth") + "\n");
		sb.append("RADIO_CELL: " + Settings.System.getString(cr, "cell") + "\n");
		// w starych api nie istniaje:
		try {
			sb.append("RADIO_NFC: " + Settings.System.getString(cr, "nfc") + "\n");
		} catch (NoSuchFieldError e) {
		}
		sb.append("RADIO_WIFI: " + Settings.System.getString(cr, "wifi") + "\n");
		sb.append("RINGTONE: " + Settings.System.getString(cr, Settings.System.RINGTONE) + "\n");
		sb.append("SCREEN_BRIGHTNESS: " + Settings.System.getString(cr, Settings.System.SCREEN_BRIGHTNESS) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("SCREEN_BRIGHTNESS_MODE: " + Settings.System.getString(cr, "screen_brightness_mode") + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("SCREEN_OFF_TIMEOUT: " + Settings.System.getString(cr, Settings.System.SCREEN_OFF_TIMEOUT) + "\n");
		sb.append("SETUP_WIZARD_HAS_RUN: " + Settings.System.getString(cr, "setup_wizard_has_run") + "\n");
		sb.append("SHOW_GTALK_SERVICE_STATUS: " + Settings.System.getString(cr, "SHOW_GTALK_SERVICE_STATUS") + "\n");
		sb.append("SHOW_PROCESSES: " +
				Settings.System.getString(cr, "show_processes") + "\n");
		sb.append("SOUND_EFFECTS_ENABLED: " + Settings.System.getString(cr, Settings.System.SOUND_EFFECTS_ENABLED) + "\n");
		sb.append("STAY_ON_WHILE_PLUGGED_IN: " + Settings.System.getString(cr, Settings.System.STAY_ON_WHILE_PLUGGED_IN) + "\n");
		sb.append("SYS_PROP_SETTING_VERSION: " + Settings.System.getString(cr, "sys.settings_system_version") + "\n");
		sb.append("TEXT_AUTO_CAPS: " + Settings.System.getString(cr, Settings.System.TEXT_AUTO_CAPS) + "\n");
		sb.append("TEXT_AUTO_PUNCTUATE: " + Settings.System.getString(cr, Settings.System.TEXT_AUTO_PUNCTUATE) + "\n");
		sb.append("TEXT_AUTO_REPLACE: " + Settings.System.getString(cr, Settings.System.TEXT_AUTO_REPLACE) + "\n");
		sb.append("TEXT_SHOW_PASSWORD: " + Settings.System.getString(cr, Settings.System.TEXT_SHOW_PASSWORD) + "\n");
		sb.append("TIME_12_24: " + Settings.System.getString(cr, Settings.System.TIME_12_24) + "\n");
		sb.append("TRANSITION_ANIMATION_SCALE: " + Settings.System.getString(cr, Settings.System.TRANSITION_ANIMATION_SCALE) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("USER_ROTATION: " + Settings.System.getString(cr, Settings.System.USER_ROTATION) + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("VIBRATE_ON: " + Settings.System.getString(cr, Settings.System.VIBRATE_ON) + "\n");
		sb.append("VOLUME_ALARM: " + Settings.System.getString(cr, Settings.System.VOLUME_ALARM) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("VOLUME_BLUETOOTH_SCO: " + Settings.System.getString(cr, "volume_bluetooth_sco") + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("VOLUME_MUSIC: " + Settings.System.getString(cr, Settings.System.VOLUME_MUSIC) + "\n");
		sb.append("VOLUME_NOTIFICATION: " + Settings.System.getString(cr, Settings.System.VOLUME_NOTIFICATION) + "\n");
		sb.append("VOLUME_RING: " + Settings.System.getString(cr, Settings.System.VOLUME_RING) + "\n");
		sb.append("VOLUME_SYSTEM: " + Settings.System.getString(cr, Settings.System.VOLUME_SYSTEM) + "\n");
		sb.append("VOLUME_VOICE: " + Settings.System.getString(cr, Settings.System.VOLUME_VOICE) + "\n");
		sb.append("VALUE: " + Settings.System.getString(cr, Settings.System.VALUE) + "\n");
		sb.append("WAIT_FOR_DEBUGGER: " + Settings.System.getString(cr, Settings.System.WAIT_FOR_DEBUGGER) + "\n");
		sb.append("WALLPAPER_ACTIVITY: " + Settings.System.getString(cr, "wallpaper_activity") + "\n");
		sb.append("WIFI_SLEEP_POLICY: " + Settings.System.getString(cr, Settings.System.WIFI_SLEEP_POLICY) + "\n");
		sb.append("WIFI_STATIC_DNS1: " + Settings.System.getString(cr, Settings.System.WIFI_STATIC_DNS1) + "\n");
		sb.append("WIFI_STATIC_DNS2: " + Settings.System.getString(cr, Settings.System.WIFI_STATIC_DNS2) + "\n");
		sb.append("WIFI_STATIC_GATEWAY: " + Settings.System.getString(cr, Settings.System.WIFI_STATIC_GATEWAY) + "\n");
		sb.append("WIFI_STATIC_IP: " + Settings.System.getString(cr, Settings.System.WIFI_STATIC_IP) + "\n");
		sb.append("WIFI_STATIC_NETMASK: " + Settings.System.getString(cr, Settings.System.WIFI_STATIC_NETMASK) + "\n");
		sb.append("WIFI_USE_STATIC_IP: " + Settings.System.getString(cr, Settings.System.WIFI_USE_STATIC_IP) + "\n");
		sb.append("WINDOW_ANIMATION_SCALE: " + Settings.System.getString(cr, Settings.System.WINDOW_ANIMATION_SCALE) + "\n");

		// System settings go under Setting1, and the Settings.Secure values that follow go under
		// Setting2.
		map.put("Setting1", sb.toString());
		sb = new StringBuilder();

		sb.append("ACCESSIBILITY_ENABLED: " + Settings.Secure.getString(cr, Settings.Secure.ACCESSIBILITY_ENABLED) + "\n");
		sb.append("ADB_ENABLED: " + Settings.Secure.getString(cr, Settings.Secure.ADB_ENABLED) + "\n");
		sb.append("ALLOW_MOCK_LOCATION: " + Settings.Secure.getString(cr, Settings.Secure.ALLOW_MOCK_LOCATION) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("ALLOWED_GEOLOCATION_ORIGINS: " + Settings.Secure.getString(cr, "allowed_geolocation_origins") + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("ANDROID_ID: " + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID) + "\n");
		sb.append("BACKGROUND_DATA: " + Settings.Secure.getString(cr, Settings.Secure.BACKGROUND_DATA) + "\n");
		sb.append("BLUETOOTH_ON: " + Settings.Secure.getString(cr, Settings.Secure.BLUETOOTH_ON) + "\n");
		sb.append("DATA_ROAMING: " + Settings.Secure.getString(cr, Settings.Secure.DATA_ROAMING) + "\n");
		sb.append("DEFAULT_INPUT_METHOD: " + Settings.Secure.getString(cr, Settings.Secure.DEFAULT_INPUT_METHOD) + "\n");
		sb.append("DEVICE_PROVISIONED: " + Settings.Secure.getString(cr, Settings.Secure.DEVICE_PROVISIONED) + "\n");
		sb.append("ENABLED_ACCESSIBILITY_SERVICES: " + Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) + "\n");
		sb.append("ENABLED_INPUT_METHODS: " + Settings.Secure.getString(cr, Settings.Secure.ENABLED_INPUT_METHODS) + "\n");
		sb.append("HTTP_PROXY: " + Settings.Secure.getString(cr, Settings.Secure.HTTP_PROXY) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("INPUT_METHOD_SELECTOR_VISIBILITY: " + Settings.Secure.getString(cr, "input_method_selector_visibility") + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("INSTALL_NON_MARKET_APPS: " + Settings.Secure.getString(cr, Settings.Secure.INSTALL_NON_MARKET_APPS) + "\n");
		sb.append("LOCATION_PROVIDERS_ALLOWED: " + Settings.Secure.getString(cr, Settings.Secure.LOCATION_PROVIDERS_ALLOWED) + "\n");
		sb.append("NETWORK_PREFERENCE: " + Settings.Secure.getString(cr, Settings.Secure.NETWORK_PREFERENCE) + "\n");
		sb.append("PARENTAL_CONTROL_ENABLED: " + Settings.Secure.getString(cr, "parental_control_enabled") + "\n");
		sb.append("PARENTAL_CONTROL_LAST_UPDATE: " + Settings.Secure.getString(cr, "parental_control_last_update") + "\n");
		sb.append("PARENTAL_CONTROL_REDIRECT_URL: " + Settings.Secure.getString(cr, "parental_control_redirect_url") + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("SELECTED_INPUT_METHOD_SUBTYPE: " + Settings.Secure.getString(cr, "selected_input_method_subtype") + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("SETTINGS_CLASSNAME: " + Settings.Secure.getString(cr, Settings.Secure.SETTINGS_CLASSNAME) + "\n");
		sb.append("SYS_PROP_SETTING_VERSION: " + Settings.Secure.getString(cr, "sys.settings_secure_version") + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("TOUCH_EXPLORATION_ENABLED: " + Settings.Secure.getString(cr, Settings.Secure.TOUCH_EXPLORATION_ENABLED) + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("TTS_DEFAULT_COUNTRY: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_COUNTRY) + "\n");
		sb.append("TTS_DEFAULT_LANG: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_LANG) + "\n");
		sb.append("TTS_DEFAULT_PITCH: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_PITCH) + "\n");
		sb.append("TTS_DEFAULT_RATE: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_RATE) + "\n");
		sb.append("TTS_DEFAULT_SYNTH: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_SYNTH) + "\n");
		sb.append("TTS_DEFAULT_VARIANT: " + Settings.Secure.getString(cr, Settings.Secure.TTS_DEFAULT_VARIANT) + "\n");

		// w starych api nie istniaje:
		try {
			sb.append("TTS_ENABLED_PLUGINS: " + Settings.Secure.getString(cr, Settings.Secure.TTS_ENABLED_PLUGINS) + "\n");
		} catch (NoSuchFieldError e) {
		}

		sb.append("TTS_USE_DEFAULTS: " + Settings.Secure.getString(cr, Settings.Secure.TTS_USE_DEFAULTS) + "\n");
		sb.append("USB_MASS_STORAGE_ENABLED: " + Settings.Secure.getString(cr, Settings.Secure.USB_MASS_STORAGE_ENABLED) + "\n");
		sb.append("USE_GOOGLE_MAIL: " + Settings.Secure.getString(cr, Settings.Secure.USE_GOOGLE_MAIL) + "\n");
		sb.append("WIFI_MAX_DHCP_RETRY_COUNT: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_MAX_DHCP_RETRY_COUNT) + "\n");
		sb.append("WIFI_MOBILE_DATA_TRANSITION_WAKELOCK_TIMEOUT_MS: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_MOBILE_DATA_TRANSITION_WAKELOCK_TIMEOUT_MS) + "\n");
		sb.append("WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON) + "\n");
		sb.append("WIFI_NETWORKS_AVAILABLE_REPEAT_DELAY: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_NETWORKS_AVAILABLE_REPEAT_DELAY) + "\n");
		sb.append("WIFI_NUM_OPEN_NETWORKS_KEPT: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_NUM_OPEN_NETWORKS_KEPT) + "\n");
		sb.append("WIFI_ON: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_ON) + "\n");
		sb.append("WIFI_WATCHDOG_ACCEPTABLE_PACKET_LOSS_PERCENTAGE: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_ACCEPTABLE_PACKET_LOSS_PERCENTAGE) + "\n");
		sb.append("WIFI_WATCHDOG_AP_COUNT: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_AP_COUNT) + "\n");
		sb.append("WIFI_WATCHDOG_BACKGROUND_CHECK_DELAY_MS: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_DELAY_MS) + "\n");
		sb.append("WIFI_WATCHDOG_BACKGROUND_CHECK_ENABLED: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_ENABLED) + "\n");
		sb.append("WIFI_WATCHDOG_BACKGROUND_CHECK_TIMEOUT_MS: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_BACKGROUND_CHECK_TIMEOUT_MS) + "\n");
		sb.append("WIFI_WATCHDOG_INITIAL_IGNORED_PING_COUNT: "
				+ Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_INITIAL_IGNORED_PING_COUNT) + "\n");
		sb.append("WIFI_WATCHDOG_MAX_AP_CHECKS: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_MAX_AP_CHECKS) + "\n");
		sb.append("WIFI_WATCHDOG_ON: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_ON) + "\n");
		sb.append("WIFI_WATCHDOG_PING_COUNT: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_PING_COUNT) + "\n");
		sb.append("WIFI_WATCHDOG_PING_DELAY_MS: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_PING_DELAY_MS) + "\n");
		sb.append("WIFI_WATCHDOG_PING_TIMEOUT_MS: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_PING_TIMEOUT_MS) + "\n");
		sb.append("WIFI_WATCHDOG_WATCH_LIST: " + Settings.Secure.getString(cr, Settings.Secure.WIFI_WATCHDOG_WATCH_LIST) + "\n");

		map.put("Setting2", sb.toString());
		sb = new StringBuilder();

		// Walks DropBox entries of every tag (null tag) newer than 20 minutes ago: 1000 * 60 * 20
		// = 1,200,000 ms. Each getNextEntry returns the first entry after the given time, so
		// passing the current entry's time moves the walk forward. The text of each entry is
		// capped at 10,000 characters. If any exception occurs, including a null manager, it is
		// logged and no Dropbox key is added.
		DropBoxManager dbM = (DropBoxManager) ctx.getSystemService(Context.DROPBOX_SERVICE);
		try {
			long minusEntyTime = System.currentTimeMillis() - 1000 * 60 * 20;

			DropBoxManager.Entry entry;
			//czyta z kilku ostatnich min
			entry = dbM.getNextEntry(null, minusEntyTime);
			while (entry != null) {
				sb.append("<Entry>: " + "\n");
				//dodaje
				sb.append("Date: " + new Date(entry.getTimeMillis()) + " (" + entry.getTimeMillis() + " ms)\n");
				sb.append("Tag: " + entry.getTag() + "\n");
				sb.append("Flag: " + entry.getFlags() + "\n");
				sb.append("Text: " + entry.getText(10000) + "\n");
				sb.append("\n");

				//pobiera nastepny
				DropBoxManager.Entry nextEntry = dbM.getNextEntry(null, entry.getTimeMillis());
				entry.close();
				entry = nextEntry;
			}
			map.put("Dropbox", sb.toString());
		} catch (Exception e) {
			DebugLog.logDebugThrowable("CrashReporter", "Exception", e);
		}

		// w wersji dla developera:
		if (fullReport) {
			addLogcat(map, "EventsLog", 2000, "events");
		} else { // w wersji dla usera:
			addLogcat(map, "EventsLog", 1000, "events");
		}

		// w wersji dla developera:
		if (fullReport) {
			addLogcat(map, "RadioLog", 1000, "radio");
		} else { // w wersji dla usera:
			addLogcat(map, "RadioLog", 500, "radio");
		}
	}

	/**
	 * Returns "null" for a null configuration. Otherwise it returns one line per field, using the
	 * constant name when the value matches a listed case and "(UNKNOWN=n)" when it does not.
	 * Fields that may be absent on older platforms are wrapped in NoSuchFieldError catches, so a
	 * missing field drops only its own line.
	 */
	@SuppressLint("NewApi")
	private static String configurationToString(Configuration config) {
		if (config == null) {
			return "null";
		}

		StringBuilder sb = new StringBuilder();

		sb.append("fontScale=" + config.fontScale + "\n");

		switch (config.hardKeyboardHidden) {
		case Configuration.HARDKEYBOARDHIDDEN_NO:
			sb.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_NO\n");
			break;
		case Configuration.HARDKEYBOARDHIDDEN_UNDEFINED:
			sb.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_UNDEFINED\n");
			break;
		case Configuration.HARDKEYBOARDHIDDEN_YES:
			sb.append("hardKeyboardHidden=HARDKEYBOARDHIDDEN_YES\n");
			break;

		default:
			sb.append("hardKeyboardHidden=(UNKNOWN=" + config.hardKeyboardHidden + ")\n");
			break;
		}

		switch (config.keyboard) {
		case Configuration.KEYBOARD_12KEY:
			sb.append("keyboard=KEYBOARD_12KEY\n");
			break;
		case Configuration.KEYBOARD_NOKEYS:
			sb.append("keyboard=KEYBOARD_NOKEYS\n");
			break;
		case Configuration.KEYBOARD_QWERTY:
			sb.append("keyboard=KEYBOARD_QWERTY\n");
			break;
		case Configuration.KEYBOARD_UNDEFINED:
			sb.append("keyboard=KEYBOARD_UNDEFINED\n");
			break;

		default:
			sb.append("keyboard=(UNKNOWN=" + config.keyboard + ")\n");
			break;
		}
		switch (config.keyboardHidden) {
		case Configuration.KEYBOARDHIDDEN_NO:
			sb.append("keyboardHidden=KEYBOARDHIDDEN_NO\n");
			break;
		case Configuration.KEYBOARDHIDDEN_UNDEFINED:
			sb.append("keyboardHidden=KEYBOARDHIDDEN_UNDEFINED\n");
			break;
		case Configuration.KEYBOARDHIDDEN_YES:
			sb.append("keyboardHidden=KEYBOARDHIDDEN_YES\n");
			break;

		default:
			sb.append("keyboardHidden=(UNKNOWN=" + config.keyboardHidden + ")\n");
			break;
		}

		sb.append("mcc=" + config.mcc + "\n");
		sb.append("mnc=" + config.mnc + "\n");

		switch (config.navigation) {
		case Configuration.NAVIGATION_NONAV:
			sb.append("navigation=NAVIGATION_NONAV\n");
			break;
		case Configuration.NAVIGATION_DPAD:
			sb.append("navigation=NAVIGATION_DPAD\n");
			break;
		case Configuration.NAVIGATION_TRACKBALL:
			sb.append("navigation=NAVIGATION_TRACKBALL\n");
			break;
		case Configuration.NAVIGATION_WHEEL:
			sb.append("navigation=NAVIGATION_WHEEL\n");
			break;
		case Configuration.NAVIGATION_UNDEFINED:
			sb.append("navigation=NAVIGATION_UNDEFINED\n");
			break;

		default:
			sb.append("navigation=(UNKNOWN=" + config.navigation + ")\n");
			break;
		}
		try {
			switch (config.navigationHidden) { // w starych api nie istniaje
			case Configuration.NAVIGATIONHIDDEN_NO:
				sb.append("navigationHidden=NAVIGATIONHIDDEN_NO\n");
				break;
			case Configuration.NAVIGATIONHIDDEN_UNDEFINED:
				sb.append("navigationHidden=NAVIGATIONHIDDEN_UNDEFINED\n");
				break;
			case Configuration.NAVIGATIONHIDDEN_YES:
				sb.append("navigationHidden=NAVIGATIONHIDDEN_YES\n");
				break;

			default:
				sb.append("navigationHidden=(UNKNOWN=" + config.navigationHidden + ")\n");
				break;
			}
		} catch (NoSuchFieldError e) {
		}

		switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			sb.append("orientation=ORIENTATION_LANDSCAPE\n");
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			sb.append("orientation=ORIENTATION_PORTRAIT\n");
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			sb.append("orientation=ORIENTATION_UNDEFINED\n");
			break;
		case Configuration.ORIENTATION_SQUARE:
			sb.append("orientation=ORIENTATION_SQUARE\n");
			break;

		default:
			sb.append("orientation=(UNKNOWN=" + config.orientation + ")\n");
			break;
		}

		try {
			// w starych api nie istniaja
			sb.append("screenHeightDp=" + config.screenHeightDp + "\n");
			sb.append("screenWidthDp=" + config.screenWidthDp + "\n");
		} catch (NoSuchFieldError e) {
		}

		// The whole screenLayout value is matched, so only a value equal to a single listed
		// constant gets a name. A value that combines bits, such as SIZE_NORMAL (2) with LONG_NO
		// (16), prints "screenLayout=(UNKNOWN=18)". The literal 4 matches the extra-large size
		// without using its constant.
		switch (config.screenLayout) { // to juz dziala w starych api
		case Configuration.SCREENLAYOUT_LONG_MASK:
			sb.append("screenLayout=SCREENLAYOUT_LONG_MASK\n");
			break;
		case Configuration.SCREENLAYOUT_LONG_NO:
			sb.append("screenLayout=SCREENLAYOUT_LONG_NO\n");
			break;
		case Configuration.SCREENLAYOUT_LONG_UNDEFINED:
			sb.append("screenLayout=SCREENLAYOUT_LONG_UNDEFINED\n");
			break;
		case Configuration.SCREENLAYOUT_LONG_YES:
			sb.append("screenLayout=SCREENLAYOUT_LONG_YES\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sb.append("screenLayout=SCREENLAYOUT_SIZE_LARGE\n");
			break;
		case 4: // Configuration.SCREENLAYOUT_SIZE_XLARGE
			sb.append("screenLayout=SCREENLAYOUT_SIZE_XLARGE\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_MASK:
			sb.append("screenLayout=SCREENLAYOUT_SIZE_MASK\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sb.append("screenLayout=SCREENLAYOUT_SIZE_NORMAL\n");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sb.append("screenLayout=SCREENLAYOUT_SIZE_SMALL\n");
			break;

		default:
			sb.append("screenLayout=(UNKNOWN=" + config.screenLayout + ")\n");
			break;
		}

		try {
			sb.append("smallestScreenWidthDp=" + config.smallestScreenWidthDp + "\n");
		} catch (NoSuchFieldError e) {
		} // w starych api nie istniaje

		switch (config.touchscreen) {
		case Configuration.TOUCHSCREEN_FINGER:
			sb.append("touchscreen=TOUCHSCREEN_FINGER\n");
			break;
		case Configuration.TOUCHSCREEN_NOTOUCH:
			sb.append("touchscreen=TOUCHSCREEN_NOTOUCH\n");
			break;
		case Configuration.TOUCHSCREEN_STYLUS:
			sb.append("touchscreen=TOUCHSCREEN_STYLUS\n");
			break;
		case Configuration.TOUCHSCREEN_UNDEFINED:
			sb.append("touchscreen=TOUCHSCREEN_UNDEFINED\n");
			break;

		default:
			sb.append("touchscreen=(UNKNOWN=" + config.touchscreen + ")\n");
			break;
		}

		// to w starych api nie istniaje
		try {
			// As with screenLayout, the full uiMode value is compared. A type combined with a
			// night bit, such as TYPE_NORMAL (1) with NIGHT_NO (16), lands in the default case as
			// UNKNOWN=17.
			switch (config.uiMode) {
			case Configuration.UI_MODE_NIGHT_MASK:
				sb.append("uiMode=UI_MODE_NIGHT_MASK\n");
				break;
			case Configuration.UI_MODE_NIGHT_NO:
				sb.append("uiMode=UI_MODE_NIGHT_NO\n");
				break;
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				sb.append("uiMode=UI_MODE_NIGHT_UNDEFINED\n");
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				sb.append("uiMode=UI_MODE_NIGHT_YES\n");
				break;
			case Configuration.UI_MODE_TYPE_DESK:
				sb.append("uiMode=UI_MODE_TYPE_DESK\n");
				break;
			case Configuration.UI_MODE_TYPE_CAR:
				sb.append("uiMode=UI_MODE_TYPE_CAR\n");
				break;
			case Configuration.UI_MODE_TYPE_TELEVISION:
				sb.append("uiMode=UI_MODE_TYPE_TELEVISION\n");
				break;
			case Configuration.UI_MODE_TYPE_MASK:
				sb.append("uiMode=UI_MODE_TYPE_MASK\n");
				break;
			case Configuration.UI_MODE_TYPE_NORMAL:
				sb.append("uiMode=UI_MODE_TYPE_NORMAL\n");
				break;

			default:
				sb.append("uiMode=(UNKNOWN=" + config.uiMode + ")\n");
				break;
			}
		} catch (NoSuchFieldError e) {
		}

		// wypiszduje czym tak na prawde jest tn int:
		sb.append("describeContents=" + config.describeContents() + "\n");

		return sb.toString();
	}


	/**
	 * Runs the given command and returns its output.
	 */
	private static String runCommand(String[] args) {
		// Runs the command directly from its argument array, without a shell, and returns its
		// standard output with each line ending in "\n". Standard error is not read. An
		// IOException never escapes: its marker and stack trace are appended after whatever output
		// was already read, and a failure while closing is handled the same way.
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		Process process = null;

		try {
			process = Runtime.getRuntime().exec(args);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append("\n");
			}
		} catch (IOException e) {
			DebugLog.logErrorThrowable("CrashReporter", "error reading app", e);
			builder.append("\n---------\n");
			builder.append(" (IOException: error reading app: ");
			builder.append(stackTraceToString(e));
			builder.append(")");
		} finally {
			// The finally block runs on both the success and failure paths. It destroys the child
			// process and then closes the reader.
			if (process != null) {
				process.destroy();
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.logErrorThrowable("CrashReporter", "error closing stream", e);
					builder.append("\n---------\n");
					builder.append(" (IOException: error closing stream: ");
					builder.append(stackTraceToString(e));
					builder.append(")");
				}
			}
		}

		return builder.toString();
	}


	/**
	 * Dumps one logcat buffer without waiting for new lines (-d), using the long format, and
	 * stores its last maxLines lines under key. If the dump fails with an IOException, the method
	 * returns and key is never added.
	 */
	private static void addLogcat(HashMap<String, String> map, String key, int maxLines, String logBuffer) {
		BufferedReader reader = null;
		Process process = null;

		int numLines;

		ArrayList<String> log = new ArrayList<String>();
		Iterator<String> i;

		try {
			process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "long", "-b", logBuffer});
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

			String line;
			while ((line = reader.readLine()) != null) {
				log.add(line);
			}
		} catch (IOException e) {
			DebugLog.logErrorThrowable("CrashReporter", "error reading logcat", e);
			// This return still goes through the finally block, so the process is destroyed and
			// the reader closed even on failure.
			return;
		} finally {
			if (process != null) {
				process.destroy();
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.logErrorThrowable("CrashReporter", "error closing stream", e);
				}
			}
		}

		//wybiera ostatnich maxLines, tyle ile jest
		numLines = log.size() - maxLines;
		// Picks the starting index of the tail. With 7000 lines and maxLines 5000, copying starts
		// at index 2000. With 300 lines the difference is negative, so it is clamped to 0 and
		// every line is kept.
		if (numLines < 0) {
			numLines = 0;
		}

		i = log.listIterator(numLines);

		//dodaje:
		StringBuilder sb = new StringBuilder();

		String word;
		// Non-empty lines are joined with a trailing space, and an empty line becomes a newline.
		// In long format, entries are separated by blank lines, so each entry's header and message
		// end up on one line.
		while (i.hasNext()) {
			word = (String) i.next();
			if (word.length() == 0) { // dla czytelnosci: jak jest pusta linia, to ma nie wstawiac spacji ;)
				sb.append("\n");
			} else {
				sb.append(word);
				sb.append(' ');
			}
		}

		map.put(key, sb.toString());
	}

	/**
	 * Returns exactly what printStackTrace prints, including any "Caused by" sections. The writer
	 * is in memory, so no I/O error can occur here.
	 */
	private static String stackTraceToString(Throwable e) {
		Writer errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);
		e.printStackTrace(pw);

		return errors.toString();
	}

	/**
	 * Runs on the crashing thread. It builds the report, puts it into an Intent for
	 * ActivityCrashReporter, and posts a notification that opens it. Any Throwable raised while
	 * doing this is swallowed, so the crash still reaches defaultHandler, which is called last.
	 * Without a context, it skips straight to delegation.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable exception){
		DebugLog.logError("CrashReporter", "uncaughtException: " + thread + " - " + exception);

		if (appContext == null) {
			DebugLog.logError("CrashReporter", "No Context in CrashReporter. Aborting generating report...");

			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, exception);
			}

			return;
		}

		try {
			//chroni przed kilkoma wywolaniami tego
			if (reporting) {
				// A crash raised while a report is already being built returns here without
				// calling defaultHandler. The outer call that is still reporting does the
				// delegation.
				return;
			} else {
				reporting = true;
			}

			// SystemClock.currentThreadTimeMillis is this thread's CPU time in milliseconds, so
			// the intent action string can differ from one crash to the next.
			String name = "CrashReporter" + SystemClock.currentThreadTimeMillis();

			Intent intent = new Intent(name);
			intent.setClass(appContext, ActivityCrashReporter.class);
			// NEW_TASK is required to start an activity from a non-Activity context such as the
			// application context. CLEAR_TOP is combined with whatever flags were already set.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			intent.putExtra("reportType", "crash");
			// The HashMap is attached as a Serializable extra, so ActivityCrashReporter receives
			// the full report when the notification is tapped.
			intent.putExtra("logs",
					buildReport(appContext, thread.getName(), exception));

			// Request code 0 and flags 0 are used each time. The action string set above is part
			// of the intent the PendingIntent is created for.
			PendingIntent pintent = PendingIntent.getActivity(appContext, 0,
					intent, 0);

			Notification notif = new Notification(R.drawable.ic_notif_a,
					appContext.getString(R.string.crash_reporter_notif_text), System
					.currentTimeMillis());

			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notif.flags |= Notification.FLAG_AUTO_CANCEL;

			notif.setLatestEventInfo(appContext, appContext
					.getString(R.string.crash_reporter_event_title)
					+ " " + getAppPackageName(appContext),
					appContext.getString(R.string.crash_reporter_event_text), pintent);

			NotificationManager nm = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 252 means a later crash notification replaces the earlier one rather
			// than adding a second.
			nm.notify(252, notif);
		} catch (Throwable e) { // obsluga wyjatku wewnatrz wyjatku
			// The log call is itself guarded, so nothing thrown while reporting can stop the
			// delegation below.
			try {
				DebugLog.logErrorThrowable("CrashReporter", "Error reporting crash", e);
			} catch (Throwable e1) {
			}
		}
		// The flag is cleared on both the success and failure paths before delegating. Only the
		// early return above skips this line.
		reporting = false;

		//wywoluje domyslny uncaughtException
		if (defaultHandler != null) {
			// The previous handler receives the same thread and exception, so the platform's
			// default crash behavior follows the report.
			defaultHandler.uncaughtException(thread, exception);
		}
	}

	/**
	 * Looks up this app's package name from PackageManager. It returns an empty string when the
	 * lookup fails, so the notification title still builds.
	 */
	private String getAppPackageName(Context ctx) {
		String packageName;

		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			packageName = "";
		}
		return packageName;
	}


	/**
	 * A developer-sized report with no exception data. It uses fullReport true, so 2000 events and
	 * 1000 radio lines are kept, plus up to 10,000 lines of the main logcat buffer. The memory
	 * entries are added after the device sections, the same order buildReport uses.
	 */
	public static HashMap<String, String> buildFullReport(Context ctx) {
		HashMap<String, String> map = collectAppInfo(ctx);
		addDeviceInfo(ctx, map, true);
		addMemoryInfo(map);
		addLogcat(map, "LogCat", 10000, "main");

		return map;
	}
}
