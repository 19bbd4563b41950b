package object.p2pipcam.bean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Door lock settings and the 40-byte payload of the doorbell lock command (SettingOpenLockActivity).
 * Payload, little-endian: cmd at 0, old password at 4 and new password at 18 (ASCII, up to 14 bytes,
 * zero padded), open-lock time at 32, 4 reserved bytes at 36. A parameter reply carries the same
 * payload after its 8-byte header, so the open time is read at offset 40 of the reply.
 */
public class LockBean
{
	private int cmd;
	private String oldLockPwd = "";
	private String newLockPwd = "";
	private int openLockTime;

	public void setCmd(int cmd) { this.cmd = cmd; }
	public void setOldLockPwd(String pwd) { this.oldLockPwd = pwd; }
	public void setNewLockPwd(String pwd) { this.newLockPwd = pwd; }
	public void setOpenLockTime(int time) { this.openLockTime = time; }

	public byte[] intToByteArray_Little(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	public int byteArrayToInt_Little(byte[] b)
	{
		return ByteBuffer.wrap(b, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public byte[] array()
	{
		ByteBuffer buf = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(0, cmd);
		putString(buf, 4, oldLockPwd);
		putString(buf, 18, newLockPwd);
		buf.putInt(32, openLockTime);
		return buf.array();
	}

	private static void putString(ByteBuffer buf, int offset, String s)
	{
		byte[] b = s.getBytes();
		for (int i = 0; i < b.length && i < 14; i++)
			buf.put(offset + i, b[i]);
	}

	@Override
	public String toString()
	{
		return "LockBean [cmd=" + cmd + ", oldLockPwd=" + oldLockPwd + ", newLockPwd=" + newLockPwd + ", openLockTime=" + openLockTime + "]";
	}
}
