/*
 * Callback that receives each decoded ResultServer instead of it being queued.
 */
package priv.luzhao.net.server.core;

@FunctionalInterface
public interface Execute {
    void get(ResultServer result);
}
