/*
 * Exercises one shared static server and separate byte buffer pools under concurrent and
 * out-of-order use. The tests check that the server hands out connections made before or after a
 * getResult call, and that a silent connection stalls no other. They check that an installed
 * execute handler replies to many requests in turn, and that a pool gets every buffer back after
 * four threads race to assemble and retrieve. strayUnparkThen fires a spurious LockSupport.unpark
 * before the real event, so a wait that gives up on the unpark fails the test.
 */
package priv.luzhao.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import priv.luzhao.net.client.core.Client;
import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.client.expand.AnalysisResultClient;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.core.ResultServer;
import priv.luzhao.net.server.core.Server;
import priv.luzhao.net.server.expand.AnalysisResultServer;
import priv.luzhao.net.server.pool.ByteBufferBox;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

class ConcurrencyTest {

    static final int PORT = 7792;
    static Server server;

    @BeforeAll
    static void start() {
        // Started once for the class; every test here talks to this instance on port 7792.
        server = new Server(20, "127.0.0.1", PORT).start();
    }

    static Client send(String text) {
        Client client = new Client("127.0.0.1", PORT).init();
        // The declared length is the String length, which matches the byte count only for
        // single-byte text such as the ASCII strings used here.
        client.send(new Parcel(text.length(), Renum.TEXT).push(text.getBytes()));
        // The client is returned unclosed so a caller can read the reply on it.
        return client;
    }

    /** Unparks the caller once while it waits, then runs the step that ends its wait. */
    static void strayUnparkThen(Thread caller, Runnable step) {
        // Runs on the common pool; the 30 ms sleeps assume the caller has entered its wait before
        // the unpark and is still waiting when the step runs.
        CompletableFuture.runAsync(() -> {
            LockSupport.parkNanos(30_000_000);
            LockSupport.unpark(caller);
            LockSupport.parkNanos(30_000_000);
            step.run();
        });
    }

    @Test
    void getResultTakesConnectionsBeforeAndAfterTheCall() throws Exception {
        for (int i = 0; i < 10; i++) {
            send("early" + i);
            Thread.sleep(30);
            // "early0" to "early9" are each 6 bytes, because i stays a single digit.
            assertEquals(6, server.getResult(ChronoUnit.MILLIS, 2000).getLength());
        }
        // a stray unpark before the late connection does not end the wait
        Thread caller = Thread.currentThread();
        strayUnparkThen(caller, () -> send("late"));
        // The caller waits here first; after about 30 ms the stray unpark arrives, and after about
        // 60 ms the "late" connection arrives with 4 bytes.
        assertEquals(4, server.getResult(ChronoUnit.MILLIS, 2000).getLength());
    }

    @Test
    void silentConnectionStallsNoOtherAndIsClosedAtItsEnd() throws Exception {
        // This raw socket connects but sends nothing, so the server must keep serving others while
        // it stays open.
        try (SocketChannel silent = SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT))) {
            Thread.sleep(30);
            send("after");
            // "after" is 5 bytes; getting it within 2000 ms shows the silent connection blocked
            // nothing.
            assertEquals(5, server.getResult(ChronoUnit.MILLIS, 2000).getLength());
            // Half-closing output ends the silent connection's stream. The read below returns -1
            // only once the server has closed its side, and the 1 s timeout turns a hang into a
            // failure.
            silent.shutdownOutput();
            silent.socket().setSoTimeout(1000);
            assertEquals(-1, silent.socket().getInputStream().read());
        }
    }

    @Test
    void executeRepliesToEveryRequestSharingOnePool() throws Exception {
        // Per RoundTripTest's tenBytePool, this shape gives ten 1 B buffers. "echo0" to "echo39"
        // need 5 or 6 of them, and both sides draw from this one pool.
        ByteBufferPool pool = new ByteBufferPool(10L, SaveUnit.B, 20L, SaveUnit.B, 1, SaveUnit.B);
        // While a handler is installed, the server passes each incoming result to it; this one
        // echoes the bytes back on the same connection.
        server.setExecute(result -> {
            AnalysisResultServer serverSide = new AnalysisResultServer(pool);
            byte[] bytes = serverSide.getBytes(result, serverSide.getBox(result, ChronoUnit.MILLIS, 2000));
            serverSide.send(result, new Parcel(bytes.length, Renum.TEXT).push(bytes));
        });
        try {
            AnalysisResultClient clientSide = new AnalysisResultClient(pool);
            for (int i = 0; i < 40; i++) {
                // Each request uses a fresh client, waits up to 2000 ms for its reply, and checks
                // it before the next is sent.
                ResultClient reply = send("echo" + i).read().getResult(ChronoUnit.MILLIS, 2000);
                assertEquals("echo" + i, new String(clientSide.getBytes(reply, clientSide.getBox(reply, ChronoUnit.MILLIS, 2000))));
            }
        } finally {
            // Cleared in finally so the echo handler does not stay on the shared server for the
            // other tests, even when an assertion fails.
            server.setExecute(null);
        }
    }

    @Test
    void poolGetsEveryBufferBackUnderSeveralThreads() throws Exception {
        // The assertion below expects a pool of this shape to hold eight buffers once all are
        // returned.
        ByteBufferPool pool = new ByteBufferPool(8L, SaveUnit.B, 16L, SaveUnit.B, 1, SaveUnit.B);
        List<CompletableFuture<Boolean>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each task runs on its own new thread, given by the executor in the second argument.
            runs.add(CompletableFuture.supplyAsync(() -> {
                for (int i = 0; i < 300; i++) {
                    ThreadLocalRandom random = ThreadLocalRandom.current();
                    // Need is 1 to 4 buffers and the wait is 1 to 3 ms, so four threads asking for
                    // up to 16 buffers from eight often get refused.
                    ByteBufferBox box = new ByteBufferBox(random.nextInt(1, 5), ChronoUnit.MILLIS, random.nextInt(1, 4), Thread.currentThread());
                    // a refused box holds no buffers
                    assertEquals(pool.assemble(box) ? box.getNeed() : 0, box.getInit().size());
                    // Retrieve is called whether or not assemble succeeded.
                    pool.retrieve(box);
                }
                // The result reports whether the pool's waiting left this worker thread
                // interrupted; the test expects false.
                return Thread.currentThread().isInterrupted();
            }, command -> new Thread(command).start()));
        }
        for (CompletableFuture<Boolean> run : runs) {
            assertFalse(run.get());
        }
        // Polls for up to about a second (100 × 10 ms) before requiring the count of eight.
        for (int i = 0; i < 100 && pool.size() < 8; i++) {
            Thread.sleep(10);
        }
        assertEquals(8, pool.size());

        // a stray unpark does not end a wait that a retrieve later serves
        ByteBufferBox[] boxes = new ByteBufferBox[8];
        // Takes all eight 1 B buffers, so the next assemble has to wait.
        for (int i = 0; i < 8; i++) {
            assertTrue(pool.assemble(boxes[i] = new ByteBufferBox(1, ChronoUnit.MILLIS, 2000, Thread.currentThread())));
        }
        Thread caller = Thread.currentThread();
        strayUnparkThen(caller, () -> pool.retrieve(boxes[0]));
        // This ninth request waits; the unpark at about 30 ms must not end it, and retrieving
        // boxes[0] at about 60 ms frees the buffer it gets.
        assertTrue(pool.assemble(new ByteBufferBox(1, ChronoUnit.MILLIS, 2000, caller)));
    }
}
