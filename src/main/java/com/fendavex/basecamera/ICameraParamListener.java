package com.fendavex.basecamera;

public interface ICameraParamListener {
	/** type is the connection state: 2 online, 3/6/7 offline, 5/8/9 invalid id, wrong password or failure. */
	void OnParam(ICamera camera, int type);
}
