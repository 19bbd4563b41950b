/*
 * Runnable that, when run, makes one of two static calls on a with its stored manager and context,
 * chosen by reportType, and logs any other type.
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

class ReportRunnable implements Runnable {
	final a manager;
	Context context;
	int reportType;

	public ReportRunnable(a manager,
			Context context,int type) {
		super();
		this.manager = manager;
		this.context = context;
		this.reportType = type;
	}

	public void run() {
		switch (reportType) {
		case 1:
			a.access$11900(manager, context, null);
			break;
		case 2:
			a.access$12000(manager, context, -1l);
			break;

		default:
			com.tencent.android.tpush.a.a.h("MessageManager",
					"unknown report type");
			break;
		}

	}
}
