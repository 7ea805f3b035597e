package app.result;

public abstract class ResultKt {
    /**
     * The returned Failure, not the exception itself, is what isFailure recognizes.
     */
    public static final Object createFailure(Throwable exception) {
        j0.d_2.e(exception, "exception");
        return new Result.Failure(exception);
    }
}
