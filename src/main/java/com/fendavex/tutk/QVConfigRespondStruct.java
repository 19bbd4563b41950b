package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Header of a QV configuration reply; datasize bytes of the section's payload follow it. */
@StructClass
public class QVConfigRespondStruct {
	@StructField(order = 0)
	public int cmd;
	@StructField(order = 1)
	public int result;
	@StructField(order = 2)
	public int datasize;
}
