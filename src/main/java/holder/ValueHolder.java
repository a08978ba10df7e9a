/*
 * Declares a minimal get and set contract for one mutable value.
 */
package holder;

public interface ValueHolder {
    void setValue(Object value);
    Object getValue();
}
