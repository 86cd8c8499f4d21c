package uk.co.galsatra.dialer;

import java.util.concurrent.atomic.AtomicBoolean;

/** 
 * Takes the recorded packets queued on the voice session and hands them
 * to its listener for sending, until stopped or the end marker arrives.
 */

public final class FrameSender extends Thread {
	final private AtomicBoolean running = new AtomicBoolean(false);
	private VoiceSession service;
	
	public FrameSender(VoiceSession sharedLoudSpeakerObject) {
		service = sharedLoudSpeakerObject;
		// The flag stays false until start(), so run() loops only after start flips it.
		running.getAndSet(false);
	} 

	
	final void requestStop() { running.getAndSet(false); }
	
	@Override
    public final void run() {
		
		while (running.get()) {
			PacketBuffer data;
			try{
				data= service.takeFromRecorderQueue();
			}
			catch (InterruptedException ie) { 
				// An interrupt while waiting on the queue ends the thread.
				break; 
			}
			if (data == null)
				continue;
			// The session's sharedState object serves as the end marker on the queue.
			if (data == service.sharedState)
				break;
			service.listener.sendMedia(data);
		}
		// Clears the flag on every exit path, including the marker and an interrupt.
		requestStop();
	} // run ()
    
	public final synchronized void start() {
		if (!running.getAndSet(true)) {
			super.start();
		}
	}

}// FrameSender
