/*
 * Byte multipliers for pool sizes, from 1 for B up to 2^30 for GB.
 */
package priv.luzhao.net.server.pool;

public enum SaveUnit {

    B(1), K(1024),

    MB(1 << 20),

    GB(1 << 30);

    private long value;

    private SaveUnit(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

}
