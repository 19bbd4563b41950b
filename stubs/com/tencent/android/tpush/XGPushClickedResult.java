/* Stand-in for the Tencent XG push SDK's XGPushClickedResult: the custom content of a notification. */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final String customContent;

	public XGPushClickedResult(String customContent) {
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}
}
