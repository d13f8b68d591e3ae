/*
 * Exposes a scene whose lifecycle, drawing and input callbacks are all native methods implemented
 * in the mode10_wallpapers library. The library loads when the class initializes, and getInstance
 * lazily creates one instance, stores it in the inherited sSingleton field and returns it on every
 * later call.
 */
package com.htc.android.wallpaper.bokeh;

import com.htc.android.mode10.Scene;

/**
 * Holds Bokeh's entry points.
 */
public class Bokeh extends Scene {

    static {
        // Must finish before any native method below is invoked, or that call fails to link.
        System.loadLibrary("mode10_wallpapers");
    }

    /**
     * Returns singleton instance of the scene.
     */
    public static Scene getInstance() {
        if (sSingleton == null) {
            sSingleton = new Bokeh();
        }
        return sSingleton;
    }

    private Bokeh() {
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
