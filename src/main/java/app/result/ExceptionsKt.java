package app.result;

abstract class ExceptionsKt {
    // Attaches exception to e as suppressed, unless both are the same object.
    public static void addSuppressed(Throwable e, Throwable exception) {
        j0.d_2.e(e, "<this>");
        j0.d_2.e(exception, "exception");
        // Throwable rejects a throwable suppressing itself, hence the identity check.
        if (e != exception) {
            f0.b_2.a.a(e, exception);
        }
    }
}
