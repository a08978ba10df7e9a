package holder;

public abstract class ValueHolderBase extends w7.b_2 {

}
