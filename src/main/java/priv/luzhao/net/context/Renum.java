/*
 * Payload types with their protocol codes, 1 for TEXT and 2 for FILE.
 */
package priv.luzhao.net.context;

public enum Renum{
    TEXT(1), FILE(2);
    private Renum(int value) {
        this.value = value;
    }
    private int value;

    public int getValue() {
        return value;
    }
}
