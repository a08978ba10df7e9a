/*
 * Catching it also catches IndexFormatException, which extends it.
 */
package index;

/**
 * A folder index (.index.twd) that cannot be created or written.
 */
public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
