package tracing.context;

import s6.j_2;

public class OpenCensusContext implements j_2 {
    public final o6.a_2 delegate;

    public OpenCensusContext(o6.a_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public j_2 a() {
        return new OpenCensusContext(this.delegate.a());
    }

    @Override
    public void b(j_2 context) {
        OpenCensusContext.this.delegate.n(((OpenCensusContext)context).delegate);
    }

    public o6.a_2 getDelegate() {
        return this.delegate;
    }
}
