package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** One access point the device sees: name, encryption type and signal strength. */
@StructClass
public class WifiAPStruct {
	@StructField(order = 0)
	public CString ssid = new CString(32);
	@StructField(order = 1)
	public byte enctype;
	@StructField(order = 2)
	public byte signal;
}
