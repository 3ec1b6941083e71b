/*
 * Checks the wire form of a Parcel and that its type and length reach the other side. wire
 * flattens the parcel's buffers into one byte array, and header builds the expected bytes: a
 * 16-byte header of int type, int version and long length, then the payload. The tests show that
 * the header reflects the setters and clear called after the constructor, both locally and over a
 * server on port 7791.
 */
package priv.luzhao.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import priv.luzhao.net.client.core.Client;
import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.client.expand.AnalysisResultClient;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.core.ResultServer;
import priv.luzhao.net.server.core.Server;
import priv.luzhao.net.server.expand.AnalysisResultServer;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

class ParcelTest {

    static final int PORT = 7791;

    static byte[] wire(Parcel parcel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer buffer : parcel.toArray()) {
            byte[] bytes = new byte[buffer.remaining()];
            // duplicate() reads without moving the parcel's own buffer positions.
            buffer.duplicate().get(bytes);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    static byte[] header(int type, int version, long length, String payload) {
        // ByteBuffer writes big-endian, so the expected header uses the same byte order as the
        // parcel's.
        return ByteBuffer.allocate(16 + payload.length()).putInt(type).putInt(version).putLong(length).put(payload.getBytes()).array();
    }

    @Test
    void headerFollowsFieldsAfterSettersAndClear() {
        // FILE is written as type 2, and version 7 is given explicitly; the other two cases show
        // version 1 when none is given.
        assertArrayEquals(header(2, 7, 5, "hello"), wire(new Parcel(5, Renum.FILE, 7).push("hello".getBytes())));
        // The header carries length 3 and type 2 although the parcel was built with 0 and TEXT, so
        // the setters apply after push.
        assertArrayEquals(header(2, 1, 3, "abc"), wire(new Parcel(0, Renum.TEXT).push("abc".getBytes()).setLength(3).setType(Renum.FILE)));
        // After clear, "zz" is gone and the type is 1, although the parcel was built as FILE; only
        // the later setLength(4) shows.
        assertArrayEquals(header(1, 1, 4, "abcd"), wire(new Parcel(2, Renum.FILE).push("zz".getBytes()).clear().push("abcd".getBytes()).setLength(4)));
    }

    @Test
    void typeAndLengthArriveOnBothSides() throws Exception {
        // Uses its own port, so this class's server does not clash with the other test classes'
        // servers.
        Server server = new Server(20, "127.0.0.1", PORT).start();
        ByteBufferPool pool = new ByteBufferPool(10L, SaveUnit.B, 20L, SaveUnit.B, 1, SaveUnit.B);
        Client client = new Client("127.0.0.1", PORT).init();
        client.send(new Parcel(0, Renum.TEXT).push("abc".getBytes()).setLength(3).setType(Renum.FILE));

        ResultServer result = server.getResult(ChronoUnit.MILLIS, 2000);
        assertEquals(Renum.FILE, result.getType());
        assertEquals(3, result.getLength());
        AnalysisResultServer serverSide = new AnalysisResultServer(pool);
        assertEquals("abc", new String(serverSide.getBytes(result, serverSide.getBox(result, ChronoUnit.MILLIS, 2000))));
        // Same clear-then-set chain as the header test, but setType(FILE) comes last, so the
        // client should see FILE and length 4.
        serverSide.send(result, new Parcel(2, Renum.TEXT).push("zz".getBytes()).clear().push("abcd".getBytes()).setLength(4).setType(Renum.FILE));

        ResultClient reply = client.read().getResult(ChronoUnit.MILLIS, 2000);
        assertEquals(Renum.FILE, reply.getType());
        assertEquals(4, reply.getLength());
        AnalysisResultClient clientSide = new AnalysisResultClient(pool);
        assertEquals("abcd", new String(clientSide.getBytes(reply, clientSide.getBox(reply, ChronoUnit.MILLIS, 2000))));
    }
}
