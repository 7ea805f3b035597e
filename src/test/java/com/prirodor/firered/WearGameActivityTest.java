/*
 * Runs WearGameActivity under Robolectric and checks it only through side effects: its manifest
 * entries and resources, the launch links and key and mouse calls logged under the LOVE and SDL
 * tags, a viewport file in the external files dir, and whether destroying it kills the process.
 * Each test builds a fresh activity and reads logs in the order they were written.
 */
package com.prirodor.firered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WearGameActivityTest {
    /**
     * Keeps only the message text for one tag, in the order logged, so a whole sequence can be
     * compared with List.of.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * setup() drives the activity through create, start and resume, so the engine surface is
     * already the content view when a test begins.
     */
    private static WearGameActivity start() {
        return Robolectric.buildActivity(WearGameActivity.class).setup().get();
    }

    @Test
    public void buildsWithTheAppsResourcesAndTheEngineSurface() throws Exception {
        WearGameActivity a = start();
        assertEquals(R.style.WearGameTheme, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        assertEquals("FireRed", a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertEquals(R.mipmap.ic_launcher, a.getApplicationInfo().icon);
        assertEquals(SDLActivity.mSurface, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void launchSeedsTheLinkBeforeTheEngineAndStartsTheInbox() throws Exception {
        // After WatchStart.host(), WatchStart.await on the external files dir, with a 5000 ms
        // limit, must return text containing state=idle.
        WatchStart.host();
        WearGameActivity a = start();
        // With no intent data the activity still launches with the firered link, logged exactly
        // once before anything else under LOVE.
        assertEquals(List.of("launch gen1recomp++://launch?game=firered"), logs("LOVE"));
        assertTrue(WatchStart.await(a.getExternalFilesDir(null), "state=idle", 5000).contains("state=idle"));
        // Clearing the log isolates the second launch, whose own ACTION_VIEW link must reach the
        // engine in place of the default one.
        ShadowLog.clear();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gen1recomp++://launch?game=other"));
        Robolectric.buildActivity(WearGameActivity.class, link).setup();
        assertEquals(List.of("launch gen1recomp++://launch?game=other"), logs("LOVE"));
    }

    @Test
    public void viewportFileHoldsTheSurfaceRectAndTheDisplaySize() throws Exception {
        WearGameActivity a = start();
        shadowOf(Looper.getMainLooper()).idle();
        View s = SDLActivity.mSurface;
        int[] at = new int[2];
        s.getLocationOnScreen(at);
        DisplayMetrics m = new DisplayMetrics();
        a.getDisplay().getRealMetrics(m);
        assertTrue(s.getWidth() > 0);
        // Expected content: surface x, y, width and height, then the real display width and
        // height, comma separated, with one trailing newline.
        String line = at[0] + "," + at[1] + "," + s.getWidth() + "," + s.getHeight() + "," + m.widthPixels + "," + m.heightPixels;
        File f = new File(a.getExternalFilesDir(null), "watch_viewport.txt");
        assertEquals(line + "\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    public void backKeyGoesToTheGameOnceAndNeverFinishes() {
        WearGameActivity a = start();
        // A press, a repeat with count 1 and a release are all consumed, yet only one keyDown and
        // one keyUp reach the engine, as keycode 160, and the activity keeps running.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("keyDown 160", "keyUp 160"), logs("SDL"));
        assertFalse(a.isFinishing());
    }

    /**
     * One-pointer ACTION_SCROLL event carrying v on AXIS_SCROLL from the given source.
     */
    private static MotionEvent scroll(float v, int source) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_SCROLL, v);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void crownTravelBecomesWheelStepsWithTheRestCarriedOver() {
        WearGameActivity a = start();
        // Travel accumulates: 0.4 three times makes 1.2, so one +1.0 step is sent and 0.2 kept;
        // adding -1.0 gives -0.8, short of a whole step, so nothing is sent; adding -0.8 gives
        // -1.6, so one -1.0 step is sent.
        for (int i = 0; i < 3; i++) assertTrue(a.dispatchGenericMotionEvent(scroll(0.4f, InputDevice.SOURCE_ROTARY_ENCODER)));
        assertEquals(List.of("mouse 0 8 0.0 1.0 false"), logs("SDL"));
        a.dispatchGenericMotionEvent(scroll(-1.0f, InputDevice.SOURCE_ROTARY_ENCODER));
        assertEquals(List.of("mouse 0 8 0.0 1.0 false"), logs("SDL"));
        a.dispatchGenericMotionEvent(scroll(-0.8f, InputDevice.SOURCE_ROTARY_ENCODER));
        assertEquals("mouse 0 8 0.0 -1.0 false", logs("SDL").get(1));
        // A mouse scroll is not handled here: the call returns false and adds no SDL line.
        assertFalse(a.dispatchGenericMotionEvent(scroll(5f, InputDevice.SOURCE_MOUSE)));
        assertEquals(2, logs("SDL").size());
    }

    @Test
    public void orientationRequestsAreIgnored() {
        WearGameActivity a = start();
        int before = a.getRequestedOrientation();
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // An empty SDL log shows this call never reached the logging setOrientationBis in
        // SDLActivity.
        a.setOrientationBis(800, 480, false, "LandscapeLeft");
        assertEquals(before, a.getRequestedOrientation());
        assertTrue(logs("SDL").isEmpty());
    }

    @Test
    public void onlyAFinishingActivityEndsTheProcess() {
        // Destroy without finish leaves the process alive; only finish followed by destroy kills
        // it.
        Robolectric.buildActivity(WearGameActivity.class).setup().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ActivityController<WearGameActivity> c = Robolectric.buildActivity(WearGameActivity.class).setup();
        c.get().finish();
        c.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
