package object.p2pipcam.bean;

import android.graphics.Bitmap;

/**
 * One row of the device list (SystemValue.arrayList): identity, connection status (0 connecting,
 * 2 online, 3 failed, 5 invalid ID, 6/7 not reachable or timeout, 8/9 refused), P2P mode, armed
 * state (1 armed, 0 disarmed, -1 unknown) and the last picture.
 */
public class CameraParamsBean
{
	private String name;
	private String did;
	private String user;
	private String pwd;
	private int status = 0;
	private int mode = 0;
	private int alarm = -1;
	private boolean authority = true;
	private Bitmap bmp;

	public CameraParamsBean(String name, String did, String user, String pwd)
	{
		this.name = name;
		this.did = did;
		this.user = user;
		this.pwd = pwd;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDid() { return did; }
	public void setDid(String did) { this.did = did; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public int getAlarm() { return alarm; }
	public void setAlarm(int alarm) { this.alarm = alarm; }
	public boolean getAuthority() { return authority; }
	public void setAuthority(boolean authority) { this.authority = authority; }
	public Bitmap getBmp() { return bmp; }
	public void setBmp(Bitmap bmp) { this.bmp = bmp; }
}
