/*
 * Carries new Wi-Fi settings in packed field order: 32-byte SSID and password strings, then one
 * mode byte and one encryption byte.
 */
package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** New Wi-Fi settings for the device. */
@StructClass
public class WifiSettingStruct {
	@StructField(order = 0)
	public CString ssid = new CString(32);
	@StructField(order = 1)
	public CString password = new CString(32);
	@StructField(order = 2)
	public byte mode;
	@StructField(order = 3)
	public byte enctype;
}
