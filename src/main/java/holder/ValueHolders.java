package holder;

import x7.b0_2;

public abstract class ValueHolders {
    public static final b0_2 NONE;
    public static final b0_2 PENDING;

    public static final ValueHolder of(Object value){
        return new b_2(value == null ? w7.c_2.a : value);
    }

    static {
        NONE = new b0_2("NONE");
        PENDING = new b0_2("PENDING");
    }
}
