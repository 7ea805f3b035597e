package com.prirodor.firered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WearGameActivityTest {
    @Test
    public void buildsWithTheAppsResourcesAndTheEngineSurface() throws Exception {
        Activity a = Robolectric.buildActivity(WearGameActivity.class).setup().get();
        assertEquals(R.style.WearGameTheme, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        assertEquals("FireRed", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
        assertSame(SDLActivity.mSurface, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }
}
