package e0;

/**
 * Keeps the key given at construction; every other operation is passed to static helpers with this
 * element.
 */
public abstract class a_2 implements e_2.b_2 {
    private final e_2.c_2 key;

    public a_2(e_2.c_2 key) {
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, i0.b_2 operation) {
        return (R) e_2.b_2.a_2.a(this, initial, operation);
    }

    @Override
    public <E extends e_2.b_2> E get(e_2.c_2 key) {
        return (E) e_2.b_2.a_2.b(this, key);
    }

    @Override
    public e_2.c_2 getKey() {
        return key;
    }

    @Override
    public e_2 minusKey(e_2.c_2 key) {
        return e_2.b_2.a_2.c(this, key);
    }

    public e_2 plus(e_2 context) {
        return e_2.b_2.a_2.d(this, context);
    }
}
