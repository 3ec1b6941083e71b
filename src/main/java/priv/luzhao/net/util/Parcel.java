/*
 * Builds a message as a list of byte buffers: a 16-byte header holding the type value, version and
 * body length, then any pushed body buffers. The length and type setters patch that header in
 * place, and toArray hands all the buffers to a gathering write.
 */
package priv.luzhao.net.util;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import priv.luzhao.net.context.Renum;

/**
 *<p>消息的基本封装单位：16 字节头部（类型、版本号、消息体长度）后接消息体</p>
 */
public class Parcel
{
    private long length; // 消息体长度

    private Renum type; // 消息类型

    private int version; // 版本号

    private LinkedList<ByteBuffer> bufferList; // 消息体列表

    public Parcel(long length, Renum type)
    {
        this(length, type, 1);
    }

    public Parcel(long length, Renum type, int version)
    {
        this.length = length;
        this.type = type;

        this.version = version;

        bufferList = new LinkedList<>();

        init();
    }

    /**
     * 初始化：默认头部格式
     */
    private void init()
    {
        // Header layout is an int type at offset 0, an int version at 4 and a long length at 8, so
        // 4+4+8 = 16 bytes.
        var buff = ByteBuffer.allocate(16);
        buff.putInt(type.getValue());
        buff.putInt(version);
        buff.putLong(length);

        // Flipping sets the limit to 16 and the position to 0, so a write sends the whole header.
        push(buff.flip());
    }

    public Parcel push(ByteBuffer buffer)
    {
        bufferList.addLast(buffer);
        return this;
    }

    public Parcel push(byte[] bytes)
    {
        push(ByteBuffer.wrap(bytes));
        return this;
    }

    /**
     * 将消息封装体转成可直接通过{@code asyncWrite}传输的形式
     * @return ByteBuffer[]供nio使用
     */
    public ByteBuffer[] toArray()
    {
        return bufferList.toArray(ByteBuffer[]::new);
    }

    /**
     * Also writes the new length into the header pushed in init.
     */
    public Parcel setLength(long length)
    {
        this.length = length;
        // An absolute put at offset 8 leaves the position unchanged, so the header stays ready to
        // send.
        bufferList.getFirst().putLong(8, length);
        return this;
    }

    public Parcel setType(Renum type)
    {
        this.type = type;
        bufferList.getFirst().putInt(0, type.getValue());
        return this;
    }

    public long getLength(){return length;}

    public Renum getType(){return type;}

    public int  getVersion(){return version;}

    /**
     * Drops every buffer and pushes a fresh header for the reset fields.
     */
    public Parcel clear()
    {
        bufferList.clear();
        length = 0;
        type = Renum.TEXT;
        // The version is kept, so the new header reuses it.
        init();
        return this;
    }
}
