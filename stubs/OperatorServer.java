/*
 * Stand-in for the operator's servers, which can't be had here. It is not the operator's code: it
 * is written from the app's callers (HttpRequestTask, MainActivity.handleAuthResponse,
 * CallEngine) and does their work for real on this machine, with the operator and accounts of a
 * small data file (stubs/operator.txt):
 *   sign-in  HTTP POST /auth, form field "adata": Base64 of the DES-encrypted agent text; a known
 *            operator code gets the configuration, any other a refusal (both DES + Base64)
 *   balance  HTTP GET /balance, User-Agent = user name: that account's balance as text
 *   tunnel   UDP, CallEngine's DES frames: 55 register, 52 call, 53 hang up, 54 keep-alive, 57 bye
 *   media    UDP, every datagram goes back to its sender (the far end here is an echo)
 * Run: java stubs/OperatorServer.java [stubs/operator.txt]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Reads the data file once: "account" lines fill the accounts map and every other line of two or
 * more words is stored in config under its first word, so rate and the three port entries must be
 * present or construction throws. start() starts HTTP and then runs the tunnel and media loops on
 * daemon threads, and close() stops all three along with the timer. Tunnel frames, the timer's
 * spent() callback and balance replies all hold the server's lock, so balances and each session's
 * callEnd change on one thread at a time. Registration returns a random 21-character key, and
 * later frames must begin with it to find their session. A call schedules its own end for when the
 * balance runs out at rate per minute. charge() cancels that timer and clears callEnd, and a null
 * callEnd is what marks a session as having no call in progress.
 */
public final class OperatorServer implements AutoCloseable {
    private static final byte FIELD = (byte) 178;
    private static final byte PART = (byte) 177;
    private static final int KEY_LENGTH = 21;

    private static final class Account {
        final String password;
        long balance;
        Account(String password, long balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private static final class Session {
        final Account account;
        SocketAddress peer;
        long callStart;
        ScheduledFuture<?> callEnd;
        Session(Account account, SocketAddress peer) {
            this.account = account;
            this.peer = peer;
        }
    }

    private final Map<String, String> config = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final DatagramSocket tunnel;
    private final DatagramSocket media;
    private final long rate;

    private OperatorServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("account")) {
                String[] account = words[1].split("\\s+");
                accounts.put(account[0], new Account(account[1], Long.parseLong(account[2])));
            } else {
                config.put(words[0], words[1]);
            }
        }
        rate = Long.parseLong(config.get("rate"));
        InetAddress host = InetAddress.getByName(config.get("host"));
        tunnel = new DatagramSocket(new InetSocketAddress(host, port("tunnel")));
        media = new DatagramSocket(new InetSocketAddress(host, port("media")));
        http = HttpServer.create(new InetSocketAddress(host, port("http")), 0);
        http.createContext("/auth", this::signIn);
        http.createContext("/balance", this::balance);
    }

    /** Starts the servers of the data file; close() stops them. */
    public static OperatorServer start(Path data) throws IOException {
        OperatorServer server = new OperatorServer(data);
        server.http.start();
        background(server::tunnelLoop);
        background(server::mediaLoop);
        return server;
    }

    public static void main(String[] args) throws IOException {
        OperatorServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/operator.txt"));
        System.out.println("Operator stand-in: sign-in http://" + server.config.get("host") + ":" + server.port("http")
                + "/auth, tunnel udp " + server.port("tunnel") + ", media udp " + server.port("media"));
    }

    @Override
    public void close() {
        http.stop(0);
        tunnel.close();
        media.close();
        timers.shutdownNow();
    }

    private int port(String name) {
        return Integer.parseInt(config.get(name));
    }

    private static void background(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- DES as DesCipher does it: key "CHANGEME", ECB, zero padding to 8 bytes ----

    private static byte[] des(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("CHANGEME".getBytes())));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP: sign-in and balance ----

    private void signIn(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String agent = "";
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2 && field[0].equals("adata")) {
                byte[] sealed = Base64.getMimeDecoder().decode(URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                agent = new String(des(Cipher.DECRYPT_MODE, sealed), StandardCharsets.UTF_8).replace("\0", "");
            }
        }
        String operatorCode = agent.split("\t", 2)[0];
        String answer;
        if (operatorCode.equals(config.get("operator"))) {
            answer = "status=200\ntunnelHost=" + config.get("host") + "\ntunnelPort=" + port("tunnel")
                    + "\nmediaHost=" + config.get("host") + "\nbrand=" + config.get("brand")
                    + "\nbalanceUrl=http://" + config.get("host") + ":" + port("http") + "/balance"
                    + "\nresetCode=" + config.get("reset") + "\n";
        } else {
            answer = "status=403\nmessage=Unknown operator code\n";
        }
        reply(exchange, 200, Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8))));
    }

    private void balance(HttpExchange exchange) throws IOException {
        Account account = accounts.get(exchange.getRequestHeaders().getFirst("User-Agent"));
        if (account == null) {
            reply(exchange, 404, "Unknown account");
            return;
        }
        synchronized (this) {
            reply(exchange, 200, String.format("%d.%02d", account.balance / 100, account.balance % 100));
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- UDP: media echo and the tunnel ----

    private void mediaLoop() {
        byte[] buffer = new byte[2048];
        while (!media.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                media.receive(packet);
                media.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one datagram lost
            }
        }
    }

    private void tunnelLoop() {
        byte[] buffer = new byte[2048];
        while (!tunnel.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                tunnel.receive(packet);
                if (packet.getLength() % 8 != 0) {
                    continue;
                }
                byte[] frame = des(Cipher.DECRYPT_MODE, Arrays.copyOf(packet.getData(), packet.getLength()));
                int length = (frame[3] & 0xff) | (frame[4] & 0xff) << 8;
                if (frame.length >= 6 + length) {
                    frame(frame[0], Arrays.copyOfRange(frame, 6, 6 + length), packet.getSocketAddress());
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a frame that is not CallEngine's
            }
        }
    }

    private synchronized void frame(int type, byte[] payload, SocketAddress peer) throws IOException {
        if (type == 55) {
            register(split(payload, FIELD), peer);
            return;
        }
        Session session = payload.length >= KEY_LENGTH ? sessions.get(key(payload)) : null;
        if (session == null) {
            if (type == 52) {
                send(peer, 62, 404, new byte[0]);
            }
            return;
        }
        session.peer = peer;
        if (type == 52) {
            call(session);
        } else if (type == 53 && session.callEnd != null) {
            charge(session);
            send(peer, 64, 200, new byte[0]);
        } else if (type == 54 && payload.length > KEY_LENGTH && payload[KEY_LENGTH] == PART) {
            send(peer, 69, 200, portBytes());
        } else if (type == 57) {
            if (session.callEnd != null) {
                charge(session);
            }
            sessions.remove(key(payload));
        }
    }

    /** 55: user and password are fields 4 and 5 of the registration payload. */
    private void register(String[] fields, SocketAddress peer) throws IOException {
        Account account = fields.length > 5 ? accounts.get(fields[4]) : null;
        if (account == null || !account.password.equals(fields[5]) || !fields[0].equals(config.get("operator"))) {
            send(peer, 61, 401, new byte[0]);
            return;
        }
        byte[] key = new byte[KEY_LENGTH];
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) letters.charAt(random.nextInt(letters.length()));
        }
        sessions.put(new String(key, StandardCharsets.ISO_8859_1), new Session(account, peer));
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(portBytes());
        answer.write(key);
        send(peer, 61, 200, answer.toByteArray());
    }

    /** 52: rings (183 with the media port) and answers (200) while the balance lasts. */
    private void call(Session session) throws IOException {
        if (session.callEnd != null) {
            charge(session);
        }
        if (session.account.balance <= 0) {
            send(session.peer, 62, 402, new byte[0]);
            return;
        }
        send(session.peer, 62, 183, portBytes());
        send(session.peer, 62, 200, new byte[0]);
        session.callStart = System.currentTimeMillis();
        long seconds = (session.account.balance * 60 + rate - 1) / rate;
        session.callEnd = timers.schedule(() -> spent(session), seconds, TimeUnit.SECONDS);
    }

    /** The balance is spent: the call is charged and ended with 64 201. */
    private synchronized void spent(Session session) {
        if (session.callEnd == null) {
            return;
        }
        try {
            charge(session);
            send(session.peer, 64, 201, new byte[0]);
        } catch (IOException e) {
            // the app is gone
        }
    }

    /** Charges the call by the started second, at most what the balance holds. */
    private void charge(Session session) {
        long seconds = (System.currentTimeMillis() - session.callStart + 999) / 1000;
        session.account.balance -= Math.min(session.account.balance, (seconds * rate + 59) / 60);
        session.callEnd.cancel(false);
        session.callEnd = null;
    }

    private byte[] portBytes() {
        int port = port("media");
        return new byte[]{(byte) port, (byte) (port >> 8)};
    }

    private static String key(byte[] payload) {
        return new String(payload, 0, KEY_LENGTH, StandardCharsets.ISO_8859_1);
    }

    private static String[] split(byte[] payload, byte separator) {
        return new String(payload, StandardCharsets.ISO_8859_1).split(new String(new byte[]{separator}, StandardCharsets.ISO_8859_1), -1);
    }

    /** A frame as CallEngine reads it: type, status and payload length (little-endian), type. */
    private void send(SocketAddress peer, int type, int status, byte[] payload) throws IOException {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) status;
        frame[2] = (byte) (status >> 8);
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) type;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        byte[] sealed = des(Cipher.ENCRYPT_MODE, frame);
        tunnel.send(new DatagramPacket(sealed, sealed.length, peer));
    }
}
