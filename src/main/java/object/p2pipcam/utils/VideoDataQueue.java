/*
 * Holds (size, data) pairs in FIFO order. Every method locks the queue, so producer and consumer
 * threads can share it.
 */
package object.p2pipcam.utils;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

public class VideoDataQueue
{
	private List<Pair<Integer, byte[]>> _list = new LinkedList<Pair<Integer,byte[]>>();
	
	public void add( byte[] data, int size )
	{
		synchronized (this)
		{
			Pair<Integer,byte[]> pair = new Pair<Integer, byte[]>( size, data );
			// Stores the caller's array itself, so the caller must not refill it after adding.
			_list.add( pair );
		}
	}
	
	/**
	 * Returns the oldest pair, or null when the queue is empty.
	 */
	public Pair<Integer,byte[]> get()
	{
		Pair<Integer,byte[]> pair = null;
		synchronized ( this )
		{			
			if( _list.size() == 0 )
			{
				pair = null;
			}
			else
			{
				pair = _list.remove( 0 );
			}
		}
		return pair;
	}
	
	public int size()
	{
		synchronized ( this )
		{
			return _list.size();
		}
	}
	
	public void clear()
	{
		synchronized ( this )
		{
			_list.clear();
		}
	}
}
