/*
 * Adapts an io.grpc.Context to the OpenCensus ContextHandle interface by delegation; attach wraps
 * the previous context that gRPC returns, which detach later unwraps.
 */
package tracing.context;

import io.opencensus.trace.ContextHandle;

public class OpenCensusContext implements ContextHandle {
    public final io.grpc.Context delegate;

    public OpenCensusContext(io.grpc.Context delegate) {
        this.delegate = delegate;
    }

    @Override
    public ContextHandle attach() {
        return new OpenCensusContext(this.delegate.attach());
    }

    @Override
    public void detach(ContextHandle context) {
        // The argument must be an OpenCensusContext, normally the one returned by attach, or the
        // cast throws ClassCastException.
        this.delegate.detach(((OpenCensusContext)context).delegate);
    }

    public io.grpc.Context getDelegate() {
        return this.delegate;
    }
}
