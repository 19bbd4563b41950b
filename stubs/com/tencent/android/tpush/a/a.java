/* Stand-in for the Tencent XG push SDK's internal logger (com.tencent.android.tpush.a.a), as ReportRunnable calls it. */
package com.tencent.android.tpush.a;

import android.util.Log;

public class a {
	public static void h(String tag, String msg) {
		Log.w(tag, msg);
	}
}
