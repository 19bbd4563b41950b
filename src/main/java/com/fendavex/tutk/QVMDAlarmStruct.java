package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** QV motion detection alarm settings; bRecord holds one flag per channel. */
@StructClass
public class QVMDAlarmStruct {
	public static int struct_size = 12;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public byte bEnable;
	@StructField(order = 2)
	public byte[] bRecord = new byte[4];
	@StructField(order = 3)
	public byte bSendEmail;
	@StructField(order = 4)
	public byte Sensitive;
	@StructField(order = 5)
	public byte bSaveFlash;
}
