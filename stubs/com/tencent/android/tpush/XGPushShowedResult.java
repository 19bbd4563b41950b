/* Stand-in for the Tencent XG push SDK's XGPushShowedResult: the custom content of a notification. */
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private final String customContent;

	public XGPushShowedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
