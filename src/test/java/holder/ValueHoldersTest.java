/*
 * Checks that a holder keeps whatever value was last set, of any type, including null.
 */
package holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValueHoldersTest {
    @Test
    public void holderKeepsTheValueSet() {
        ValueHolder holder = ValueHolders.of("first");
        assertEquals("first", holder.getValue());
        // The value changes type from a string to an integer in the same holder.
        holder.setValue(42);
        assertEquals(42, holder.getValue());
        holder.setValue(null);
        assertNull(holder.getValue());
        assertNull(ValueHolders.of(null).getValue());
    }
}
