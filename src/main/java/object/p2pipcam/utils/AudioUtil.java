/*
 * Wraps 8 kHz, 16-bit mono PCM capture and playback in three modes, each run by one worker thread.
 * Playback alone pulls frames from an AudioBuffer into an AudioTrack. Capture alone hands
 * microphone frames to an IRecordData listener. The combined mode plays far-end audio, runs echo
 * processing through the Apm handle made in the constructor, and sends processed microphone frames
 * only around loud passages. Each Start method sets a boolean flag that its worker's loop tests.
 * The matching Stop method clears that flag under the object lock and joins the thread, so the
 * audio objects are released only after the loop has ended.
 */
package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.quavito.audio.Apm;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AudioUtil {
    /**
     * Receives captured frames, of which only the first len bytes are valid; in capture-only mode
     * data is recordBuffer itself, which the next read overwrites, so it must be used or copied
     * before the call returns.
     */
    public interface IRecordData
    {
        public void OnAudioData(byte[] data,int len);
    }
    private static final String LOG_TAG = "AudioUtil";

    private AudioRecord _record=null;
    private byte[] recordBuffer=null;
    private Thread recordThread=null;

    /**
     * Capture-only worker that loops one sample_length frame per read until StopRecord clears
     * isRecord.
     */
    class AudioRecordThread implements Runnable{
        public void run(){
            _record.startRecording();
            _play_data.clear();

            while(isRecord){
                int count=_record.read(recordBuffer, 0, sample_length);

                // Zero or a negative error code ends the thread here, so the stop() after the loop
                // runs only when isRecord was cleared.
                if(count<=0) return; // 退出
                if(recordData!=null)
                {
                    Log.i(LOG_TAG,String.format("record write:%d %d",count,_play_data .size()));
                    recordData.OnAudioData(recordBuffer,count);
                    // Clearing after each delivered frame drops whatever the playback thread added
                    // to _play_data since the previous frame.
                    _play_data.clear();
                }
            }

            _record.stop();
        }
    }
    private IRecordData recordData=null;

    private boolean isRecord=false;
    /**
     * Capacity 10, but the combined thread takes a frame whenever three are queued, so it never
     * holds more than three.
     */
    private BlockingQueue<byte[]> _sendQueue = new ArrayBlockingQueue<byte[]>(10);

    private AudioTrack _track = null;

    /**
     * Playback-only worker; it writes each frame from _renderBuffer straight to the track until
     * StopTrack clears isTrack.
     */
    class AudioTrackThread implements Runnable{
        public void run(){
            while(isTrack){
                byte[] data= _renderBuffer.get();
                if(data!=null)
                {
                    _play_data.add(data);
                    _track.write(data, 0, data.length); // 直接使用作为PCM播放
                }
                else{
                    try {
                        // With nothing to play it waits 10 ms, the length of one 160-byte frame at
                        // 8000 Hz, before polling again.
                        Thread.sleep(10);
                    }
                    catch (Exception e)
                    {
                        // An interrupt during the wait stops playback and ends the thread without
                        // the release below.
                        _track.stop();
                        return; // 停止即可
                    }
                }
            }

            // Reached after StopTrack clears isTrack; this thread itself releases the track, and
            // StopTrack only joins it.
            Log.d(LOG_TAG,"stop/release Audio");
            _track.stop();

            _track.release();
            _track = null;
        }
    }

    private Thread trackThread=null;
    private AudioBuffer _renderBuffer=null;
    private TrackData _play_data=new TrackData();

    private boolean isTrack=false;
    private boolean _isTrackAndRecord=false;
    private Thread _thread =null;

    private int apm_handle =0;
    /**
     * Bytes per frame: 160 bytes are 80 16-bit samples, which is 10 ms at 8000 Hz.
     */
    private int sample_length=160;
    private int frequency = 8000;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int channelConfig =AudioFormat.CHANNEL_CONFIGURATION_MONO;


    /**
     * Combined worker: each pass plays at most one far-end frame, then reads one microphone frame,
     * and the blocking read paces the loop at one 10 ms frame per pass.
     */
    class AudioTrackRecordThread implements Runnable{
        private boolean write_data=false;
        /**
         * Number of delayed frames still allowed out; it is reloaded to 10 by each loud processed
         * frame and counts down as frames are sent.
         */
        private int sendFrameCount=0;
        public void run() {
            _record.startRecording();

            _track.play();

            while(_isTrackAndRecord==true)
            {
                byte[] play_data = _renderBuffer.get();

                if (play_data != null) {
                    AudioDataUtil.getInstance().BeginWrite(); // 写入数据前，清空数据

                    AudioDataUtil.getInstance().WriteData(0, play_data);
                    // Apm takes a sample count, so the byte length is halved for 16-bit samples.
                    Apm.Farend(apm_handle, play_data, play_data.length / 2);
                    _track.write(play_data, 0, play_data.length);
                }

                // A fresh array on each pass is needed because it is queued; reusing one array
                // would overwrite frames still waiting in _sendQueue.
                byte[] send_data = new byte[sample_length];
                int ret = _record.read(recordBuffer, 0, sample_length);

                // A short read or an error code is dropped, so every frame keeps its full size.
                if(ret!=sample_length)
                    continue;


                // audio_peak
                int peak_val = AudioBuffer.get_peak_val(recordBuffer);
                if (peak_val > _renderBuffer.VALID_LIMIT) {
                    AudioDataUtil.getInstance().BeginWrite();
                }
                AudioDataUtil.getInstance().WriteData(4, recordBuffer);

                if (recordData != null) {
                    // Echo processing writes into send_data and leaves recordBuffer as captured;
                    // 80 samples (sample_length / 2) are passed, and 200 is passed as it stands.
                    Apm.Process(apm_handle, recordBuffer, send_data, sample_length / 2, 200);

                    AudioDataUtil.getInstance().WriteData(1, recordBuffer);
                    AudioDataUtil.getInstance().WriteData(2, send_data);

                    try {
                        // Trace: the queue grows to 1 and then 2 on the first two passes, and from
                        // the third pass on each put is matched by a take, so every frame goes out
                        // two frames (20 ms) after capture.
                        _sendQueue.put(send_data);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    peak_val = AudioBuffer.get_peak_val(send_data);
                    if (peak_val > _renderBuffer.VALID_LIMIT) { // 有声音时发送
                        // The peak is taken from the newest frame while the frame sent is the one
                        // from two passes earlier, so a loud frame at pass n lets frames n-2
                        // through n+7 out, covering the speech onset and a short tail.
                        sendFrameCount = 10;
                    }
                    if (_sendQueue.size() >= 3) {
                        try {
                            byte[] s_data = _sendQueue.take();
                            if (sendFrameCount > 0) {
                                sendFrameCount--;
                                Log.i(LOG_TAG, String.format("record peak:%d %d", peak_val, sendFrameCount));
                                // Frames that arrive while sendFrameCount is 0 are still taken
                                // from the queue, so they are dropped and never delivered.
                                recordData.OnAudioData(s_data, sample_length);
                                AudioDataUtil.getInstance().WriteData(3, s_data);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Log.i(LOG_TAG,String.format("track record stop"));
            // Only stops here; Stop releases both objects after joining this thread.
            _record.stop();
            _track.stop();
        }
    }
    /**
     * Creates the streaming track with a 320-byte buffer, which is 160 samples or 20 ms at 8000
     * Hz, and sets both channels to 40% volume.
     */
    private boolean initTrack()
    {
        AudioTrack.getMinBufferSize(frequency,
                channelConfig, audioFormat);

        //创建AudioTrack对象
        _track = new AudioTrack(AudioManager.STREAM_MUSIC,
                frequency, channelConfig,
                audioFormat,
                //设置创建的Buffer的大小
                320,
                AudioTrack.MODE_STREAM
        );
        _track.setStereoVolume(0.4f,0.4f);// 设置音量
        return true;
    }

    /**
     * The device minimum buffer size sets AudioRecord's internal buffer, while recordBuffer holds
     * only one frame.
     */
    private boolean initRecord()
    {
        boolean bRet=true;

        // 录音组件
        int minBufferSize = AudioRecord.getMinBufferSize(
                frequency, channelConfig, audioFormat
        );
        _record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                frequency, channelConfig, audioFormat, minBufferSize);
        if(_record==null)
        {
            bRet=false;
        }
        else
        {
            Log.i(LOG_TAG,String.format("initRecord:%d",minBufferSize));
            // The buffer is sized to the frame length at init. Reads never ask for more than
            // sample_length.
            recordBuffer=new byte[sample_length];
        }
        return bRet;
    }

    // 播放声音
    public boolean StartTrack(AudioBuffer buffer)
    {
        boolean bRet=true;

        _renderBuffer = buffer;

        synchronized (this)
        {
            if(!_isTrackAndRecord && !isTrack)
            {
                // The do/while(false) lets a failed step break out straight to the return.
                do {
                    if(!initTrack())
                    {
                        bRet=false;
                        break;
                    }

                    isRecord=true;
                    initRecord();

                    isTrack=true;
                    // The track is set playing before the worker starts, so its first write goes
                    // to a playing track.
                    _track.play();

                    trackThread = new Thread(new AudioTrackThread());
                    trackThread.start();
                }while (false);
            }
        }
        return bRet;
    }

    /**
     * Clears both flags and waits for the worker, which stops and releases the track on its own
     * way out.
     */
    public void StopTrack()
    {
        synchronized (this)
        {
            if(isTrack==true && trackThread!=null) {
                isTrack=false;
                isRecord=false;

                try {
                    trackThread.join();
                }
                catch (Exception e){}

                trackThread = null;
            }
        }
    }

    public void StartRecord(IRecordData listener)
    {
        // The listener is stored even when the start is skipped, so a running capture or combined
        // loop delivers to the new listener from its next frame.
        recordData=listener;

        synchronized (this)
        {
            do 
            {
                if(_isTrackAndRecord)
                    break; // 需要关闭track

                Log.d(LOG_TAG,"startRecord");
                if(isRecord==true) 
                    break;

                isRecord=true;

                initRecord();

                recordThread=new Thread(new AudioRecordThread());
                recordThread.start();
            }while (false);
        }
    }

    /**
     * Joining before release() keeps the read loop from touching _record after it is released.
     */
    public void StopRecord()
    {
        synchronized (this)
        {
            if (isRecord==true) {
                isRecord = false;

                try {
                    recordThread.join();
                    Log.d(LOG_TAG, "stopRecord()");
                } catch (Exception e) {
                }

                recordThread = null;

                _record.release();

                try {
                    // Ends the AudioDataUtil writing done during capture.
                    AudioDataUtil.getInstance().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the combined mode unless it is already running; it returns false if the track or the
     * recorder cannot be set up.
     */
    public boolean Start(AudioBuffer buffer, IRecordData listener)
    {
        boolean bRet=true;
        synchronized (this)
        {
            if(!_isTrackAndRecord)
            {
                do 
                {
                    if(!initTrack())
                    {
                        bRet=false;
                        break;
                    }

                    if(!initRecord())
                    {
                        bRet=false;
                        break;
                    }

                    // 启动线程
                    _isTrackAndRecord=true;
                    _renderBuffer=buffer;
                    recordData=listener;

                    // The flag, buffer and listener are all set before the thread starts, so its
                    // first loop test and its first reads see them.
                    _thread=new Thread(new AudioTrackRecordThread());

                    _thread.start();
                }while (false);
            }
        }
        return bRet;
    }

    /**
     * Clears the loop flag, joins the worker, and only then releases and nulls both audio objects,
     * so a later Start creates new ones.
     */
    public void Stop()
    {
        synchronized (this)
        {
            if(_isTrackAndRecord==true)
            {
                _isTrackAndRecord=false;

                try {
                    _thread.join();
                    Log.d(LOG_TAG,"stop");
                }
                catch (Exception e){}
                _thread=null;

                _record.release();
                _record=null;

                _track.release();
                _track=null;

                try {
                    AudioDataUtil.getInstance().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public AudioUtil()
    {
        // The Apm instance is created once, at the 8000 Hz rate, and its handle is shared by every
        // combined-mode run of this object.
        apm_handle = Apm.Create(frequency);
    }
}
