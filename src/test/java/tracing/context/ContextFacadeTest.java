/*
 * Checks that ContextFacade stores a span in a context handle and reads it back, both from the
 * handle withSpan returns and from the current context while that handle is attached. A context
 * without a span must yield BlankSpan.INSTANCE, and detaching with the handle attach returned must
 * restore it.
 */
package tracing.context;

import static org.junit.Assert.assertSame;

import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.ContextHandle;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Annotation;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.Link;

import java.util.Map;

import org.junit.Test;

public class ContextFacadeTest {
    /**
     * A span that does nothing, with an invalid context, so that assertSame can tell this instance
     * apart from BlankSpan.
     */
    private static final class TestSpan extends Span {
        TestSpan() {
            super(SpanContext.INVALID, null);
        }
        @Override public void addAnnotation(String d, Map<String, AttributeValue> a) { }
        @Override public void addAnnotation(Annotation a) { }
        @Override public void addLink(Link l) { }
        @Override public void end(EndSpanOptions o) { }
    }

    @Test
    public void spanPutIntoAContextIsReadBack() {
        ContextHandle current = ContextFacade.current();
        assertSame(BlankSpan.INSTANCE, ContextFacade.getSpan(current));

        Span span = new TestSpan();
        // withSpan returns a new handle and leaves current unchanged, as the later check on
        // current shows.
        ContextHandle withSpan = ContextFacade.withSpan(current, span);
        assertSame(span, ContextFacade.getSpan(withSpan));

        ContextHandle previous = withSpan.attach();
        try {
            assertSame(span, ContextFacade.getSpan(ContextFacade.current()));
        } finally {
            // detach sits in finally so that a failed assertion cannot leave the span attached for
            // later tests.
            withSpan.detach(previous);
        }
        assertSame(BlankSpan.INSTANCE, ContextFacade.getSpan(ContextFacade.current()));
    }
}
