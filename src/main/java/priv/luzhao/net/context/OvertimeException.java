/*
 * Checked exception thrown when a wait for a result passes its deadline; getMessage returns null
 * after the no-argument constructor.
 */
package priv.luzhao.net.context;

public class OvertimeException extends Exception {
    private String message;

    public OvertimeException() {
    }

    public OvertimeException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
