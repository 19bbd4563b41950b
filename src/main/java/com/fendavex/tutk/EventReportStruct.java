package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** An event the device pushes: type (1 motion, 2 GPIO, ...), time (epoch seconds) and a value. */
@StructClass
public class EventReportStruct {
	@StructField(order = 0)
	public int event;
	@StructField(order = 1)
	public int time;
	@StructField(order = 2)
	public int value;
}
