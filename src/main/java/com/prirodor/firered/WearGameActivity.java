package com.prirodor.firered;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.love2d.android.GameActivity;

/**
 * LÖVE's GameActivity adapted for the watch:
 *
 *  - Crown rotation arrives as rotary encoder scroll events and is turned
 *    into mouse wheel steps.
 *  - The back key is forwarded to the game instead of finishing the activity.
 *  - The locale, the viewport file and the ROM inbox folder are exported to
 *    the game as environment variables.
 *  - The viewport file holds the SDL surface's place on screen and the
 *    display's real size.
 */
public class WearGameActivity extends GameActivity {

    /** Deep link given to a launch intent that carries none. */
    private static final String DEFAULT_LAUNCH =
            "gen1recomp++://launch?game=firered";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings for the game's native side travel as environment variables.
        try {
            // All exports happen before super.onCreate, so the values are already set while it
            // runs.
            Os.setenv("POKEPORT_LOCALE",
                    Locale.getDefault().toLanguageTag(), true);
        } catch (Exception ignored) {}
        try {
            File dir = getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable; internal
            // storage is used then.
            if (dir == null) dir = getFilesDir();
            viewportFile = new File(dir, "watch_viewport.txt");
            Os.setenv("POKEPORT_VIEWPORT_FILE",
                    viewportFile.getAbsolutePath(), true);
        } catch (Exception ignored) { viewportFile = null; }
        try {
            // Uploaded ROMs land in the app's external files folder.
            File base = getExternalFilesDir(null);
            if (base == null) base = getFilesDir();
            Os.setenv("POKEPORT_ROM_INBOX", base.getAbsolutePath(), true);
            romInbox = new RomInbox(this, base);
            romInbox.start();
        } catch (Exception ignored) {}
        // With no launch link, default the intent to the FireRed deep link.
        Intent in = getIntent();
        if (in == null || in.getData() == null) {
            // Copying the intent keeps its action, extras and flags; only the data is replaced.
            Intent seeded = in != null ? new Intent(in)
                    : new Intent(Intent.ACTION_MAIN);
            seeded.setData(Uri.parse(DEFAULT_LAUNCH));
            setIntent(seeded);
        }
        // The intent is replaced before this call, so the seeded link is in place from the start.
        super.onCreate(savedInstanceState);
        try {
            getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver
                            .OnGlobalLayoutListener() {
                        // Runs on every layout pass; publishViewport() writes only when the line
                        // differs.
                        @Override public void onGlobalLayout() { publishViewport(); }
                    });
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // A finishing activity ends the whole process, so the next launch starts fresh.
        boolean finishing = isFinishing();
        super.onDestroy();
        // isFinishing is read before super.onDestroy, and the process is killed only after it
        // returns.
        if (finishing) android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests are ignored.
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Orientation requests are ignored.
    }

    /** Last viewport line written. */
    private String lastViewport = null;
    /** File the viewport is published to, or null when unavailable. */
    private File viewportFile = null;

    /** Publish the SDL surface's rect (screen offset + size) and this display's
        real size to the viewport file whenever the line changes. */
    private void publishViewport() {
        if (viewportFile == null) return;
        try {
            View s = SDLActivity.mSurface;
            // Before layout the surface has zero size; a later layout pass publishes instead.
            if (s == null || s.getWidth() <= 0 || s.getHeight() <= 0) return;
            int[] at = new int[2]; s.getLocationOnScreen(at);

            DisplayMetrics m = new DisplayMetrics();
            getDisplay().getRealMetrics(m);

            // Example: a 384x344 surface at (0,20) on a 384x384 display gives
            // "0,20,384,344,384,384".
            String line = at[0] + "," + at[1] + "," + s.getWidth() + "," + s.getHeight()
                    + "," + m.widthPixels + "," + m.heightPixels;

            if (!line.equals(lastViewport)) {
                // Recorded before the write, so a failed write is not retried until the line
                // changes.
                lastViewport = line;
                // Write a temporary file and rename it over the old one, so a
                // reader sees either the whole old line or the whole new one.
                File tmp = new File(viewportFile.getPath() + ".tmp");
                FileOutputStream fos = new FileOutputStream(tmp, false);
                fos.write((line + "\n").getBytes("UTF-8"));
                fos.close();
                if (!tmp.renameTo(viewportFile)) {
                    // Rename over an existing file failed: drop the old one and retry.
                    viewportFile.delete();
                    tmp.renameTo(viewportFile);
                }
                Log.d("WearGameActivity", "viewport " + line);
            }
        } catch (Exception ignored) {}
    }

    /** The back key goes to the game (as numpad enter, down and up) and never finishes the activity. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            try {
                // Key repeats are dropped, so holding back sends one down and one up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_NUMPAD_ENTER);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_NUMPAD_ENTER);
                }
            } catch (UnsatisfiedLinkError ignored) {}
            // Consuming the event keeps the superclass from handling back.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /** Crown travel per wheel click. */
    private static final float ROTARY_STEP = 1.0f;
    private float rotaryAccum = 0f;

    /** Rotary (crown) events are scroll motion events from the rotary encoder. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL
                && event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            // Partial travel carries over. Example: 0.4 three times gives 1.2, which sends one
            // step up and keeps 0.2.
            rotaryAccum += event.getAxisValue(MotionEvent.AXIS_SCROLL);
            while (rotaryAccum >= ROTARY_STEP) { rotaryAccum -= ROTARY_STEP; sendWheel(1f); }
            while (rotaryAccum <= -ROTARY_STEP) { rotaryAccum += ROTARY_STEP; sendWheel(-1f); }
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /** Sends one vertical mouse wheel step to SDL. */
    private static void sendWheel(float y) {
        try {
            SDLActivity.onNativeMouse(0, MotionEvent.ACTION_SCROLL, 0f, y, false);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Receives ROM uploads for the game. */
    private RomInbox romInbox;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code of the inbox's own permission request.
        if (requestCode == RomInbox.PERMISSION_REQUEST) {
            if (romInbox != null) {
                romInbox.onRequestPermissionsResult(requestCode, grantResults);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
