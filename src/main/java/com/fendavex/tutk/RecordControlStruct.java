package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Playback control of a record on the card: command 16 plays the record that starts at stTimeDay, 1 stops. */
@StructClass
public class RecordControlStruct {
	@StructField(order = 0)
	public int channel;
	@StructField(order = 1)
	public int command;
	@StructField(order = 2)
	public TimeDayStruct stTimeDay = new TimeDayStruct();
}
