/*
 * Checks under Robolectric that ResourceHelper resolves the app's launcher drawable to a bitmap
 * and the launcher background colour to its default colour.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.prirodor.firered.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
    @Test
    public void looksUpTheAppsDrawableAndColour() {
        Context ctx = RuntimeEnvironment.getApplication();
        BitmapDrawable d = (BitmapDrawable) ResourceHelper.getDrawable(ctx, R.drawable.ic_launcher_firered);
        // getPixel returns an ARGB int, so the expected value carries full alpha 0xFF.
        assertEquals(0xFFD32F2F, d.getBitmap().getPixel(24, 24));
        assertEquals(0xFFC62828, ResourceHelper.getColorStateList(ctx, R.color.ic_launcher_background).getDefaultColor());
    }
}
