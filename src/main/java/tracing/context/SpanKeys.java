/*
 * Stores and reads the span in a gRPC Context under one shared key.
 */
package tracing.context;

import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

public abstract class SpanKeys {
    public static final io.grpc.Context.Key<Span> spanKey = io.grpc.Context.key("opencensus-trace-span-key");

    public static Span getSpan(io.grpc.Context context) {
        Span span = spanKey.get(io.opencensus.internal.Utils.checkNotNull(context, "context"));
        // A context with no span yields BlankSpan.INSTANCE, so callers never receive null from
        // this method.
        return span == null ? BlankSpan.INSTANCE : span;
    }

    public static io.grpc.Context withSpan(io.grpc.Context context, Span value) {
        return io.opencensus.internal.Utils.checkNotNull(context, "context").withValue(spanKey, value);
    }
}
