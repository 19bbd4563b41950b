package com.fendavex.struct;

import java.nio.ByteOrder;

import struct.CString;
import struct.StructClass;
import struct.StructException;
import struct.StructField;
import struct.StructPacker;

/**
 * Payload structs of the camera commands (little-endian, packed in field order).
 */
public class EVCommandDefs {

	/** One camera event: type, start time, end time ({@code value}) and its record. */
	@StructClass
	public static class Event {
		@StructField(order = 0)
		public int index;
		@StructField(order = 1)
		public short event_type;
		@StructField(order = 2)
		public short is_valid;
		@StructField(order = 3)
		public int event_time;
		@StructField(order = 4)
		public int value;
		@StructField(order = 5)
		public int record_index;
	}

	/** Generic reply: the event info reply carries the total in data0 and the event file id in data1. */
	@StructClass
	public static class EVCommonResp {
		@StructField(order = 0)
		public int command;
		@StructField(order = 1)
		public int data0;
		@StructField(order = 2)
		public int data1;
	}

	@StructClass
	public static class EVSearchEventReq {
		@StructField(order = 0)
		public int begin_index;
		@StructField(order = 1)
		public int end_index;
		@StructField(order = 2)
		public int event_type;
		@StructField(order = 3)
		public int with_snap;
	}

	public static byte[] MakeSearchEventReqPacket(int begin_index, int end_index, int event_type, int with_snap) throws StructException {
		EVSearchEventReq req = new EVSearchEventReq();
		req.begin_index = begin_index;
		req.end_index = end_index;
		req.event_type = event_type;
		req.with_snap = with_snap;
		return new StructPacker(ByteOrder.LITTLE_ENDIAN).pack(req);
	}

	/** Alarm thresholds of one sensor, in tenths: 1001 humidity, 1002 temperature, 1003 body temperature. */
	@StructClass
	public static class ExtThresholdItem {
		@StructField(order = 0)
		public int item_type;
		@StructField(order = 1)
		public int alarm_upper;
		@StructField(order = 2)
		public int alarm_lower;
	}

	public static final int MAX_EXT_ITEMS = 8;

	/** The first {@code count} of {@code values} are in use. */
	@StructClass
	public static class ExtThresholds {
		@StructField(order = 0)
		public int count;
		@StructField(order = 1)
		public ExtThresholdItem[] values = new ExtThresholdItem[MAX_EXT_ITEMS];

		public ExtThresholds() {
			for (int i = 0; i < values.length; i++) values[i] = new ExtThresholdItem();
		}
	}

	/** A sensor reading, in tenths, of the item types of {@link ExtThresholdItem}. */
	@StructClass
	public static class ExtInfoItem {
		@StructField(order = 0)
		public int item_type;
		@StructField(order = 1)
		public int value;
	}

	/** The sensor readings a device pushes; the first {@code count} of {@code values} are in use. */
	@StructClass
	public static class ExtInfo {
		@StructField(order = 0)
		public int count;
		@StructField(order = 1)
		public ExtInfoItem[] values = new ExtInfoItem[MAX_EXT_ITEMS];

		public ExtInfo() {
			for (int i = 0; i < values.length; i++) values[i] = new ExtInfoItem();
		}
	}

	/**
	 * Device parameters of a direct Wi-Fi camera. On a set, {@code flag} names the one field that
	 * changed: 1 Wi-Fi name, 2 date code, 4 rotate, 8 brightness, 16 contrast.
	 */
	@StructClass
	public static class EVDeviceParams {
		@StructField(order = 0)
		public int flag;
		@StructField(order = 1)
		public int brightness;
		@StructField(order = 2)
		public int contrast;
		@StructField(order = 3)
		public short date_code;
		@StructField(order = 4)
		public short rotate;
		@StructField(order = 5)
		public int sensor;
		@StructField(order = 6)
		public CString WiFiName = new CString(32);
		@StructField(order = 7)
		public CString DefaultName = new CString(32);
	}

	/** Card and recording state: sizes in MiB, storage_state 0 when there is no card, battery in percent. */
	@StructClass
	public static class EVStorageState {
		@StructField(order = 0)
		public int storage_state;
		@StructField(order = 1)
		public int total_size;
		@StructField(order = 2)
		public int free_size;
		@StructField(order = 3)
		public int record_state;
		@StructField(order = 4)
		public int record_duration;
		@StructField(order = 5)
		public int battery;
	}

	/** One I/O switch of a P2P camera. */
	@StructClass
	public static class IOSwitchParam {
		@StructField(order = 0)
		public int enable;
		@StructField(order = 1)
		public CString Name = new CString(32);
	}

	/** The LCD text of a P2P camera: title and message joined by "#". */
	@StructClass
	public static class LCDCtrlParam {
		@StructField(order = 0)
		public CString text = new CString(128);
	}
}
