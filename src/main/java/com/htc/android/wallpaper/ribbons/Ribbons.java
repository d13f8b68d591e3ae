/*
 * Exposes a scene whose lifecycle, drawing and input callbacks are all native methods from the
 * mode10_wallpapers library. The library loads at class initialization, and getInstance lazily
 * builds one instance, keeps it in the inherited sSingleton field and returns that same instance
 * on every later call.
 */
package com.htc.android.wallpaper.ribbons;

import com.htc.android.mode10.Scene;

/**
 * Holds Ribbons's entry points.
 */
public class Ribbons extends Scene {

    static {
        // Must complete before any native method below runs, or that call fails to link.
        System.loadLibrary("mode10_wallpapers");
    }

    /**
     * Returns singleton instance of the scene.
     */
    public static Scene getInstance() {
        if (sSingleton == null) {
            sSingleton = new Ribbons();
        }
        return sSingleton;
    }

    private Ribbons() {
    }

    @Override
    public native boolean onSurfaceCreated(String path, int width, int height);

    @Override
    public native boolean onSurfaceChanged(int width, int height);

    @Override
    public native boolean onDrawFrame();

    @Override
    public native void onCleanup();

    @Override
    public native boolean onMotionEvent(long eventTime, int motionEvent, float x, float y,
            float pressure, float size, int metaState);

    @Override
    public native boolean onTrackballEvent(long eventTime, int motionEvent, float x, float y);

    @Override
    public native boolean onKeyEvent(int keyAction, int keyCode);

    @Override
    public native void onCustomEvent(int type, long extra);
}
