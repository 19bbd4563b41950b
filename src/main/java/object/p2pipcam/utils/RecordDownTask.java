/*
 * Queues downloads of recorded clips, each keyed by device ID and record index, and runs them one
 * at a time on a single worker thread. Add queues TaskItems, and Start launches the worker. The
 * worker takes each item from the head, asks that device's camera to download it, and polls once a
 * second until down_size reaches total_size. It restarts the transfer after more than five polls
 * without progress. Camera callbacks update the current item and pass it on to the item's
 * listener. When the queue is empty the worker calls the finish listener's OnProgress with null
 * and exits; Pause, Resume and Clear control it meanwhile.
 */
package object.p2pipcam.utils;

import android.content.Context;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.evnet.EVNet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import object.easyview.idoorphone.R;

public class RecordDownTask
{
	/**
	 * One shared instance, created on the first getInstance call.
	 */
	private static RecordDownTask _instance = null;
	private Context _context = null;
	
	private TaskItemList taskList = new TaskItemList();
	private TaskThread _thread =  null;
	/**
	 * Keeps the worker looping; Start sets it true and the worker sets it false when the queue
	 * runs dry.
	 */
	private boolean _thread_run = false;
	
	/**
	 * Gets OnProgress(null) once, when the worker finds the queue empty.
	 */
	private IRecordDownListener _finishListener = null;
	
	public static RecordDownTask getInstance()
	{
		if( _instance == null )
		{
			_instance = new RecordDownTask();
		}
		return _instance;
	}
	
	/**
	 * Only queues the item; zero sizes keep isWaiting true. Nothing downloads until Start runs, or
	 * until an already running worker reaches this item.
	 */
	public void Add( String strID, int recIndex )
	{
		TaskItem item = new TaskItem();
		item.strID = strID;
		item.recordIndex = recIndex;
		item.total_size = 0;
		item.down_size = 0;
		item.pause = 0;
		taskList.add( item );		
	}
	
	/**
	 * The context is kept so the worker can reach the application's camera list. While a worker
	 * exists, this only replaces the context.
	 */
	public void Start( Context context )
	{
		_context = context;
		if( _thread == null )
		{
			_thread = new TaskThread();
			_thread_run = true;
			_thread.start();
		}
	}
	
	/**
	 * Checks the item being downloaded first, then the queued ones; returns null for an unknown
	 * pair or a finished one.
	 */
	public TaskItem getItem( String strID, int recIndex )
	{
		return taskList.get( strID, recIndex );
	}
	
	public void Pause()
	{
		if( _thread != null )
		{
			_thread.Pause();
		}
	}
	
	public void Resume()
	{
		if( _thread != null )
		{
			_thread.Resume();
		}
	}
	
	/**
	 * Stops the network transfer, then flags and interrupts the worker so its sleep ends at once.
	 * Emptying the queue and dropping _item makes getItem stop finding anything.
	 */
	public void Clear()
	{
		if( _thread != null )
		{
			EVNet.StopDownRecord();
			_thread.Stop();
			// The stopped worker may still be ending; forgetting it lets the next Start create a
			// new one.
			_thread = null;
		}
		taskList.Clear();
		taskList._item = null;
	}
	
	public void SetFinishListener( IRecordDownListener finishListener )
	{
		_finishListener = finishListener;
	}
	
	/**
	 * True from Start until the worker exits or Clear runs.
	 */
	public boolean isDownloading()
	{
		return _thread != null;
	}
	
	public class TaskItemList
	{
		private List<TaskItem> _list = new LinkedList<RecordDownTask.TaskItem>();
		/**
		 * The item last taken by top, meaning the one in progress, so get still finds it after it
		 * leaves _list.
		 */
		private TaskItem _item = null;
		
		public boolean add( TaskItem data )
		{
			boolean ret = false;
			synchronized (this)
			{
				ret = _list.add( data );
			}
			return ret;
		}
		
		/**
		 * Removes and returns the head, in FIFO order, and remembers it as _item; returns null on
		 * an empty list and leaves _item unchanged.
		 */
		public TaskItem top()
		{
			TaskItem ret = null;
			synchronized (this)
			{
				if( _list.isEmpty() )
					ret = null;
				else
				{
					_item = ret = _list.remove( 0 );
				}
			}
			return ret;
		}
		
		/**
		 * Needs both the ID and the index to match; with duplicates, the current item or the
		 * earliest queued one wins.
		 */
		public TaskItem get( String strID, int recIndex )
		{
			synchronized (this) 
			{
				if( _item != null && _item.strID.equals( strID ) && _item.recordIndex == recIndex )
				{
					return _item;
				}
				for( Iterator<TaskItem> iter = _list.iterator(); iter.hasNext(); )
				{
					TaskItem item = iter.next();
					if( item.strID.equals( strID ) && item.recordIndex == recIndex )
					{
						return item;
					}
				}
			}
			return null;
		}
		
		public void Clear()
		{
			synchronized (this)
			{
				_list.clear();
			}
		}
	};
	
	public class TaskItem
	{
		public String strID;
		public int recordIndex;
		public int total_size;
		public int down_size;
		public int pause;
		/**
		 * Poll passes since the last progress callback, used for stall detection.
		 */
		public int count;
		public IRecordDownListener listener;
		public Object sender = null;
		
		/**
		 * Turns false as soon as the worker picks the item up, because the worker sets total_size
		 * to 100.
		 */
		public boolean isWaiting()
		{
			return ( down_size == 0 && total_size == 0 );
		}
		
		/**
		 * Example: down_size 1572864 and total_size 3145728 give " 1.50M / 3.00M"; a zero total
		 * gives "".
		 */
		public String getText()
		{
			String str = "";			
			if( total_size == 0 ) return str;
			else
			{
				float cur = down_size / 1024f / 1024f;
				float total = total_size / 1024f / 1024f;
				str = String.format( " %.2fM / %.2fM", cur, total );
			}
			return str;
		}
		
		/**
		 * With the same sizes, cur/total is 1.5/3.0, giving " 50.0%"; a zero total shows the wait
		 * string.
		 */
		public String getPercentText()
		{
			String str = "";
			if( total_size == 0 )
			{
				str = Pub.getString( R.string.wait );
			}
			else
			{
				float cur = down_size / 1024f / 1024f;
				float total = total_size / 1024f / 1024f;
				float per_cent = 100 * cur / total;
				str = String.format( " %.1f%%", per_cent );
			}
			return str;
		}
	};
	
	public interface IRecordDownListener
	{
		void OnProgress( TaskItem item );
		/**
		 * 下载完成后的回调函数
		 * @param strID         设备ID
		 * @param filename      下载的文件的名称
		 */
		void OnFinish( String strID, String filename );
	};
	
	class TaskThread extends Thread
	{
		/**
		 * Written by the worker and read by downListener, whose callbacks the camera delivers.
		 */
		TaskItem item = null;
		private boolean isPause = false;
		private boolean isStop = false;
		
		/**
		 * Offset saved on pause, passed back to downRecord on resume.
		 */
		private int down_size = 0;
		
		public synchronized void Stop()
		{
			isStop = true;
			// The interrupt breaks the worker out of sleep or wait so the stop is seen quickly.
			this.interrupt();
		}
		
		public synchronized void Pause()
		{
			isPause = true;
		}
		
		public synchronized void Resume()
		{
			if( isPause )
			{
				isPause = false;
				// Wakes onThreadWait; does nothing if not paused.
				this.notify();
			}
		}
		
		private void onThreadWait()
		{
			try
			{
				synchronized (this)
				{
					// Checked under the lock Resume takes, so a Resume just before this is not lost.
					if( isPause )
						this.wait();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		private ICamera.IDownloadListener downListener = new ICamera.IDownloadListener()
		{
			@Override
			public void OnProgress(ICamera cam, int cur_size, int total)
			{
				if( item != null )
				{
					item.down_size = cur_size;
					item.total_size = total;
					// Each progress report resets the stall counter.
					item.count = 0;
					if( item.listener != null )
					{
						item.listener.OnProgress( item );
					}
				}
			}

			@Override
			public void OnFinish(ICamera cam, int result, String filename)
			{
				// Only forwards the result; the worker detects the end itself by comparing sizes.
				if( item != null && item.listener != null )
				{
					item.listener.OnFinish( cam.getID(), filename );
				}
			}
		};
		
		@Override
		public void run()
		{
			super.run();
			
			while( _thread_run )
			{
				if( isPause )
				{
					onThreadWait();
				}
				if( isStop )
				{
					break;
				}
				item = taskList.top();
				if( item != null )
				{
					CameraApplication app = (CameraApplication)_context.getApplicationContext();
					BaseCamera cam = app.getCameraList().getCamera( item.strID );
					{
						// The placeholder total keeps the poll loop from ending at once on 0 >= 0
						// before the first real progress report.
						item.total_size = 100;
						item.count = 0;
						// A fresh download uses offset -1; resume passes the saved size.
						cam.downRecord( item.recordIndex, -1, downListener );
					}
					
					while( _thread_run )
					{
						if( isPause )
						{
							//暂停时记录已下载大小，恢复后从该位置继续下载
							down_size = item.down_size;
							cam.stopDownRecord( null );
							onThreadWait();
							cam.downRecord( item.recordIndex, down_size, downListener );
						}
						if( isStop )
						{
							cam.stopDownRecord( null );
							break;
						}
						// Done once the reported size reaches the reported total.
						if( item.down_size >= item.total_size )
						{
							break;
						}
						++item.count;
						try
						{
							Thread.sleep( 1000 );
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						//超过5秒没有进度，重新开始下载
						if( item.count > 5 )
						{
							item.count = 0;
							cam.downRecord( item.recordIndex, -1, downListener );
						}						
					}
					try
					{
						Thread.sleep( 1000 );
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
									
					// A final report lets the listener see the item's end state.
					if( item.listener != null )
					{
						item.listener.OnProgress( item );
					}
				}
				else
				{
					// An empty queue ends the worker; a later Start sets the flag again.
					_thread_run = false;
					if( _finishListener != null )
					{
						_finishListener.OnProgress( null );						
					}
					break;
				}
			}
			// Clearing _thread lets the next Start create a new worker. A worker that Clear has
			// already replaced leaves both to the new one.
			if( _thread == this )
			{
				taskList._item = null;			
				_thread = null;
			}
		}
		
	}
}
