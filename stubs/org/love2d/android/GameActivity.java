// Stand-in for the LÖVE engine's GameActivity (the host, outside this project): it logs the launch
// link it is started with instead of loading the game.
package org.love2d.android;

import android.os.Bundle;
import android.util.Log;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LOVE", "launch " + getIntent().getData());
    }
}
