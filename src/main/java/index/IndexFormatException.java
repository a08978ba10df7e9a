/*
 * read throws it when the bytes run out before the empty name that ends the list.
 */
package index;

/**
 * A folder index whose bytes do not end its list of names, as a truncated or foreign file does.
 */
public class IndexFormatException extends IndexException {
    public IndexFormatException(String message) {
        super(message);
    }
}
