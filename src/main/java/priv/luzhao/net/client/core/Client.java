/*
 * Opens a blocking socket connection, writes one request parcel and then half-closes output, reads
 * a 16-byte response header, and publishes it as a ResultClient that wraps the same channel so the
 * payload can be read afterwards. The volatile result and thread fields are shared between read(),
 * which sets the result and wakes a waiter, and getResult, which parks the calling thread until
 * the result appears or a deadline passes. The expected order is send (which connects lazily
 * through init), then read, then getResult, possibly from another thread.
 */
package priv.luzhao.net.client.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import priv.luzhao.net.context.OvertimeException;
import priv.luzhao.net.context.Renum;
import priv.luzhao.net.util.Parcel;

public class Client {
    private String host;
    private int port;
    private SocketChannel socketChannel;
    /**
     * The thread parked in getResult; read() unparks it once result is set.
     */
    private volatile Thread thread;
    private volatile ResultClient result;

    public Client(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Client init() {
        try {
            this.socketChannel = SocketChannel.open();
            socketChannel.connect(new InetSocketAddress(host,port));
            return this;
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Client read() {
        // Clears any earlier result so getResult waits for this header instead of returning the
        // previous one.
        result = null;
        try {
            // 16-byte header: type code (int), version (skipped), payload length (long)
            ByteBuffer buff = ByteBuffer.allocate(16);
            // One read can return fewer than 16 bytes, so it loops until the buffer is full or the
            // stream ends (read returns -1).
            while (buff.hasRemaining() && socketChannel.read(buff) > 0) {}
            buff.flip();
            if (buff.remaining() < 16) throw new RuntimeException("未知协议");
            int typeCode = buff.getInt();
            buff.getInt();
            long length = buff.getLong();
            if (length < 0) throw new RuntimeException("未知协议");
            // Type codes other than 1 and 2 keep the TEXT default, so a code of 7 is treated as
            // TEXT.
            Renum type = Renum.TEXT;
            switch (typeCode) {
                case 1:
                    type = Renum.TEXT;
                    break;
                case 2:
                    type = Renum.FILE;
                    break;
            }
            result = new ResultClient(type, length, socketChannel);
            if (thread != null) LockSupport.unpark(thread);
            return this;
        }catch (Exception e) {
            // On any failure the channel is closed and the field set to null, so a later send
            // reconnects through init.
            close();
            throw new RuntimeException(e);
        }
    }

    public ResultClient getResult(ChronoUnit chronoUnit, long number) throws OvertimeException{
        if (result == null) {
            thread = Thread.currentThread();
            // Converts the wait into an absolute nanoTime deadline; for example SECONDS and 5 give
            // 5,000,000,000 ns, and comparing by subtraction stays correct if nanoTime wraps.
            long deadline = System.nanoTime() + TimeUnit.of(chronoUnit).toNanos(number);
            // parkNanos can return early or spuriously, so it re-parks for the remaining time
            // until result is set or the deadline passes.
            while (result == null && deadline - System.nanoTime() > 0) {
                LockSupport.parkNanos(deadline - System.nanoTime());
            }
            thread = null;
            if (result == null) {
                throw new OvertimeException();
            }
        }
        return result;
    }

    public void send(Parcel parcel) {
        // The connection is opened on first send if init was not called.
        if (socketChannel == null) {
            init();
        }
        try {
            socketChannel.write(parcel.toArray());
        } catch (Exception e) {
            close(socketChannel);
            throw new RuntimeException(e);
        } finally {
            // Half-closing output after the write tells the peer the request is complete; it is
            // skipped when the catch already closed the channel and cleared the field.
            if (socketChannel != null) this.shutdownOutput();
        }
    }

    public void close() {
        close(socketChannel);
    }

    /**
     * Clears the field even when the channel was already closed, which makes the next send
     * reconnect.
     */
    private void close(SocketChannel socketChannel) {
        if (socketChannel.isOpen()) {
            try {
                socketChannel.close();
            } catch (IOException e) {}
        }
        this.socketChannel = null;
    }

    private void shutdownOutput() {
        try {
            socketChannel.shutdownOutput();
        }catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private SocketChannel getSocketChannel() {
           return socketChannel;
    }
}
