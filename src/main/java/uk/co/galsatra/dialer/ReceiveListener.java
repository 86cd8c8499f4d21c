/*
 * Callback for each received datagram, with the client id, source address and port.
 */
package uk.co.galsatra.dialer;

import java.net.InetAddress;

public interface ReceiveListener {
    void onPacketReceived (int clientId, PacketBuffer packet, InetAddress address, int port);
}
