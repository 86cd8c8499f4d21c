/*
 * Runs one VoIP client session over a UDP signalling tunnel and an optional separate media
 * channel, tracking progress in a CallState machine. sendRegistration, makeCall, hangUp,
 * sendKeepAlive and shutdown build payloads that all pass through sendFrame, which prepends a
 * 6-byte header, and then sendPacket, which encrypts, appends suffixes and routes by client id (70
 * tunnel, 71 media). onPacketReceived goes the other way: it decrypts tunnel frames and dispatches
 * on frame type to change state, create the media client, store the session key and start or end
 * the VoiceSession. The session key and the stored registration body from the registration
 * exchange are prefixed to later call, keep-alive and hangup frames, so registration must succeed
 * first. UI feedback goes through activity.showStatusMessage and uiHandler messages. After
 * shutdown, several fields are nulled and the engine cannot be reused.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CallEngine implements TimerListener, ReceiveListener {
    /**
     * Gate read by sendPacket: while false, every outgoing buffer is recycled unsent. Set to null
     * by shutdown.
     */
    public AtomicBoolean accepting = new AtomicBoolean(true);
    public MainActivity activity;

    /**
     * Sent as decimal text at the end of call and hangup frames; makeCall sends the current value
     * and advances it by one.
     */
    public AtomicInteger callId = new AtomicInteger(0);
    /**
     * True only after setState(EHBCallReady); cleared by the not-initialized and invalid-user
     * states. It stops a repeated registration response from being handled twice and gates the
     * session-key keep-alive.
     */
    boolean registered;
    /**
     * Counts sendKeepAlive calls from 1; every call where the value is a multiple of 5 (the 5th,
     * 10th, …) also resends the full registration body.
     */
    public AtomicLong keepAliveCounter = new AtomicLong(1);
    /**
     * When true, sendMedia drops packets and hangUp/endCall skip their status messages; shutdown
     * sets it before hanging up.
     */
    public AtomicBoolean silent = new AtomicBoolean(false);
    /**
     * Both counters are reset to 0 in the constructor; sendFrame pre-increments, so the first
     * frame of each kind carries 1. The aux counter is used only for frame type 68.
     */
    public AtomicLong sequenceNumber = new AtomicLong(1);
    public AtomicLong auxSequenceNumber = new AtomicLong(1);
    boolean mediating;
    /**
     * True only in EHBCallReady; makeCall requires it, hangUp and shutdown treat its absence as an
     * active call, and received call frames are ignored while it is set.
     */
    boolean idle;
    CallState state;
    SettingsStore settings;
    /**
     * 21 bytes copied from a successful registration response; prefixed to call, keep-alive and
     * hangup frames and sent with frame 57 on shutdown.
     */
    byte[] sessionKey;
    /**
     * Media client with id 71, or the same object as tunnelThread when the server's media port
     * equals the tunnel port.
     */
    private UdpClient mediaThread;
    private boolean usingTunnelPort;
    private CallTimer eventSink;
    private CallTimer callTimer;
    /**
     * True when the dialled number equals settings.ivrNumber ignoring case; such calls start the
     * timer on a progress response and are summarised by endCall even when never connected.
     */
    private boolean ivrCall;
    UdpClient tunnelThread;
    private String targetNumber;
    private VoiceSession audioSession;
    /**
     * Elapsed call time in whole seconds, refreshed by onTick and reset by makeCall; endCall
     * formats it as minutes and seconds.
     */
    private long callDuration;

    /**
     * Copy of the registration body taken before framing, so later frames embed the unframed
     * bytes.
     */
    byte[] registrationPayload;


    /**
     * Fields are filled in order: setState first posts message 405, settings must be read before
     * the tunnel client is created because its remote host and port come from it, and sequence
     * numbers start at 0 so the first frame carries 1.
     */
    public CallEngine(MainActivity activity) {

        this.activity = activity;
        setState(CallState.EHBCallNotInitialized);
        settings = this.activity.settings;
        sequenceNumber.set(0);
        auxSequenceNumber.set(0);
        mediaThread = null;
        // The id 70 given to the client is the value sendPacket routes on and onPacketReceived
        // switches on.
        tunnelThread = new UdpClient(70, this);

        tunnelThread.setRemoteAddress(settings.tunnelHost, settings.tunnelPort);
        tunnelThread.open();
        eventSink = null;
        callTimer = new CallTimer(this);
        targetNumber = "";
        audioSession = null;
        callDuration = 0;
        setAccepting(true);
        registrationPayload = null;
        sessionKey = null;
        callId.set(0);
        silent.set(false);

    }

    /**
     * Takes ownership of data: it is recycled on every path, including when accepting is false and
     * when encryption fails. port is a client id, not a UDP port: 70 selects the tunnel client, 71
     * the media client, and any other value sends nothing.
     */
    private synchronized void sendPacket(int port, PacketBuffer data, boolean appendSuffix, boolean shouldEncrypt) {
        if (!accepting.get()) {
            data.recycle();
        } else {
            PacketBuffer buffer = null;
            // The plaintext path runs only when encryption is not forced and the packet is not
            // media with settings.encryptMedia set.
            if (!shouldEncrypt && (port != 71 || !settings.encryptMedia)) {
                if (appendSuffix) {
                    if (port == 70 && settings.tunnelSendSuffix.length() > 0) {
                        data.appendBytes(settings.tunnelSendSuffix.getBytes(), settings.tunnelSendSuffix.length());
                    }
                    if (port == 71 && settings.mediaSendSuffix.length() > 0) {
                        data.appendBytes(settings.mediaSendSuffix.getBytes(), settings.mediaSendSuffix.length());
                    }
                }
                if (port == 71 && mediaThread != null) {
                    mediaThread.send(data);
                }
                if (port == 70 && tunnelThread != null) {
                    tunnelThread.send(data);
                }
            } else {
                // Ciphertext goes into a second pooled buffer; if encryption fails both buffers go
                // back to the pool and nothing is sent.
                DesCipher cipher = new DesCipher();
                buffer = PacketBuffer.obtain();
                if (!cipher.encryptBytes(data, buffer)) {
                    data.recycle();
                    buffer.recycle();
                    return;
                }
                // Suffixes are appended after encryption, so they travel unencrypted after the
                // ciphertext.
                if (appendSuffix) {
                    if (port == 70 && settings.tunnelSendSuffix.length() > 0) {
                        buffer.appendBytes(settings.tunnelSendSuffix.getBytes(), settings.tunnelSendSuffix.length());
                    }
                    if (port == 71 && settings.mediaSendSuffix.length() > 0) {
                        buffer.appendBytes(settings.mediaSendSuffix.getBytes(), settings.mediaSendSuffix.length());
                    }
                }
                if (port == 71 && mediaThread != null) {
                    mediaThread.send(buffer);
                }
                if (port == 70 && tunnelThread != null) {
                    tunnelThread.send(buffer);
                }
            }
            // buffer is non-null only on the encrypted path; both buffers are returned to the pool
            // once the send call returns.
            if (!(buffer == null)) {
                buffer.recycle();
            }
            data.recycle();
        }
    }

    /**
     * Updates registered, mediating and idle for the new state and tells the UI: not-initialized
     * posts message 405, while ready, media-active and connected post 406 through notifyState.
     * States without a case, such as EHBCallCancelling, change only this.state.
     */
    private synchronized void setState(CallState state) {
        this.state = state;
        switch (this.state) {
            case EHBCallNotInitialized:
                registered = false;
                mediating = false;
                idle = false;
                Message uiMsg = this.activity.uiHandler.obtainMessage();
                uiMsg.what = 405;
                uiMsg.sendToTarget();
                return;
            case EHBInvalidUser:
                this.state = CallState.EHBInvalidUser;
                registered = false;
                mediating = false;
                idle = false;
                return;
            case EHBCallReady:
                registered = true;
                idle = true;
                mediating = false;
                // registered was just set, so onCallStateChanged(1) is always called here.
                if (registered) {
                    this.activity.onCallStateChanged(1);
                }

                notifyState();
                return;
            case EHBCalling:
                mediating = false;
                idle = false;
                // idle was just cleared, so this reduces to a check on registered.
                if (registered && !idle) {
                    this.activity.onCallStateChanged(0);
                }

                return;
            // Progressing and ringing clear only idle, leaving mediating and registered as they
            // were.
            case EHBCallProgressing:
                idle = false;
                return;
            case EHBCallMediateActive:
                mediating = true;
                idle = false;
                notifyState();
                return;
            case EHBCallRinging:
                idle = false;
                return;
            case EHBCallConnected:
                mediating = true;
                idle = false;
                notifyState();
                return;
            default:
                return;
        }
    }


    /**
     * Drops the packet unless a VoiceSession exists with recorder and player running and the
     * sender thread alive. Otherwise it strips the 6-byte audio header when configured, strips the
     * trailing receive suffix, and queues the rest only if its length is a multiple of 10.
     * Example: 48 bytes with header and a 2-character suffix leaves 40 bytes and is queued; 49
     * bytes would leave 41 and be dropped.
     */
    private void queueAudio(PacketBuffer packet) {
        int padLength = settings.mediaReceiveSuffix.length();
        if (audioSession != null) {
            VoiceSession session = audioSession;
            if (session.recorderThread != null) {
                if (session.playerThread == null || session.senderThread == null) {
                    return;
                }

                if (!session.recorderThread.isRunning() || !session.playerThread.isRunning() || !session.senderThread.isAlive()) {
                    return;
                }

                if (settings.hasAudioHeader) {
                    packet.remove(0, 6);
                }

                if (padLength > 0) {
                    packet.remove(packet.length - padLength, padLength);
                }

                // Only whole multiples of 10 bytes reach playerQueue; other lengths are silently
                // skipped.
                if (packet.length % 10 == 0) {
                    try {
                        audioSession.playerQueue.add(packet);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Stops and drops the audio session first, then reports the call only if it was connected or
     * an IVR call. The timer's running flag is read before stop(), so onCallStarted fires only for
     * calls whose timer actually ran. Example: callDuration 125 gives "Last Call [ 02:05 ]".
     */
    private synchronized void endCall() {
        if (this.audioSession != null) {
            this.audioSession.stop();
            this.audioSession = null;
        }

        if (this.isConnected() || this.ivrCall) {
            if (this.callTimer != null) {
                boolean timerWasRunning = this.callTimer.running;
                this.callTimer.stop();
                long minutes = this.callDuration / 60L;
                long seconds = this.callDuration % 60L;
                String summary = String.format(Locale.getDefault(), "Last Call [ %02d:%02d ]", minutes, seconds);
                if (!this.silent.get()) {
                    this.activity.showStatusMessage(summary, 1002, 2001);
                }

                if (timerWasRunning) {
                    if (this.ivrCall) {
                        this.activity.onCallStarted(this.targetNumber, this.ivrCall, this.callDuration);
                    } else {
                        this.activity.onCallStarted(this.targetNumber, false, this.callDuration);
                    }
                }
            }

        }
    }


    /**
     * Sends settings.mediaOpeningPackets two-byte packets on the media path, then replaces any
     * existing VoiceSession with a new one. It starts the recorder, player and sender threads and
     * acquires a partial wake lock kept on the session. Callers set the state before calling, and
     * queueAudio depends on these threads running.
     */
    private void startMedia() {
        PacketBuffer packet;
        for (int count = 0; count < this.settings.mediaOpeningPackets; ++count) {
            packet = PacketBuffer.obtain();
            packet.data[0] = 65;
            packet.data[1] = 66;
            packet.length = 2;
            sendMedia(packet);
        }

        if (this.audioSession != null) {
            this.audioSession.stop();
            this.audioSession = null;
        }

        this.audioSession = new VoiceSession(this);
        VoiceSession session = this.audioSession;
        session.recorderThread.start();
        session.playerThread.start();
        session.senderThread.start();
        session.powerManager = (PowerManager) session.listener.activity.getSystemService(Context.POWER_SERVICE);
        session.wakeLock = session.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceCallService");
        session.wakeLock.acquire();
    }

    /**
     * Posts message 406 with the current CallState as obj, so the UI handler receives the state
     * value read at posting time.
     */
    private void notifyState() {
        MainActivity activity = this.activity;
        CallState state = this.state;
        Message msg = activity.uiHandler.obtainMessage();
        msg.what = 406;
        msg.obj = state;
        activity.uiHandler.sendMessage(msg);
    }

    /**
     * Sets silent first so the hangup sends no media and shows no status messages. It hangs up any
     * active call, sends frame 57 carrying the 21-byte session key (or no payload without a valid
     * key), then stops the media client, timers and tunnel. Afterwards accepting, silent and
     * keepAliveCounter are null, so this engine must not be used again.
     */
    public final void shutdown() {
        this.silent.set(true);
        PacketBuffer data;
        if (!this.idle) {
            this.hangUp();
        }

        data = PacketBuffer.obtain();
        if (this.sessionKey != null && this.sessionKey.length == 21) {
            data.setData(this.sessionKey, 0, 21);
        }

        // sendFrame adds the header in place before sendTunnel encrypts and recycles the buffer,
        // so data is not touched afterwards.
        this.sendFrame(data, (byte) 57);
        this.sendTunnel(data);
        // When media shares the tunnel port, this is the tunnel client itself, which is stopped
        // here before its own block below.
        if (this.mediaThread != null) {
            this.mediaThread.stopAndDestroy();
            this.mediaThread.interrupt();

            try {
                this.mediaThread.join(50L);
            } catch (InterruptedException e) {
            }

            this.mediaThread = null;
        }

        if (this.eventSink != null) {
            this.eventSink.destroy();
        }

        if (this.callTimer != null) {
            this.callTimer.destroy();
        }

        // Waits up to 50 ms before stopping the tunnel client, after the hangup and frame 57 were
        // handed to it, then stops, interrupts and waits up to 50 ms more.
        if (this.tunnelThread != null) {
            try {
                this.tunnelThread.join(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.tunnelThread.stopAndDestroy();
            this.tunnelThread.interrupt();

            try {
                this.tunnelThread.join(50L);
            } catch (InterruptedException e) {
            }

            this.tunnelThread = null;
        }

        this.sessionKey = null;
        this.registrationPayload = null;
        this.keepAliveCounter = null;
        this.accepting = null;
        this.silent = null;
    }

    /**
     * Timer id 3001 triggers a keep-alive; 3002 shows the elapsed time and stores it in seconds
     * from tm, which is in milliseconds. Example: tm 125400 gives callDuration 125.
     */
    @Override
    public final void onTick(int timerId, int minutes, int seconds, long tm) {
        if (timerId != 3001) {
            if (timerId == 3002) {
                String elapsed = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                this.activity.showStatusMessage(elapsed, 1002, 2002);
                this.callDuration = tm / 1000;
            }

        } else {
            this.sendKeepAlive();
        }
    }

    @Override
    public final synchronized void onPacketReceived(int clientId, PacketBuffer data, InetAddress address, int port) {
        // 6 when the media audio header is on or the tunnel is off, else 0; it sets the minimum
        // lengths checked below.
        int expectedSize = settings.hasAudioHeader || !settings.tunnelEnabled ? 6 : 0;

        // Set when the buffer was handed to the audio queue and must not be recycled here
        boolean queued = false;
        // Packets longer than the minimum that come from settings.pendingPort on the host given by
        // settings.pendingNumber are discarded unread.
        if (data.length > expectedSize && port == settings.pendingPort && address.getHostAddress().equals(settings.pendingNumber)) {
            data.recycle();

        } else {

            switch (clientId) {
                case 70:
                    // Expected header length
                    int minLength = expectedSize + settings.tunnelReceivePrefix.length();
                    if (data.length >= minLength) {
                        // Strip the configured prefix before decrypting
                        if (settings.tunnelReceivePrefix.length() > 0) {
                            data.remove(0, settings.tunnelReceivePrefix.length());
                        }

                        DesCipher cipher = new DesCipher();
                        PacketBuffer decrypted = PacketBuffer.obtain();
                        if (cipher.decryptBytes(data, decrypted)) {
                            // Decrypted tunnel frames start with a 6-byte header: frame type at
                            // byte 0, status as a little-endian short at byte 1 and payload length
                            // at byte 3; removing the header leaves the payload at offset 0.
                            int frameType = decrypted.data[0];
                            int status = ByteReader.readShortLE(decrypted.data, 1);
                            int length = ByteReader.readShortLE(decrypted.data, 3);
                            decrypted.remove(0, 6);

                            switch (frameType) {
                                case 61: // Registration Response
                                    if (status == 200) {
                                        // Check if we have already been registered successfully
                                        if (registered) {
                                            break;
                                        }

                                        // Set state to call ready
                                        setState(CallState.EHBCallReady);

                                        // Notify activity
                                        activity.showStatusMessage("Ready", 1001, 2002);

                                        // Extract media and session information from payload
                                        if (length > 0) {
                                            // The first two payload bytes give the server's media
                                            // port, read little-endian and made unsigned, so
                                            // values above 32767 remain usable.
                                            int mediaPort = PacketBuffer.toUnsignedInt(ByteReader.readShortLE(decrypted.data, 0));
                                            if (mediaPort > 0 && mediaPort < 65535) {
                                                // Destroy existing media client
                                                if (mediaThread != null) {
                                                    mediaThread.stopAndDestroy();
                                                    mediaThread = null;
                                                }

                                                // Media shares the tunnel's port
                                                if (mediaPort == settings.tunnelPort) {
                                                    usingTunnelPort = true;
                                                    mediaThread = tunnelThread;
                                                } else {
                                                    // Separate media client
                                                    usingTunnelPort = false;
                                                    mediaThread = new UdpClient(71, this);
                                                    mediaThread.setRemoteAddress(settings.mediaAddress, mediaPort);
                                                    mediaThread.open();

                                                    // The new client was just assigned, so two bytes are
                                                    // always sent on it at once through sendMedia.
                                                    if (mediaThread != null) {
                                                        PacketBuffer packet = PacketBuffer.obtain();
                                                        packet.data[0] = 13;
                                                        packet.data[1] = 10;
                                                        packet.length = 2;
                                                        sendMedia(packet);
                                                    }
                                                }
                                            }

                                            // Save session key if provided
                                            if (length > 2 && length <= 25) {
                                                if (sessionKey != null) {
                                                    sessionKey = null;
                                                }

                                                sessionKey = new byte[21];
                                                System.arraycopy(decrypted.data, 2, sessionKey, 0, 21);
                                            }
                                        }
                                    } else if (status == 401 || status == 404 || status == 403) {
                                        // Set to invalid user state
                                        setState(CallState.EHBInvalidUser);

                                        // Notify activity
                                        activity.showStatusMessage("Invalid User Id/Password", 1001, 2001);
                                        // Clears the secondary status line after showing the login
                                        // error.
                                        activity.showStatusMessage("", 1002, 2001);
                                    }
                                    break;

                                case 62: // Call Response
                                    // Call responses are ignored while idle, so a late response
                                    // after hangUp cannot restart a call.
                                    if (idle) {
                                        break;
                                    }

                                    // A repeated 200 while already connected does nothing, so the
                                    // timer and media are started only once.
                                    if (status == 200 && !isConnected()) {
                                        // Set state to call connected
                                        setState(CallState.EHBCallConnected);

                                        // Notify activity
                                        activity.showStatusMessage("Connected", 1001, 2002);
                                        activity.showStatusMessage("", 1002, 2001);

                                        // Start call timer
                                        if (!callTimer.running) {
                                            callTimer.start();
                                        }

                                        // Start audio media
                                        if (audioSession == null) {
                                            startMedia();
                                        }
                                    } else if (status == 100 || status == 180 || status == 183) {
                                        // Set state to call progressing
                                        setState(CallState.EHBCallProgressing);

                                        // Start call timer
                                        if (!callTimer.running && ivrCall) {
                                            activity.showStatusMessage("Connected", 1001, 2002);
                                            callTimer.start();
                                        } else {
                                            activity.showStatusMessage("Call Progressing...", 1002, 2001);
                                        }

                                        // Start audio media
                                        if (audioSession == null && length >= 2) {
                                            int mediaPort = PacketBuffer.toUnsignedInt(ByteReader.readShortLE(decrypted.data, 0));
                                            if (mediaPort > 50) {
                                                if (mediaThread != null) {
                                                    synchronized (mediaThread) {
                                                        // Set new remote media port
                                                        if (mediaThread.port != mediaPort) {
                                                            mediaThread.port = mediaPort;
                                                        }
                                                    }
                                                }

                                                // Set state to media active
                                                setState(CallState.EHBCallMediateActive);

                                                // Start audio media
                                                startMedia();
                                            }
                                        }
                                    } else if (status >= 300 && status <= 699) {
                                        // Notify activity
                                        activity.showStatusMessage("Ready", 1001, 2002);
                                        activity.showStatusMessage("Call Disconnected", 1002, 2001);

                                        // End the call
                                        endCall();

                                        // Set state to call ready
                                        setState(CallState.EHBCallReady);
                                    }
                                    break;

                                case 63: // Cancellation Response
                                    // A cancellation is accepted only for a non-idle,
                                    // not-yet-connected call with status 200.
                                    if (idle || status != 200 || isConnected()) {
                                        break;
                                    }

                                    // Set state to call ready
                                    setState(CallState.EHBCallReady);

                                    // Notify activity
                                    activity.showStatusMessage("Ready", 1001, 2002);
                                    activity.showStatusMessage("Call Cancelled", 1002, 2001);
                                    break;

                                case 64: // End Call Response
                                    if (idle) {
                                        break;
                                    } else {
                                        // Only a connected call is ended here; 200 and 201 differ
                                        // only in the status text shown.
                                        if (status == 200 && isConnected()) {
                                            // Notify activity
                                            activity.showStatusMessage("Ready", 1001, 2002);
                                            activity.showStatusMessage("Call Cancelled", 1002, 2001);

                                            // End the call
                                            endCall();

                                            // Set state to call ready
                                            setState(CallState.EHBCallReady);
                                        } else if (status == 201 && isConnected()) {
                                            // Notify activity
                                            activity.showStatusMessage("Ready", 1001, 2002);
                                            activity.showStatusMessage("Call Completed", 1002, 2001);

                                            // End the call
                                            endCall();

                                            // Set state to call ready
                                            setState(CallState.EHBCallReady);
                                        }
                                    }
                                    break;

                                case 69:
                                    // Update remote media port if provided
                                    if (status != 200) {
                                        break;
                                    } else {
                                        if (length > 0) {
                                            int mediaPort = PacketBuffer.toUnsignedInt(ByteReader.readShortLE(decrypted.data, 0));

                                            if (mediaPort > 0 && mediaPort < 65535 && mediaThread != null) {
                                                mediaThread.setRemoteAddress(settings.mediaAddress, mediaPort);
                                            }
                                        }
                                    }
                                    // Answers a successful frame 69 with an immediate keep-alive.
                                    sendKeepAlive();
                                    break;

                                default:
                                    break;
                            }
                        }

                        // Recycle decrypted data
                        decrypted.recycle();
                    }
                    break;

                // Media payloads follow the same prefix rule as tunnel frames, then go to
                // queueAudio decrypted or as received.
                case 71: // Media packet received
                    int minMediaLength = expectedSize + settings.mediaReceivePrefix.length();
                    if (data.length >= minMediaLength) {
                        // Strip the configured prefix before decrypting
                        if (settings.mediaReceivePrefix.length() > 0) {
                            data.remove(0, settings.mediaReceivePrefix.length());
                        }

                        // Queue the audio
                        if (settings.encryptMedia) {
                            DesCipher cipher = new DesCipher();
                            PacketBuffer decrypted = PacketBuffer.obtain();
                            if (cipher.decryptBytes(data, decrypted)) {
                                // The decrypted buffer is handed to queueAudio while the original
                                // is recycled below; on decryption failure only the new buffer is
                                // released here.
                                queueAudio(decrypted);
                            } else {
                                decrypted.recycle();
                            }
                        } else {
                            queueAudio(data);
                            // The received buffer itself went to queueAudio, so it must not be
                            // recycled at the end.
                            queued = true;
                        }
                    }
                    break;

                default:
                    break;
            }

            if (!queued) {
                data.recycle();
            }
        }
    }


    /**
     * Works only when idle with a non-empty number. It builds sessionKey, 177, registration body,
     * 177, number, 177, call id, sends it as frame 52 and moves to EHBCalling. Without a key and
     * stored body, only the number and call id are sent.
     */
    public final synchronized void makeCall(String phoneNumber) {
        if (idle && phoneNumber != null && phoneNumber.length() != 0) {
            PacketBuffer packet;

            targetNumber = phoneNumber;
            if (phoneNumber.equalsIgnoreCase(settings.ivrNumber)) {
                ivrCall = true;
            } else {
                ivrCall = false;
            }

            packet = PacketBuffer.obtain();
            if (sessionKey != null && registrationPayload != null) {
                packet.setData(sessionKey);
                packet.appendByte((byte) 177);
                packet.append(registrationPayload);
                packet.appendByte((byte) 177);
            }

            packet.append(phoneNumber.getBytes());
            packet.appendByte((byte) 177);
            packet.append(String.valueOf(this.callId.getAndAdd(1)).getBytes());
            sendFrame(packet, (byte) 52);
            sendTunnel(packet);

            // Reset before the new call so onTick and endCall report only this call's time.
            callDuration = 0;
            setState(CallState.EHBCalling);
            activity.showStatusMessage("", 1001, 2002);
            activity.showStatusMessage("Calling...", 1002, 2001);
        }
    }

    /**
     * Tunnel traffic is always encrypted and gets the tunnel send suffix; the buffer belongs to
     * sendPacket from here on.
     */
    public final void sendTunnel(PacketBuffer data) {
        this.sendPacket(70, data, true, true);
    }

    /**
     * Prepends a 6-byte header in place: the payload is shifted right by 6, the type is written at
     * bytes 0 and 5, the sequence at 1 and the original payload length at 3. Example: a 10-byte
     * payload becomes 16 bytes with length 10. The data array must have 6 spare bytes past the
     * current length.
     */
    public final void sendFrame(PacketBuffer buffer, byte frameType) {
        short length = (short) buffer.length;
        System.arraycopy(buffer.data, 0, buffer.data, 6, buffer.length);
        buffer.length += 6;
        buffer.data[0] = frameType;
        buffer.data[5] = frameType;

        // The short cast wraps: after 32767 the next sequence is negative.
        short sequence = (frameType == 68) ? (short) (this.auxSequenceNumber.addAndGet(1)) : (short) (this.sequenceNumber.addAndGet(1));
        buffer.putShort(1, sequence);
        buffer.putShort(3, length);
    }

    /**
     * Stores the new value; the previous one returned by getAndSet is ignored.
     */
    public final void setAccepting(boolean enable) {
        this.accepting.getAndSet(enable);
    }


    /**
     * Builds the registration body as fields separated by byte 178 and ended by "END": account and
     * server settings, codec and framing options, device, audio-buffer and display details. For
     * several strings (the send suffixes, routeUri, contactUri) only the length is sent, not the
     * text. The body is copied into registrationPayload before framing, then sent as frame 55.
     */
    public final void sendRegistration() {
        PacketBuffer packet = PacketBuffer.obtain();
        packet.setData(settings.operatorCode.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.stunHost.getBytes());
        packet.appendByte((byte) 178);
        packet.append(String.valueOf(this.settings.codecPayload).getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.turnHost.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.userName.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.password.getBytes());
        packet.appendByte((byte) 178);

        StringBuilder sb5 = new StringBuilder();
        sb5.append(this.settings.mobileCountryCode);
        byte[] by6 = sb5.toString().getBytes();
        packet.append(by6);
        packet.appendByte((byte) 178);
        sb5 = new StringBuilder();
        sb5.append(this.settings.mobileNetworkCode);
        byte[] by5 = sb5.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.getDeviceId().getBytes());
        packet.appendByte((byte) 178);
        StringBuilder sb3 = new StringBuilder();
        // Boolean settings are sent as the text "1" or "0".
        int i1 = settings.tunnelEnabled ? 1 : 0;
        sb3.append(i1);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.receiveFramesPerPacket);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.sendFramesPerPacket);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.ringVolumeLevel);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = "102".getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.registerExpiry);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = "404".getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.mediaReceivePrefix.getBytes());
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.mediaSendSuffix.length());
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.tunnelReceivePrefix.getBytes());
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.tunnelSendSuffix.length());
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.mediaReceiveSuffix.getBytes());
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.routeUri.length());
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.privacyMode.getBytes());
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        sb3.append(this.settings.contactUri.length());
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = "10001".getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        i1 = settings.encryptMedia ? 1 : 0;
        sb3.append(i1);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        i1 = settings.hasAudioHeader ? 1 : 0;
        sb3.append(i1);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.mediaAddress.getBytes());
        packet.appendByte((byte) 178);
        sb3 = new StringBuilder();
        i1 = settings.holdEnabled ? 1 : 0;
        sb3.append(i1);
        by5 = sb3.toString().getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.deviceManufacturer.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.deviceProduct.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.deviceBrand.getBytes());
        packet.appendByte((byte) 178);
        packet.append(this.settings.deviceModel.getBytes());
        packet.appendByte((byte) 178);

        // Minimum platform buffer sizes for 8000 Hz mono 16-bit PCM, sent as decimal text; they
        // may be negative error codes, which are sent unchanged.
        int recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int trackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        by5 = String.valueOf(recordBufferSize).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = String.valueOf(trackBufferSize).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);

        Point size = new Point();
        // Display width and height in pixels, followed by density and the platform SDK level.
        DisplayUtil.getDisplaySize(this.activity, size);
        by5 = String.valueOf(size.x).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = String.valueOf(size.y).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);

        by5 = String.valueOf(DisplayUtil.getDensityDpi(this.activity)).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        by5 = String.valueOf(Build.VERSION.SDK_INT).getBytes();
        packet.append(by5);
        packet.appendByte((byte) 178);
        packet.append(this.settings.lineNumber.getBytes());
        packet.appendByte((byte) 178);
        byte[] by4 = this.settings.logoUrl.getBytes();
        packet.append(by4);
        packet.appendByte((byte) 178);
        by4 = "END".getBytes();
        packet.append(by4);

        if (this.registrationPayload != null) {
            this.registrationPayload = null;
        }

        // Stored unframed so later call, keep-alive and hangup frames embed the body without this
        // frame's header.
        this.registrationPayload = new byte[packet.length];
        System.arraycopy(packet.data, 0, this.registrationPayload, 0, packet.length);
        sendFrame(packet, (byte) 55);
        sendTunnel(packet);
    }

    /**
     * silent is null-checked because shutdown nulls it; a dropped packet is not recycled here.
     * Encryption follows settings.encryptMedia and the suffix flag comes from settings.
     */
    public final void sendMedia(PacketBuffer data) {
        if (this.silent != null && !this.silent.get()) {
            this.sendPacket(71, data, this.settings.hasMediaSendSuffix(), this.settings.encryptMedia);
        }
    }

    /**
     * Two independent steps: while registered with a key and tunnel, a frame 54 with the 21-byte
     * session key is sent on every call. On every fifth call (counter 5, 10, …) a second frame 54
     * with key, 177 and the stored registration body is also sent, even when not registered.
     */
    public final void sendKeepAlive() {
        int mod = 5;
        PacketBuffer packet;
        if (this.registered) {
            if (sessionKey != null && this.tunnelThread != null) {
                packet = PacketBuffer.obtain();
                packet.setData(sessionKey, 0, 21);
                sendFrame(packet, (byte) 54);
                sendTunnel(packet);
            }
        }

        long counter = this.keepAliveCounter.getAndAdd(1);
        int remainder = (int) (counter % mod);
        if (remainder == 0 && sessionKey != null && registrationPayload != null) {
            // Initialise packet
            packet = PacketBuffer.obtain();
            packet.setData(sessionKey);
            packet.appendByte((byte) 177);
            packet.append(registrationPayload);
            sendFrame(packet, (byte) 54);
            sendTunnel(packet);
        }
    }

    /**
     * Acts only during a non-idle call with a dialled number. It sends frame 53 with key,
     * registration body, number and the current call id, then ends the call locally and returns to
     * ready without waiting for a server reply.
     */
    public final void hangUp() {
        if (!idle && targetNumber.length() != 0) {
            PacketBuffer packet = PacketBuffer.obtain();

            if (sessionKey != null && registrationPayload != null) {
                packet.setData(sessionKey);
                packet.appendByte((byte) 177);
                packet.append(registrationPayload);
                packet.appendByte((byte) 177);
            }

            packet.append(targetNumber.getBytes());
            packet.appendByte((byte) 177);
            packet.append(String.valueOf(this.callId.get()).getBytes());
            this.sendFrame(packet, (byte) 53);
            this.sendTunnel(packet);

            if (!this.silent.get()) {
                this.activity.showStatusMessage("Call Cancelled", 1002, 2001);
                this.activity.showStatusMessage("Ready", 1001, 2002);
            }

            // endCall runs before the state change, while isConnected still reflects the call, so
            // a connected call gets its summary.
            endCall();
            this.setState(CallState.EHBCallReady);
        }
    }

    /**
     * Only EHBCallConnected counts; progressing and media-active calls are not connected for
     * endCall and the response handlers.
     */
    public final boolean isConnected() {
        return this.state == CallState.EHBCallConnected;
    }

    /**
     * Raises switchPending on the player only when a session exists and its player is running;
     * otherwise it does nothing.
     */
    public final void flushAudio() {
        if (this.audioSession != null) {
            VoiceSession session = this.audioSession;
            if (session.playerThread != null) {
                if (session.playerThread.running.get()) {
                    session.playerThread.switchPending.getAndSet(true);
                }

            }
        }
    }

}
