/*
 * Accept handler for the asynchronous server: for each accepted connection it reads a 16-byte
 * header (an int type code, a skipped int, and a long length) with a one-minute limit per read,
 * then wraps it in a ResultServer. The result goes to the server's Execute callback if one is set,
 * otherwise onto the server's queue. A counter of handlers in progress decides whether the next
 * accept is started before or after the header is read. Header buffers come from a list
 * preallocated with maxConnect entries, and a fresh buffer is used when the list is empty.
 */
package priv.luzhao.net.server.core;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import priv.luzhao.net.context.Renum;

public class Receive implements CompletionHandler<AsynchronousSocketChannel, Object> {
    private Server aioServer;
    /**
     * Number of handlers currently in completed, changed only through setIndex under
     * lockObjectIndex.
     */
    private int index;
    private Object lockObjectIndex;
    private Object lockObjectAdd;
    private Object lockObjectRemove;
    /**
     * Reusable 16-byte header buffers, taken and returned under lockObjectRemove.
     */
    private LinkedList<ByteBuffer> bufferList;

    //区分应答处理机
    //对接协议--->文本类型  文件类型
    //计数
    protected Receive(Server aioServer) {
        this.aioServer = aioServer;
        init();
    }

    @Override
    public void completed(AsynchronousSocketChannel result, Object attachment) {
        boolean flag = true;
        // While the count after incrementing is at most maxConnect, the next accept starts at once
        // so connections are handled concurrently; otherwise it is deferred to the finally block.
        // With maxConnect 2, a third concurrent handler sees 3 and re-arms accept only after its
        // read.
        if (setIndex(true) <= aioServer.getMaxConnect()) {
            flag = false;
            aioServer.getServerSocketChannel().accept(attachment, this);
        }
        try {
            // Any failure, including a read timeout, closes this connection but still decrements
            // the count.
            read(result);
        }catch (Exception e) {
            close(result);
            e.printStackTrace();
        }finally {
            // For the callback path the decrement happens only after Execute.get returns, because
            // the callback runs on this thread.
            setIndex(false);
            if (flag) {
                aioServer.getServerSocketChannel().accept(attachment, this);
            }
        }

    }

    @Override
    public void failed(Throwable exc, Object attachment) {

    }

    /**
     * Increments or decrements under the lock and returns the new count.
     */
    private int setIndex(boolean flag) {
        synchronized (lockObjectIndex) {
            if (flag) return ++index;
            else return --index;
        }
    }

    private void close(AsynchronousSocketChannel result) {
        try {
            if (result.isOpen()) result.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void read(AsynchronousSocketChannel result) throws Exception {
        boolean flag = true;
        ByteBuffer buff = getByteBuff(bufferList);
        // When the list is empty a fresh buffer is used and flag stays false so it is not added
        // back; only buffers taken from the list are returned, so the list never grows past its
        // initial size.
        if (buff == null) {
            buff = getByteBuff();
            flag = false;
        }
        try {
            Future<Integer> future = result.read(buff);
            // Waits up to a minute for the first bytes; a result of 0 or -1 closes the connection,
            // and a timeout throws to completed, which closes it.
            if (future.get(1,TimeUnit.MINUTES) > 0) {
                // 16-byte header: type code (int), version (skipped), payload length (long)
                while (buff.hasRemaining() && result.read(buff).get(1,TimeUnit.MINUTES) > 0) {}
                buff.flip();
                if (buff.remaining() < 16) throw new RuntimeException("未知协议");
                int typeCode = buff.getInt();
                buff.getInt();
                long length = buff.getLong();
                if (length < 0) throw new RuntimeException("未知协议");
                Renum type = Renum.TEXT;
                // Unknown type codes keep the TEXT default.
                switch (typeCode) {
                    case 1:
                        type = Renum.TEXT;
                        break;
                    case 2:
                        type = Renum.FILE;
                        break;
                }
                ResultServer r = new ResultServer(type, length, result);
                if (aioServer.getExecute() != null) {
                    aioServer.getExecute().get(r);
                } else {
                    aioServer.addResult(r);
                }

            } else {
                close(result);
            }
        } finally {
            // Returns the pooled buffer on every exit; addByteBuff clears it for the next
            // connection.
            if (flag) addByteBuff(bufferList, buff);
        }
    }

    private void init() {
        this.lockObjectIndex = new Object();
        this.lockObjectAdd = new Object();
        this.lockObjectRemove = new Object();
        // Preallocates one header buffer per allowed connection.
        int i = aioServer.getMaxConnect();
        this.bufferList = new LinkedList<>();
        while (i-- > 0) {
            bufferList.addLast(getByteBuff());
        }
    }

    private ByteBuffer getByteBuff(LinkedList<ByteBuffer> list) {
        synchronized (lockObjectRemove) {
            if (list.isEmpty()) {
                return null;
            }
            return list.removeFirst();
        }
    }

    private void addByteBuff(LinkedList<ByteBuffer> list, ByteBuffer buffer) {
        synchronized (lockObjectRemove) {
            list.addLast(buffer.clear());
        }
    }

    private ByteBuffer getByteBuff() {
        return ByteBuffer.allocate(16);
    }
}
