package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Reply to a playback control; after a play (command 16) result is the playback channel. */
@StructClass
public class RecordControlRespondStruct {
	@StructField(order = 0)
	public int command;
	@StructField(order = 1)
	public int result;
}
