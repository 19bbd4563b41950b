/*
 * Decodes a list of nearby access points from a binary struct stream. The count is read first and
 * capped at 20, then that many WifiAPStruct entries are read in order from the same unpacker.
 */
package com.fendavex.tutk;

import struct.StructClass;
import struct.StructException;
import struct.StructField;
import struct.StructUnpacker;

@StructClass
public class WifiAPListStruct {
	@StructField( order=0 )
	public int count;  //周围Ap数量
	public WifiAPStruct[] list = new WifiAPStruct[MAX_AP_COUNT]; //周围ap列表

	private static final int MAX_AP_COUNT = 20;
	
	public void read(StructUnpacker up)
	{
		try {
			up.readObject(this);
			if (count > MAX_AP_COUNT) {
				count = MAX_AP_COUNT;
			}
			// If count is zero or negative, list keeps its initial array of 20 null entries.
			if (count > 0) {
				list = new WifiAPStruct[count];
				for(int i=0;i<count;i++)
				{
					list[i] = new WifiAPStruct();
					up.readObject(list[i]);
				}
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
}
