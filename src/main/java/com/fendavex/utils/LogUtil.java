/*
 * Sends each log line to logcat. Once writeLogToFile(true) has been called and Pub has a context,
 * it also appends the line, with a timestamp and level, to the file named by setLogFileName. The
 * file name and the on/off switch are static, so every caller shares them.
 */
package com.fendavex.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import object.p2pipcam.utils.Pub;

/**
 * Logs to logcat and, while the save-log setting is on, also appends each line to
 * &lt;app external files&gt;/&lt;name&gt;.log.
 */
public class LogUtil {
	private static String _fileName = "log";
	private static boolean _writeFile = false;

	public static void setLogFileName(String name) {
		_fileName = name;
	}

	public static void writeLogToFile(boolean write) {
		_writeFile = write;
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		write("V", tag, msg);
	}

	/**
	 * Synchronized so lines from several threads are appended whole. The file is opened in append
	 * mode and closed again for each line.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		Context ctx = Pub.getContext();
		if (!_writeFile || ctx == null)
			return;
		File dir = ctx.getExternalFilesDir(null);
		// getExternalFilesDir can return null when external storage is unavailable, so the app's
		// internal files dir is used instead.
		if (dir == null)
			dir = ctx.getFilesDir();
		try {
			FileWriter writer = new FileWriter(new File(dir, _fileName + ".log"), true);
			writer.write(String.format("%s %s/%s: %s\n",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), level, tag, msg));
			writer.close();
		} catch (IOException e) {
			Log.e("LogUtil", "write log: " + e);
		}
	}
}
