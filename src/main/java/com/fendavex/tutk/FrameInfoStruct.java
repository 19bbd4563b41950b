package com.fendavex.tutk;

import struct.StructClass;
import struct.StructField;

/** Header of a received frame: the codec and the frame flags (1 marks a key frame). */
@StructClass
public class FrameInfoStruct {
	@StructField(order = 0)
	public short codec_id;
	@StructField(order = 1)
	public byte flags;
}
