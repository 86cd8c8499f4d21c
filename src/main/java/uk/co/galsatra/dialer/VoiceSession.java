/*
 * Owns one call's audio pipeline: the recorder, player and sender threads, two blocking queues of
 * PacketBuffers, the native G.729 coder state and a shared PacketBuffer. The constructor starts
 * the recorder, while the player and sender are only created there. stop() tears everything down
 * in a fixed order: threads first, then draining the queues, then the shared buffer.
 */
package uk.co.galsatra.dialer;

import android.os.PowerManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VoiceSession {
	public final PacketBuffer sharedState = PacketBuffer.obtain();
	public CallEngine listener;
	LinkedBlockingQueue recorderQueue;
	LinkedBlockingQueue playerQueue;

	MicRecorder recorderThread;
	CallAudioThread playerThread;
	FrameSender senderThread;
	PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    /**
     * stop() sets this true and, at its end, sets the field itself to null.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);

	public VoiceSession (CallEngine ml) {
		listener = ml;
		recorderThread = new MicRecorder(this);
		recorderThread.ensureStarted();
		playerThread = new CallAudioThread(this);
		senderThread = new FrameSender(this);
		recorderQueue = new LinkedBlockingQueue();
		playerQueue = new LinkedBlockingQueue();
		G729Coder.initializeEncoder();
		G729Coder.initializeDecoder();
	}

	/**
	 * Blocks until a buffer arrives. An interrupt, as sent by stop(), reaches the caller.
	 */
	public final PacketBuffer takeFromPlayerQueue() throws InterruptedException {
        return (PacketBuffer) playerQueue.take();
	}

	public final PacketBuffer takeFromRecorderQueue() throws InterruptedException {
		return (PacketBuffer) recorderQueue.take();
	}

	/**
	 * Each thread is flagged to stop and interrupted so that a blocking take() wakes. It then gets
	 * up to 50 ms to end before its reference is dropped, and a thread still running after that is
	 * not waited for.
	 */
	public final synchronized void stop() {
		stopped.set(true);
		if (wakeLock != null) {
			wakeLock.release();
		}
		if (recorderThread != null) {
			recorderThread.running.getAndSet(false);
			try {
				recorderThread.interrupt();
				recorderThread.join(50);
			} catch (InterruptedException e) {
			}
			recorderThread = null;
		}
		if (playerThread != null) {
			playerThread.running.getAndSet(false);
			try {
				playerThread.interrupt();
				playerThread.join(50);
			} catch (InterruptedException e) {
			}
			playerThread = null;
		}
		if (senderThread != null) {
			senderThread.requestStop();
			try {
				senderThread.interrupt();
				senderThread.join(50);
			} catch (InterruptedException e) {
			}
			senderThread = null;
		}
		PacketBuffer b;
		// Recycles as many buffers as the queue held when checked, e.g. 4 polls for a size of 4;
		// clear() then empties the queue.
		if (!recorderQueue.isEmpty()) {
			int recqz = recorderQueue.size();
			for (int i=0; i<recqz; i++) {
				b = (PacketBuffer) recorderQueue.poll();
				if (b != null) {
					b.recycle();
				}
			}
			recorderQueue.clear();
		}
		if (!playerQueue.isEmpty()) {
			int playerqz = playerQueue.size();
			for (int i=0; i<playerqz; i++) {
				b = (PacketBuffer) playerQueue.poll();
				if (b != null) {
					b.recycle();
				}
			}
		}
		playerQueue.clear();
		sharedState.recycle();
		stopped = null;
	}
}
