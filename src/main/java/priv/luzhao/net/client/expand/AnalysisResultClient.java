/*
 * Reads the payload announced by a ResultClient, either streaming it into a file through one
 * buffer sized from the pool's assign settings, or into a byte array using pool buffers gathered
 * in a ByteBufferBox. For the array path, getBox sizes and fills a box for the payload length,
 * then getBytes drains the channel through it. Both getFile and getBytes close the result's
 * channel when they finish, and getBytes also returns the box to the pool, on success and on
 * failure alike.
 */
package priv.luzhao.net.client.expand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.StandardOpenOption;
import java.time.temporal.ChronoUnit;

import priv.luzhao.net.client.core.ResultClient;
import priv.luzhao.net.server.pool.ByteBufferBox;
import priv.luzhao.net.server.pool.ByteBufferPool;

public class AnalysisResultClient {
    private ResultClient result;
    private ByteBufferPool pool;

    public AnalysisResultClient(ByteBufferPool pool) {
        this.pool = pool;
    }

    public File getFile(ResultClient result, String path) {
        File file = new File(path);
        // Buffer size is assign capacity times the unit's value; with a capacity of 4 and a unit
        // value of 1024 this is a 4096-byte buffer.
        ByteBuffer buff = ByteBuffer.allocate((int) (pool.getAssignCapacity() * pool.getAssignUnit().getValue()));
        try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // stream the payload into the file one buffer at a time
            for (long rest = result.getLength(); rest > 0; rest -= out.write(buff.flip())) {
                // Caps the read at the bytes still owed so data past the payload is not consumed;
                // with 1000 bytes left and a 4096 capacity the limit is 1000.
                buff.clear().limit((int) Math.min(buff.capacity(), rest));
                // At end of stream it stops early, leaving a file shorter than the announced
                // length.
                if (result.getChannel().read(buff) < 0) break;
            }
            return file;
        }catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            result.close();
        }
    }

    public ByteBufferBox getBox(ResultClient result, ChronoUnit chronoUnit, long number) {
        // number of pool buffers needed to hold the payload, rounded up
        long unitBytes = pool.getAssignCapacity() * pool.getAssignUnit().getValue();
        // Ceiling division into pool buffers: a length of 10000 with 4096-byte units gives 2
        // remainder 1808, so 3 buffers.
        long need = result.getLength() / unitBytes;
        if (result.getLength() % unitBytes > 0) need ++;
        // A negative count or one too large for an int yields null instead of a box.
        if (need < 0 || need > Integer.MAX_VALUE) {
            return null;
        }
        ByteBufferBox box = new ByteBufferBox((int)need, chronoUnit, number, Thread.currentThread());
        // Returns null when the pool cannot assemble the box.
        if (! pool.assemble(box)) {
            return null;
        }
        return box;
    }

    public byte[] getBytes(ResultClient result, ByteBufferBox box) {
        // The payload must fit in a single Java array, so lengths outside 0 through
        // Integer.MAX_VALUE are rejected after releasing the box and channel.
        if (result.getLength() < 0 || result.getLength() > Integer.MAX_VALUE) {
            pool.retrieve(box);
            result.close();
            throw new RuntimeException("未知协议");
        }
        byte[] bytes = new byte[(int) result.getLength()];
        int i = 0;
        SocketChannel socketChannel = result.getChannel();
        try {
            ByteBuffer buff = null;
            while (box.hasGet()) {
                buff = box.get();
                // fill the buffer up to the bytes still owed, stopping at the end of the stream
                buff.limit(Math.min(buff.capacity(), bytes.length - i));
                // Fills until the buffer is full or the read returns 0 or -1.
                while (buff.hasRemaining() && socketChannel.read(buff) > 0) {}
                buff.flip();
                // Copies exactly the bytes read into the array at the running offset i.
                for (int j = buff.remaining(); j > 0; j--) {
                    bytes[i++] = buff.get();
                }
            }
            return bytes;
        }catch (Exception e) {
            result.close();
            throw new RuntimeException(e);
        }finally {
            // Runs on every exit, so the box always goes back to the pool and the channel is
            // closed.
            pool.retrieve(box);
            result.close();
        }

    }
}
