/*
 * Creates ValueHolder instances backed by StateFlowImpl and defines the NONE and PENDING marker
 * symbols.
 */
package holder;

import kotlinx.coroutines.internal.Symbol;

public abstract class ValueHolders {
    public static final Symbol NONE;
    public static final Symbol PENDING;

    public static final ValueHolder of(Object value){
        // A null value is replaced by the coroutines NULL surrogate, so the initial value is never
        // a raw null.
        return new StateFlowImpl(value == null ? kotlinx.coroutines.flow.internal.NullSurrogateKt.NULL : value);
    }

    static {
        NONE = new Symbol("NONE");
        PENDING = new Symbol("PENDING");
    }
}
