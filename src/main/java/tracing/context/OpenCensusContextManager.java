/*
 * Implements ContextManager over gRPC contexts: each handle is unwrapped to an io.grpc.Context,
 * the span is read or stored through SpanKeys, and the result is wrapped back into an
 * OpenCensusContext.
 */
package tracing.context;

import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

public class OpenCensusContextManager implements ContextManager {
    public OpenCensusContextManager() {
    }

    @Override
    public ContextHandle withValue(ContextHandle context, Span span) {
        return wrap(SpanKeys.withSpan(unwrap(context), span));
    }

    @Override
    public ContextHandle currentContext() {
        // Each call creates a new wrapper, so two handles for the same gRPC context are distinct
        // objects.
        return wrap(io.grpc.Context.current());
    }

    @Override
    public Span getValue(ContextHandle context) {
        return SpanKeys.getSpan(unwrap(context));
    }

    public static io.grpc.Context unwrap(ContextHandle context) {
        // Every handle given to this manager must be an OpenCensusContext; any other handle fails
        // the cast.
        return ((OpenCensusContext)context).getDelegate();
    }

    public static ContextHandle wrap(io.grpc.Context context) {
        return new OpenCensusContext(context);
    }
}
