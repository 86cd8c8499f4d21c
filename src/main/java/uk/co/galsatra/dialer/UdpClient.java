/*
 * Runs a UDP socket on its own thread. open creates a socket on any free local port and starts the
 * thread, whose run loop blocks in receive and hands each datagram to the listener in a pooled
 * PacketBuffer tagged with this client's id. send transmits to the host and port set by
 * setRemoteAddress through one reused DatagramPacket. The running flag is set on start and cleared
 * by closeSocket, and it gates both sending and the receive loop. stopAndDestroy closes the
 * socket, which ends the loop.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UdpClient extends Thread {

    /**
     * Set by start before the thread runs and cleared by closeSocket; send and the receive loop
     * only act while it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ReceiveListener listener;
    private Activity activity;
    private DatagramSocket socket;
    private DatagramPacket receivePacket;
    private DatagramPacket sendPacket;
    private byte[] receiveBuffer;
    private byte[] sendBuffer;
    private int id;
    private InetAddress remoteAddress;
    private String remoteHost;
    int port;

    public UdpClient (int id1, ReceiveListener listener1) {
        this.running.getAndSet(false);
        this.id = id1;
        this.listener = listener1;
        this.activity = null;
        this.socket = null;
        // Both buffers are 2048 bytes, the same size as a PacketBuffer's data array.
        this.receiveBuffer = new byte[2048];
        this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
        this.sendBuffer = new byte[2048];
        this.sendPacket = new DatagramPacket(this.sendBuffer, this.sendBuffer.length);
    }

    /**
     * Closing the socket makes a blocked receive throw, and clearing running then ends the loop in
     * run.
     */
    private void closeSocket () {
        this.running.getAndSet(false);
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
            this.sendBuffer = null;
            this.sendPacket = null;
            this.receiveBuffer = null;
            this.receivePacket = null;
        }
    }

    /**
     * The no-argument DatagramSocket binds to any free local port; if that fails, the thread is
     * not started.
     */
    public void open () {
        if (!this.running.get()) {
            if(this.socket == null) {
                try {
                    this.socket = new DatagramSocket();
                } catch (SocketException sockEx) {
                    this.running.getAndSet(false);
                    return;
                }
            }
            this.start();
        }
    }

    public void setRemoteAddress (String hostName, int port1) {
        this.remoteHost = hostName;
        this.port = port1;
        // If the name does not resolve, the previously resolved address stays in use.
        try {
            this.remoteAddress = InetAddress.getByName(this.remoteHost);
        } catch (UnknownHostException err) {
        }

    }

    public void send (PacketBuffer txBuffer) {
        // Reads each field once into a local, so the checks below and the send use the same
        // values.
        InetAddress remoteAddress1 = this.remoteAddress;
        int port1 = this.port;
        byte[] txData = txBuffer.data;
        int txLength = txBuffer.length;
        // closeSocket may clear the socket and packet from another thread at any time.
        DatagramSocket socket1 = this.socket;
        DatagramPacket sendPacket1 = this.sendPacket;
        if (socket1 != null && sendPacket1 != null && remoteAddress1 != null && this.running.get()) {
            // setData also resets the packet length to the whole array, so setLength trims it to
            // the filled part.
            sendPacket1.setData(txData);
            sendPacket1.setLength(txLength);
            sendPacket1.setAddress(remoteAddress1);
            sendPacket1.setPort(port1);
            try {
                socket1.send(sendPacket1);
            } catch (IOException ioEx) {
            }
        }
    }

    /**
     * Sends the whole array. Like the other send(), it is silently skipped unless the socket
     * exists, the remote address has been resolved and the thread is running.
     */
    public void send (byte[] txData) {
        InetAddress remoteAddress1 = this.remoteAddress;
        int port1 = this.port;
        int txLength = txData.length;
        DatagramSocket socket1 = this.socket;
        DatagramPacket sendPacket1 = this.sendPacket;
        if (socket1 != null && sendPacket1 != null && remoteAddress1 != null && this.running.get()) {
            sendPacket1.setData(txData);
            sendPacket1.setLength(txLength);
            sendPacket1.setAddress(remoteAddress1);
            sendPacket1.setPort(port1);
            try {
                socket1.send(sendPacket1);
            } catch (IOException ioEx) {
            }
        }
    }

    public void stopAndDestroy () {
        this.closeSocket();
    }

    @Override
    public void run () {
        this.running.getAndSet(true);
        while(this.running.get()) {
            // stopAndDestroy may clear the socket and packet from another thread, even before run.
            DatagramSocket socket1 = this.socket;
            DatagramPacket receivePacket1 = this.receivePacket;
            if (socket1 == null || receivePacket1 == null) {
                break;
            }
            try {
                socket1.receive(receivePacket1);
                // interrupted() also clears the thread's interrupt flag; an interrupt seen after a
                // receive ends the loop.
                if (!interrupted()) {
                    if (this.listener != null) {
                        // Each datagram is copied into a fresh pooled buffer handed to the
                        // listener, so the receive buffer can be reused at once.
                        PacketBuffer buffer = PacketBuffer.obtain();
                        buffer.setData(receivePacket1.getData(), receivePacket1.getOffset(), receivePacket1.getLength());
                        this.listener.onPacketReceived(this.id, buffer, receivePacket1.getAddress(), receivePacket1.getPort());
                        continue;
                    }
                    continue;
                } else {
                    break;
                }
            } catch (InterruptedIOException interruptEx) {
                break;
            } catch (IOException ioEx) {
                // Keep receiving; the loop ends once the socket has been closed.
                continue;
            }
        }
        // Reached after any break or once running turns false, so the socket is closed and running
        // cleared either way.
        this.closeSocket();
    }

    @Override
    public synchronized void start() {
        // getAndSet lets only the first call start the thread, since Thread.start throws if it is
        // called twice.
        if (!this.running.getAndSet(true)) {
            super.start();
        }
    }
}
