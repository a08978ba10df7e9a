/*
 * Holds one value in a volatile field, so a value set on one thread is seen by the next read on
 * any other.
 */
package holder;

import kotlinx.coroutines.flow.internal.NullSurrogateKt;

/**
 * The holder that ValueHolders.of creates: keeps the last value set. A null value is stored as
 * the NULL surrogate and read back as null. It stands in for kotlinx.coroutines' StateFlowImpl,
 * which the library keeps private to its package and which is no ValueHolder.
 */
final class StateFlowImpl implements ValueHolder {
    private volatile Object value;

    StateFlowImpl(Object initial) {
        this.value = initial;
    }

    @Override
    public void setValue(Object value) {
        // The constructor stores its initial value unchanged; only setValue maps null to the
        // surrogate, and getValue maps it back either way.
        this.value = value == null ? NullSurrogateKt.NULL : value;
    }

    @Override
    public Object getValue() {
        Object current = value;
        return current == NullSurrogateKt.NULL ? null : current;
    }
}
