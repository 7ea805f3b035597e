/*
 * Tests the result encoding and addSuppressed: a success is the bare value, and a failure is a
 * Result.Failure compared and hashed through the exception it wraps. Since Throwable keeps
 * identity equality, two exceptions with the same message give unequal failures.
 */
package app.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: on Android, Kotlin's addSuppressed reads android.os.Build. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    @Test
    public void aValueIsItselfAndAFailureWrapsItsException() {
        Object v = Result.of("rom");
        assertSame("rom", v);
        assertFalse(Result.isFailure(v));
        IllegalStateException e = new IllegalStateException("cut");
        Object f = ResultKt.createFailure(e);
        assertTrue(Result.isFailure(f));
        // A bare exception is not a failure; only the Failure wrapper counts.
        assertFalse(Result.isFailure(e));
        assertEquals(new Result.Failure(e), f);
        // The failure hashes exactly as its exception does.
        assertEquals(e.hashCode(), f.hashCode());
        assertNotEquals(new Result.Failure(new IllegalStateException("cut")), f);
        assertEquals("Failure(java.lang.IllegalStateException: cut)", f.toString());
    }

    @Test
    public void addSuppressedAttachesAnotherThrowableButNeverItself() {
        Exception e = new Exception("first"), x = new Exception("second");
        ExceptionsKt.addSuppressed(e, x);
        // Java's own Throwable.addSuppressed throws IllegalArgumentException for self-suppression;
        // here the call must be ignored and leave only x.
        ExceptionsKt.addSuppressed(e, e);
        assertArrayEquals(new Throwable[]{x}, e.getSuppressed());
    }
}
