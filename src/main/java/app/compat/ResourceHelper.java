/*
 * Resolves a color state list or a drawable from a resource id by delegating to ContextCompat and
 * to AppCompat's shared ResourceManagerInternal instance; it keeps no state of its own.
 */
package app.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/** Resource lookups through the AndroidX helpers. */
public abstract class ResourceHelper {

    public static ColorStateList getColorStateList(Context ctx, int colorResId) {
        return ContextCompat.getColorStateList(ctx, colorResId);
    }

    public static Drawable getDrawable(Context ctx, int drawableResId) {
        return ResourceManagerInternal.get().getDrawable(ctx, drawableResId);
    }
}
