/*
 * Checked exception with a message and an optional cause, both passed to Exception.
 */
package vast;

public class VastException extends Exception {

    public VastException(String message) {
        super(message);
    }

    public VastException(String message, Throwable cause) {
        super(message, cause);
    }
}
