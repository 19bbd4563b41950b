/*
 * Holds the device's current Wi-Fi settings in the packed order the struct library reads: a
 * 32-byte SSID, then mode and encryption bytes.
 */
package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** The device's current Wi-Fi settings. */
@StructClass
public class WifiParamStruct {
	@StructField(order = 0)
	public CString ssid = new CString(32);
	@StructField(order = 1)
	public byte mode;
	@StructField(order = 2)
	public byte enctype;
}
