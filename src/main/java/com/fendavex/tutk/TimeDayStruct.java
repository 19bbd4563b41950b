package com.fendavex.tutk;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import struct.StructClass;
import struct.StructField;

/** A local date and time as the device's record requests carry it. */
@StructClass
public class TimeDayStruct {
	@StructField(order = 0)
	public short year;
	@StructField(order = 1)
	public byte month;
	@StructField(order = 2)
	public byte day;
	@StructField(order = 3)
	public byte wday;
	@StructField(order = 4)
	public byte hour;
	@StructField(order = 5)
	public byte minute;
	@StructField(order = 6)
	public byte second;

	private static final Pattern TIME = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");

	/** Sets the time from the first yyyyMMddHHmmss in a record file name; leaves it as it is if there is none. */
	public void parse(String fileName) {
		Matcher m = TIME.matcher(fileName);
		if (!m.find()) return;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		set(c.getTimeInMillis());
	}

	/** Sets the local time of an instant in milliseconds since the epoch. */
	public void set(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		year = (short) c.get(Calendar.YEAR);
		month = (byte) (c.get(Calendar.MONTH) + 1);
		day = (byte) c.get(Calendar.DAY_OF_MONTH);
		wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		hour = (byte) c.get(Calendar.HOUR_OF_DAY);
		minute = (byte) c.get(Calendar.MINUTE);
		second = (byte) c.get(Calendar.SECOND);
	}
}
