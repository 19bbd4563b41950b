package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** QV TF card operation on a channel; opt 3 formats the card. */
@StructClass
public class QVTFOperationStruct {
	public static int struct_size = 12;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public int chn;
	@StructField(order = 2)
	public int opt;
}
