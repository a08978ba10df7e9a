/*
 * A checked exception that names the failed file in its message and keeps the underlying IO or
 * JSON error as its cause.
 */
package twf;

/**
 * A page file (.twf) that can't be read or written.
 */
public class TwfException extends Exception {
    public TwfException(String message, Throwable cause) {
        super(message, cause);
    }
}
