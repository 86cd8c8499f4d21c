/*
 * Plays received call audio on its own thread. It takes packets from the session's player queue,
 * decodes them with G729Coder.decode into PCM (8000 Hz, mono, 16-bit), and can scale the samples.
 * The result goes to whichever of two streaming AudioTracks is playing: one on the voice-call
 * stream for the earpiece, one on the music stream for the speaker. The constructor sizes the
 * buffers from the session settings. run then saves and raises the stream volumes, sets a
 * communication audio mode and loops until it is stopped, interrupted, or given null or the
 * session's marker; at the end it restores the volumes and mode and releases both tracks.
 * switchPending asks for a route change, which the loop applies before it takes the next packet.
 */
package uk.co.galsatra.dialer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CallAudioThread extends Thread
{
  /**
   * Buffer size in bytes passed to both AudioTrack constructors; it starts as
   * settings.bufferOffset and becomes the final size at the top of run.
   */
  private int bufferAdjust;
  /**
   * Largest packet length run will decode, and the length of pcmBuffer.
   */
  private int bufferSize;
  private AudioTrack earpieceTrack;
  private AudioManager audioManager;
  /**
   * True until the first route change has been handled; that first change only starts the earpiece
   * track instead of toggling.
   */
  private AtomicBoolean firstSwitch;
  /**
   * Zero disables applyGain; any other value makes tan(gainPercent / 100) the sample multiplier.
   */
  private int gainPercent;
  private int maxStreamVolume;
  private int maxVoiceVolume;
  private short[] pcmBuffer;
  /**
   * Percent of each stream's maximum volume that is set for the length of the call.
   */
  private int playerVolumePercent;          
  /**
   * Loop condition of run. start sets it so that super.start runs only once, and run sets it to
   * null on exit, after which isRunning reports false.
   */
  AtomicBoolean running;
  /**
   * Stream volumes read at the start of run and written back when run ends.
   */
  private int savedStreamVolume;
  private int savedVoiceVolume;

  /**
   * 160 zero samples; 40 of them are written into a track just before its play().
   */
  private short[] silenceFrame;
  private AudioTrack speakerTrack;
  private VoiceSession session;
  /**
   * When true, the loop applies a route change before taking the next packet; run sets it once
   * before the loop so that the first pass starts the earpiece track.
   */
  AtomicBoolean switchPending;

  public CallAudioThread(VoiceSession paramVoiceSession)
  {
  	this.running = new AtomicBoolean(false);
  	this.switchPending = new AtomicBoolean(false);
  	this.firstSwitch = new AtomicBoolean(true);
  	this.audioManager = null;
  	this.speakerTrack = null;
  	this.earpieceTrack = null;
  	this.pcmBuffer = null;
  	this.silenceFrame = null;
  	
  	this.bufferSize = 0;;
  	this.bufferAdjust = 0;
  	this.gainPercent = 0;
  	this.savedStreamVolume = 0;;
  	this.maxStreamVolume = 0;
  	this.savedVoiceVolume = 0;
  	this.maxVoiceVolume = 0;
  	this.playerVolumePercent = 0;
  	this.session = paramVoiceSession;
    // Default receiveFramesPerPacket of 8 gives 8 * 80 + 1000 = 1640 samples. Larger packets are
    // skipped in run.
    this.bufferSize = (paramVoiceSession.listener.settings.receiveFramesPerPacket * 80);
    this.playerVolumePercent = paramVoiceSession.listener.settings.playerVolumePercent;
    this.bufferSize += 1000;
    this.gainPercent = paramVoiceSession.listener.settings.gainPercent;
    this.bufferAdjust = paramVoiceSession.listener.settings.bufferOffset;
    this.pcmBuffer = new short[this.bufferSize];
    this.running.getAndSet(false);
    this.silenceFrame = new short[160];
    // The constructor ends through the return inside this loop once all 160 entries are set, so
    // any statement placed after the loop would never run.
    for (int k = 0;; k = k + 1)
    {
      if (k >= 160) {
        return;
      }
      this.silenceFrame[k] = 0;
    }
  }
  
  /**
   * Scales the first paramInt samples in place and clamps each one to the 16-bit range. For
   * example, gainPercent 100 gives a factor of about 1.557, so a sample of 30000 becomes 46710 and
   * is clamped to 32767.
   */
  private void applyGain(short[] paramArrayOfShort, int paramInt)
  {
    float factor = (float)Math.tan(this.gainPercent / 100.0D);
    for (int m = 0;m < paramInt; m++){
          int n = (int)(paramArrayOfShort[m] * factor);
          if ((n <= Short.MAX_VALUE) && (n >= Short.MIN_VALUE)) {
            paramArrayOfShort[m] = ((short)n);
          }
          else if (n > Short.MAX_VALUE) {
            paramArrayOfShort[m] = Short.MAX_VALUE;
          }
          else if (n < Short.MIN_VALUE) {
            paramArrayOfShort[m] = Short.MIN_VALUE;
          }
    }
  }
  
  /**
   * Starts the thread unless running is true; isRunning reads false both before start and after
   * run has set running to null.
   */
  public final synchronized void ensureStarted()
  {
    if (!isRunning()) {
      start();
    }
  }
  
  public final boolean isRunning()
  {
    boolean bool = false;
    if (this.running != null) {
      bool = this.running.get();
    }
    return bool;
  }
  
  @Override
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public final void run()
  {
    // Smallest buffer in bytes the platform accepts for this output format; it is the base of the
    // track buffer size.
    int n = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    
    // An offset of 0 uses the minimum as it is. A negative offset is taken as an absolute size, so
    // -4096 gives 4096 bytes. A positive offset is added to the minimum.
    if (this.bufferAdjust == 0)
    {
      this.bufferAdjust = n;
    }
    else if (this.bufferAdjust < 0)
    {
      this.bufferAdjust *= -1;
    }
    else if (this.bufferAdjust > 0)
    {
      this.bufferAdjust = (n + this.bufferAdjust);
    }
    // Both tracks share one format and buffer size; only the track in the playing state receives
    // decoded audio.
    this.earpieceTrack = 
      new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, this.bufferAdjust, AudioTrack.MODE_STREAM);
    this.speakerTrack = 
      new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, this.bufferAdjust, AudioTrack.MODE_STREAM);
    
    this.audioManager = ((AudioManager)this.session.listener.activity.getSystemService(Context.AUDIO_SERVICE));
    this.savedStreamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    this.maxStreamVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    this.savedVoiceVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    this.maxVoiceVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    // Each stream is set to playerVolumePercent of its maximum, and a result of 2 or less falls
    // back to the maximum. With 80 percent and a maximum of 15, the stream is set to 15 * 0.8 =
    // 12; with 10 percent the result is 1, so it is set to 15.
    int k = (int)(this.maxStreamVolume * (this.playerVolumePercent / 100.0D));
    int i;
    if (k > 2)
    {
    	this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, k, 0);
    }
    else
    {
    	this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.maxStreamVolume, 0);
    }
    i = (int)(this.maxVoiceVolume * (this.playerVolumePercent / 100.0D));
    
    if (i > 2)
    {
    	this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, i, 0);
    }
    else
    {
    	this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.maxVoiceVolume, 0);
    }
    
 
    // Communication mode on API 14 and later, in-call mode before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    	this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    else
        this.audioManager.setMode(AudioManager.MODE_IN_CALL);
   
    // The speaker track starts paused so that only the earpiece route is live; an
    // IllegalStateException from a track in a bad state is ignored.
    try
    {
      if (this.speakerTrack.getState() == AudioTrack.STATE_INITIALIZED) {
        this.speakerTrack.pause();
      }
    }
    catch (IllegalStateException localIllegalStateException) {}
    // Already true when the thread was launched through start; set again here for a direct call to
    // run.
    this.running.getAndSet(true);
    // Speakerphone starts off, which matches the earpiece route chosen by the first switch.
    boolean speakerOn = false;
    this.audioManager.setSpeakerphoneOn(speakerOn);
    this.switchPending.getAndSet(true);
    while (this.running.get()) {
      boolean bool;
      if (this.switchPending.get() == true) {
        // The current speakerphone state sets the direction of a later toggle: off switches to the
        // speaker, on switches back to the earpiece.
        bool = this.audioManager.isSpeakerphoneOn();
        if (this.firstSwitch.get() == true)
        {
        	 audioManager.setSpeakerphoneOn(speakerOn);
        	if(earpieceTrack != null)
        	{
        	  if ((earpieceTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) && (earpieceTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
      		  {
        		earpieceTrack.write(this.silenceFrame, 0, 40);
      			earpieceTrack.play();
      		  }
        	}
        	this.firstSwitch.set(false);
            this.switchPending.getAndSet(false);
        }
        else
        {
        	// Switch to the speaker: the earpiece track is paused and flushed so that queued audio
        	// is dropped, then the speaker track is primed with silence and started.
        	if(bool == false){
        		audioManager.setSpeakerphoneOn(true);
        		if(this.earpieceTrack != null)
        		{
        			if (this.earpieceTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && (earpieceTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
        			{
        				this.earpieceTrack.pause();
        				this.earpieceTrack.flush();
        			}
        		}
        		if ((this.speakerTrack != null) && (this.speakerTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) && (speakerTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
        		{
        			speakerTrack.write(this.silenceFrame, 0, 40);
        			this.speakerTrack.play();
        		}
        	}else{
        		// Switch back to the earpiece, the mirror of the branch above.
        		audioManager.setSpeakerphoneOn(speakerOn);
        		if(this.speakerTrack != null)
        		{
        			if (speakerTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && (speakerTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
        			{
        				this.speakerTrack.pause();
        				this.speakerTrack.flush();
        			}
        		}
        		if ((this.earpieceTrack != null) && (this.earpieceTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) && (this.earpieceTrack.getState() != AudioTrack.STATE_UNINITIALIZED))
        		{
        			this.earpieceTrack.write(this.silenceFrame, 0, 40);
        			this.earpieceTrack.play();
        		}
        	}
        	this.switchPending.getAndSet(false);
        }
      }
      PacketBuffer packet = null;
      try{
          // Blocks on the session queue; an interrupt leaves the loop through the catch below.
          packet = session.takeFromPlayerQueue();
          if ((packet != this.session.sharedState) && (packet != null))
          {
        	  // A packet longer than bufferSize is not decoded, but it is still recycled below.
        	  if (packet.length <= bufferSize)
              {
        		int decodedSamples = G729Coder.decode(packet.data, packet.length, this.pcmBuffer);
             
                // A gainPercent of 0 would give tan(0) = 0 and silence the audio, so gain is
                // skipped in that case.
                if ((this.gainPercent != 0) && (decodedSamples > 0)) {
                  applyGain(this.pcmBuffer, decodedSamples);
                }
                 
                // Only the track that the route logic left playing gets the samples; a paused
                // track is skipped.
                if ((speakerTrack != null) && (speakerTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING))
                {
                	speakerTrack.write(pcmBuffer, 0, decodedSamples);
                }
                
                if ((earpieceTrack != null) && (earpieceTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING))
                {
                	earpieceTrack.write(pcmBuffer, 0, decodedSamples);
                }
              }
          }
          else
          {
        	  // the session's shared marker or a missing packet ends playback
        	  break;
          }
      }catch (InterruptedException localInterruptedException){
    	  break;
      }
      
      // Runs for every real packet taken, decoded or skipped; the marker, null and interrupt cases
      // break out before reaching it.
      packet.recycle();
      
    }
    // Restores the speakerphone setting, the volumes saved at the start of run and the normal
    // audio mode.
    this.silenceFrame = null;
    if (this.audioManager != null)
    {
      this.audioManager.setMode(AudioManager.MODE_NORMAL);
      this.audioManager.setSpeakerphoneOn(false);
      this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedStreamVolume, 0);
      this.audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, this.savedVoiceVolume, 0);
    }
    if (this.speakerTrack != null)
    {
      // flush and stop apply only from the playing or paused state; release runs in every case so
      // the native track is freed.
      if ((this.speakerTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) || 
        (this.speakerTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED))
      {
        this.speakerTrack.flush();
        this.speakerTrack.stop();
      }
      this.speakerTrack.release();
      this.speakerTrack = null;
    }
    if (this.earpieceTrack != null)
    {
      if ((this.earpieceTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) || 
        (this.earpieceTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED))
      {
        this.earpieceTrack.flush();
        this.earpieceTrack.stop();
      }
      this.earpieceTrack.release();
      this.earpieceTrack = null;
    }
    this.pcmBuffer = null;
    this.switchPending = null;
    this.firstSwitch = null;
    this.running = null;
    this.pcmBuffer = null;
  }
  
  /**
   * getAndSet makes this a one-time guard: the first call sets running and starts the thread, and
   * later calls, including those made through ensureStarted, do nothing while it is true.
   */
  @Override
  public final synchronized void start()
  {
    if (!this.running.getAndSet(true)) {
      super.start();
    }
  }
}
