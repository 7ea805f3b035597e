// Stand-in for SDL's Android activity, part of the LÖVE engine (the host, outside this project):
// only the members WearGameActivity uses. What would reach the native engine is logged instead.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    /** The surface the engine draws on; set as the content, so layout gives it a size. */
    public static View mSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new View(this);
        setContentView(mSurface);
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        Log.d(TAG, "setOrientationBis " + w + "x" + h);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.d(TAG, "keyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.d(TAG, "keyUp " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.d(TAG, "mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
}
