/*
 * Carries one request for pooled buffers between a caller and ByteBufferPool: how many buffers,
 * how long to wait and which thread to wake. The pool fills init and sets die once the request is
 * served or has timed out. The caller then takes buffers one by one with get, which moves them
 * into use, so handing the box back returns both lists to the pool.
 */
package priv.luzhao.net.server.pool;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;

/**
 * {@link ByteBufferBox}算是{@link java.util.concurrent.Semaphore}的一个延伸，与它不同的是这个类标识了一个申请资源的客户，记录了客户申请的数量，申请的时间长度，
 * 申请的资源{@link ByteBuffer}集，申请的线程，以及是否已结束申请。详细查看{@link ByteBufferPool}的实现。
 * <p>
 * 在申请时，赋予的{@link #die}为{@code false}，当{@link ByteBufferPool}分配了资源后，会赋值{@link #init}，唤醒申请的线程{@link java.lang.Thread}，
 * 并修改{@link #die}为{@code true}；申请超时时{@link ByteBufferPool#assemble(ByteBufferBox)}也会修改{@link #die}为{@code true}，详细查看{@link ByteBufferPool}。
 * <p>
 * 在释放{@link ByteBuffer}时，需要在{@link ByteBufferPool}进行释放，将所有{@link ByteBuffer}分别用
 * {@link ByteBuffer#clear()}，然后全部添加到{@link ByteBufferPool}的缓冲资源中。
 */
public class ByteBufferBox {

    /**
     * 需要的资源数量。
     */
    private int need;

    /**
     * 需要多长时间。
     */
    private ChronoUnit chronoUnit;
    /**
     * Amount of chronoUnit to wait; together they set the deadline in assemble.
     */
    private long number;

    /**
     * 当前线程。
     */
    private Thread thread;

    /**
     * {@link #init}是申请后且还没有标为已使用的缓存。
     * {@link #use}是已经被使用的缓冲。
     */
    private LinkedList<ByteBuffer> init;
    /**
     * Buffers already handed out by get, kept so the pool can reclaim them along with the unused
     * ones.
     */
    private LinkedList<ByteBuffer> use;

    /**
     * 判断是否已分配资源或已超时。
     */
    private boolean die;

    public ByteBufferBox(int need, ChronoUnit chronoUnit, long number, Thread thread) {
        this.need = need;
        this.chronoUnit = chronoUnit;
        this.number = number;
        this.thread = thread;

        init = new LinkedList<>();
        use = new LinkedList<>();

        die = false;
    }

    public int getNeed() {
        return need;
    }

    /**
     * Returns the list itself, which the pool appends to directly.
     */
    public LinkedList<ByteBuffer> getInit() {
        return init;
    }

    public LinkedList<ByteBuffer> getUse() {
        return use;
    }

    public ChronoUnit getChronoUnit() {
        return chronoUnit;
    }

    public long getNumber() {
        return number;
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isDie() {
        return die;
    }

    public void setDie(boolean die) {
        this.die = die;
    }

    /**
     * 提供了一个简单的获取业务，将{@link #init}中的第一个资源标识为已使用并返回。
     */
    public ByteBuffer get() {
        // Throws NoSuchElementException when init is empty, so callers check hasGet first.
        use.addLast(init.removeFirst());
        return use.getLast();
    }

    /**
     * 判断{@link #init}中是否还有资源。
     */
    public boolean hasGet() {
        return !init.isEmpty();
    }

}
