package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** The device's time zone: nGMTDiff in hours; cbSize is the size of the whole struct (268). */
@StructClass
public class TimeZoneStruct {
	@StructField(order = 0)
	public int cbSize;
	@StructField(order = 1)
	public int nIsSupportTimeZone;
	@StructField(order = 2)
	public int nGMTDiff;
	@StructField(order = 3)
	public CString szTimeZoneString = new CString(256);
}
