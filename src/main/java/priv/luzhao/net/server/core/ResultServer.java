/*
 * Server-side counterpart of the response header: the payload type and byte length plus the open
 * asynchronous channel the consumer reads the payload from and can reply on. close and
 * shutdownOutput ignore IOExceptions, so callers can use them during cleanup without handling
 * errors.
 */
package priv.luzhao.net.server.core;

import java.io.IOException;
import java.nio.channels.AsynchronousSocketChannel;

import priv.luzhao.net.context.Renum;

public class ResultServer {
    private Renum type;
    private long length;
    private AsynchronousSocketChannel channel;

    public ResultServer(Renum type, long length, AsynchronousSocketChannel channel) {
        this.type = type;
        this.length = length;
        this.channel = channel;
    }

    public void close() {
        if (channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Half-closes only the output side, so the peer sees end of stream while this side can still
     * read.
     */
    public void shutdownOutput() {
        try {
            this.channel.shutdownOutput();
        } catch (IOException e) {}
    }

    public Renum getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public AsynchronousSocketChannel getChannel() {
        return channel;
    }
}
