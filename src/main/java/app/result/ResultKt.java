/*
 * Wraps a non-null exception in Result.Failure, the form Result.isFailure recognizes.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }
}
