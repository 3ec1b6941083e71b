/*
 * Reads a client's payload off a ResultServer connection, either into a file or into a byte array
 * built from pooled buffers, and writes a Parcel back. A byte-array read takes two calls in order.
 * getBox sizes the request for the declared length and reserves that many pool buffers, blocking
 * up to the given time. getBytes then fills the array from those buffers and hands the box back to
 * the pool. send writes the reply and then closes the connection, so it comes last; a failure in
 * getFile or getBytes also closes the connection and is rethrown as a RuntimeException.
 */
package priv.luzhao.net.server.expand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import priv.luzhao.net.server.core.ResultServer;
import priv.luzhao.net.server.pool.ByteBufferBox;
import priv.luzhao.net.server.pool.ByteBufferPool;
import priv.luzhao.net.util.Parcel;

/**
 * 作用方: 服务器。
 * <p>
 * 角色: 解析客户端发送的数据，并向客户端发送数据。
 *
 */
public class AnalysisResultServer {

    private ResultServer result;

    /**
     * Supplies the unit size, assignCapacity times assignUnit bytes, that every method here uses
     * to size its buffers.
     */
    private ByteBufferPool pool;

    public AnalysisResultServer(ByteBufferPool pool) {
        this.pool = pool;
    }

    /**
     * Writes getLength bytes, or fewer if the stream ends first, into path, truncating any
     * existing file. Each read waits at most 30 seconds, and a timeout closes the connection. A
     * plain heap buffer of one unit is used, so no pool buffers are taken.
     */
    public File getFile(ResultServer result, String path) {
        File file = new File(path);
        ByteBuffer buff = ByteBuffer.allocate((int) (pool.getAssignCapacity() * pool.getAssignUnit().getValue()));
        try (FileChannel out = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // The payload goes to the file one buffer at a time; the connection stays open for a reply.
            for (long rest = result.getLength(); rest > 0; rest -= out.write(buff.flip())) {
                // Each pass reads at most the bytes still owed: with 1024-byte units and 2500
                // bytes the limits are 1024, 1024 and 452, and a short read just lowers the next
                // one.
                buff.clear().limit((int) Math.min(buff.capacity(), rest));
                if (result.getChannel().read(buff).get(30, TimeUnit.SECONDS) < 0) {
                    break;
                }
            }
            return file;
        } catch (Exception e) {
            result.close();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a length outside 0 to Integer.MAX_VALUE, or when the pool cannot serve the
     * box within number chronoUnit. The box is tied to the calling thread, which the pool
     * interrupts to wake, so this must run on the thread that waits.
     */
    public ByteBufferBox getBox(ResultServer result, ChronoUnit chronoUnit, long number) {
        if (result.getLength() < 0 || result.getLength() > Integer.MAX_VALUE) {
            return null;
        }

        long unitBytes = pool.getAssignCapacity() * pool.getAssignUnit().getValue();
        // The length divided by the unit, rounded up: 2500 bytes over 1024-byte units gives 2 with
        // 452 left, so 3 buffers; a length of 0 asks for 0 buffers.
        long need = result.getLength() / unitBytes;

        if (result.getLength() % unitBytes > 0) {
            need++;
        }

        ByteBufferBox box = new ByteBufferBox((int) need, chronoUnit, number, Thread.currentThread());

        if (!pool.assemble(box)) {
            return null;
        }

        return box;

    }

    public byte[] getBytes(ResultServer result, ByteBufferBox box) {

        AsynchronousSocketChannel socketChannel = result.getChannel();

        try {

            // Throws, and so closes the connection, when the declared length does not fit the box.
            // It must run before any get() since it counts the box's unused buffers.
            byte[] bytes = new byte[checkedLength(result, box)];

            int index = 0;

            Future<Integer> future = null;

            while (socketChannel.isOpen() && box.hasGet()) {

                ByteBuffer buff = box.get();

                // The buffer is filled only up to the bytes still owed, so nothing past the
                // payload is read.
                buff.limit(Math.min(buff.capacity(), bytes.length - index));

                int len = 0;

                // A buffer is read until it is full or a read returns 0 or -1; whatever it holds
                // is still copied out before the early return below.
                do {
                    future = socketChannel.read(buff);

                    try {
                        // Each read waits at most 30 seconds. On timeout, the pending read is cancelled,
                        // which closes the connection before the buffer goes back to the pool, and the
                        // array is returned with any unread tail left as zeros.
                        len = future.get(30, TimeUnit.SECONDS);
                    } catch (TimeoutException e) {
                        future.cancel(true);
                        e.printStackTrace();
                        return bytes;
                    }
                } while (len > 0 && buff.hasRemaining());

                buff.flip();
                for (int i = buff.remaining(); i > 0; i--) {
                    bytes[index++] = buff.get();
                }

                if (len <= 0) {
                    return bytes;
                }

            }

            return bytes;

        } catch (Exception e) {
            result.close();
            throw new RuntimeException(e);
        } finally {
            // The box goes back to the pool on every exit, including early returns and failures,
            // so it must not be used after this call.
            pool.retrieve(box);
        }

    }

    /**
     * The box holds init-count times unit bytes: 3 buffers of 1024 bytes allow lengths up to 3072.
     */
    private int checkedLength(ResultServer result, ByteBufferBox box) {
        long length = result.getLength();
        long capacity = (long) box.getInit().size() * pool.getAssignCapacity() * pool.getAssignUnit().getValue();
        if (length < 0 || length > Integer.MAX_VALUE || length > capacity) {
            throw new IllegalArgumentException("length out of range: " + length);
        }
        return (int) length;
    }

    /**
     * Writes every buffer of the parcel in order, looping because one write may send only part of
     * a buffer. The connection is closed in all cases, so no reads or sends may follow.
     */
    public void send(ResultServer result, Parcel parcel) {

        try {

            AsynchronousSocketChannel socketChannel = result.getChannel();

            for (ByteBuffer current : parcel.toArray()) {
                try {
                    while (current.hasRemaining()) {
                        socketChannel.write(current).get();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

        } finally {
            result.close();
        }
    }



}
