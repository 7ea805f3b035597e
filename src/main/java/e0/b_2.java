package e0;

public abstract class b_2 implements e_2.c_2 {
    private final i0.a_2 a_4;
    private final e_2.c_2 b;

    public b_2(e_2.c_2 baseKey, i0.a_2 safeCast) {
        a_4 = safeCast;
        // A key built on another such key shares that key's base key.
        b = baseKey instanceof b_2 ? ((b_2) baseKey).b : baseKey;
    }

    public final boolean a(e_2.c_2 key) {
        // True for this key itself or for the shared base key.
        return key == this || b == key;
    }

    /**
     * The cast is carried out by the safeCast object given to the constructor.
     */
    public final e_2.b_2 b(e_2.b_2 element) {
        return (e_2.b_2) a_4.b(element);
    }
}
