package object.p2pipcam.utils;

import android.content.Context;

import com.fendavex.camera.EVBaseCamera;

import java.util.HashMap;
import java.util.Map;

/**
 * One running event sync (EventUtil) per camera, and the screen listening to their progress.
 * Must be used on the main thread.
 */
public class EventQueryUtil {
	public interface IEventQueryListener {
		/** The picture of event index was fetched (pathName as stored, null if it failed). */
		void OnEvent(String did, int index, String pathName);
		/** A page of the event list was stored; count is the camera's event total. */
		void OnEventList(String did, int count);
		/** The sync ended; total is the camera's event total, 0 or less when there was nothing to fetch. */
		void OnFinish(String did, int total);
	}

	private static Map<String, EventUtil> _queries = new HashMap<String, EventUtil>();
	private static IEventQueryListener _listener = null;

	/** Starts syncing the events of camera (a sync already running for it is replaced); a null listener keeps the current one. */
	public static void add(Context context, EVBaseCamera camera, boolean firstRun, IEventQueryListener listener) {
		if (listener != null)
			_listener = listener;
		EventUtil query = new EventUtil(context.getApplicationContext(), camera);
		EventUtil old = _queries.put(camera.getID(), query);
		if (old != null)
			old.Stop();
		query.QueryEvent(firstRun);
	}

	public static void clearListener() {
		_listener = null;
	}

	public static void stopAll() {
		for (EventUtil query : _queries.values())
			query.Stop();
		_queries.clear();
	}

	static void onEvent(String did, int index, String pathName) {
		IEventQueryListener l = _listener;
		if (l != null)
			l.OnEvent(did, index, pathName);
	}

	static void onEventList(String did, int count) {
		IEventQueryListener l = _listener;
		if (l != null)
			l.OnEventList(did, count);
	}

	static void onFinish(String did, int total) {
		IEventQueryListener l = _listener;
		if (l != null)
			l.OnFinish(did, total);
	}
}
