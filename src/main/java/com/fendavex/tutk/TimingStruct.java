package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Sets the device clock: time in epoch seconds; size is the size of the whole struct (16). */
@StructClass
public class TimingStruct {
	@StructField(order = 0)
	public int channel;
	@StructField(order = 1)
	public int size;
	@StructField(order = 2)
	public int time;
	@StructField(order = 3)
	public int reserved;
}
