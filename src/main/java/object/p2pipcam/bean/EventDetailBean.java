/*
 * Holds one camera event identified by DID, event file ID and event index. It finds the event's
 * picture through EventTable and its downloaded recording through RecordTable. Both lookups use
 * the context from Pub. Flags for picture and local video are filled lazily and cached once the
 * files are found. The text getters format times, durations and event-type captions for display.
 * remove and removePicture delete the phone's copies.
 */
package object.p2pipcam.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fendavex.dbutils.RecordTable;
import com.fendavex.table.EventTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * One event of a camera (times in epoch seconds), with its picture and recording on the phone.
 */
public class EventDetailBean
{
	private String did;
	private int eventFileID;
	private int eventType;
	private int eventTime;
	private int endTime;
	/**
	 * -1 means no recording is linked; getVideoPath then returns null without a lookup.
	 */
	private int recordIndex = -1;
	private int eventIndex;
	/**
	 * 1 once the picture is known to be on the phone, 0 after removePicture.
	 */
	private int havePicture;
	private String picturePath;
	/**
	 * 0 until getHaveLocalVideo finds the recording file, then cached as 1 until remove resets it.
	 */
	private int haveLocalVideo;
	private boolean canSel;
	private boolean selected;

	public EventDetailBean(String did, int eventFileID)
	{
		this.did = did;
		this.eventFileID = eventFileID;
	}

	public String getDid() { return did; }
	public void setDid(String did) { this.did = did; }
	public void setEventType(int eventType) { this.eventType = eventType; }
	public void setEventTime(int eventTime) { this.eventTime = eventTime; }
	public void setEndTime(int endTime) { this.endTime = endTime; }
	public int getRecordIndex() { return recordIndex; }
	public void setRecordIndex(int recordIndex) { this.recordIndex = recordIndex; }
	public int getEventIndex() { return eventIndex; }
	public void setEventIndex(int eventIndex) { this.eventIndex = eventIndex; }
	public int getHavePicture() { return havePicture; }
	public void setHavePicture(int havePicture) { this.havePicture = havePicture; }
	public String getPicturePath() { return picturePath; }
	public void setPicturePath(String picturePath) { this.picturePath = picturePath; }
	public void setHaveLocalVideo(int haveLocalVideo) { this.haveLocalVideo = haveLocalVideo; }
	public boolean isCanSel() { return canSel; }
	public void setCanSel(boolean canSel) { this.canSel = canSel; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	/** With refresh, reads the stored picture path again; null while the picture is not on the phone. */
	public String getPicturePath(boolean refresh)
	{
		if (refresh)
		{
			// On success the path is cached and havePicture set to 1. When the file is absent,
			// null is returned and the cached path and flag are left as they were.
			String path = EventTable.getInstance(Pub.getContext()).getPicturePath(eventFileID, did, eventIndex);
			if (path != null && new File(path).exists())
			{
				picturePath = path;
				havePicture = 1;
				return path;
			}
			return null;
		}
		return picturePath;
	}

	/** The picture scaled down by sampleSize (0 = full size), or null when there is none. */
	public Bitmap getBitmap(int sampleSize)
	{
		if (TextUtils.isEmpty(picturePath) || !new File(picturePath).exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Values below 1 are raised to 1, so 0 decodes at full size. A value of 4 decodes at a
		// quarter of the width and height.
		opts.inSampleSize = Math.max(sampleSize, 1);
		return BitmapFactory.decodeFile(picturePath, opts);
	}

	/** The downloaded recording of this event, or null. */
	public String getVideoPath()
	{
		if (recordIndex < 0)
			return null;
		// Looks up the record row by DID, event file ID and record index, then takes its video
		// path.
		return RecordTable.getVideoPath(RecordTable.get(Pub.getContext(), did, eventFileID, recordIndex));
	}

	public int getHaveLocalVideo()
	{
		if (haveLocalVideo == 0)
		{
			String path = getVideoPath();
			// The file is checked only while the flag is 0. Once it is 1, a later deletion outside
			// remove goes unnoticed.
			if (path != null && new File(path).exists())
				haveLocalVideo = 1;
		}
		return haveLocalVideo;
	}

	/** The name of the recording on the device. */
	public String getIndexFileText()
	{
		return String.valueOf(recordIndex);
	}

	public String getTimeText()
	{
		// The 1000L makes the product a long, so times past the int range in milliseconds do not
		// overflow.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(eventTime * 1000L));
	}

	public String getPeriodText()
	{
		// A negative span shows as 00:00. For example, 125 seconds gives "02:05".
		int secs = Math.max(endTime - eventTime, 0);
		return String.format("%02d:%02d", secs / 60, secs % 60);
	}

	public String getEventText()
	{
		int res;
		// Known type codes map to their captions; any other code shows the generic event caption.
		switch (eventType)
		{
			case 0x1: res = R.string.alerm_motion_alarm; break;
			case 0x2: res = R.string.alerm_gpio_alarm; break;
			case 0x22: res = R.string.adapters_event_bell; break;
			case 0x28: res = R.string.adapters_event_tamper; break;
			case 0x101: res = R.string.adapters_event_door_opened; break;
			case 0x103: res = R.string.adapters_event_door_failed; break;
			default: res = R.string.main_event; break;
		}
		return Pub.getContext().getString(res);
	}

	public void removePicture()
	{
		if (!TextUtils.isEmpty(picturePath))
			new File(picturePath).delete();
		// The flag is cleared even if the delete fails, and picturePath keeps the old path.
		havePicture = 0;
	}

	/** Deletes the event from the phone: its downloaded recording and its stored entry. */
	public void remove()
	{
		String video = getVideoPath();
		if (!TextUtils.isEmpty(video))
			new File(video).delete();
		haveLocalVideo = 0;
		// Deletes the stored entry by DID, event file ID and event index. The picture file is left
		// on the phone; removePicture deletes it.
		EventTable.getInstance(Pub.getContext()).Delete(did, eventFileID, eventIndex);
	}
}
