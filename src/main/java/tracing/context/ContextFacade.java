/*
 * Gives static access for reading the span carried by a context and for deriving a context that
 * carries a given span. A single ContextManager is chosen once, in the static initializer: the
 * OpenTelemetry shim if its class loads, otherwise OpenCensusContextManager working on gRPC
 * contexts. current, getSpan and withSpan all delegate to that manager.
 */
package tracing.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.ContextManager;
import io.opencensus.trace.Span;

public abstract class ContextFacade {
    public static final Logger logger;
    public static final ContextManager contextManager;

    public static ContextHandle current() {
        return contextManager.currentContext();
    }

    public static Span getSpan(ContextHandle context) {
        return contextManager.getValue(context);
    }

    public static ContextHandle withSpan(ContextHandle context, Span span) {
        return contextManager.withValue(context, span);
    }

    // Uses the OpenTelemetry shim when it is on the classpath, else the local implementation.
    public static ContextManager loadContextManager(ClassLoader loader) {
        try {
            // Only a missing shim class leads to the fallback; other errors are not caught here.
            return io.opencensus.internal.Provider.createInstance(Class.forName("io.opentelemetry.opencensusshim.OpenTelemetryContextManager", true, loader), ContextManager.class);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.", e);
            return new OpenCensusContextManager();
        }
    }

    static {
        // logger is assigned first because loadContextManager uses it when the shim class is
        // missing.
        logger = Logger.getLogger(ContextFacade.class.getName());
        contextManager = loadContextManager(ContextManager.class.getClassLoader());
    }
}
