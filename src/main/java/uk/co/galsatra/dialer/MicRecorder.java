/*
 * Captures 8 kHz mono microphone audio on its own thread, amplifies each frame, encodes it with
 * G729Coder and packs the encoded bytes into fixed-size PacketBuffer packets added to the
 * session's recorderQueue. Buffer size, frames per packet, gain, frame size and audio source are
 * copied from the listener's settings in the constructor. start and ensureStarted set the shared
 * running flag, which the read loop checks on every frame; clearing it, a read error or an
 * interrupt ends the loop and releases the recorder.
 */
package uk.co.galsatra.dialer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records microphone audio, encodes it with G.729 and queues the encoded
 * bytes as packets on the voice session.
 */

public final class MicRecorder extends Thread {
	private static int[] SAMPLE_RATES = new int[]{8000,11025,22050,44100}; // sample rates allowed

	private VoiceSession service;

	private int bufferSize =0;

	private int packetBytes =0;
	
	/**
	 * Multiplies each of the first len samples by tan(micGainFactor/100) and clamps to the short
	 * range; with the default 138 the gain is about 5.18, so a sample of 10000 becomes 51770 and
	 * is clipped to 32767.
	 */
	private void applyGain(short[] lin, int len) {
		final float gain = (float)Math.tan((double)micGainFactor/(double)100);
		int i,k;
		for (i = 0; i < len; i++) {
			k = (int) (lin[i]*gain);
			if (k <= Short.MAX_VALUE  && k >= Short.MIN_VALUE) {
				lin[i]=(short) (k);
			}
			else {
				if (k > Short.MAX_VALUE)
					lin[i]=Short.MAX_VALUE;
				else if (k < Short.MIN_VALUE)
					lin[i]=Short.MIN_VALUE;				
			}
		}
	}

	public MicRecorder(VoiceSession captureService) {
		service= captureService;
		bufferSize= service.listener.settings.bufferSize;
		// Each encoded frame is taken as 10 bytes, so for example 2 frames per packet gives
		// 20-byte packets.
		packetBytes= service.listener.settings.sendFramesPerPacket * 10;
		micGainFactor= service.listener.settings.micGainFactor;
		SAMPLES_PER_FRAME= service.listener.settings.frameSize;
		audioSource= service.listener.settings.audioSource;
	} 
	
	public final boolean isRunning() {
		if (running != null)
			return (running.get());
		return false; 
	}
	
	private int micGainFactor =138;
    
		// number of samples to process at a time
	// = (20/1000 seconds of recording) X (8000 samples per second)
	// = 160 samples for 20 MilliSeconds (at once)
	private int SAMPLES_PER_FRAME= 160;
	private int audioSource = 0;
	
	@Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint({ "InlinedApi", "NewApi" })
    public final void run() {
		// Without an activity or an audio service the thread returns before opening the
		// microphone.
		if (service.listener.activity == null)
			return;
		AudioManager audioManager = (AudioManager) service.listener.activity.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null)
			return;
		AudioRecord audioRecorder=null;
		final short[] audioSamples = new short[SAMPLES_PER_FRAME];
		// With the default 160 samples this gives 160/8 + 160%10 = 20 bytes for one encoded frame.
		final byte[] encAudioSamples = new byte[(SAMPLES_PER_FRAME / 8) + (SAMPLES_PER_FRAME %10)];
		int linearDataLen=0;
		int minBufferSize =
					AudioRecord.getMinBufferSize(
										  8000,
										  AudioFormat.CHANNEL_IN_MONO,
				 						  AudioFormat.ENCODING_PCM_16BIT);
		// If the platform cannot report a minimum buffer size, 8192 bytes is used instead.
		if (minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR) 
					minBufferSize= 8192;
		
		// A zero setting uses the minimum size, a negative one is used as its absolute value, and
		// a positive one is added to the minimum, e.g. 2048 with a 640-byte minimum gives 2688.
		if (bufferSize==0) 
			bufferSize =minBufferSize;
		else if (bufferSize < 0)
			bufferSize = -1* bufferSize;
		else if (bufferSize > 0)
			bufferSize += minBufferSize;
		
		// From API 14 the recorder uses 16-bit PCM and the voice communication mode; from API 16
		// gain control, echo cancelling and noise suppression are enabled, each only when the
		// device offers it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
			try {				
				audioRecorder = new AudioRecord(
													audioSource,
							 						8000,
							 						AudioFormat.CHANNEL_IN_MONO,
							 						AudioFormat.ENCODING_PCM_16BIT,
					 						bufferSize);
			}
			catch (IllegalArgumentException e) { 
					if (audioRecorder == null)
						return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        if (AutomaticGainControl.isAvailable()) {
		        	AutomaticGainControl agc = AutomaticGainControl.create(audioRecorder.getAudioSessionId());
			        if (agc != null) {
			            agc.setEnabled(true);
			        }
		        }		        
		        if (AcousticEchoCanceler.isAvailable()) {	
		        	// Create an AcousticEchoCanceler
			        AcousticEchoCanceler aec = AcousticEchoCanceler.create(
			        		audioRecorder.getAudioSessionId());
			        if (aec != null) {
			            aec.setEnabled(true);
			        }		        		        
		        }
		        if (NoiseSuppressor.isAvailable()) {
			        // Create an NoiseSuppressor 
			        NoiseSuppressor ns = NoiseSuppressor.create(
			        		audioRecorder.getAudioSessionId());
			        if (ns != null) {
			            ns.setEnabled(true);
			        }		        		        
		        }			        		       
			}
				// switch the audio routing to voice communication
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} // if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		else {
			try {
				audioRecorder = new AudioRecord(  
									 		  audioSource,
								 			  8000,
								 			  AudioFormat.CHANNEL_IN_MONO,
								 			  AudioFormat.ENCODING_DEFAULT,
								 			  bufferSize);
			}
			catch (Exception e) {
				if (audioRecorder == null)
					return;
			}
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}	
		
		// If recording cannot start, the recorder is released and the audio mode reset to normal
		// before the thread ends.
		try {
			audioRecorder.startRecording();
		}
		catch (IllegalStateException ie) {
			audioRecorder.release();
			audioManager.setMode(AudioManager.MODE_NORMAL);
			return ;
		}

		running.getAndSet(true);
		final int availableBytes = packetBytes;
		
		boolean stopRecording=false;
		PacketBuffer sendingBuffer= PacketBuffer.obtain();
		int encLen=0;
		 if (audioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) { // is audioRecorder ready? 
			 // Each pass reads one frame; an interrupt leaves the loop at once, while a read error
			 // clears running and breaks after the gain step.
			 while (running.get()) {				 
					linearDataLen = audioRecorder.read(audioSamples, 0, audioSamples.length);
					final boolean threadUnInterrupted = ! isInterrupted();
					if (!threadUnInterrupted)
						break;
					if (! running.get()) // stopped meanwhile
						continue;
					if(linearDataLen == AudioRecord.ERROR_INVALID_OPERATION || linearDataLen == AudioRecord.ERROR_BAD_VALUE) {
						running.getAndSet(false);
						stopRecording=true;
					}					
					if (linearDataLen <= SAMPLES_PER_FRAME) {
						applyGain(audioSamples,linearDataLen);
					}		
					if (encAudioSamples.length < linearDataLen / 8) // just an additional safeguarding
						continue;
					if (stopRecording)
						break;
					encLen = G729Coder.encode(0, audioSamples, linearDataLen, encAudioSamples);
					// gap is the room left in the current packet; when the encoded frame is
					// larger, the gap is filled, the full packet is queued and the rest starts the
					// next one, e.g. 15 of 20 bytes used and 20 new bytes give a queued 20-byte
					// packet and 15 carried over.
					final int gap = (availableBytes - sendingBuffer.length);
					if (encLen <= gap) { // comfortably fits
						sendingBuffer.appendBytes(encAudioSamples, encLen);						
					}
					else { 
							// split data
						if (gap> 0) {
							sendingBuffer.appendBytes(encAudioSamples, gap); 
						}
						if (service != null) {							
							final PacketBuffer packet = PacketBuffer.obtain();
							packet.setData(sendingBuffer.data, 0, sendingBuffer.length);
							service.recorderQueue.add(packet);
							// The same buffer is reused: its length is reset and the leftover
							// bytes are copied to its start.
							sendingBuffer.length=0;
							final PacketBuffer tmp=sendingBuffer;
							sendingBuffer=null;
							final int x= (encLen - gap);
							System.arraycopy(encAudioSamples,gap,tmp.data,0,x); // copy left over data
							tmp.length += x;
							sendingBuffer=tmp;
						}
					}				
			 }
			 // On leaving the loop the partly filled buffer is recycled, not sent, and the
			 // recorder is stopped and released.
			 sendingBuffer.recycle();
			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder.release();
			}
			
			return;
			}
	} // run ()

	final AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * Calls start only while the running flag is false, so repeated calls do not start the thread
	 * twice.
	 */
	public final synchronized void ensureStarted() { // starts the thread only once
		if (!isRunning()) {
			start();
		}
	}
	
	/**
	 * getAndSet makes the flag check and set atomic, so only the first caller reaches
	 * Thread.start.
	 */
	public final synchronized void start() {
		if (!running.getAndSet(true)) {
			super.start();
		}
	}
    
}// MicRecorder
