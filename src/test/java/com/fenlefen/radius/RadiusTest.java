package com.fenlefen.radius;

import static org.junit.jupiter.api.Assertions.*;

import java.net.*;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fenlefen.Fork;

/** H8: RADIUS through the vradius stand-in, against FreeRADIUS on loopback port 1812 (set up as the README says). */
class RadiusTest {

    static final String LOOP = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    void testMainAuthenticatesAgainstTheLocalServer(@TempDir Path dir) throws Exception {
        // Points the test program at the local server instead of its default.
        String out = Fork.run(dir.toFile(), List.of("-Dradius.server=" + LOOP), "com.fenlefen.radius.Test");
        // Counts exactly 100 Access_Accept replies. The -1 limit keeps a trailing empty piece, so
        // pieces minus one is the count even when the output ends with a match.
        assertEquals(100, out.split("\\(Access_Accept\\)", -1).length - 1, out);
        assertTrue(out.contains("compression type (raw): 1 (class java.lang.Integer), cooked=VJ"), out);
        assertTrue(out.contains("ip addr: /" + LOOP + " (class java.net.Inet4Address)"), out);
        assertTrue(out.contains("MTU: 1500") && out.contains("Routing: None"), out);
        assertTrue(out.contains("attribute in packet: Service-Type, values: \n\t2 (Framed)"), out);
    }

    @Test
    void clientTriesEachServerAndChecksTheReply() throws Exception {
        // A UDP port that was bound and then released, so nothing answers there.
        int closed;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        Client client = new Client();
        // The first server never replies, so an accept here shows the client moving on to the
        // second.
        client.addServer(LOOP, (short) closed, "<radius-secret>", 0, 1);
        client.addServer(LOOP, (short) 1812, "<radius-secret>", 0, 5);
        assertEquals(Packet.Type.Access_Accept, client.transmit(request(client, "<password>")).getType());
        // A wrong password gives a Reject reply, not an exception.
        assertEquals(Packet.Type.Access_Reject, client.transmit(request(client, "wrong")).getType());

        Client wrongSecret = new Client();
        // The server signs its replies with the real secret. Checked against this one they are not
        // taken as replies, so transmit fails with "no reply".
        wrongSecret.addServer(LOOP, (short) 1812, "not-the-secret", 0, 2);
        RuntimeException e = assertThrows(RuntimeException.class, () -> wrongSecret.transmit(request(wrongSecret, "<password>")));
        assertTrue(e.getMessage().contains("no reply"), e.getMessage());
    }

    static RequestPacket request(Client client, String password) throws Exception {
        RequestPacket rp = new RequestPacket(client);
        rp.put(AttributeType.fromName("User-Name"), "testuser");
        rp.put(AttributeType.fromName("User-Password"), password.getBytes());
        return rp;
    }
}
