/*
 * Deletes stored events together with their picture and video files. removeHistory starts a
 * background thread that removes each event that EventTable.getHistory returns for the given
 * number of days, and removeEvent can also be called directly. The static _thread field blocks a
 * second run while one is active; it is cleared when the run ends or by stop.
 */
package com.fendavex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RemoveEventUtils {
	static class RemoveHistoryThread extends Thread {
		
		private int days = 30;
		private Context context = null;
		
		public RemoveHistoryThread(Context _ctx, int _days) {
			days = _days;
			context = _ctx;
		}

        @Override
        public void run() {
            super.run();
            
            List<Integer> list = EventTable.getHistory(context, days);
            for(Integer keyID : list) {
            	Map<String, String> event = EventTable.getByKeyID(context, null, keyID);
            	if (event != null) {
            		removeEvent(context, event);
            	}
            }
    		// Clearing _thread lets a later removeHistory start a new run. The loop never checks
    		// for interruption, so after stop it still runs through the whole list.
    		_thread = null;
		}
	}
	
    private static RemoveHistoryThread _thread = null;
    
    public static void removeHistory(Context _ctx, int _days) {
    	// A call made while a run is active is ignored, even if it passes a different day count.
    	if(_thread == null) {
    		_thread = new RemoveHistoryThread(_ctx, _days);
    		_thread.start();
    	}
    }

    public static void stop() {
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
    }
	
    public static void removeEvent(Context context, Map<String, String>event) {
        int keyID = EventTable.getKeyID(event);
        Log.i("event", "remove event:"+keyID);
        String strPicFilePath = EventTable.getPicturePath(event);
        // The picture is deleted only when its path is non-empty and the file exists; the result
        // of delete is not checked.
        if(!TextUtils.isEmpty(strPicFilePath)) {
            File fp_pic = new File(strPicFilePath);
            if(fp_pic.exists())
            	fp_pic.delete();
        }
        int recordIndex = EventTable.getRecordIndex(event);
        // A negative record index means no recording is linked, so only the picture and the table
        // row are removed.
        if(recordIndex >= 0) {
            int fileID = EventTable.getFileID(event);
            String did = EventTable.getDID(event);
            Map<String,String> record = RecordTable.get(context, did, fileID, recordIndex);
            String strVdoFilePath = RecordTable.getVideoPath(record);
            if(!TextUtils.isEmpty(strVdoFilePath)) {
                File fp_vdo = new File(strVdoFilePath);
                if(fp_vdo.exists())
                    fp_vdo.delete();
            }
        }
        // The table row is deleted last, after its files.
        EventTable.Delete(context, keyID);
    }
}
