/*
 * Encodes an outcome as Kotlin does: a success is the raw value and a failure is wrapped in
 * Failure, so isFailure tells the two apart with a single instanceof test. Failure equality and
 * hashing go through its exception.
 */
package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Result implements Serializable {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object other) {
            // Intrinsics.areEqual defers to the exception's own equals, so two distinct exception
            // objects match only if that equals says they do.
            return (other instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) other).exception);
        }

        @Override
        public int hashCode() {
            return this.exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    // A successful value is held as itself.
    public static Object of(Object value) {
        // A Failure passed in comes back unchanged, so isFailure would then report it as a
        // failure.
        return value;
    }

    public static final boolean isFailure(Object value) {
        return value instanceof Failure;
    }
}
