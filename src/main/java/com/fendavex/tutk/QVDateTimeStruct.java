package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** QV date and time: set_mask 1 sets utc_time (epoch seconds), 2 sets timezone (minutes). */
@StructClass
public class QVDateTimeStruct {
	public static int struct_size = 16;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public int set_mask;
	@StructField(order = 2)
	public int utc_time;
	@StructField(order = 3)
	public int timezone;
}
