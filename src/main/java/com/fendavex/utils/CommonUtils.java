package com.fendavex.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the phone keeps a device's snapshots and local recordings (app external files).
 */
public class CommonUtils {
	private static File deviceDir(Context ctx, String kind, String did) {
		File dir = new File(ctx.getExternalFilesDir(null), kind + "/" + did);
		dir.mkdirs();
		return dir;
	}

	public static File snapPathFile(Context ctx, String did) {
		return deviceDir(ctx, "picture", did);
	}

	/** The full path of the recording called name: &lt;record dir&gt;/&lt;name&gt;.avi. */
	public static String recordPathName(Context ctx, String did, String name) {
		return new File(deviceDir(ctx, "video", did), name + ".avi").getAbsolutePath();
	}
}
