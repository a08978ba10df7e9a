/*
 * An abstract base that extends the coroutines AbstractSharedFlow and adds no members.
 */
package holder;

public abstract class ValueHolderBase extends kotlinx.coroutines.flow.internal.AbstractSharedFlow {

}
