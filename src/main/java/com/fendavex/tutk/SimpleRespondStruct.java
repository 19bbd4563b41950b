package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** A reply that carries only a result; 0 means success. */
@StructClass
public class SimpleRespondStruct {
	@StructField(order = 0)
	public int result;
}
