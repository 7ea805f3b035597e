package d0;

import java.util.Collections;
import java.util.List;

abstract class g_2 {
    /**
     * Returns an immutable one-element list; a null element is allowed.
     */
    public static final List a(Object element) {
        List list = Collections.singletonList(element);
        return list;
    }
}
