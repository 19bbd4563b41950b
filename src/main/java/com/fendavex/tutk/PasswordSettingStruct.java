package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** Changes the device password; the old one must match. */
@StructClass
public class PasswordSettingStruct {
	@StructField(order = 0)
	public CString oldPassword = new CString(32);
	@StructField(order = 1)
	public CString newPassword = new CString(32);
}
