package priv.luzhao.net.server.pool;

import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * 作用方: 服务器。
 * <p>
 * 角色: 自己决定，该类的作用面最广，有可能会导致直接内存的溢出。
 *
 */
public class ByteBufferPool {

    /**
     * 最开始设置的直接内存缓冲区对象池标准大小为{@link #standardCapacity}{@link #standardUnit}。
     *
     * {@link #assignCapacity}{@link #assignUnit}代表整个缓冲区对象池中每一个{@link ByteBuffer#capacity()}应该是
     * {@link #assignCapacity}{@link #assignUnit}。
     *
     * 以上几个字段可以在调用构造函数{@link #ByteBufferPool(long, SaveUnit, long, SaveUnit, int, SaveUnit)}时进行设置，也可以使用
     * {@link #ByteBufferPool(long, SaveUnit, long, SaveUnit)}，默认设置{@link #assignCapacity}为{@code 1024}，
     * {@link #assignUnit}为{@link SaveUnit#B}。
     */
    private long standardCapacity;
    private SaveUnit standardUnit;
    private long maxCapacity;
    private SaveUnit maxUnit;
    private int assignCapacity;
    private SaveUnit assignUnit;

    /**
     * 用于同步队列操作的对象锁，{@link #lockUseQueue}守护{@link #useQueue}，{@link #lockBlockQueue}守护{@link #blockQueue}。
     */
    private Object lockUseQueue;
    private Object lockBlockQueue;

    /**
     * 可用的缓冲资源，所有从{@link #assemble(ByteBufferBox)}方法申请的资源直接从这里取。
     */
    private LinkedList<ByteBuffer> byteBuffersPool;

    /**
     * 请求方的{@link ByteBufferBox}会先存入到该队列中，等待{@link #monitorThread}分配资源。
     */
    private LinkedList<ByteBufferBox> blockQueue;

    /**
     * 当使用{@link #retrieve(ByteBufferBox)}方法释放资源时，会先将{@link ByteBufferBox}存到这个队列中，使得{@link #monitorThread}去真正地释放资源。
     */
    private LinkedList<ByteBufferBox> useQueue;

    /**
     * 功能线程，这个线程主要负责处理上面两个链表。详细见{@link #monitor()}。
     */
    private Thread monitorThread;

    public ByteBufferPool(long standardCapacity, SaveUnit standardUnit, long maxCapacity, SaveUnit maxUnit) {
        this(standardCapacity, standardUnit, maxCapacity, maxUnit, 1024, SaveUnit.B);
    }

    public ByteBufferPool(long standardCapacity, SaveUnit standardUnit, long maxCapacity, SaveUnit maxUnit, int assignCapacity, SaveUnit assignUnit) {
        this.standardCapacity = standardCapacity;
        this.standardUnit = standardUnit;
        this.maxCapacity = maxCapacity;
        this.maxUnit = maxUnit;
        this.assignCapacity = assignCapacity;
        this.assignUnit = assignUnit;

        init();
    }

    /**
     * 提交申请的资源，如果申请成功返回{@code true}，并且{@link ByteBufferBox#getNeed()}个容量为{@link #assignCapacity}*{@link #assignUnit}的{@link ByteBuffer}放入
     * {@link ByteBufferBox#getInit()}列表当中。
     * <p>
     * 如果返回{@code false}说明在请求方{@link ByteBufferBox}携带的等待时长内没有申请到资源。
     */
    public boolean assemble(ByteBufferBox box) {
        // The box is queued before the monitor thread is woken, so the monitor finds it on its
        // next pass.
        synchronized (lockBlockQueue) {
            blockQueue.addLast(box);
        }

        LockSupport.unpark(monitorThread);

        // This waits for the box's own limit, for example SECONDS and 5 give 5,000,000,000 ns.
        // A wakeup without the monitor's interrupt parks again until that deadline.
        long deadline = System.nanoTime() + TimeUnit.of(box.getChronoUnit()).toNanos(box.getNumber());
        while (! Thread.currentThread().isInterrupted() && deadline - System.nanoTime() > 0) {
            LockSupport.parkNanos(deadline - System.nanoTime());
        }

        // Assignment is signalled only by interrupting this thread. Thread.interrupted() also
        // clears the flag, so it does not disturb later blocking calls.
        synchronized (lockBlockQueue) {
            if (Thread.interrupted()) {
                return true;
            }

            // Marking the box lets the monitor thread drop it from blockQueue on its next pass.
            box.setDie(true);
        }

        return false;
    }

    /**
     * 释放资源，将{@link ByteBufferBox}放入{@link #useQueue}，由{@link #monitorThread}把{@link ByteBufferBox#getInit()}与{@link ByteBufferBox#getUse()}的所有资源清除后重新存入{@link #byteBuffersPool}。
     */
    public void retrieve(ByteBufferBox box) {
        synchronized (lockUseQueue) {
            useQueue.addLast(box);
            LockSupport.unpark(monitorThread);
        }
    }

    public int size() {
        return byteBuffersPool.size();
    }

    public int getAssignCapacity() {
        return assignCapacity;
    }

    public SaveUnit getAssignUnit() {
        return assignUnit;
    }

    /**
     * 初始化{@link ByteBufferPool}，按每块{@link #assignCapacity}*{@link #assignUnit}的大小，申请共{@link #standardCapacity}*{@link #standardUnit}的直接内存。
     */
    private void init() {
        // For example, 10 B with 1 B buffers gives 10 buffers. Any remainder smaller than one
        // buffer is not allocated.
        long standardBytes = standardCapacity * standardUnit.getValue();

        // assignCapacity × unit must fit in an int.
        int bufferSize = assignCapacity * (int) assignUnit.getValue();

        long count = standardBytes / bufferSize;

        byteBuffersPool = new LinkedList<>();
        for (int i = 0; i < count; i++) {
            byteBuffersPool.addLast(ByteBuffer.allocateDirect(bufferSize));
        }

        lockUseQueue = new Object();
        lockBlockQueue = new Object();

        monitor();
    }

    /**
     * 启动监控线程{@link #monitorThread}，当{@link #blockQueue}与{@link #useQueue}都为空时，就{@link LockSupport#parkNanos(long)}阻塞{@code 30}秒。
     * 否则依次执行{@link #threadRetrieve()}和{@link #threadAssemble()}方法。
     */
    private void monitor() {
        blockQueue = new LinkedList<>();
        useQueue = new LinkedList<>();

        // Only this thread moves buffers between byteBuffersPool and the boxes.
        monitorThread = new Thread(() -> {

            while (true) {
                if (blockQueue.isEmpty() && useQueue.isEmpty()) {
                    // This idles for up to 30 seconds. An unpark from assemble or retrieve wakes
                    // it sooner.
                    LockSupport.parkNanos(TimeUnit.of(ChronoUnit.SECONDS).toNanos(30L));
                } else {
                    try {
                        // Returned buffers are reclaimed first, so they can satisfy boxes waiting
                        // in the same pass.
                        synchronized (lockUseQueue) {
                            threadRetrieve();
                        }
                        synchronized (lockBlockQueue) {
                            threadAssemble();
                        }
                    } catch (Exception e) {
                        // The exception is logged and the loop continues, so the monitor thread
                        // never ends.
                        System.err.println("监控线程出错啦");
                        e.printStackTrace();
                    }
                }
            }

        });
        monitorThread.setDaemon(true);
        monitorThread.start();

    }

    /*
     * 在这个方法中，先设置局部变量{@link #blockQueue}的{@code Iterator}，为后续操作{@link #blockQueue}做准备，后续的所有操作都基于{@link #blockQueue}。
     * <p>
     * 1、取{@link ByteBufferBox}，如果当前{@link ByteBufferPool}中的资源大于等于{@link ByteBufferBox#need}，
     * 此时代表资源可分配了。将{@link ByteBufferPool#byteBuffersPool}中的{@link ByteBuffer}拿出来，
     * 执行{@link ByteBufferBox#init}.add(...)，这样就相当于这些{@link ByteBuffer}从{@link ByteBufferPool#byteBuffersPool}转移到了
     * {@link ByteBufferBox#init}中，最后中断{@link ByteBufferBox#thread}线程，让它开始取{@link ByteBuffer}使用。并且修改
     * {@link ByteBufferBox#die}，让遍历{@link #blockQueue}的线程将已经分配完或已超时的{@link ByteBufferBox}进行移除。
     * <p>
     */
    private void threadAssemble() {
        if (blockQueue.isEmpty()) {
            return;
        }

        Iterator<ByteBufferBox> it = blockQueue.iterator();
        ByteBufferBox box = null;

        while (it.hasNext()) {
            box = it.next();
            // Boxes are checked in queue order. A box too large for the free buffers is skipped,
            // while later smaller ones can still be served. A box marked die is never served.
            if (! box.isDie() && box.getNeed() <= byteBuffersPool.size()) {
                for (int i = 0; i < box.getNeed(); i++) {
                    box.getInit().addLast(byteBuffersPool.removeFirst());
                }

                box.getThread().interrupt();

                box.setDie(true);
            }

            // This removes both boxes served just now and boxes already marked by a timed-out
            // assemble.
            if (box.isDie()) {
                it.remove();
            }
        }
    }

    /*
     * 在这个方法中，先设置局部变量{@link #useQueue}的{@code Iterator}，为后续操作{@link #useQueue}做准备，后续的所有操作都基于{@link #useQueue}。
     * <p>
     * 1、从链表中取出{@link ByteBufferBox}，并清除其中包含的所有{@link ByteBuffer}的所有数据，然后重新的全部放入到{@link ByteBufferPool#byteBuffersPool}队列中
     */

    private void threadRetrieve() {
        if (useQueue.isEmpty()) {
            return;
        }

        Iterator<ByteBufferBox> it = useQueue.iterator();
        ByteBufferBox box = null;

        LinkedList<ByteBuffer> list = null;
        Iterator<ByteBuffer> itb = null;
        while (it.hasNext()) {
            box = it.next();

            itb = box.getInit().iterator();
            while (itb.hasNext()) {
                // clear() resets position and limit only, not the contents.
                byteBuffersPool.addLast(itb.next().clear());
                itb.remove();
            }

            itb = box.getUse().iterator();
            while (itb.hasNext()) {
                byteBuffersPool.addLast(itb.next().clear());
                itb.remove();
            }

            // The box leaves useQueue only after both of its lists have been emptied.
            it.remove();
        }
    }

}
