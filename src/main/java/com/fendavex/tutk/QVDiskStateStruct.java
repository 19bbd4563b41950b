package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** QV disk state, sizes in bytes: index 0 is the TF card, 1 the flash. */
@StructClass
public class QVDiskStateStruct {
	public static int struct_size = 36;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public long[] DISKTotalSize = new long[2];
	@StructField(order = 2)
	public long[] DISKFreeSize = new long[2];

	/** 1 once the reply to the current query has arrived; not sent. */
	public int load;
}
