/*
 * Plays the loopback SIP server and phone 200 for the tests. One daemon thread reads UDP
 * datagrams, and another accepts TCP connections and starts a reader for each. Every whole message
 * goes to handle(), which records it and answers through the Reply for its transport. The single
 * dialog's Call-ID, From, To and target are fields shared by those threads and the test thread: an
 * INVITE from the app or call() sets them, and request() builds ACK, INVITE and BYE from them,
 * always sent over UDP.
 */
package mx.dralavel.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tests' SIP server on loopback: a registrar that asks user 100 for the digest of "pw100", and
 * a proxy whose other phone, 200, is the peer itself. It answers over UDP, and over TCP on tcpPort.
 */
class SipPeer implements AutoCloseable {
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 9000 RTP/AVP 0\r\n";
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final DatagramSocket udp = new DatagramSocket(0, loopback);
    private final ServerSocket tcp = new ServerSocket(0, 5, loopback);
    final int port = udp.getLocalPort(), tcpPort = tcp.getLocalPort();
    /**
     * Appended by socket threads and read by saw() on the test thread, in arrival order.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** Whether phone 200 answers a call, else it is busy. */
    volatile boolean answers = true;
    private volatile String callId, local, remote, target, registered;
    private int branch;

    interface Io { void run() throws Exception; }

    interface Reply { void send(String message) throws Exception; }

    SipPeer() throws Exception {
        loop(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            udp.receive(packet);
            handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                    reply -> send(reply, (InetSocketAddress) packet.getSocketAddress()));
        });
        loop(() -> {
            Socket socket = tcp.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            loop(() -> {
                StringBuilder message = new StringBuilder();
                // Collects header lines up to the blank line that ends them, skipping blank lines
                // before the first; at end of stream readLine gives null, this throws, and the
                // connection's thread stops.
                for (String line; !(line = in.readLine()).isEmpty() || message.length() == 0; ) {
                    if (!line.isEmpty()) message.append(line).append("\r\n");
                }
                char[] body = new char[Integer.parseInt(header(message + "", "Content-Length"))];
                for (int read = 0; read < body.length; ) read += in.read(body, read, body.length - read);
                handle(message.append("\r\n").append(body).toString(), reply -> socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8)));
            });
        });
    }

    /**
     * Runs body again and again until it throws, as receive, accept and readLine do once their
     * socket closes; the thread is a daemon, so it never holds the JVM open.
     */
    private static void loop(Io body) {
        Thread thread = new Thread(() -> {
            try {
                while (true) body.run();
            } catch (Exception closed) {
                // the socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(String message, Reply reply) throws Exception {
        received.add(message);
        String method = message.substring(0, message.indexOf(' '));
        if (method.equals("SIP/2.0")) {
            // Of responses, only a 200 to INVITE is acted on: its tagged To becomes the remote
            // party, and an ACK with CSeq 1 goes to target; other responses are only recorded.
            if (message.startsWith("SIP/2.0 200") && message.contains(" INVITE\r\n")) {
                remote = header(message, "To");
                send(request("ACK", 1, "", ""), null);
            }
        } else if (method.equals("REGISTER")) {
            String auth = header(message, "Authorization");
            // The expected value is recomputed from the header's own username and uri; a missing
            // header or any other value gets a 401 whose nonce digest() also uses.
            if (auth == null || !auth.contains("response=\"" + digest(param(auth, "username"), param(auth, "uri")) + "\"")) {
                reply.send(response(message, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"peer\",nonce=\"n0nce\",algorithm=MD5\r\n", ""));
            } else {
                // Expires 0 unregisters, so the contact kept for call() stays that of the last
                // registration.
                if (!header(message, "Expires").equals("0")) registered = contact(message);
                reply.send(response(message, "200 OK", "Expires: " + header(message, "Expires") + "\r\n", ""));
            }
        } else if (method.equals("INVITE")) {
            callId = header(message, "Call-ID");
            // The peer is the callee here: the caller's From is the remote party, and To gains the
            // tag that response() adds.
            remote = header(message, "From");
            local = header(message, "To") + ";tag=peer";
            target = contact(message);
            reply.send(response(message, "180 Ringing", "", ""));
            reply.send(answers ? response(message, "200 OK", "Contact: <sip:200@127.0.0.1:" + port + ">\r\nContent-Type: application/sdp\r\n", SDP)
                    : response(message, "486 Busy Here", "", ""));
        } else if (!method.equals("ACK")) {
            reply.send(response(message, "200 OK", "", ""));
        }
    }

    /** Phone 200 calls 100 at the contact it registered. */
    void call() throws Exception {
        callId = "peer" + System.nanoTime();
        local = "<sip:200@127.0.0.1>;tag=peer";
        remote = "<sip:100@127.0.0.1>";
        // Goes to the host:port the app last registered, with CSeq 1 so that bye() can follow with
        // 2.
        target = registered;
        send(request("INVITE", 1, "Contact: <sip:200@127.0.0.1:" + port + ">\r\nContent-Type: application/sdp\r\n", SDP), null);
    }

    /** Phone 200 hangs up the call it is in. */
    void bye() throws Exception {
        send(request("BYE", 2, "", ""), null);
    }

    boolean saw(String regex) {
        return received.stream().anyMatch(message -> Pattern.compile(regex, Pattern.DOTALL).matcher(message).find());
    }

    private String request(String method, int cseq, String headers, String body) {
        // z9hG4bK is the RFC 3261 branch prefix, and branch grows with each request.
        // Content-Length counts characters, which equals bytes for the ASCII bodies sent.
        return method + " sip:100@" + target + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + ++branch
                + "\r\nFrom: " + local + "\r\nTo: " + remote + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + " " + method
                + "\r\nMax-Forwards: 70\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private static String response(String request, String status, String headers, String body) {
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : request.split("\r\n")) {
            if (line.matches("(Via|From|Call-ID|CSeq): .*")) response.append(line).append("\r\n");
        }
        String to = header(request, "To");
        response.append("To: ").append(to).append(to.contains("tag=") || status.startsWith("100") ? "" : ";tag=peer").append("\r\n");
        return response + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body;
    }

    private void send(String message, InetSocketAddress to) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (to == null) to = new InetSocketAddress(loopback, Integer.parseInt(target.substring(target.indexOf(':') + 1)));
        udp.send(new DatagramPacket(bytes, bytes.length, to));
    }

    static String header(String message, String name) {
        // The first header of that full name at a line start, with its value taken without a
        // trailing CR; null when absent.
        Matcher matcher = Pattern.compile("(?m)^" + name + ": *(.*?)\r?$").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String param(String header, String name) {
        // A quoted or bare value up to a quote or comma: username="100" gives 100; a missing
        // parameter gives an empty string.
        Matcher matcher = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** host:port of the message's Contact. */
    private static String contact(String message) {
        Matcher matcher = Pattern.compile("@([^;>]+)").matcher(header(message, "Contact"));
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String digest(String user, String uri) throws Exception {
        // Digest without qop: MD5 of HA1, the nonce and HA2, where HA1 hashes user, realm and
        // password and HA2 hashes REGISTER and the uri; users other than 100 hash an empty
        // password.
        String password = user.equals("100") ? "pw100" : "";
        return md5(md5(user + ":peer:" + password) + ":n0nce:" + md5("REGISTER:" + uri));
    }

    private static String md5(String text) throws Exception {
        // %032x restores the leading zeros that BigInteger drops, so every hash has 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Override
    public void close() throws Exception {
        udp.close();
        tcp.close();
    }
}
