/* Stand-in for the Tencent XG push SDK's XGPushRegisterResult (the app uses only the type). */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
