/*
 * Binds an asynchronous server socket, passes accepted connections to Receive, and delivers
 * decoded results either to an Execute callback or to threads waiting in getResult. Waiting
 * threads are queued in blockQueue and results in results. A monitor thread pairs the oldest
 * parked waiter with the oldest result, stores the result in the waiter's park blocker, a
 * Temporarily, and interrupts the waiter to wake it. Receive checks getExecute for each
 * connection, so a callback set later affects only results decoded after that.
 */
package priv.luzhao.net.server.core;

import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import priv.luzhao.net.context.OvertimeException;
import priv.luzhao.net.util.Temporarily;

public class Server {
    /**
     * Size of Receive's header-buffer list and the threshold for starting the next accept early.
     */
    private int maxConnect;
    private int port;
    private String host;
    private Execute execute;
    private AsynchronousServerSocketChannel serverSocketChannel;
    /**
     * Results waiting for a getResult caller; changed under lock.
     */
    private LinkedList<ResultServer> results;
    /**
     * Threads in getResult, oldest first; changed under lockAdd.
     */
    private LinkedList<Thread> blockQueue;
    private Object lock;
    private Object lockAdd;
    private Object lockRemove;
    private Thread monitorThread;

    public Server(int maxConnect, int port) {
        // A null host binds the wildcard address on the given port.
        this(maxConnect, null, port);
    }

    public Server(int maxConnect, String host, int port) {
        this.maxConnect = maxConnect;
        this.port = port;
        this.host = host;
        results = new LinkedList<>();
        blockQueue = new LinkedList<>();
        lock = new Object();
        lockAdd = new Object();
        lockRemove = new Object();
    }

    public Server start() {
        try {
            this.serverSocketChannel = AsynchronousServerSocketChannel.open();
            if (host != null)
                serverSocketChannel.bind(new InetSocketAddress(host, port));
            else
                serverSocketChannel.bind(new InetSocketAddress(port));
            // The monitor is started before the first accept so it exists before any connection
            // can queue a result.
            initMonitor();
            serverSocketChannel.accept(null,new Receive(this));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Execute getExecute() {
        return execute;
    }

    public Server setExecute(Execute execute) {
        this.execute = execute;
        return this;
    }

    /**
    * Waits for a result; the monitor thread hands it over through the park blocker
    * and wakes the caller by interrupting it.
    **/
    public ResultServer getResult(ChronoUnit chronoUnit, long number) throws OvertimeException {
            // Queues the caller, then unparks the monitor so it checks at once instead of waiting
            // out its 30-second park.
            addBlockQueue(Thread.currentThread());
            LockSupport.unpark(monitorThread);
            // Passed as the park blocker, so the monitor can reach it through getBlocker only
            // while this thread is inside parkNanos.
            Temporarily<ResultServer> temporarily = new Temporarily<>();
            // A wakeup without the monitor's interrupt parks again until the deadline.
            long deadline = System.nanoTime() + TimeUnit.of(chronoUnit).toNanos(number);
            while (! Thread.currentThread().isInterrupted() && deadline - System.nanoTime() > 0) {
                LockSupport.parkNanos(temporarily, deadline - System.nanoTime());
            }
            // Holding lockAdd means the monitor cannot be partway through a handover, so the
            // interrupt flag alone shows whether a result was set; Thread.interrupted also clears
            // the flag.
            synchronized (lockAdd) {
                if (Thread.interrupted()) {
                    return temporarily.get();
                }else {
                    // On timeout the caller removes itself so the monitor never hands a result to
                    // a thread that has stopped waiting.
                    removeBlockQueue(Thread.currentThread());
                    throw new OvertimeException();
                }
            }
    }

    public int getMaxConnect() {
        return this.maxConnect;
    }

    protected AsynchronousServerSocketChannel getServerSocketChannel() {
        return this.serverSocketChannel;
    }

    protected void addResult(ResultServer result) {
        synchronized (lock) {
            results.addLast(result);
            // Wakes the monitor so the new result is paired without waiting out its park.
            LockSupport.unpark(monitorThread);
        }
    }

    private void initMonitor() {
        monitorThread = new Thread(() -> {
            Thread thread = null;
            for (;;) {
                // Idles for up to 30 seconds while either side is empty; getResult and addResult
                // unpark it sooner.
                if (results.isEmpty() || blockQueue.isEmpty()) {
                    LockSupport.parkNanos(TimeUnit.of(ChronoUnit.SECONDS).toNanos(30));
                }else {
                    synchronized (lockAdd) {
                        try {
                            thread = blockQueue.getFirst();
                        }catch (NoSuchElementException e) {
                            continue;
                        }
                        // Hands over only to a caller already parked on its Temporarily; otherwise it stays queued.
                        Temporarily temporarily = (Temporarily)LockSupport.getBlocker(thread);
                        if (temporarily == null) {
                            continue;
                        }
                        blockQueue.removeFirst();
                        synchronized (lock) {
                            // The result is removed under lock because addResult appends to the
                            // same list concurrently.
                            temporarily.set(results.removeFirst());
                        }
                        // The interrupt both ends the waiter's parkNanos and tells getResult that
                        // its Temporarily holds a result.
                        thread.interrupt();
                    }
                }
            }
        });
        monitorThread.start();
    }

    private void addBlockQueue(Thread thread) {
        synchronized (lockAdd) {
            blockQueue.addLast(thread);
        }
    }

    private void removeBlockQueue(Thread thread) {
        try {
            // Any exception from the removal is ignored.
            blockQueue.removeFirstOccurrence(thread);
        } catch (Exception e) {}
    }
}
