/*
 * Mirrors the device's mail settings record field by field, in StructField order, so the struct
 * library can pack and unpack it.
 */
package com.fendavex.tutk;

import struct.CString;
import struct.StructClass;
import struct.StructField;

/** QV mail settings. */
@StructClass
public class QVMailStruct {
	/**
	 * 394 is the packed length: 4 (dwSize) + 64 (server) + 4 (port) + 1 (ssl) + 1 (logintype) + 5
	 * strings of 64 = 394.
	 */
	public static int struct_size = 394;

	@StructField(order = 0)
	public int dwSize;
	@StructField(order = 1)
	public CString csEmailServer = new CString(64);
	@StructField(order = 2)
	public int port;
	@StructField(order = 3)
	public byte ssl;
	@StructField(order = 4)
	public byte logintype;
	@StructField(order = 5)
	public CString csEmailFrom = new CString(64);
	@StructField(order = 6)
	public CString csEmailPass = new CString(64);
	@StructField(order = 7)
	public CString csEmailTo0 = new CString(64);
	@StructField(order = 8)
	public CString csEmailTo1 = new CString(64);
	@StructField(order = 9)
	public CString csEmailTo2 = new CString(64);
}
