// Stand-in for the cocos2d-x engine's activity: the engine is not part of this project.
// The game's GL thread is replaced by the main thread's queue.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * No onCreate here, so no GL view is set up, unlike the engine's activity, which builds its GL
 * surface view there.
 */
public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
