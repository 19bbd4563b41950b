/*
 * Stand-in for the Tencent XG push SDK's internal message manager (com.tencent.android.tpush.service.b.a)
 * with the two report accessors that ReportRunnable calls. No XG server runs here, so a report
 * goes nowhere.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

public class a {
	public static void access$11900(a manager, Context context, Object message) {
	}

	public static void access$12000(a manager, Context context, long id) {
	}
}
