/*
 * Sends multi-megabyte payloads through the shared server and checks them byte for byte on both
 * ends, with a pool of megabyte buffers shared by both sides. exchange installs the given handler
 * on the server, sends one parcel from a fresh client and returns the client's reply. One test
 * echoes the bytes back through getBytes. The other saves the payload to a file through getFile on
 * each side, then compares both files with what was sent.
 */
package priv.luzhao.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import priv.luzhao.net.client.core.Client;
import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.client.expand.AnalysisResultClient;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.server.core.Execute;
import priv.luzhao.net.server.core.Server;
import priv.luzhao.net.server.expand.AnalysisResultServer;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.server.pool.SaveUnit;
import priv.luzhao.net.util.Parcel;

class LargePayloadTest {

    static final int PORT = 7793;
    static Server server;
    static ByteBufferPool pool;

    @BeforeAll
    static void start() {
        server = new Server(20, "127.0.0.1", PORT).start();
        // A single pool serves both sides for every test in the class.
        pool = new ByteBufferPool(16L, SaveUnit.MB, 32L, SaveUnit.MB, 1, SaveUnit.MB);
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the payload repeatable: the same length always gives the
        // same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    static ResultClient exchange(Execute execute, byte[] payload, Renum type) throws Exception {
        // The handler is installed before the client connects, so this connection's result reaches
        // it; it stays installed after the call.
        server.setExecute(execute);
        Client client = new Client("127.0.0.1", PORT).init();
        client.send(new Parcel(payload.length, type).push(payload));
        return client.read().getResult(ChronoUnit.MILLIS, 2000);
    }

    @Test
    void megabytesComeBackByteForByte() throws Exception {
        byte[] payload = randomBytes(5_000_000);
        AtomicReference<byte[]> received = new AtomicReference<>();
        ResultClient reply = exchange(result -> {
            AnalysisResultServer serverSide = new AnalysisResultServer(pool);
            // Kept in received so the test can compare what the server read separately from what
            // came back.
            received.set(serverSide.getBytes(result, serverSide.getBox(result, ChronoUnit.MILLIS, 2000)));
            serverSide.send(result, new Parcel(received.get().length, Renum.TEXT).push(received.get()));
        }, payload, Renum.TEXT);
        AnalysisResultClient clientSide = new AnalysisResultClient(pool);
        byte[] echoed = clientSide.getBytes(reply, clientSide.getBox(reply, ChronoUnit.MILLIS, 2000));
        assertArrayEquals(payload, received.get());
        assertArrayEquals(payload, echoed);
    }

    @Test
    void getFileSavesThePayloadOnBothSides(@TempDir Path dir) throws Exception {
        byte[] payload = randomBytes(3_000_000);
        Path saved = dir.resolve("server.bin");
        // The file starts with 3 stale bytes; the later check that it equals the 3,000,000-byte
        // payload shows getFile replaced them rather than keeping them.
        Files.write(saved, new byte[] {1, 2, 3});
        ResultClient reply = exchange(result -> {
            AnalysisResultServer serverSide = new AnalysisResultServer(pool);
            try {
                byte[] bytes = Files.readAllBytes(serverSide.getFile(result, saved.toString()).toPath());
                serverSide.send(result, new Parcel(bytes.length, Renum.FILE).push(bytes));
            } catch (IOException e) {
                // Rethrown unchecked so the handler lambda needs no checked throws clause.
                throw new UncheckedIOException(e);
            }
        }, payload, Renum.FILE);
        File file = new AnalysisResultClient(pool).getFile(reply, dir.resolve("client.bin").toString());
        assertArrayEquals(payload, Files.readAllBytes(saved));
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
    }
}
