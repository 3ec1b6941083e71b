/*
 * Holds a decoded response header, the payload type and byte length, together with the still-open
 * channel from which the caller reads that payload; close and shutdownOutput ignore IOExceptions
 * so they can be called during cleanup.
 */
package priv.luzhao.net.client.core;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import priv.luzhao.net.context.Renum;

public class ResultClient {
    private Renum type;
    private long length;
    private SocketChannel channel;

    public ResultClient(Renum type, long length, SocketChannel channel) {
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

    public SocketChannel getChannel() {
        return channel;
    }
}
