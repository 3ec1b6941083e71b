/*
 * Holds one value in a volatile field, so a value one thread sets is visible to another thread's
 * get.
 */
package priv.luzhao.net.util;

/**
 * 临时存放一个值，等待线程把它作为阻塞对象，由另一线程放入值后再取出。
 */
public class Temporarily<T>
{
    private volatile T value;

    public T get()
    {
        return value;
    }

    public void set(T value)
    {
        this.value = value;
    }
}
