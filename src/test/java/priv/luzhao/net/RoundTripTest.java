/*
 * Covers the basic request and reply between a Client and the shared server on port 7790, and the
 * timeout and refusal paths. The server reads a result, analyses it through a byte buffer pool and
 * replies with send. The client then collects the reply with read and getResult. One test shows
 * that a getResult call already waiting is woken by read. Another shows the client reads only as
 * far as the declared length. The last shows that empty waits throw OvertimeException and that a
 * too-large request gets no box.
 */
package priv.luzhao.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import priv.luzhao.net.client.core.Client;
import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.client.expand.AnalysisResultClient;
import priv.luzhao.net.context.OvertimeException;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.core.ResultServer;
import priv.luzhao.net.server.core.Server;
import priv.luzhao.net.server.expand.AnalysisResultServer;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

class RoundTripTest {

    static final int PORT = 7790;
    static Server server;

    @BeforeAll
    static void start() {
        server = new Server(20, "127.0.0.1", PORT).start();
    }

    static ByteBufferPool tenBytePool() {
        // A new pool on every call, so no test sees buffers left taken by another.
        return new ByteBufferPool(10L, SaveUnit.B, 20L, SaveUnit.B, 1, SaveUnit.B);
    }

    @Test
    void clientSendsHelloAndReadsWorld() throws Exception {
        Client client = new Client("127.0.0.1", PORT).init();
        client.send(new Parcel(5L, Renum.TEXT).push("hello".getBytes()));

        ResultServer result = server.getResult(ChronoUnit.MILLIS, 2000);
        AnalysisResultServer serverSide = new AnalysisResultServer(tenBytePool());
        assertEquals("hello", new String(serverSide.getBytes(result, serverSide.getBox(result, ChronoUnit.MILLIS, 2000))));
        serverSide.send(result, new Parcel(5L, Renum.TEXT).push("world".getBytes()));

        // a caller already waiting in getResult is woken by read
        CompletableFuture<ResultClient> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return client.getResult(ChronoUnit.MILLIS, 3000);
            } catch (OvertimeException e) {
                throw new RuntimeException(e);
            }
        });
        // Gives the async call time to start waiting before read delivers the reply.
        Thread.sleep(50);
        ResultClient reply = client.read().getResult(ChronoUnit.MILLIS, 2000);
        // Both the waiting call and the direct call must hand back the same reply.
        assertEquals(reply, waiting.get(1000, TimeUnit.MILLISECONDS));
        AnalysisResultClient clientSide = new AnalysisResultClient(tenBytePool());
        assertEquals("world", new String(clientSide.getBytes(reply, clientSide.getBox(reply, ChronoUnit.MILLIS, 2000))));
    }

    @Test
    void clientReadsNoFurtherThanTheDeclaredLength() throws Exception {
        Client client = new Client("127.0.0.1", PORT).init();
        // An empty request whose only use is to get a server result to reply on.
        client.send(new Parcel(0L, Renum.TEXT));
        ResultServer result = server.getResult(ChronoUnit.MILLIS, 2000);
        // Declares 3 bytes but pushes 5, so the client must stop after "hel".
        new AnalysisResultServer(tenBytePool()).send(result, new Parcel(3L, Renum.TEXT).push("hello".getBytes()));

        ResultClient reply = client.read().getResult(ChronoUnit.MILLIS, 2000);
        // Uses the two-argument pool constructor, with kilobyte units.
        AnalysisResultClient clientSide = new AnalysisResultClient(new ByteBufferPool(1L, SaveUnit.K, 2L, SaveUnit.K));
        assertEquals("hel", new String(clientSide.getBytes(reply, clientSide.getBox(reply, ChronoUnit.MILLIS, 2000))));
    }

    @Test
    void nothingInTimeIsOvertimeAndTooLargeIsNoBox() {
        // No other connection is pending here, so the server call gives up after 50 ms.
        assertThrows(OvertimeException.class, () -> server.getResult(ChronoUnit.MILLIS, 50));
        // This client never calls init or read, so nothing can arrive and its wait also times out.
        assertThrows(OvertimeException.class, () -> new Client("127.0.0.1", PORT).getResult(ChronoUnit.MILLIS, 50));

        // eleven bytes need eleven of the ten 1 B buffers
        ByteBufferPool pool = tenBytePool();
        // A ResultServer built directly with a null third argument is enough, since the box is
        // refused before any reading.
        assertNull(new AnalysisResultServer(pool).getBox(new ResultServer(Renum.TEXT, 11, null), ChronoUnit.MILLIS, 50));
        assertNull(new AnalysisResultClient(pool).getBox(new ResultClient(Renum.TEXT, 11, null), ChronoUnit.MILLIS, 50));
    }
}
