package tracing.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import s6.j_2;
import s6.k_2;
import s6.o_2;

public abstract class ContextFacade {
    public static final Logger logger;
    public static final k_2 contextManager;

    public static j_2 current() {
        return contextManager.b();
    }

    public static o_2 getSpan(j_2 context) {
        return contextManager.c(context);
    }

    public static j_2 withSpan(j_2 context, o_2 span) {
        return contextManager.a(context, span);
    }

    // Uses the OpenTelemetry shim when it is on the classpath, else the local implementation.
    public static k_2 loadContextManager(ClassLoader loader) {
        try {
            return (k_2)r6.a_2.a(Class.forName("io.opentelemetry.opencensusshim.OpenTelemetryContextManager", true, loader), k_2.class);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.", e);
            return new OpenCensusContextManager();
        }
    }

    static {
        logger = Logger.getLogger(ContextFacade.class.getName());
        contextManager = loadContextManager(k_2.class.getClassLoader());
    }
}
