package com.fendavex.tutk;

import java.util.ArrayList;
import java.util.List;

import struct.StructClass;
import struct.StructException;
import struct.StructField;
import struct.StructUnpacker;

/** One page of the record list: a header, then count records. Pages accumulate in eventList. */
@StructClass
public class EventListStruct {
	@StructField(order = 0)
	public int channel;
	@StructField(order = 1)
	public int total;
	@StructField(order = 2)
	public byte index;
	@StructField(order = 3)
	public byte endflag;
	@StructField(order = 4)
	public byte count;

	public List<Item> eventList = new ArrayList<Item>();

	/** A record on the card: its start time, event type and status. */
	@StructClass
	public static class Item {
		@StructField(order = 0)
		public TimeDayStruct stTime = new TimeDayStruct();
		@StructField(order = 1)
		public byte event;
		@StructField(order = 2)
		public byte status;
	}

	public void read(StructUnpacker up) {
		try {
			up.readObject(this);
			for (int i = 0; i < count; i++) {
				Item item = new Item();
				up.readObject(item);
				eventList.add(item);
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
}
