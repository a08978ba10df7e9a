package tracing.context;

import s6.i_2;
import s6.o_2;

public abstract class SpanKeys {
    public static final o6.a_2.b_2 spanKey = o6.a_2.q("opencensus-trace-span-key");

    public static o_2 getSpan(o6.a_2 context) {
        o_2 span = (o_2)spanKey.a((o6.a_2)r6.b_2.b(context, "context"));
        return span == null ? i_2.e : span;
    }

    public static o6.a_2 withSpan(o6.a_2 context, o_2 value) {
        return ((o6.a_2)r6.b_2.b(context, "context")).w(spanKey, value);
    }
}
