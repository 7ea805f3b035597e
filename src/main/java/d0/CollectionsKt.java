/*
 * Wraps one given element in an immutable, fixed-size list of length one.
 */
package d0;

import java.util.Collections;
import java.util.List;

abstract class CollectionsKt {
    public static final List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
