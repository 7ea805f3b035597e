package e0;

import java.io.Serializable;

/** The empty context: it holds no elements. */
public final class f_2 implements e_2, Serializable {
    /**
     * The one shared instance; the private constructor allows no others.
     */
    public static final f_2 d = new f_2();

    private f_2() {}

    @Override
    public Object fold(Object initial, i0.b_2 operation) {
        // With no elements, fold returns initial unchanged.
        return initial;
    }

    @Override
    public e_2.b_2 get(e_2.c_2 key) {
        return null;
    }

    @Override
    public int hashCode() {
        // Every empty context hashes to 0.
        return 0;
    }

    @Override
    public e_2 minusKey(e_2.c_2 key) {
        // There is nothing to remove, so the context itself is returned.
        return this;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
