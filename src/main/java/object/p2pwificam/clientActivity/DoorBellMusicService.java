/*
 * Rings and vibrates for a door bell or an alarm. Each start command carries a playMode, and 200
 * ms later a looping clip at the ring stream's volume starts together with a repeating vibration.
 * Destroying the service cancels a pending start and stops both.
 */
package object.p2pwificam.clientActivity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import object.easyview.idoorphone.R;

public class DoorBellMusicService extends Service
{
    static final String TAG = "DoorBellMusicService";
    /**
     * Read from the "playMode" extra; it is 0 when absent, which selects the door bell sound.
     */
    private int playMode;
    private MediaPlayer mPlayer;
    private Vibrator vibrator;

    private Uri uri = null;

    
    private Handler mHandler = new Handler();
    private Runnable runnablePlay = new Runnable()
    {
        public void run()
        {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			// Maps the ring volume onto MediaPlayer's 0–1 scale; for example, 5 of a maximum of 7
			// gives about 0.71 for both channels.
			float volume = currentVolume * 1.0f / maxVolume;
			// A second start while ringing replaces the ring that is playing.
			if(mPlayer != null)
			{
				mPlayer.stop();
				mPlayer.release();
			}
			// 40: alarm alert mode
			if(playMode == 40)
			{
				mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.damage);				
			}
			else
			{
				mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.dingdong);				
			}   
			 
            // MediaPlayer.create returns null when the clip cannot be prepared, and then neither
            // sound nor vibration starts.
            if(mPlayer != null)
            {    
                mPlayer.setVolume(volume, volume);
                mPlayer.setLooping(true);
                mPlayer.start();  
       
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); //获取系统震动服务
 
                //震动，OFF * 100, ON * 400 ... 从第三项起循环
                vibrator.vibrate(new long[]{100, 400, 100, 400}, 2);  
            }
        }
    };    

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.v(TAG, "onCreate()  =================");

        uri = RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE);  

        super.onCreate();
    }

    public void onStart(Intent intent, int startId)
    {
        Log.v(TAG, "onStart()  =================");

        // A null intent carries no mode, so nothing is scheduled.
        if (null != intent)
        {
        	playMode = intent.getIntExtra("playMode", 0);
            // The ring starts from the Handler after 200 ms rather than inside onStart.
            mHandler.postDelayed(runnablePlay, 200);

            super.onStart(intent, startId);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy()  =================");
        
        // A ring not started yet must not start after the service is gone.
        mHandler.removeCallbacks(runnablePlay);
        // mPlayer and vibrator stay null if no ring ever started.
        if(mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
        }
        
        if(vibrator != null)
        {
        	vibrator.cancel();
        }
        
        super.onDestroy();
    }
}
