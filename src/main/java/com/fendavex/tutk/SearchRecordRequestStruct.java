package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Asks for the records of a channel between two times. */
@StructClass
public class SearchRecordRequestStruct {
	@StructField(order = 0)
	public int channel;
	@StructField(order = 1)
	public TimeDayStruct stStartTime = new TimeDayStruct();
	@StructField(order = 2)
	public TimeDayStruct stEndTime = new TimeDayStruct();

	/** @param ms milliseconds since the epoch */
	public void setBeginTime(long ms) {
		stStartTime.set(ms);
	}

	/** @param ms milliseconds since the epoch */
	public void setEndTime(long ms) {
		stEndTime.set(ms);
	}
}
