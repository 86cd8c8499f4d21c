/*
 * Content observer that follows the music stream volume: it reads the level when created and, on
 * each change notification, reads it again and stores it in lastVolume.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public  final class VolumeObserver extends ContentObserver {
 
    int lastVolume = 0;
    Context context;
 
    public VolumeObserver(Context c, Handler handler) {
    		super(handler);
    		context=c;
    		AudioManager audio =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    		lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
 
    @Override
    public  final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }
 
    @Override
    public  final void onChange(boolean selfChange) {
        super.onChange(selfChange);
 
        // The audio service is fetched again from the stored context on every notification.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
 
        // delta is positive when the volume dropped and negative when it rose; both branches only
        // record the new level, and an unchanged volume leaves lastVolume as it is.
        int delta=lastVolume-currentVolume;
 
        if(delta>0)
        {
            lastVolume=currentVolume;
         } else if(delta<0) {
            lastVolume=currentVolume;
        }
    }
 
}
