package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** A pan/tilt command: control 0 stops, any other value starts a move (see ptzControl). */
@StructClass
public class PTZControlStruct {
	@StructField(order = 0)
	public byte control;
	@StructField(order = 1)
	public byte speed;
}
