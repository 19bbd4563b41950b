/*
 * Buffers incoming audio frames and gates their playback by loudness. add() mirrors each frame to
 * debug stream 5 of AudioDataUtil and compares the frame's peak 16-bit sample with VALID_LIMIT.
 * The gate opens after ten loud frames in a row and closes after eleven quiet frames in a row.
 * get() removes the oldest frame and returns either its bytes or a zero-filled buffer. Every list
 * access holds the instance lock, so add() and get() can run on different threads.
 */
package object.p2pipcam.utils;

import java.util.LinkedList;
import java.util.List;

public class AudioBuffer {

    private List<AudioData> _list = new LinkedList<AudioData>();
    /**
     * Zero-filled by Java and returned by get() in place of frames not marked valid.
     */
    private byte[] mute_data = new byte[160];
    
    public static final  int VALID_FRAME_COUNT = 10;

    class AudioData
    {
        byte[] data;
        int is_valid;
    }



    public  int VALID_LIMIT =  6000;

    private int valid_count = 0;
    private int invalid_count = 0;
    private int is_valid = 0;
    /**
     * Marks the last count queued frames, or the whole list if it is shorter.
     */
    private void set_valid(int count)
    {
        int start = _list.size() - count;
        if( start < 0)
            start = 0;
        for( int i =  _list.size() - 1; i >= start ; i-- )
        {
            _list.get(i).is_valid = 1;
        }
    }


    public AudioBuffer()
    {
        VALID_LIMIT = Pub.get_ao_start_thred(Pub.getContext());
    }

    /**
     * add data to buffers
     * @param data data
     */
    public boolean add(byte[] data) {

        synchronized (this)
        {

            // Drops the whole backlog once it passes 100 frames, so the queue never holds more
            // than 101.
            if( _list.size() > 100 )
            {
                _list.clear();
            }

            AudioDataUtil.getInstance().WriteData(5, data);

            AudioData audio = new AudioData();
            audio.data = data;

            if( is_valid(data) )
            {
                invalid_count = 0 ;
                // Counts only while the gate is closed; a quiet frame resets it to zero, so it
                // tracks consecutive loud frames.
                if( is_valid == 0 )
                {
                    valid_count++;
                    if( valid_count >= VALID_FRAME_COUNT )
                    {
                        is_valid = 1;
                        // The tenth loud frame is not queued yet, so this marks its nine
                        // predecessors plus up to three earlier frames as playable.
                        set_valid(12);
                    }
                }
            }
            else
            {
                if( is_valid == 1 )
                {
                    invalid_count++;

                    if( invalid_count > 10 )
                    {
                        valid_count = 0;
                        is_valid = 0 ;
                    }

                }
                else
                {
                    valid_count = 0;
                }

            }

            // While the gate is open, quiet frames are still stored as valid; they are only muted
            // if they arrived while it was closed.
            audio.is_valid = is_valid;
            _list.add(audio);

            return true;
        }
    }

    /**
     * get buffer data
     * @return data
     */
    public byte[] get() {

        byte[] ret = null;
        synchronized (this)
        {
            if(_list.size() > 2 )
            {
                // With the gate closed, nothing is returned (null) until more than 20 frames have
                // queued.
                if( is_valid == 1 )
                {
                    AudioData data = _list.remove(0);
                    if( data.is_valid == 1)
                    {
                        ret = data.data;
                    }
                    else
                    {
                        ret = mute_data;
                    }
                }
                else
                if( _list.size() > 20 )
                {
                    AudioData data = _list.remove(0);
                    if( data.is_valid == 1)
                    {
                        ret = data.data;
                    }
                    else
                    {
                        ret = mute_data;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Count of buffer
     * @return buffer size
     */
    public int size() {
        synchronized (this)
        {
            return _list.size();
        }
    }

    /**
     * Clear buffer
     */
    public void clear() {
        synchronized (this)
        {
            _list.clear();
        }
    }



    /**
     * Reads little-endian: bytes {0x34, 0x12} give 0x1234 = 4660, and {0xFF, 0xFF} give -1.
     */
    public static short  byte2short(byte[] b , int start) {
        int high = b[start+1] & 0xFF;
        int low = b[start] & 0xFF;
        int val =  (high<<8) + low;
        return  (short) val;
    }


    public static int get_peak_val(byte data[])
    {
        int peak = 0;
        // A trailing odd byte is ignored, and an empty array yields 0.
        int  len = data.length / 2;
        for( int i = 0; i < len ; i++)
        {
            short val = AudioBuffer.byte2short(data, i * 2);
            // The short is widened to int, so -32768 gives 32768.
            int v = Math.abs(val);
            if( v > peak )
            {
                peak = v;
            }
        }
        return peak;
    }


    private boolean is_valid(byte[] data )
    {
        int peak = get_peak_val(data);
        return ( peak >= VALID_LIMIT );
    }




}
