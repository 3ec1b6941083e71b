package priv.luzhao.net.client.expand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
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
        return null;
    }

    public ByteBufferBox getBox(ResultClient result, ChronoUnit chronoUnit, long number) {
        // number of pool buffers needed to hold the payload, rounded up
        long x1 = pool.getAssignCapacity() * pool.getAssignUnit().getValue();
        long need = result.getLength() / x1;
        if (result.getLength() % x1 > 0) need ++;
        if (need < 0 || need > Integer.MAX_VALUE) {
            return null;
        }
        ByteBufferBox box = new ByteBufferBox((int)need, chronoUnit, number, Thread.currentThread());
        if (! pool.assemble(box)) {
            return null;
        }
        return box;
    }

    public byte[] getBytes(ResultClient result, ByteBufferBox box) {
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
                socketChannel.read(buff);
                buff.flip();
                for (int j = buff.remaining(); j > 0; j--) {
                    bytes[i++] = buff.get();
                }
            }
            return bytes;
        }catch (Exception e) {
            result.close();
            throw new RuntimeException(e);
        }finally {
            pool.retrieve(box);
            result.close();
        }

    }
}
