package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** QV record settings: timed recording on/off and the length of each file in minutes. */
@StructClass
public class QVRecordStruct {
	public static int struct_size = 7;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public byte enable;
	@StructField(order = 2)
	public byte PackTime;
	@StructField(order = 3)
	public byte bSaveFlash;

	/** 1 once the reply to the current query has arrived; not sent. */
	public int load;
}
