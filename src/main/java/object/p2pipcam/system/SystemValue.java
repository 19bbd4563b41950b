package object.p2pipcam.system;

import java.util.ArrayList;

import object.p2pipcam.bean.CameraParamsBean;

/**
 * Process-wide state shared by the screens.
 */
public class SystemValue {
	/** The device list rows; both device-list adapters keep their rows here. */
	public static ArrayList<CameraParamsBean> arrayList = new ArrayList<CameraParamsBean>();
	public static int checkSDStatu = 0;
	/** True while BridgeService runs. */
	public static boolean ISRUN = false;
}
