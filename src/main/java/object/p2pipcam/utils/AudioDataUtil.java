/*
 * Optionally dumps raw audio bytes to files named audio<type>.raw under the app's files/data
 * directory, with one stream per integer type key. Nothing is written until BeginWrite() sets the
 * flag. WriteData() then opens each type's file on first use, caches the stream in the map and
 * flushes after every write. close() closes all streams, empties the map and clears the flag. A
 * later BeginWrite() therefore reopens the files, and FileOutputStream truncates them.
 */
package object.p2pipcam.utils;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: AudioDataUtil
 */
public class AudioDataUtil {
    private final static String LOG_TAG = "AudioUtil";
    private static AudioDataUtil _instance = null;
    private boolean _is_write = false;
    private Map<Integer, DataOutputStream> outStreams = new HashMap<Integer, DataOutputStream>();

    /**
     * Creates the single instance on first call and returns that same object afterwards.
     */
    public static AudioDataUtil getInstance() {
        if (_instance == null) {
            _instance = new AudioDataUtil();
        }
        return _instance;
    }

    private DataOutputStream getStream(int type) {
        if (outStreams.containsKey(type)) {
            return outStreams.get(type);
        } else {
            File dir = new File(Pub.getContext().getFilesDir(), "data");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String fileName = Pub.getContext().getFilesDir() + String.format("/data/audio%d.raw", type);
            try {
                DataOutputStream s = new DataOutputStream(new FileOutputStream(fileName));
                outStreams.put(type, s);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Returns null if the file could not be opened; no entry is stored, so the next call
            // retries.
            return outStreams.get(type);
        }
    }

    public void close() throws IOException {
        synchronized (this) {
            for (DataOutputStream s : outStreams.values()) {
                s.close();
            }
            outStreams.clear();
            _is_write = false;
            Log.i(LOG_TAG, String.format("close data file"));
        }
    }

    public void WriteData(int type, byte[] data) {
        synchronized (this) {
            if (_is_write) {
                DataOutputStream s = getStream(type);
                // the stream is missing when the file could not be opened
                if (s != null) {
                    try {
                        s.write(data);
                        s.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only sets the flag; each type's file is opened lazily by the next WriteData for that type.
     */
    public void BeginWrite() {
        _is_write = true;
    }

}
