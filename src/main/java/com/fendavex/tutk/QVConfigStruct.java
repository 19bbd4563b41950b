package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Header of a QV configuration get or set: the section (cmd) and the size of its payload. */
@StructClass
public class QVConfigStruct {
	@StructField(order = 0)
	public int cmd;
	@StructField(order = 1)
	public int datasize;
}
