/* Stand-in for the Tencent XG push SDK's XGPushTextMessage (the app uses only the type). */
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
