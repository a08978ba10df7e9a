package tracing.context;

import s6.j_2;
import s6.k_2;
import s6.o_2;

public class OpenCensusContextManager implements k_2 {
    public OpenCensusContextManager() {
    }

    @Override
    public j_2 a(j_2 context, o_2 span) {
        return wrap(SpanKeys.withSpan(unwrap(context), span));
    }

    @Override
    public j_2 b() {
        return wrap(o6.a_2.l());
    }

    @Override
    public o_2 c(j_2 context) {
        return SpanKeys.getSpan(unwrap(context));
    }

    public static o6.a_2 unwrap(j_2 context) {
        return ((OpenCensusContext)context).getDelegate();
    }

    public static j_2 wrap(o6.a_2 context) {
        return new OpenCensusContext(context);
    }
}
